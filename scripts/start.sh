#!/usr/bin/env bash
# Starts the app in its host, Robolectric (src/start/java/.../StartApp.kt), with the control-server
# stand-in (python3's http.server over stubs/control) on a loopback port. A picture of the window
# goes to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${CTRL_PORT:-18890}
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/control >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q -Pstart test -Dgarmevan.ctrl_url="http://127.0.0.1:$port/config.json"
