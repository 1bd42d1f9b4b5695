#!/usr/bin/env bash
# Stand-in for the server's database host: installs Debian's MariaDB when it is missing, starts it on this
# machine and creates the database and user that the MOCDBLib replacement (stubs/moc/MOCDBLib) connects with.
# Safe to run twice.
set -e
DB=${MOCDB_NAME:-minecraft} USER=${MOCDB_USER:-minecraft} PASS=${MOCDB_PASSWORD:-minecraft}
if ! command -v mysqld_safe >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	mysqld_safe >/dev/null 2>&1 &
	for i in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
# the plugin's view names DEFINER=`root`@`localhost`, which needs GRANT ALL ... WITH GRANT OPTION
mysql -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$USER'@'localhost' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS '$USER'@'127.0.0.1' IDENTIFIED BY '$PASS';
GRANT ALL ON *.* TO '$USER'@'localhost' WITH GRANT OPTION;
GRANT ALL ON *.* TO '$USER'@'127.0.0.1' WITH GRANT OPTION;
SQL
