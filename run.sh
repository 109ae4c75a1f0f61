#!/bin/bash
# Starts FindMe in MicroEmulator's window, with the stand-ins from stubs/ ahead of the emulator's own
# classes. Builds first when the jar is missing or older than the sources. Without a display it runs
# under Xvfb (xvfb-run). Extra arguments go to the emulator's JVM (e.g. -Dsms.number=+37120000000).
# GPS=jsr179 puts the JSR-179 location stand-in on the class path (the device location route).
# The back-end stand-in (stubs/server) is started first on 127.0.0.1:18080 unless it already runs;
# it keeps running afterwards (stop it with: pkill -f findme-server).
set -e
cd "$(dirname "$0")"
if [ ! -f target/FindMe.jar ] || [ -n "$(find src stubs FindMe.jad pom.xml -newer target/FindMe.jar -name '*.*' -not -path '*/target/*' -print -quit)" ]; then
  mvn -B -q -f stubs/pom.xml install
  mvn -B -q package -DskipTests
fi
if [ ! -f target/emulator.cp ] || [ pom.xml -nt target/emulator.cp ] || [ stubs/device/pom.xml -nt target/emulator.cp ]; then
  mvn -B -q dependency:build-classpath -DincludeScope=provided -DexcludeArtifactIds=findme-location \
    -Dmdep.outputFile=target/emulator.cp
fi
# the device stand-ins go ahead of the emulator's jars (its own sms Connection does nothing)
CP=$(cat target/emulator.cp)
CP=$(tr ':' '\n' <<< "$CP" | grep findme-device):$CP
# the Bluetooth GPS device and the phone's radio (BlueCove's emulated stack); the JSR-75 file system
EMU=(--impl com.sp.app.stubs.device.BluetoothGps --impl org.microemu.cldc.file.FileSystem)
# the phone's memory (record stores) and its memory card (JSR-75 root c/, a picture to attach) live in
# target/phone, the emulator's home
mkdir -p target/phone/.microemulator/filesystem
cp -rn stubs/device/filesystem/c target/phone/.microemulator/filesystem/
[ "$GPS" = jsr179 ] && { CP=stubs/location/target/findme-location-1.0.jar:$CP; EMU+=(--device org/microemu/device/default/jsr179-phone.xml); }
PORT=18080
if ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then
  # it stays up after the emulator closes, so a restarted phone finds its account there
  nohup java -jar stubs/server/target/findme-server-1.0.jar $PORT > target/server.log 2>&1 &
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.1; done
fi
RUN=(java)
[ -z "$DISPLAY" ] && RUN=(xvfb-run -a -s "-screen 0 1024x768x24" java)
"${RUN[@]}" "-Dvideo.snapshot.encodings=encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480" \
  -Duser.home="$PWD/target/phone" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dsms.number=${SMS_NUMBER:-+37120000000} -Dsms.udp.port=${SMS_UDP_PORT:-50001} "$@" \
  -cp "$CP" org.microemu.app.Main "${EMU[@]}" --appclasspath target/FindMe.jar --propertiesjad FindMe.jad com.sp.app.FindMe
