#!/bin/sh
# Starts the game-server stand-in with a reply script and the client in MicroEmulator's window,
# on its 240x320 phone (the screen the client's layout is made for).
# Usage: ./run.sh [--bt] [REPLY_SCRIPT]
#   REPLY_SCRIPT  default stubs/sample-server.txt; PORT picks the stand-in's port (9990)
#   FIXES         positions for the phone's GPS receiver stand-in (stubs/sample-positions.txt)
#   --bt          also starts BlueCove's emulator server and the Bluetooth GPS device stand-in,
#                 which sends the NMEA lines of NMEA (stubs/sample-nmea.txt)
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
CP=target/classes:$(cat target/classpath.txt)
PIDS=""
trap 'kill $PIDS 2>/dev/null' EXIT
BT=""
if [ "$1" = "--bt" ]; then
    shift
    BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
    java -cp "$CP" com.intel.bluetooth.emu.EmuServer & PIDS="$PIDS $!"
    sleep 2
    java $BT -cp "$CP" standin.GpsDevice "${NMEA:-stubs/sample-nmea.txt}" & PIDS="$PIDS $!"
fi
PORT=${PORT:-9990}
java -cp "$CP" standin.GameServer "$PORT" "${1:-stubs/sample-server.txt}" & PIDS="$PIDS $!"
sleep 1
java $BT -Dgameserver.url=socket://127.0.0.1:$PORT -Dlocation.fixes="${FIXES:-stubs/sample-positions.txt}" \
    -cp "$CP" org.microemu.app.Main --device org/microemu/device/large/device.xml nmea.Starter
