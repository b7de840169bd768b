#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if missing, starts it on localhost:3306 and creates the
# databases `hibiki` (pool hibikidb), `isdb` (pool isdb) and `hibiki_test` / `isdb_test` (tests) with
# the user hibiki/hibiki. An empty isdb gets the host groupware stand-in (stubs/isdb/isdb.sql);
# isdb_test gets it afresh on each run; hibiki and hibiki_test get its account views (alice.sql).
set -eu
# Table names are compared case-insensitively (lower_case_table_names=1; the code names some tables in
# lower case); tables made before with upper-case names, which the server then no longer finds, are
# first renamed to lower case under 0.
start() {
	(mariadbd-safe --user=mysql --bind-address=127.0.0.1 --lower-case-table-names="$1" >/dev/null 2>&1 &)
	for i in $(seq 1 60); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
}
restart() {
	mariadb-admin shutdown
	while mariadb-admin ping >/dev/null 2>&1; do sleep 1; done
	start "$1"
}
case_setting() {
	mariadb -N -e 'SELECT @@lower_case_table_names'
}
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld 2>/dev/null || true
	if [ ! -d /var/lib/mysql/mysql ]; then
		mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	fi
	start 1
fi
renames=$(mariadb -N -e "SELECT CONCAT('RENAME TABLE \`', TABLE_SCHEMA, '\`.\`', TABLE_NAME, '\` TO \`', TABLE_SCHEMA,
	'\`.\`', LOWER(TABLE_NAME), '\`;') FROM information_schema.TABLES WHERE BINARY TABLE_NAME <> LOWER(TABLE_NAME)
	AND TABLE_SCHEMA NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys')")
if [ -n "$renames" ]; then
	[ "$(case_setting)" = 0 ] || restart 0
	mariadb -e "$renames"
fi
[ "$(case_setting)" = 1 ] || restart 1
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS hibiki CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS isdb CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS hibiki_test CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS isdb_test;
CREATE DATABASE isdb_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'hibiki'@'localhost' IDENTIFIED BY 'hibiki';
CREATE USER IF NOT EXISTS 'hibiki'@'127.0.0.1' IDENTIFIED BY 'hibiki';
GRANT ALL ON hibiki.* TO 'hibiki'@'localhost';
GRANT ALL ON isdb.* TO 'hibiki'@'localhost';
GRANT ALL ON hibiki_test.* TO 'hibiki'@'localhost';
GRANT ALL ON isdb_test.* TO 'hibiki'@'localhost';
GRANT ALL ON hibiki.* TO 'hibiki'@'127.0.0.1';
GRANT ALL ON isdb.* TO 'hibiki'@'127.0.0.1';
GRANT ALL ON hibiki_test.* TO 'hibiki'@'127.0.0.1';
GRANT ALL ON isdb_test.* TO 'hibiki'@'127.0.0.1';
SQL
stand_in="$(dirname "$0")/../stubs/isdb"
if [ "$(mariadb -N -e "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='isdb'")" = 0 ]; then
	mariadb isdb < "$stand_in/isdb.sql"
fi
mariadb isdb_test < "$stand_in/isdb.sql"
# the host's account views (Alice) in the program's databases, over their isdb copy
mariadb hibiki < "$stand_in/alice.sql"
sed 's/isdb\./isdb_test./g' "$stand_in/alice.sql" | mariadb hibiki_test
echo "MariaDB ready on localhost:3306"
