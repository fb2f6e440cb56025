#!/bin/bash
# Starts the stand-ins for a manual run: prosody (XMPP, 127.0.0.1:5222) in the background, then the
# stub server in the foreground (HTTP 8080, RFC 868 time 37, SMTP 25: the app's default settings;
# other ports as arguments: httpPort timePort smtpPort).
set -e
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:$(cat target/test-cp.txt)" stubserver.StubServer "$@"
