#!/usr/bin/env bash
# Android part of the build, run by Maven in generate-sources from the project's root (pom.xml):
# puts the classes of the AAR dependencies on the class path, builds the app's resources (with the
# AARs' ones) through Debian's aapt into R classes and a resource APK for Robolectric, and makes the
# backend stand-in's key store and the hosts file that points its host name at this machine.
set -euo pipefail
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  # AARs that only the tests bring go to the test classes.
  out=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = $t/classes ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 with the API 29 framework reads neither <id name=".."/> nor android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.bradedex.msjjts.yofun.mumu
PROPS
[ -f $t/backend.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.backend.example -ext SAN=dns:api.backend.example -storetype PKCS12 \
  -keystore $t/backend.p12 -storepass changeit -keypass changeit 2>/dev/null
echo "127.0.0.1 api.backend.example localhost" > $t/hosts
