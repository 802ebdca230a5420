#!/bin/sh
# Stand-in for the controller OS script that writes the network facts of the controller to
# $DIRECTOR_HOME/infoData. It reports this machine's loopback network. The file is written
# whole and then moved into place, so a reader never sees half of it.
cat > "$DIRECTOR_HOME/infoData.$$" <<INFO
info
ip:127.0.0.1
sub:255.0.0.0
gateway:127.0.0.1
dns:127.0.0.1
type:static
mac:34:1B:22:00:00:01
hostName:$(cat /etc/hostname 2>/dev/null || echo localhost)
INFO
mv -f "$DIRECTOR_HOME/infoData.$$" "$DIRECTOR_HOME/infoData"
