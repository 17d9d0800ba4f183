#!/bin/sh
# Builds the native stand-ins of this folder into OUT with gcc: build.sh JAVA_HOME OUT
set -e
JH="$1"
OUT="$2"
SRC="$(dirname "$0")"
mkdir -p "$OUT"
for lib in DrmManager DrmManagerCore eBookHelper LibraryCode; do
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$lib.so" "$SRC/$lib.c" -ldl
done
