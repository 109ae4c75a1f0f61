#!/bin/bash
# Starts FindMe in MicroEmulator's window, with the stand-ins from stubs/ ahead of the emulator's own
# classes. Builds first when the jar is missing or older than the sources. Without a display it runs
# under Xvfb (xvfb-run). Extra arguments go to the emulator's JVM (e.g. -Dsms.number=+37120000000).
set -e
cd "$(dirname "$0")"
if [ ! -f target/FindMe.jar ] || [ -n "$(find src stubs/src pom.xml stubs/pom.xml FindMe.jad -newer target/FindMe.jar -print -quit)" ]; then
  mvn -B -q -f stubs/pom.xml install
  mvn -B -q package -DskipTests
fi
if [ ! -f target/emulator.cp ] || [ pom.xml -nt target/emulator.cp ]; then
  mvn -B -q dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile=target/emulator.cp
fi
RUN=(java)
[ -z "$DISPLAY" ] && RUN=(xvfb-run -a -s "-screen 0 1024x768x24" java)
exec "${RUN[@]}" -Dsms.number=${SMS_NUMBER:-+37120000000} -Dsms.udp.port=${SMS_UDP_PORT:-50001} "$@" \
  -cp "$(cat target/emulator.cp)" org.microemu.app.Main FindMe.jad
