#!/bin/bash
# Stops what start.sh started, by their process ids: parse-server (data/parse-server.pid), then
# PostgreSQL (the first line of its cluster's postmaster.pid); waits until each has gone.
cd "$(dirname "$0")"
stop() {
    kill -"$1" "$2" 2>/dev/null || return 0
    while kill -0 "$2" 2>/dev/null; do sleep 0.2; done
}
if [ -f data/parse-server.pid ]; then
    stop TERM "$(cat data/parse-server.pid)"
    rm -f data/parse-server.pid
fi
if [ -f data/pg/postmaster.pid ]; then
    stop INT "$(head -n 1 data/pg/postmaster.pid)"
fi
