#!/bin/sh
# Stand-in for the controller OS script that removes the network facts file.
rm -f "$DIRECTOR_HOME/infoData"
