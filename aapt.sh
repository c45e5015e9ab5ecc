#!/bin/sh
# Unpacks the AARs copied by maven-dependency-plugin, generates R.java (app + every AAR package) with aapt v1,
# packages the resource APK and writes Robolectric's test_config.properties. Run from the project basedir.
set -eu
T=target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip; }   # Debian's tools
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES= PKGS= TA=
[ -d src/test/assets ] && TA="-A src/test/assets"
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  [ -d "$d" ] && continue                     # aar-test/ repeats the main AARs
  unzip -q -o "$aar" -d "$d"
  case $aar in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && RES="$RES -S $d/res" && find "$d/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's|<id name=|<item type="id" name=|' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +  # aapt2-only syntax
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets $TA -J $T/generated-sources/r --extra-packages "com.bravimex.apps.library$PKGS" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bravimex.webapp.core\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
