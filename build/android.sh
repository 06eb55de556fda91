#!/bin/sh
# Android part of the build, run by Maven (pom.xml, maven-antrun-plugin) in generate-sources:
# - each AAR that maven-dependency-plugin copied to target/aar gives its classes.jar to
#   target/aar-jars/NAME/ (javac and ../shared/errors.sh read it) and to target/classes (so the
#   compile and test class paths hold it), and its res/ to the resource link;
# - one aapt run makes R.java (the app's and each library's package) and the resource package
#   that Robolectric reads, so that their ids agree;
# - test_config.properties tells Robolectric where the manifest and resources are.
set -eu
target=target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/aar-jars" "$target/aar-res" "$target/classes" "$target/generated-sources/r" "$target/aapt"
res="-S src/main/res"
extra=""
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  mkdir -p "$target/aar-jars/$name"
  unzip -o -q "$aar" classes.jar -d "$target/aar-jars/$name"
  unzip -o -q "$target/aar-jars/$name/classes.jar" -d "$target/classes"
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    rm -rf "$target/aar-res/$name"
    unzip -o -q "$aar" 'res/*' -d "$target/aar-res/$name"
    # Debian's aapt links against Android 10: it knows no android:lStar (Android 12) and no <id/> tag
    grep -rl 'android:lStar' "$target/aar-res/$name/res" | xargs -r sed -i '/android:lStar/d'
    grep -rl '<id name=' "$target/aar-res/$name/res" | xargs -r sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g'
    res="$res -S $target/aar-res/$name/res"
  fi
  pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
  [ -n "$pkg" ] && extra="$extra${extra:+:}$pkg"
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages $extra} \
  -M src/main/AndroidManifest.xml $res -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$target/aapt/resources.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.zenlaro.client.android.app
PROPS
