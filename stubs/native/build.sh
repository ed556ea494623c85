#!/bin/sh
# Builds the native stand-ins of stubs/native into a folder for java.library.path.
# Usage: sh stubs/native/build.sh JAVA_HOME OUTPUT_DIR
set -e
jh="$1"; out="$2"; src=$(dirname "$0")
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/$1" "$src/$2" $3; }
for f in "$src"/*.c; do
  case $(basename "$f") in
    xiph.c) cc libxiphjni.so xiph.c "-lvorbisenc -lvorbis -logg" ;;
    opus.c) cc libopx64.so opus.c "-lopus" ;;
    mediaench.c) cc libmediaench2x64.so mediaench.c "-lm" ;;
  esac
done
