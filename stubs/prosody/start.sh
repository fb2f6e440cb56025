#!/bin/bash
# Starts the stand-in XMPP server (prosody) in the background with stubs/prosody/prosody.cfg.lua.
# Run directory: $PROSODY_RUN_DIR or /tmp/calvitia-prosody (data, pid, logs). Waits until port
# 5222 answers, then prints the pid. Stop it with: kill "$(cat "$PROSODY_RUN_DIR/prosody.pid")".
set -e
here=$(cd "$(dirname "$0")" && pwd)
PROSODY_RUN_DIR=${PROSODY_RUN_DIR:-/tmp/calvitia-prosody}
export PROSODY_RUN_DIR
mkdir -p "$PROSODY_RUN_DIR/data"
if [ -f "$PROSODY_RUN_DIR/prosody.pid" ] && kill -0 "$(cat "$PROSODY_RUN_DIR/prosody.pid")" 2>/dev/null; then
	echo "prosody already running: $(cat "$PROSODY_RUN_DIR/prosody.pid")"
	exit 0
fi
nohup prosody --config "$here/prosody.cfg.lua" -F >"$PROSODY_RUN_DIR/stdout.log" 2>&1 &
i=0
while [ $i -lt 50 ]; do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody started: $(cat "$PROSODY_RUN_DIR/prosody.pid" 2>/dev/null || echo $!)"
		exit 0
	fi
	i=$((i + 1))
	sleep 0.2
done
echo "prosody did not open 5222; see $PROSODY_RUN_DIR/prosody.err" >&2
exit 1
