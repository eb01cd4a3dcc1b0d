#!/bin/sh
# Builds the app's resource table (its manifest and res/, with every AAR's res/) with Debian's
# aapt, as Robolectric loads it, and compiles the libraries' R classes into CLASSES (one shared id
# space). The app's own R is the committed src/main/java/com/example/R.java; res/values/public.xml
# pins its ids.
# usage: aapt_res.sh AARS_DIR WORK_DIR MAIN_DIR CLASSES
set -eu
AARS=$1; WORK=$2; MAIN=$3; CLASSES=$4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$WORK"; mkdir -p "$WORK/libs" "$WORK/gen"
S=""; PKGS=""
for a in "$AARS"/*.aar; do
  n=$(basename "$a" .aar); d="$WORK/libs/$n"; mkdir -p "$d"
  unzip -qo "$a" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"; PKGS="$PKGS${PKGS:+:}$p"
done
# Debian's aapt is older than the AARs: <id name=".."/> is written <item type="id" .../>, and
# android:lStar is not in its framework-res.apk
find "$WORK/libs" -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
aapt package -f -m -J "$WORK/gen" -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" $S --auto-add-overlay \
  --extra-packages "$PKGS" -I "$FRAMEWORK" -F "$WORK/app.ap_"
rm -f "$WORK/gen/com/example/R.java"
mkdir -p "$CLASSES"
javac -nowarn --release 17 -d "$CLASSES" $(find "$WORK/gen" -name R.java)
