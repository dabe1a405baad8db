#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars/{main,test}: their classes.jar and libs/*.jar
# into target/classes (test-only AARs into target/test-classes), then compiles the project's res
# and every AAR's res with Debian's aapt into target/app.ap_ and writes R.java for each package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aars/x" "$t/generated-sources/r"
mkdir -p "$t/aars/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$t/classes
  [ -e "$t/aars/main/$name.aar" ] || dest=$t/test-classes
  x=$t/aars/x/$name
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # Debian's aapt (API 29) rejects <id name=".."/> and the android:lStar attribute
    { grep -rlE '<id name=|android:lStar' "$x/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    res+=(-S "$x/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --extra-packages "$extra"
