#!/bin/bash
# Build step run by Maven in generate-sources: R from the resources (aapt), the support library's
# classes from its AARs, and Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
ASSETS=
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $ASSETS \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/com/ic/Manifest.java
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf $T/aar/x && mkdir -p $T/aar/x
    (cd $T/aar/x && jar xf ../$name.aar classes.jar)
    if [ -f $T/aar/x/classes.jar ]; then
        case "$name" in
            monitor-*) cp $T/aar/x/classes.jar $T/aar/monitor-classes.jar ;;
            support-*) (cd $T/classes && jar xf ../aar/x/classes.jar) ;;
        esac
    fi
done
rm -rf $T/aar/x $T/classes/META-INF
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$B/$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.ic
P
