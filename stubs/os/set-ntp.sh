#!/bin/sh
# Stand-in for the controller OS script that sets the NTP server (empty: NTP off). It keeps the
# server for ntp.sh and logs the call; the machine's clock is not touched.
printf '%s' "$1" > "$DIRECTOR_HOME/ntp.server"
echo "$(date '+%F %T') set-ntp.sh $*" >> "$DIRECTOR_HOME/os.log"
