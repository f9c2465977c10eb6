#!/bin/sh
# Compiles the Android resources with Debian's aapt (v1) for Robolectric; Maven runs it in
# generate-sources, after the AARs were copied to target/aars and target/test-aars.
set -eu
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar/test $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt

# Each AAR's classes onto the main class path; one with res/ is an overlay with its own R.
RES="" PKGS=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# Test AARs (androidx.test:monitor, from Robolectric): classes onto the test class path.
for a in $T/test-aars/*.aar; do
  unzip -qo "$a" classes.jar -d $T/aar/test
  unzip -qo $T/aar/test/classes.jar -d $T/test-classes
done

# aapt v1 does not know the <id name="x"/> shorthand that newer AARs use.
sed -i 's/<id name=/<item type="id" name=/g' $T/aar/*/res/values/*.xml

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES \
  --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/aapt \
  -F $T/resources.apk
# ch.dalrafen.app.R is hand-written (src/main/java); aapt's copy would be a duplicate class.
rm $T/generated-sources/aapt/ch/dalrafen/app/R.java

# Robolectric (binary resources) finds the apk through this file on the test class path.
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=ch.dalrafen.app
P
