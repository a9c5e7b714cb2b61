#!/bin/bash
# Unpacks the Android libraries (AARs, apklib) that Maven copied, puts their classes on the class path,
# then makes every R class and the resource package with Debian's aapt from the app's and each library's res.
set -e
cd "$(dirname "$0")/.."
args=(); pkgs=()
for f in target/aar-files/*; do
    d=target/aars/$(basename "${f%.*}")
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "../../../$f")
        [ -f "$d/classes.jar" ] && (mkdir -p target/classes && cd target/classes && jar xf "../../$d/classes.jar")
    fi
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p target/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
