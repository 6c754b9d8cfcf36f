#!/usr/bin/env bash
# Stops WildFly and the data-server stand-in started by ./run.sh.
set -uo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)/.wildfly

stop() { # name pidfile
  local pid
  [ -f "$2" ] || return 0
  pid=$(cat "$2")
  if kill -0 "$pid" 2>/dev/null; then
    kill -TERM "$pid"
    for i in $(seq 120); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
    echo "stop.sh: $1 stopped"
  fi
  rm -f "$2"
}
stop WildFly "$BASE/wildfly.pid"
stop "data-server stand-in" "$BASE/data-server.pid"
