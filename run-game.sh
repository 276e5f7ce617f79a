#!/usr/bin/env bash
# Builds the client and the stand-in server, starts the server on this machine, then the game in
# MicroEmulator's window (under Xvfb where no display is set). The server stops when the window closes.
set -eu
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B -f stubs/pom.xml package
classpath=$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
java -cp stubs/target/classes stubs.StandInServer &
server=$!
trap 'kill $server' EXIT
sleep 1
run=(java -cp "$classpath:target/classes" org.microemu.app.Main --propertiesjad feastofwar.jad Base.FeastOfWar)
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a "${run[@]}"
else
  "${run[@]}"
fi
