#!/bin/bash
# Called by maven-antrun-plugin in generate-sources: aar.sh <basedir> <build dir>
# 1. explodes every AAR copied by maven-dependency-plugin into $T/aar/{main,test}
#    classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test AARs)
# 2. runs Debian's aapt over app res + every AAR's res -> R.java for app + library packages,
#    and the compiled resource apk for Robolectric
# 3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
B=$1; T=$2; A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$A/x"; mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in "$A/$kind"/*.aar; do
    d=$A/x/$kind/$(basename "$f" .aar)
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    # library res (only non-empty res dirs) and R packages (only AARs whose R.txt is non-empty)
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
PATCHED=$(bash "$B/aar-res-fix.sh" "$A/x" "$FW")
[ -n "$PATCHED" ] && echo "aar.sh: patched for API-29 aapt: $PATCHED"
extra=$(IFS=:; echo "${pkgs[*]}")
# API-29 aapt knows no flag names newer than Q (specialUse is API 34): it reads a copy without them
mkdir -p "$T/aapt"; sed 's/specialUse|//' "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanvelia.app
EOF
echo "aar.sh: $(ls "$A"/main/*.aar "$A"/test/*.aar | wc -l) AARs, R for: com.lanvelia.app $extra"
