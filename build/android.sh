#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs and the apklib that copy-dependencies put in
# target/libs, puts the AARs' classes on the class path, and has aapt make R and the resource package.
set -euo pipefail
cd "$(dirname "$0")/.."
libs=target/libs
for f in "$libs"/*.aar "$libs"/*.apklib; do
    d="${f%.*}"
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        case "$d" in
            */androidx.test.*) out=target/test-classes ;;
            *) out=target/classes ;;
        esac
        unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages com.github.johnpersano.supertoasts:android.support.compat:com.handmark.pulltorefresh.library \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml \
    -S src/main/res \
    -S "$libs/com.github.chrisbanes.pulltorefresh.library/res" \
    -S "$libs/com.github.johnpersano.supertoasts/res" \
    -S "$libs/com.android.support.support-compat/res" \
    -A src/main/assets \
    -J target/generated-sources/r \
    -F target/app.ap_
