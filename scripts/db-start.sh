#!/bin/bash
# Starts the local MariaDB server when it is not running and creates the portal's database and user when absent.
set -e
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	(service mariadb start || service mysql start || (mysqld_safe >/dev/null 2>&1 &)) >/dev/null 2>&1 || true
	for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "CREATE DATABASE IF NOT EXISTS selfservice CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS selfservice_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'selfservice'@'localhost' IDENTIFIED BY 'selfservice';
GRANT ALL PRIVILEGES ON \`selfservice%\`.* TO 'selfservice'@'localhost';"
