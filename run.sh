#!/usr/bin/env bash
# Starts the data-server stand-in and WildFly 39 (full profile) with the web app in the background.
# Stop both with ./stop.sh. Environment:
#   IIP_SERVER_ARGS   extra arguments for standalone.sh, e.g. "-Diuclid.demoMode=true"
#   JBOSS_JAVA_SIZING WildFly heap (default "-Xms256m -Xmx2g")
#   IIP_CLEAN_DATA=1  start with empty data folders (definition cache, imports, exports)
#   IIP_NO_BUILD=1    fail instead of building a missing WAR or stand-in jar
#   IIP_PORT_OFFSET   added to every port (WildFly 8080/9990, stand-in 8099), default 0
set -euo pipefail
ROOT=$(cd "$(dirname "$0")" && pwd)
cd "$ROOT"

WF_VERSION=39.0.1.Final
BASE=$ROOT/.wildfly
export JBOSS_HOME=$BASE/wildfly-$WF_VERSION
DEPLOY=$JBOSS_HOME/standalone/deployments
WAR=$ROOT/001_iuclid/target/iip.war
STANDIN=$ROOT/stubs/data-server/target/data-server.jar
OFF=${IIP_PORT_OFFSET:-0}
HTTP_PORT=$((8080 + OFF)) MGMT_PORT=$((9990 + OFF))
DS_PORT=$((8099 + OFF)) DS_USER=u DS_PASSWORD=p
DS_URL=http://127.0.0.1:$DS_PORT

log() { echo "run.sh: $*"; }
fail() { echo "run.sh: $*" >&2; "$ROOT/stop.sh" >/dev/null 2>&1 || true; exit 1; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
port_busy() { (echo >"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

pick_jdk() {
  local d v
  for d in ${JAVA_HOME:-} /usr/lib/jvm/temurin-25-jdk-* /usr/lib/jvm/*; do
    [ -x "$d/bin/javac" ] || continue
    v=$("$d/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p')
    [ "${v%%.*}" -ge 21 ] 2>/dev/null && { echo "$d"; return 0; }
  done
  return 1
}
JAVA_HOME=$(pick_jdk) || { echo "run.sh: no JDK 21 or newer found under /usr/lib/jvm (set JAVA_HOME)" >&2; exit 1; }
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

alive "$BASE/wildfly.pid" || alive "$BASE/data-server.pid" && { echo "run.sh: already running; ./stop.sh first" >&2; exit 1; }
for p in $HTTP_PORT $MGMT_PORT $DS_PORT; do port_busy $p && { echo "run.sh: port $p is in use" >&2; exit 1; }; done
rm -f "$BASE/wildfly.pid" "$BASE/data-server.pid"

# 1. Build what is missing
if [ ! -f "$WAR" ] || [ ! -f "$STANDIN" ]; then
  [ -n "${IIP_NO_BUILD:-}" ] && { echo "run.sh: $WAR or $STANDIN missing" >&2; exit 1; }
  log "building (mvn install -DskipTests)"
  mvn -B -q install -DskipTests
  [ -f "$WAR" ] && [ -f "$STANDIN" ] || { echo "run.sh: the build made no $WAR or $STANDIN" >&2; exit 1; }
fi

# 2. WildFly through Maven, unzipped into .wildfly/
mkdir -p "$BASE"
if [ ! -x "$JBOSS_HOME/bin/standalone.sh" ]; then
  log "fetching org.wildfly:wildfly-dist:$WF_VERSION:zip"
  (cd "$BASE" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
      -Dartifact=org.wildfly:wildfly-dist:$WF_VERSION:zip -DoutputDirectory="$BASE") >"$BASE/fetch.log" 2>&1 \
    || { cat "$BASE/fetch.log" >&2; exit 1; }
  unzip -q -o "$BASE/wildfly-dist-$WF_VERSION.zip" -d "$BASE"
  rm -f "$BASE/wildfly-dist-$WF_VERSION.zip"
fi

# 3. Offline configuration (JMS queue, system properties); idempotent
log "configuring WildFly"
"$JBOSS_HOME/bin/jboss-cli.sh" --file="$ROOT/001_iuclid/src/main/wildfly/setup.cli" >"$BASE/setup.log" 2>&1 \
  || { cat "$BASE/setup.log" >&2; fail "setup.cli failed"; }
[ -n "${IIP_CLEAN_DATA:-}" ] && rm -rf "$JBOSS_HOME/standalone/data/iip"

# 4. Data-server stand-in
log "starting the data-server stand-in on $DS_URL"
nohup java -jar "$STANDIN" --port $DS_PORT --user $DS_USER --password $DS_PASSWORD \
  >"$BASE/data-server.log" 2>&1 </dev/null &
echo $! >"$BASE/data-server.pid"
for i in $(seq 60); do
  port_busy $DS_PORT && break
  alive "$BASE/data-server.pid" || { cat "$BASE/data-server.log" >&2; fail "the stand-in did not start"; }
  sleep 0.5
done

# 5. WildFly with the WAR
rm -f "$DEPLOY"/iip.war*
cp "$WAR" "$DEPLOY/"
log "starting WildFly (standalone-full.xml) ${IIP_SERVER_ARGS:-}"
# shellcheck disable=SC2086
LAUNCH_JBOSS_IN_BACKGROUND=1 JBOSS_PIDFILE="$BASE/wildfly.pid" \
  JBOSS_JAVA_SIZING="${JBOSS_JAVA_SIZING:--Xms256m -Xmx2g}" \
  nohup "$JBOSS_HOME/bin/standalone.sh" -c standalone-full.xml -Djboss.socket.binding.port-offset=$OFF ${IIP_SERVER_ARGS:-} \
  >"$BASE/server.log" 2>&1 </dev/null &
for i in $(seq 600); do
  [ -f "$DEPLOY/iip.war.deployed" ] && break
  [ -f "$DEPLOY/iip.war.failed" ] && { cat "$DEPLOY/iip.war.failed" >&2; fail "deployment failed (see $BASE/server.log)"; }
  [ "$i" -gt 20 ] && ! alive "$BASE/wildfly.pid" && { tail -50 "$BASE/server.log" >&2; fail "WildFly stopped"; }
  sleep 0.5
done
[ -f "$DEPLOY/iip.war.deployed" ] || fail "iip.war not deployed after 300 s (see $BASE/server.log)"

cat <<EOF
run.sh: started
  web app      http://localhost:$HTTP_PORT/iip/  (REST http://localhost:$HTTP_PORT/iip/rest/, WebSocket ws://localhost:$HTTP_PORT/iip/ws)
  readiness    http://localhost:$MGMT_PORT/health/ready
  stand-in     $DS_URL  (user $DS_USER, password $DS_PASSWORD)
  data         $JBOSS_HOME/standalone/data/iip  (definitions, import/upload, import/server, export)
  logs         $BASE/server.log, $BASE/data-server.log
  stop         ./stop.sh
EOF
