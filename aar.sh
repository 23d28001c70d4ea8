#!/bin/sh
# Puts the classes of the AAR libraries on the class path and links the app's resources with theirs.
set -e
aar=target/aar
# React Native's AAR ships in its npm package, not in a Maven repository
rn=react-native-0.61.5
if [ ! -f $aar/react-native.aar ]; then
  (cd target && npm pack -q react-native@0.61.5 >/dev/null && tar xzf $rn.tgz package/android/com/facebook/react/react-native/0.61.5/$rn.aar)
  mv target/package/android/com/facebook/react/react-native/0.61.5/$rn.aar $aar/react-native.aar
fi
for a in $aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes -x 'META-INF/*'; done
  # aapt reads an id only as an item
  [ -f "$d/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in $aar/*/res; do [ -d "$d" ] && printf ' -S %s' "$d"; done) \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$( (echo com.zenterex.yipeitong; sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/*/AndroidManifest.xml) | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
