#!/usr/bin/env bash
# Starts the stand-in for the app's web servers (stubs/server/Server.java; see its header for what it stands in for)
# in the background unless something already listens on its port, then waits until it listens. Idempotent.
# Usage: stubs/start-server.sh [port]   (443 by default). Pid: /tmp/santoriu-stand-in-<port>.pid, output: .log beside it.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${1:-443}"
pidfile="/tmp/santoriu-stand-in-$port.pid"
log="/tmp/santoriu-stand-in-$port.log"
listening() { (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; }

listening && exit 0
nohup java -Dstubs.dir=stubs stubs/server/Server.java "$port" >"$log" 2>&1 &
pid=$!
for _ in $(seq 300); do
    if listening; then echo "$pid" >"$pidfile"; exit 0; fi
    kill -0 "$pid" 2>/dev/null || { cat "$log" >&2; exit 1; }
    sleep 0.1
done
echo "the stand-in did not listen on port $port within 30 s; see $log" >&2
exit 1
