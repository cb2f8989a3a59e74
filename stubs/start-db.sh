#!/usr/bin/env bash
# Stand-in for the clustered database: starts Debian's PostgreSQL on port 5433, listening on
# 127.0.0.1, 127.0.0.2 and 127.0.0.3 (the three nodes' export addresses), trust auth, role
# dbadmin, database testdb, and loads the catalog in stubs/catalog.sql. A running server is left
# alone; lock files left by one that no longer answers are cleared. PGDATA picks the data folder.
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=${PGDATA:-/tmp/nortebex-pgdata}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if ! "$bin/pg_isready" -q -h 127.0.0.1 -p 5433; then
  if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data"
    [ "$(id -u)" = 0 ] && chown postgres "$data"
    as_pg "$bin/initdb" -D "$data" -U dbadmin -A trust >/dev/null
  fi
  rm -f "$data/postmaster.pid" /tmp/.s.PGSQL.5433.lock
  as_pg "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w start \
    -o "-p 5433 -k /tmp -c listen_addresses=127.0.0.1,127.0.0.2,127.0.0.3"
fi
psql="psql -h 127.0.0.1 -p 5433 -U dbadmin -v ON_ERROR_STOP=1 -q"
$psql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'testdb'" | grep -q 1 \
  || $psql -d postgres -c "CREATE DATABASE testdb"
$psql -d testdb -f "$here/catalog.sql"
