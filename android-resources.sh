#!/bin/bash
# Build step (Maven's generate-sources): does what Android's Gradle plugin would. Puts each AAR's
# classes into target/classes, merges the Firebase component registrars of the AAR manifests into
# the app's manifest, makes R and the resource APK with aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes test-classes/com/android/tools
res="" pkgs=com.google.android.vending.expansion.downloader
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    # aapt 1 does not read aapt2's <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
grep -ho '"com.google.firebase.components:[^"]*"' aar/*/AndroidManifest.xml | sort -u |
  sed 's|.*|<meta-data android:name=&\n android:value="com.google.firebase.components.ComponentRegistrar"/>|' > registrars.xml
sed '/<!-- registrars -->/r registrars.xml' ../src/main/AndroidManifest.xml > AndroidManifest.xml
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res -S ../stubs/res $res \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --custom-package com.renratia --extra-packages "$pkgs" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$PWD/AndroidManifest.xml
android_merged_assets=$(cd ../src/main/assets && pwd)
P
