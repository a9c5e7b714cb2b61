#!/bin/bash
# Builds the stand-in for the cube sound encoder (stubs/native) as a JNI library for this machine.
set -e
cd "$(dirname "$0")/.."
[ -d stubs/native ] || exit 0
mkdir -p target/native
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o target/native/libacousticcomm.so stubs/native/*.c -lm
