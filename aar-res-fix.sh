#!/bin/bash
# Rewrites AAR resource XML that Debian's aapt (aapt1 + API-29 framework-res) cannot read.
# Prints the files it changed. Usage: aar-res-fix.sh <exploded-aar-dir> <framework-res.apk>
set -euo pipefail
X=$1; FW=$2; changed=()
known=$(aapt dump resources "$FW" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u)
while IFS= read -r f; do
  before=$(md5sum < "$f")
  # aapt2-only shorthand <id name="x"/> -> <item name="x" type="id"/>
  sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' "$f"
  # styleable refs to framework attrs newer than API 29 (e.g. android:lStar, API 31) -> drop them
  for a in $(grep -oE '<attr name="android:[A-Za-z0-9_]+"\s*/>' "$f" | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u); do
    grep -qx "$a" <<<"$known" || sed -i -E "/<attr name=\"android:$a\"\s*\/>/d" "$f"
  done
  [ "$before" != "$(md5sum < "$f")" ] && changed+=("${f#$X/}")
done < <(find "$X" -path '*/res/values*' -name '*.xml')
echo "${changed[*]:-}"
