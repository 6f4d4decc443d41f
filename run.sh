#!/bin/sh
# Starts the game-server stand-in with a reply script and the client in MicroEmulator's window.
# Usage: ./run.sh [REPLY_SCRIPT]   (default stubs/sample-server.txt; PORT picks the stand-in's port)
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
CP=target/classes:$(cat target/classpath.txt)
PORT=${PORT:-9990}
java -cp "$CP" standin.GameServer "$PORT" "${1:-stubs/sample-server.txt}" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java -Dgameserver.url=socket://127.0.0.1:$PORT -cp "$CP" org.microemu.app.Main nmea.Starter
