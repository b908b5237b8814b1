#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AndroidX AARs that maven-dependency-plugin copied
# into target/aar (classes onto the class path: main ones into target/classes, test ones into
# target/test-classes), merges their resources with the app's through Debian's aapt, and points
# Robolectric at the manifest and the resource package that aapt writes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar/x" "$out/aar/res" "$out/aar/lstar" "$out/generated-sources/r" "$out/resources.ap_"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar/x" "$out/aar/res" "$out/aar/lstar/res/values"

resdirs=()
packages=()
for scope in main test; do
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  for aar in "$out"/aar/"$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/x/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 knows no aapt2 shorthand <id name="x"/>.
      cp -r "$dir/res" "$out/aar/res/$name"
      find "$out/aar/res/$name" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
      resdirs+=(-S "$out/aar/res/$name")
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# androidx.core names android:lStar (API 31), which the API 29 framework-res lacks: a tiny "android"
# package declares it under its real id.
cat > "$out/aar/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$out/aar/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -x -f -M "$out/aar/lstar/AndroidManifest.xml" -S "$out/aar/lstar/res" -F "$out/aar/lstar.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" -I "$out/aar/lstar.apk" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" 2>&1 | grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' || true
test -f "$out/resources.ap_"
# The app's own R is the hand-written src/main/java/com/dordatro/allhands/R.java.
rm -f "$out/generated-sources/r/com/dordatro/allhands/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.dordatro.allhands
PROPS
