#!/bin/bash
# Starts the whole program on this machine: MariaDB, a local SMTP server (GreenMail, SMTP on 3025,
# IMAP on 3143 to read the mail back) and the web application at http://localhost:8080/.
set -e
cd "$(dirname "$0")/.."
bash scripts/db-start.sh
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/tools
if ! (echo > /dev/tcp/127.0.0.1/3025) 2>/dev/null; then
	java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled -Dgreenmail.api.port=3080 \
		-jar target/tools/greenmail-standalone-1.6.15.jar > target/greenmail.log 2>&1 &
fi
exec mvn -B jetty:run
