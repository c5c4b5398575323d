#!/usr/bin/env bash
# Does the Android part of the Maven build: unpacks the AARs onto the class paths, makes R with
# Debian's aapt, packages the resources for Robolectric and builds the JNI stand-in (stubs/jni).
set -euo pipefail
target=$1
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"
work="$target/aar-unpacked"
rm -rf "$work"; mkdir -p "$work"

unpack() { # aar, class output
  local aar=$1 out=$2 dir="$work/$(basename "$1" .aar)"
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*'; done
  true
}
res_dirs=(); packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$work/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt rejects three constructs of these AARs' resources: rewrite them
    find "$dir/res" -name '*.xml' -print0 | xargs -0 perl -pi -e '
      s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
      s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;
      s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g;
      s#"\@id/#"\@+id/#g'
    res_dirs+=("-S" "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  refs=0
  [ -f "$dir/classes.jar" ] && refs=$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//./\/}/R\\$" || true)
  if [ "$refs" -gt 0 ]; then
    packages+=("$pkg")
  fi
done
for aar in "$target"/aars/all/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
packages+=("com.pritenia.library")
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.teltavel.facefilter
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in stubs/jni/*.c; do
  [ -f "$src" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$(basename "$src" .c).so" "$src" -lm
done
