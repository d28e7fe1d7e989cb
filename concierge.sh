#!/usr/bin/env bash
# Builds Concierge, lays its bundles out under app/target and starts it.
#   ./concierge.sh        start the program (workspace: $CONCIERGE_WORKSPACE or ~/.concierge-workspace)
#   ./concierge.sh standin [port]   start the stand-in server for the outside web services (port 8088);
#                         it builds the stubs alone, so a program running from app/target keeps its bundles
#   ./concierge.sh test   build, then run the tests inside the started program (twice: before and
#                         after a restart), on a new workspace and database folder
set -euo pipefail
cd "$(dirname "$0")"

launch() { # rundir application workspace jar-folders...
  local run=$1 app=$2 ws=$3; shift 3
  rm -rf "$run/configuration" # its cached registry names bundles by number: stale once bundles are added
  local jars; jars=($(python3 app/assemble.py "$run" "$app" "$@"))
  ${TIMEOUT:+timeout $TIMEOUT} java -Dosgi.framework="file:${jars[1]}" ${JAVA_OPTS:-} -jar "${jars[0]}" -install "$PWD/$run" \
    -configuration "$PWD/$run/configuration" -data "$ws" -clean -consoleLog
}

standin() { # port: the stand-in server, with every stubs/<site> jar and its target/lib on the class path
  local cp; cp=$(ls stubs/*/target/*.jar stubs/*/target/lib/*.jar 2>/dev/null | tr '\n' :) || true
  exec java -cp "$cp" standin.StandInServer "$1"
}
if [ "${1:-}" = standin ]; then mvn -B -q package -DskipTests -pl "$(ls -d stubs/* | paste -sd,)"; standin "${2:-8088}"; fi
rm -rf app/target/plugins tests/target/plugins
mvn -B -q package -DskipTests

if [ "${1:-}" != test ]; then
  launch app/target/run jp.quadevex.concierge.framework.application \
    "${CONCIERGE_WORKSPACE:-$HOME/.concierge-workspace}" app/target/plugins
  exit
fi

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$tmp/db/db" "$tmp/ws/.metadata/.plugins/org.eclipse.core.runtime/.settings"
# The database is chosen as a user would in the first start's dialog.
printf 'CCGDatabaseName=XML DB (Apache Xindice)\nDatabase\\ Directory=%s\n' "$tmp/db" \
  > "$tmp/ws/.metadata/.plugins/org.eclipse.core.runtime/.settings/jp.quadevex.concierge.framework.prefs"
# The stand-in server runs beside the tests, which set it as the program's HTTP proxy.
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
(standin "$port") > "$tmp/standin.log" 2>&1 &
standin_pid=$!
trap 'kill $standin_pid 2>/dev/null || true; rm -rf "$tmp"' EXIT
passed=0; failed=0
for phase in 1 2; do
  # A phase that hangs (a dialog no test answers) is ended after 25 minutes and counts as failed.
  TIMEOUT=1500 JAVA_OPTS="-Dconcierge.test.phase=$phase -Dconcierge.standin.port=$port" launch app/target/test-run jp.quadevex.concierge.tests.run \
    "$tmp/ws" app/target/plugins tests/target/plugins 2>&1 | tee "$tmp/out$phase"
  line=$(grep -E '^Tests: [0-9]+ passed, [0-9]+ failed$' "$tmp/out$phase" || echo 'Tests: 0 passed, 1 failed')
  set -- $line; passed=$((passed + $2)); failed=$((failed + $4))
done
echo "$passed passed, $failed failed"
[ "$failed" -eq 0 ]
