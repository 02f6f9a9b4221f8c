#!/bin/bash
# Starts the app's backend on this machine only, in the background: a private PostgreSQL cluster in
# data/pg (made on the first start; 127.0.0.1 only) and parse-server on it, on the server URL of the
# app's settings. Waits until /parse/health answers. stop.sh stops both.
set -e
cd "$(dirname "$0")"
data=$PWD/data
pgport=54329
url=$(sed -n 's|.*name="parse_server_url">\([^<]*\)<.*|\1|p' ../../src/main/res/values/settings.xml)

# PostgreSQL refuses to run as root: then the cluster belongs to the postgres user.
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

missing=()
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || missing+=(postgresql)
command -v curl >/dev/null || missing+=(curl)
[ ${#missing[@]} = 0 ] || bash ../../apt-install.sh "${missing[@]}"
pgbin=$(dirname "$(ls /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")
if curl -sf "${url}health" >/dev/null; then
    echo "The backend already answers at $url"
    exit 0
fi
if [ ! -f data/pg/PG_VERSION ]; then
    mkdir -p data/pg
    if [ "$(id -u)" = 0 ]; then chown postgres data/pg; fi
    as_owner "$pgbin/initdb" -D "$data/pg" -A trust -U postgres >/dev/null
fi
as_owner "$pgbin/pg_ctl" -D "$data/pg" -l "$data/pg/server.log" -w \
    -o "-p $pgport -k $data/pg -c listen_addresses=127.0.0.1" start >/dev/null
psql="$pgbin/psql -h $data/pg -p $pgport -U postgres -d postgres -tAq"
$psql -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'" | grep -q 1 || $psql -c "CREATE ROLE parse LOGIN PASSWORD 'parse'"
$psql -c "SELECT 1 FROM pg_database WHERE datname = 'parse'" | grep -q 1 || $psql -c "CREATE DATABASE parse OWNER parse"

[ -d node_modules ] || npm ci --no-audit --no-fund
# Started in data/, where the files adapter keeps the uploaded files.
cd data
DATABASE_URI="postgres://parse:parse@127.0.0.1:$pgport/parse" nohup node ../index.js >parse-server.log 2>&1 &
echo $! >parse-server.pid
for _ in $(seq 1 90); do
    if curl -sf "${url}health" >/dev/null; then
        echo "The backend answers at $url"
        exit 0
    fi
    sleep 1
done
echo "parse-server did not answer; see $data/parse-server.log" >&2
exit 1
