#!/bin/sh
# Stand-in for the controller OS script that prints the NTP server in use (nothing when NTP is
# off). It prints the server last set with set-ntp.sh.
cat "$DIRECTOR_HOME/ntp.server" 2>/dev/null
