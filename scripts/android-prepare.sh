#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Arguments: the build directory and Android's
# framework-res.apk.
# 1. Unpacks the classes of each AAR (copied to <build>/aar by maven-dependency-plugin) into
#    <build>/classes, keeping META-INF/*.kotlin_module.
# 2. Runs aapt over the app's and the libraries' resources: R.java for every package in <build>/gen-r
#    and the resource table in <build>/resources.ap_.
# 3. Writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s globstar nullglob
T=$1
FRAMEWORK=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$T/classes" "$T/aar-x" "$T/lib-res" "$T/gen-r"
extra=()
res=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$T/classes"
    fi
  fi
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    out="$T/lib-res/$name"
    if [ ! -d "$out" ]; then
      cp -r "$dir/res" "$out"
      # This aapt knows neither <id name=.../> in values nor the newer android:lStar attribute.
      for x in "$out"/**/*.xml; do
        sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' "$x"
      done
    fi
    res+=(-S "$out")
    extra+=("$pkg")
  fi
done

pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/gen-r" -F "$T/resources.ap_" --extra-packages "$pkgs"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
EOF
