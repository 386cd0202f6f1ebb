#!/usr/bin/env bash
# Puts each AAR's classes on the classpath and compiles the app's and the AARs' resources with
# Debian's aapt into R classes and the resource package that Robolectric reads.
set -e
out=$1
res=$out/aar-res
mkdir -p "$out/classes" "$out/test-classes" "$res" "$out/generated-sources/r"
pkgs=() dirs=()
for aar in "$out"/aars/main/*.aar "$out"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  case $aar in */test/*) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
  name=$(basename "$aar" .aar)
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then unzip -qo "$aar" classes.jar -d "$res/$name" && unzip -qo "$res/$name/classes.jar" -d "$dest" -x 'META-INF/*'; fi
  unzip -qo "$aar" AndroidManifest.xml 'res/*' -d "$res/$name" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res/$name/AndroidManifest.xml" | head -1)")
  if [ -d "$res/$name/res" ]; then
    # aapt v1 knows neither <id name=.../> in values nor android:lStar
    find "$res/$name/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    dirs+=(-S "$res/$name/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_"
