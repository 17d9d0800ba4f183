#!/bin/sh
# Builds the native stand-ins of this folder into OUT with gcc: build.sh JAVA_HOME OUT
# (JNI headers from JAVA_HOME/include; another JDK's headers when that JDK has none).
set -e
JH="$1"
OUT="$2"
SRC="$(dirname "$0")"
if [ ! -f "$JH/include/jni.h" ]; then
  for h in "$JAVA_HOME"/include/jni.h /usr/lib/jvm/*/include/jni.h; do
    if [ -f "$h" ]; then JH="$(dirname "$(dirname "$h")")"; break; fi
  done
fi
mkdir -p "$OUT"
for lib in DrmManager DrmManagerCore eBookHelper LibraryCode; do
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$lib.so" "$SRC/$lib.c" -ldl
done
