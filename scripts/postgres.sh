#!/usr/bin/env bash
# Starts a local PostgreSQL cluster (installing Debian's postgresql when missing) and creates
# the role lhia/lhia and the databases lhia_ja and lhia_documents.
set -euo pipefail
sudo_() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  sudo_ apt-get update -qq
  sudo_ env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main " || sudo_ pg_createcluster "$ver" main >/dev/null
pg_lsclusters -h | grep -q "^$ver main .* online" || sudo_ pg_ctlcluster "$ver" main start
for _ in $(seq 30); do as_postgres pg_isready -q && break; sleep 1; done

as_postgres psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname = 'lhia'" | grep -q 1 \
  || as_postgres psql -qc "CREATE ROLE lhia LOGIN PASSWORD 'lhia'"
for db in lhia_ja lhia_documents; do
  as_postgres psql -qtAc "SELECT 1 FROM pg_database WHERE datname = '$db'" | grep -q 1 \
    || as_postgres createdb -O lhia "$db"
done
echo "PostgreSQL $ver listo en localhost:5432 (lhia/lhia: lhia_ja, lhia_documents)"
