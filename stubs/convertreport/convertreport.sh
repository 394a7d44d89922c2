#!/bin/sh
# Stand-in for convertreport.sh ($SR_HOME), which RegisterDicomFile.checkAndStartConversion runs as
# "convertreport.sh -S <study> -d [-f]" when a report of the server (SOP class PBREPORT_SOPCLASS), or with -f
# a voice dictation, has another format version (f215,1010) than PBR_CURRENT_VERSION.
# It converts the study's reports (with -f also its dictations) of another version: sets the version with
# dcmodify, and with -d registers each again (java cases.Dcreg, class path from CLASSPATH).
# Settings from the environment, defaults as in mellevex.properties: DICOM_DATA=$MELLEVEX_ROOT/data
# (MELLEVEX_ROOT=/tmp/mellevex), PBREPORT_SOPCLASS=1.2.840.10008.5.1.4.1.1.88.11, PBR_CURRENT_VERSION=1.
classes=${PBREPORT_SOPCLASS:-1.2.840.10008.5.1.4.1.1.88.11}
version=${PBR_CURRENT_VERSION:-1}
study= register=
while getopts S:df o; do
  case $o in S) study=$OPTARG ;; d) register=yes ;; f) classes="$classes 1.2.840.10008.5.1.4.1.1.9.4.1" ;; *) exit 2 ;; esac
done
[ -n "$study" ] || { echo "usage: convertreport.sh -S <study> [-d] [-f]" >&2; exit 2; }

dir=${DICOM_DATA:-${MELLEVEX_ROOT:-/tmp/mellevex}/data}/$study
for f in "$dir"/*; do
  class=$(dcmdump -q -Un +P 0008,0016 "$f" 2>/dev/null | sed -n 's/.*\[\(.*\)\].*/\1/p')
  case " $classes " in *" $class "*) ;; *) continue ;; esac
  dcmdump -q +P f215,1010 "$f" | grep -q "\[$version\]" && continue
  dcmodify -nb -i "(f215,1010)=$version" "$f" || exit 1
  [ -z "$register" ] || java cases.Dcreg -f "${f##*/}" -s "$study" -u system
done
