#!/bin/bash
# Sets up the POS database on this machine (run as root, PostgreSQL installed): host name "database" -> 127.0.0.1,
# cluster started, role elvispos trusted on 127.0.0.1 (the code's password is a placeholder), database "Elvis"
# dropped and loaded again from schema.sql, seed.sql and the GOLD stand-in (stubs/gold); the directories (with scripts/,
# where SAM's script recorder saves and plays) and logo files (logo.png) of the back-office jobs.
# Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
getent hosts database >/dev/null || echo "127.0.0.1 database" >> /etc/hosts
V=$(ls /etc/postgresql | sort -n | tail -1)
HBA=/etc/postgresql/$V/main/pg_hba.conf
grep -q '^host Elvis elvispos 127.0.0.1/32 trust' "$HBA" || sed -i '1i host Elvis elvispos 127.0.0.1/32 trust\nhost Elvis elvispos ::1/128 trust' "$HBA"
if pg_ctlcluster "$V" main status >/dev/null 2>&1; then pg_ctlcluster "$V" main reload; else pg_ctlcluster "$V" main start; fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS "Elvis" WITH (FORCE);
DO $$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'elvispos') THEN CREATE ROLE elvispos LOGIN; END IF; END$$;
CREATE DATABASE "Elvis" OWNER elvispos;
SQL
for f in schema.sql seed.sql ../stubs/gold/gold.sql; do psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U elvispos -d Elvis -f "$f" >/dev/null; done
D=/usr/share/elvispos/elvisdc/elvispos
mkdir -p $D /usr/share/elvispos/gui/pdf /var/www/html/sam/d3 ../scripts
for f in logo elvislogo invoicelogo; do cp logo.png $D/$f.png; done
cp logo.png ../invoicelogo.png; cp logo.png ../elvispos/selflogo.png
echo "database Elvis loaded"
