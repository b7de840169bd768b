#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if missing, starts it on localhost:3306 and creates the
# databases `hibiki` (pool hibikidb), `isdb` (pool isdb) and `hibiki_test` / `isdb_test` (tests) with
# the user hibiki/hibiki. An empty isdb gets the host groupware stand-in (stubs/isdb/isdb.sql);
# isdb_test gets it afresh on each run; hibiki and hibiki_test get its account views (alice.sql).
set -eu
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
	(mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	for i in $(seq 1 60); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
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
isdb_sql="$(dirname "$0")/../stubs/isdb/isdb.sql"
if [ "$(mariadb -N -e "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='isdb'")" = 0 ]; then
	mariadb isdb < "$isdb_sql"
fi
mariadb isdb_test < "$isdb_sql"
# the host's account views (Alice) in the program's databases, over their isdb copy
mariadb hibiki < "$(dirname "$0")/../stubs/isdb/alice.sql"
sed 's/isdb\./isdb_test./g' "$(dirname "$0")/../stubs/isdb/alice.sql" | mariadb hibiki_test
echo "MariaDB ready on localhost:3306"
