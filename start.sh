#!/usr/bin/env bash
# Starts the app under Robolectric: serves the stub backend on this machine's loopback, launches
# TabsBaseActivity the way the system would (src/test/java/com/sollavo/LauncherRun.java) and
# prints what the launcher shows. Extra arguments go to Maven, e.g. -Dsollavo.config=config-other.json
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8765}"
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/backend >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false -Dredirect.test.output=false \
  -Dsollavo.backend="http://127.0.0.1:$port/" "$@"
