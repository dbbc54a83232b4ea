#!/usr/bin/env bash
# Maven's initialize step (see pom.xml): unzip the AARs that dependency:build-classpath listed,
# link the app's and the libraries' resources with aapt (R classes + resource apk), and tell
# Robolectric where the manifest and the resource apk are.
# Usage: aar.sh <basedir> <aar dir> <R source dir> <test classes dir>
set -euo pipefail
base=$1 out=$2 gen=$3 testout=$4
manifest=$base/src/main/AndroidManifest.xml
mkdir -p "$out/x"

unpack() { # <file of ':'-joined AAR paths>: sets dirs and jars
  local f d
  dirs=() jars=()
  IFS=: read -r -a aars < <(tr -d '\n' < "$1"; echo)
  for f in "${aars[@]}"; do
    [ -n "$f" ] || continue
    d=$out/x/$(basename "$(dirname "$(dirname "$(dirname "$f")")")")_$(basename "$f" .aar)
    if [ ! -e "$d/.done" ]; then
      rm -rf "$d"
      unzip -qo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" || [ $? -eq 11 ]
      # aapt1 wants <item type="id"> where AARs write <id>
      [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      touch "$d/.done"
    fi
    dirs+=("$d")
    [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
    for f in "$d"/libs/*.jar; do [ -f "$f" ] && jars+=("$f"); done
  done
  return 0
}
unpack "$out/main.txt"; main=$(IFS=:; echo "${jars[*]-}")
unpack "$out/test.txt"; test=$(IFS=:; echo "${jars[*]-}")
printf 'aar.main.jars=%s\naar.test.jars=%s\naar.test.jars.csv=%s\n' "$main" "$test" "${test//:/,}" > "$out/aar.properties"

# One aapt run: the app's R, every library package's R, and the resource apk with the binary manifest.
apk=$out/app.ap_
if [ ! -f "$apk" ] || [ ! -d "$gen" ] || [ -n "$(find "$manifest" "$base/src/main/res" "$out/test.txt" -newer "$apk" | head -1)" ]; then
  args=(-S "$base/src/main/res") pkgs=()
  for d in "${dirs[@]}"; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2) || true
    [ -n "$p" ] && pkgs+=("$p")
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'org.mellaza.bousai' | paste -sd:)
  rm -rf "$gen" && mkdir -p "$gen"
  aapt package -f -m --non-constant-id --auto-add-overlay -M "$manifest" "${args[@]}" \
    -I "$out/framework" --extra-packages "$extra" -J "$gen" -F "$apk"
fi

mkdir -p "$testout/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.mellaza.bousai\n' \
  "$manifest" "$apk" > "$testout/com/android/tools/test_config.properties"
