#!/usr/bin/env bash
# Starts the director: HTTP on port $1 (default 8080), console on 6980, home folder $DIRECTOR_HOME
# (default target/home). A new home gets the shipped defaults (home/, the English language file)
# and a config.json that points the controller's OS scripts at the stand-ins in stubs/os.
set -e
cd "$(dirname "$0")"
export DIRECTOR_HOME="${DIRECTOR_HOME:-$PWD/target/home}"
if [ ! -f "$DIRECTOR_HOME/config.json" ]; then
  mkdir -p "$DIRECTOR_HOME"/{data/presets,update,lang,custom,manuals/user,systemicons/group/{displayicon,sourceicon,colored}}
  cp -r home/. "$DIRECTOR_HOME"/
  cp src/main/resources/data/strings/en.json "$DIRECTOR_HOME/lang/en-1.0.json"
  sed "s|@STUBS@|$PWD/stubs/os|g; s|@HOME@|$DIRECTOR_HOME|g" stubs/os/config.json > "$DIRECTOR_HOME/config.json"
fi
[ -d target/lib ] || mvn -q -B dependency:copy-dependencies -DoutputDirectory=target/lib -DincludeScope=runtime
[ -d target/classes/com ] || mvn -q -B compile
exec java -cp "target/classes:target/lib/*" com.valleto.thunder.server.ThunderApplication "${1:-8080}"
