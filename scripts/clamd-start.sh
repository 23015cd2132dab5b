#!/bin/bash
# Starts Debian's clamd (package clamav-daemon, installed when absent) on 127.0.0.1 at the port given (default
# 3310, the shipped av.port) with its own configuration and a database of one signature, the EICAR anti-virus
# test file, in the folder given (default target/clamd). Returns once clamd answers; does nothing when
# something already answers on the port.
set -e
port=${1:-3310}
dir=$(realpath -m "${2:-target/clamd}")
if (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then
	exit 0
fi
if [ ! -x /usr/sbin/clamd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y clamav-daemon
fi
mkdir -p "$dir"
# The EICAR test file's 68 characters, in hex.
echo "Eicar-Test-Signature:0:*:58354f2150254041505b345c505a58353428505e2937434329377d2445494341522d5354414e444152442d414e544956495255532d544553542d46494c452124482b482a" > "$dir/test.ndb"
printf 'Foreground yes\nTCPSocket %s\nTCPAddr 127.0.0.1\nDatabaseDirectory %s\nLogFile %s/clamd.log\nPidFile %s/clamd.pid\n' \
	"$port" "$dir" "$dir" "$dir" > "$dir/clamd.conf"
/usr/sbin/clamd -c "$dir/clamd.conf" < /dev/null > "$dir/stdout.log" 2>&1 &
for i in $(seq 1 60); do
	if (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		exit 0
	fi
	sleep 1
done
echo "clamd did not answer on port $port: $(cat "$dir/stdout.log")" >&2
exit 1
