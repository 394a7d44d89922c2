#!/bin/sh
# Stand-in for createselfid.sh ($DOTCOM_HOME), which mellevex.dotcom.DotcomConfig runs when
# $CONF/serverid.cfg is missing. It writes that file with SELF_SERVER_ID, the id of this server in the
# dotcom topology: the host name without its domain, in lower case. CONF comes from the environment,
# else it is the conf folder beside the script's folder (DOTCOM_HOME and CONF under one root, as in
# mellevex.properties).
conf=${CONF:-$(dirname "$0")/../conf}
mkdir -p "$conf" || exit 1
echo "SELF_SERVER_ID=$(uname -n | cut -d. -f1 | tr 'A-Z' 'a-z')" > "$conf/serverid.cfg"
