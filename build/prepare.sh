#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, makes R with aapt,
# and stages the sources that compile (src/main/java minus build/excludes, plus stubs/*/main).
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/gen
ln -sfn classes $T/kotlin-out  # kotlinc's output, by another name than the class path's target/classes
# 1. each AAR's classes.jar (and its libs/*.jar) into target/classes, with its META-INF services and
#    Kotlin module files (top-level functions, ServiceLoader plugins); its res kept for library R classes
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  stamp=$T/aar-res/$name.$(md5sum < build/prepare.sh | cut -c1-8).done  # redone when this script changes
  [ -e "$stamp" ] && continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -qq -o "$tmp/classes.jar" -d $T/classes -x "META-INF/MANIFEST.MF" "META-INF/*.SF" "META-INF/*.RSA" 2>/dev/null || true
  for j in "$tmp"/libs/*.jar; do [ -e "$j" ] && unzip -qq -o "$j" -d $T/classes -x "META-INF/MANIFEST.MF" "META-INF/*.SF" "META-INF/*.RSA" 2>/dev/null || true; done
  if [ -d "$tmp/res" ] && [ -f "$tmp/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && { rm -rf "$T/aar-res/$pkg"; mkdir -p "$T/aar-res/$pkg"; cp -r "$tmp/res" "$T/aar-res/$pkg/";
      grep -rl 'android:lStar' "$T/aar-res/$pkg/res" | xargs -r sed -i '/android:lStar/d' || true  # an attribute newer than Debian's framework-res
      rm -rf "$T/aar-res/$pkg/res/"*-v3[0-9]; }  # as are API 30+ resource folders (framework-res is API 29)
  fi
  [ -d "$tmp/assets" ] && { mkdir -p $T/aar-assets; cp -r "$tmp/assets/." $T/aar-assets/; }  # e.g. threetenabp's time zone data
  rm -rf "$tmp"; touch "$stamp"
done
# the app's assets: the libraries' and src/main/assets
rm -rf $T/assets; mkdir -p $T/assets
[ -d $T/aar-assets ] && cp -r $T/aar-assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
# 2. R classes and the resource table from AndroidManifest.xml and src/main/res (+ the libraries' resources)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/gen/r; mkdir -p $T/gen/r
extra=$(grep -v '^#' build/r-packages | tr '\n' ':' | sed 's/:$//')
libres=()
for pkg in $(grep -v '^#' build/library-r 2>/dev/null); do
  [ -d "$T/aar-res/$pkg/res" ] && libres+=(-S "$T/aar-res/$pkg/res") && extra="$extra:$pkg"
done
rm -rf $T/assets; mkdir -p $T/assets  # the app's assets over the libraries' ones
[ -d $T/aar-assets ] && cp -r $T/aar-assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -J $T/gen/r -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  -A $T/assets -I $FW --extra-packages "$extra" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PWD/$T/assets" \
  > $T/test-classes/com/android/tools/test_config.properties
# 3. stage the sources: src/main/java minus build/excludes (a line is a file or a folder), plus the stand-ins
rm -rf $T/staged; mkdir -p $T/staged/main $T/staged/test
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||') |
  awk 'NR==FNR { if ($0 !~ /^#/ && $0 != "") { sub(/\/$/, ""); ex[$0] = 1 } next }
       { p = $0; keep = 1; while (p != "") { if (p in ex) { keep = 0; break } if (p !~ /\//) break; sub(/\/[^\/]*$/, "", p) } if (keep) print }' \
      build/excludes - |
  (cd src/main/java && tar -cf - -T -) | tar -C $T/staged/main -xf -
cp -r $T/gen/r/. $T/staged/main/
for d in stubs/*/main; do [ -d "$d" ] && cp -r "$d"/. $T/staged/main/; done
[ -d src/test/java ] && cp -r src/test/java/. $T/staged/test/
for d in stubs/*/test; do [ -d "$d" ] && cp -r "$d"/. $T/staged/test/; done
true
