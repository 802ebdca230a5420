#!/bin/sh
# Stand-in for the controller OS scripts that change the machine (restart, reboot, network
# configuration, NTP and clock): it only logs what it was asked, in $DIRECTOR_HOME/os.log.
echo "$(date '+%F %T') $(basename "$0") $*" >> "$DIRECTOR_HOME/os.log"
