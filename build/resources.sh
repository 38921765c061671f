#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into target/aar
# (main/: compile scope, all/: test scope too), puts their classes.jar contents on the class paths, and has
# aapt make the R classes and the resource APK from src/main/res and the main AARs' res folders.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
platform=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/x/$name"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$t/aar/main/$name.aar" ]; then
    dest="$t/classes"
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know the <id> tag that newer AARs use, and the API 29 platform has no android:lStar
      # (only core's ColorStateListInflaterCompat reads it).
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  else
    dest="$t/test-classes"
  fi
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest"; fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$platform" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d "$t/classes"
# Robolectric finds the app's manifest and resources through this file.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=dev.valretro
PROPS
