#!/usr/bin/env bash
# Stand-in for the platform's database setup: installs, starts and fills a local MariaDB for the report module.
# Run as root from anywhere; safe to run again. Settings: SUNRPT_DB_HOST, SUNRPT_DB_PORT, SUNRPT_DB_NAME,
# SUNRPT_DB_USER, SUNRPT_DB_PASSWORD (defaults 127.0.0.1, 3306, sunrpt, sunrpt, sunrpt).
set -euo pipefail

cd "$(dirname "${BASH_SOURCE[0]}")/../.."
export PATH="$PATH:/usr/local/sbin:/usr/sbin:/sbin"

DB_HOST="${SUNRPT_DB_HOST:-127.0.0.1}"
DB_PORT="${SUNRPT_DB_PORT:-3306}"
DB_NAME="${SUNRPT_DB_NAME:-sunrpt}"
DB_USER="${SUNRPT_DB_USER:-sunrpt}"
DB_PASSWORD="${SUNRPT_DB_PASSWORD:-sunrpt}"
DATADIR=/var/lib/mysql
LOG=/var/log/sunrpt-mariadb.log

say() { echo "start-db: $*"; }

# 1. The server package, only when no server binary is there.
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	say "installing mariadb-server"
	export DEBIAN_FRONTEND=noninteractive
	apt-get update
	apt-get install -y --no-install-recommends mariadb-server mariadb-client
fi

client() { if command -v mariadb >/dev/null 2>&1; then mariadb "$@"; else mysql "$@"; fi; }
admin() { if command -v mariadb-admin >/dev/null 2>&1; then mariadb-admin "$@"; else mysqladmin "$@"; fi; }
# mysqladmin ping exits 0 whenever a server answers, even when it refuses the (absent) credentials.
answers() { admin --protocol=tcp -h "$DB_HOST" -P "$DB_PORT" --connect-timeout=2 ping >/dev/null 2>&1; }

# 2. The server, bound to DB_HOST:DB_PORT and running as mysql, unless one already answers there.
if answers; then
	say "a server already answers on $DB_HOST:$DB_PORT"
else
	install -d -o mysql -g mysql /run/mysqld
	if [ ! -d "$DATADIR/mysql" ]; then
		say "initialising $DATADIR"
		if command -v mariadb-install-db >/dev/null 2>&1; then
			mariadb-install-db --user=mysql --datadir="$DATADIR" >>"$LOG" 2>&1
		else
			mysql_install_db --user=mysql --datadir="$DATADIR" >>"$LOG" 2>&1
		fi
	fi
	say "starting the server on $DB_HOST:$DB_PORT (log $LOG)"
	if command -v mariadbd-safe >/dev/null 2>&1; then
		setsid nohup mariadbd-safe --user=mysql --datadir="$DATADIR" \
			--bind-address="$DB_HOST" --port="$DB_PORT" >>"$LOG" 2>&1 </dev/null &
	elif command -v mysqld_safe >/dev/null 2>&1; then
		setsid nohup mysqld_safe --user=mysql --datadir="$DATADIR" \
			--bind-address="$DB_HOST" --port="$DB_PORT" >>"$LOG" 2>&1 </dev/null &
	else
		server="$(command -v mariadbd || command -v mysqld)"
		setsid nohup "$server" --user=mysql --datadir="$DATADIR" \
			--bind-address="$DB_HOST" --port="$DB_PORT" >>"$LOG" 2>&1 </dev/null &
	fi
	for _ in $(seq 1 60); do
		answers && break
		sleep 1
	done
	if ! answers; then
		say "the server did not answer within 60 s; last lines of $LOG:"
		tail -n 30 "$LOG" >&2 || true
		exit 1
	fi
	say "server is up"
fi

# 3. Database and user, when missing (as the server's root, through its local socket).
sql_str() { printf "'%s'" "${1//\'/\'\'}"; }
db_ident="\`${DB_NAME//\`/\`\`}\`"
client -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $db_ident CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS $(sql_str "$DB_USER")@'127.0.0.1' IDENTIFIED BY $(sql_str "$DB_PASSWORD");
CREATE USER IF NOT EXISTS $(sql_str "$DB_USER")@'localhost' IDENTIFIED BY $(sql_str "$DB_PASSWORD");
GRANT ALL PRIVILEGES ON $db_ident.* TO $(sql_str "$DB_USER")@'127.0.0.1';
GRANT ALL PRIVILEGES ON $db_ident.* TO $(sql_str "$DB_USER")@'localhost';
FLUSH PRIVILEGES;
SQL

# 4. The module's schema, then the platform's tables, as the module's user.
for f in src/main/resources/sunrpt-schema.sql stubs/db/platform.sql; do
	say "loading $f"
	MYSQL_PWD="$DB_PASSWORD" client --protocol=tcp -h "$DB_HOST" -P "$DB_PORT" -u "$DB_USER" \
		--default-character-set=utf8mb4 "$DB_NAME" <"$f"
done
say "database $DB_NAME ready on $DB_HOST:$DB_PORT (user $DB_USER)"
