#!/usr/bin/env bash
# Starts the program against the stand-ins: the company server stand-in (CompanyServerStub) on a
# free localhost port, the card reader stand-in (CardReaderStub) reading READERS_FILE and, where no
# DISPLAY is set, Xvfb with trayer as the desktop's system tray. Ends what it started when the
# program ends. Its arguments go to the program (-debug, -version).
#   STUB_USER       the server's user, NAME:PASSWORD (default user:password)
#   STUB_OPERATION  the queued operation, CARD:DEVICE:HEX,HEX... (default: one for the first
#                   company card in the readers file)
#   READERS_FILE    the readers file (default stubs/readers.txt); edit it while the program runs
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
jar=$root/target/card-app.jar
stubs=$root/target/test-classes
[ -f "$jar" ] && [ -d "$stubs/stubs" ] || (cd "$root" && mvn -q -B -DskipTests package)
readers=$(realpath "${READERS_FILE:-$root/stubs/readers.txt}")
operation=${STUB_OPERATION:-}
if [ -z "$operation" ]; then
	card=$(grep -m1 -oE '=[0-9A-Fa-f]{50}$' "$readers" | cut -c2-17 || true)
	[ -z "$card" ] || operation="$((16#$card)):device1:0100A4040C06FF544143484F,0000A4020C020002,0000B0000019"
fi

work=$(mktemp -d)
pids=()
cleanup() {
	for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
	rm -rf "$work"
}
trap cleanup EXIT

java -cp "$jar:$stubs" stubs.CompanyServerStub --user "${STUB_USER:-user:password}" ${operation:+--operation "$operation"} > >(tee "$work/server.log") 2>&1 &
pids+=($!)
until grep -q 'listening on port' "$work/server.log" 2>/dev/null; do sleep 0.2; done
port=$(grep -m1 -oE '[0-9]+$' "$work/server.log")

config=$root/target/config.dat
touch "$config"
sed -i -E '/^(hostName|portNumber|useSSL)=/d' "$config"
printf 'hostName=localhost\nportNumber=%s\nuseSSL=false\n' "$port" >> "$config"

if [ -z "${DISPLAY:-}" ]; then
	Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3> "$work/display" 2> /dev/null &
	pids+=($!)
	until [ -s "$work/display" ]; do sleep 0.2; done
	export DISPLAY=:$(cat "$work/display")
	trayer --edge bottom --align right --widthtype request 2> /dev/null &
	pids+=($!)
	until xdotool search --classname trayer > /dev/null 2>&1; do sleep 0.2; done
fi

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
providers=$(grep -cE '^security\.provider\.[0-9]+=' "$java_home/conf/security/java.security")
echo "security.provider.$((providers + 1))=stubs.CardReaderStub" > "$work/security.properties"
java -Djava.security.properties="$work/security.properties" \
	-Djavax.smartcardio.TerminalFactory.DefaultType=ReaderFile \
	-Dstubs.readersFile="$readers" \
	-cp "$jar:$stubs" Application.CardApp "$@"
