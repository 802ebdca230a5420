#!/bin/sh
# Stand-in for the controller OS script that tests the DHCP range of the second network port. It
# reports the loopback range.
echo "x:127.0.0.0/8" > "$DIRECTOR_HOME/infoDHCP"
