#!/bin/sh
# Stand-in for processorder.sh of the RIS interface ($IFACE_HOME), which RegisterDicomFile.checkCompleted
# runs as "processorder.sh -f <changes> -u <user>" when the first images of an order arrive.
# <changes> holds the order's new values, one a line as dcmodify takes them: -t "(gggg,eeee)" -r <VR> -v "<value>";
# (0020,000d) names the order's study, (f215,ba02) is the status. The stand-in writes the values into the
# study's order objects (those of negative status in $DICOM_DATA/<study>) with dcmodify, and the status into
# the study's MAINST with the mariadb client. Settings from the environment, defaults as in mellevex.properties:
# DICOM_DATA=$MELLEVEX_ROOT/data (MELLEVEX_ROOT=/tmp/mellevex), DB_URL=jdbc:mariadb://127.0.0.1:3306/mellevex,
# DB_USER=root, DB_PASSWORD, STUDYTBL=Dcstudy.
while getopts f:u: o; do case $o in f) changes=$OPTARG ;; u) ;; *) exit 2 ;; esac; done
[ -r "$changes" ] || { echo "usage: processorder.sh -f <changes> -u <user>" >&2; exit 2; }

study=$(sed -n 's/^-t "(0020,000[dD])" -r UI -v "\(.*\)"$/\1/p' "$changes")
status=$(sed -n 's/^-t "(f215,ba02)" -r IS -v "\(-\{0,1\}[0-9]*\)"$/\1/p' "$changes")
[ -n "$study" ] || { echo "processorder.sh: no study (0020,000d) in $changes" >&2; exit 1; }

for f in "${DICOM_DATA:-${MELLEVEX_ROOT:-/tmp/mellevex}/data}/$study"/*; do
  dcmdump -q +P f215,ba02 "$f" 2>/dev/null | grep -q '\[-' || continue
  sed 's/^-t "\(.*\)" -r .* -v "\(.*\)"$/\1=\2/' "$changes" | while read -r change; do
    dcmodify -nb -i "$change" "$f" || exit 1
  done
done

if [ -n "$status" ]; then
  url=${DB_URL:-jdbc:mariadb://127.0.0.1:3306/mellevex}
  hostport=${url#*://}; db=${hostport#*/}; db=${db%%\?*}; hostport=${hostport%%/*}
  mariadb -h "${hostport%:*}" -P "${hostport##*:}" -u "${DB_USER:-root}" --password="$DB_PASSWORD" "$db" \
    -e "UPDATE ${STUDYTBL:-Dcstudy} SET MAINST=$status WHERE STYIUID='$study'"
fi
