#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt (run by Maven in generate-resources):
# unzips each AAR, puts its classes on the class path, compiles the libraries' R classes
# and writes the config with which Robolectric finds the resources and the manifest.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/dependency/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$t/r/com/nordavio/nordavio/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf '%s\n' "android_resource_apk=$t/resources.ap_" \
  "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_custom_package=com.nordavio.nordavio" > "$t/test-classes/com/android/tools/test_config.properties"
