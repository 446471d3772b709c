#!/bin/sh
# Builds the stand-in for the Argentea terminal library (argentea_standin.c) and installs it under the
# names EFTArgentea.initialize() loads; the second library (MU) is an empty one, all natives are in the first.
# usage: stubs/argentea/build.sh [install dir, default /usr/share/elvispos/argentea-server]
set -e
cd "$(dirname "$0")"
DEST=${1:-/usr/share/elvispos/argentea-server}
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$DEST"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$DEST/libArgMonetica_EMV_FC4_jni.so" argentea_standin.c
echo 'int argentea_mu_standin;' | gcc -shared -fPIC -x c -o "$DEST/libArgMonetica_MU_FC4_jni.so" -
