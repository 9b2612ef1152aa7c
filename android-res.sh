#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt2. usage: android-res.sh BASEDIR BUILDDIR
set -euo pipefail
base=$1; out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
w=$out/android-res; gen=$out/generated-sources/r
rm -rf "$w" "$gen"; mkdir -p "$w/flat" "$w/lib" "$gen" "$out/classes" "$out/test-classes"
# 1. explode each AAR; its classes.jar and libs/*.jar go into the class folder
explode() { # $1 = folder of .aar files, $2 = class folder
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$w/lib/$(basename "$a" .aar); mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$out/aar/test" "$out/test-classes"
rm -rf "$w/lib"; mkdir -p "$w/lib"
explode "$out/aar/main" "$out/classes"
# 2. compile library res; packages with a non-empty R.txt need an R class
pkgs=
for d in "$w"/lib/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$w/flat/$n.zip"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    pkgs=${pkgs:+$pkgs:}$p
  fi
done
# 3. the app's own res, and its package
manifest=$base/src/main/AndroidManifest.xml
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
aapt2 compile --dir "$base/src/main/res" -o "$w/app.zip"
# 4. stable ids: every "static int name = value;" of the hand-written R.java keeps its value
#    (R field names have '_' where style names have '.')
rjava=$base/src/main/java/$(echo "$app" | tr . /)/R.java
sed -n -e 's/.*static final class \([a-z_]*\).*/T \1/p' \
       -e 's/.*static \(final \)\{0,1\}int \([A-Za-z0-9_]*\) *= *\([0-9][0-9]*\);.*/\2 \3/p' "$rjava" |
  awk -v p="$app" '$1=="T"{t=$2; next} {n=$1; if (t=="style") gsub(/_/, ".", n); printf "%s:%s/%s = 0x%08x\n", p, t, n, $2}' \
  > "$w/stable-ids.txt"
# 5. link: libraries are the base, the app overlays them
aapt2 link -I "$fw" --manifest "$manifest" \
  --stable-ids "$w/stable-ids.txt" --auto-add-overlay \
  --java "$gen" ${pkgs:+--extra-packages "$pkgs"} \
  -o "$out/resources.apk" "$w"/flat/*.zip -R "$w/app.zip"
rm -f "$gen/$(echo "$app" | tr . /)/R.java"   # the hand-written R.java stays the app's R
