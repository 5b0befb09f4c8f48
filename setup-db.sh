#!/usr/bin/env bash
# Prepares the MariaDB server on localhost:3306 for storage.DataBase: starts it if it does not
# answer, gives root the password root if it has none yet, creates the databases gonganbu,
# pointcloud and pointtest and loads src/main/resources/schema.sql into each. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null; then
    apt-get update && apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

if ! mariadb -uroot -proot -h127.0.0.1 -e 'select 1' >/dev/null 2>&1; then
    mariadb -uroot <<'SQL'
ALTER USER IF EXISTS 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('root');
ALTER USER IF EXISTS 'root'@'127.0.0.1' IDENTIFIED BY 'root';
ALTER USER IF EXISTS 'root'@'::1' IDENTIFIED BY 'root';
SQL
fi

for db in gonganbu pointcloud pointtest; do
    mariadb -uroot -proot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS $db"
    mariadb -uroot -proot -h127.0.0.1 "$db" < src/main/resources/schema.sql
done
