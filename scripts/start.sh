#!/bin/bash
# Starts the whole program on this machine: MariaDB, a local SMTP server (GreenMail, SMTP on 3025,
# IMAP on 3143 to read the mail back), the stand-in servers, clamd and the web application at http://localhost:8080/.
set -e
cd "$(dirname "$0")/.."
bash scripts/db-start.sh
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/tools
if ! (echo > /dev/tcp/127.0.0.1/3025) 2>/dev/null; then
	java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled -Dgreenmail.api.port=3080 \
		-jar target/tools/greenmail-standalone-1.6.15.jar > target/greenmail.log 2>&1 &
fi
# The two-factor sign-in service stand-in (security.twofactor.apiurl) on port 3126; each one-time code
# it sends is appended as "user id TAB channel TAB code" to target/twofactor-codes.txt.
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if ! (echo > /dev/tcp/127.0.0.1/3126) 2>/dev/null; then
	java -cp "target/classes:$(cat target/cp.txt)" standin.AuthyServer 3126 target/twofactor-codes.txt > target/authy.log 2>&1 &
fi
# The REST back office stand-in at http://localhost:8091/rest/restservices/ (an organisation's GoPro NET
# endpoint with that hostname, user selfservice, password selfservice), run from the classes compiled above.
if ! (echo > /dev/tcp/127.0.0.1/8091) 2>/dev/null; then
	java -cp "target/classes:$(cat target/cp.txt)" standin.RestBackOfficeServer 8091 scripts/backoffice-seed.json > target/restbackoffice.log 2>&1 &
fi
# The Lotus Forms Server's print service stand-in at http://localhost:8085/lotusforms (the Lotus form
# servlet's init parameter formserver.url), which renders finalized XFDL forms as PDF.
if ! (echo > /dev/tcp/127.0.0.1/8085) 2>/dev/null; then
	java -cp "target/classes:$(cat target/cp.txt)" standin.LotusFormsServer 8085 > target/lotusforms.log 2>&1 &
fi
# Debian's clamd for the virus scanning (av.port 3310), with the EICAR test file as its one signature.
bash scripts/clamd-start.sh 3310 target/clamd
# The web application opens in its own process the GDF back office at http://localhost:8080/gopro/ and the
# broker at http://broker.example.com/broker/, both seeded from the same file.
exec mvn -B jetty:run -Dmaven.test.skip=true -Dstandin.seed=scripts/backoffice-seed.json
