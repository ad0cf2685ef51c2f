#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs' classes, writes an R class
# for each AAR package from its R.txt, runs aapt for the app's own R and resource package, and
# writes the config that tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
target=$1; framework=$2
base=$(dirname "$target")
gen=$target/generated-sources/r; tmp=$target/aar-tmp
mkdir -p "$gen" "$target/classes" "$target/test-aar-classes" "$target/robolectric-config/com/android/tools" "$tmp"
next=$((0x7f300000))
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$tmp/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  out=$target/classes
  case $name in monitor-*|espresso-*) out=$target/test-aar-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  file=$gen/${pkg//.//}/R.java; mkdir -p "$(dirname "$file")"
  next=$(awk -v pkg="$pkg" -v next_id="$next" -v file="$file" '
    { types[$2]=1; lines[NR]=$0 }
    END {
      print "package " pkg ";\npublic final class R {" > file
      for (t in types) {
        print "  public static final class " t " {" > file
        for (i = 1; i <= NR; i++) {
          split(lines[i], f, " ")
          if (f[2] != t) continue
          if (f[1] == "int[]") {
            s = ""
            m = split(lines[i], parts, ",")
            c = (lines[i] ~ /\{ *\}/) ? 0 : m
            for (k = 0; k < c; k++) { s = s (k ? "," : "") next_id++ }
            print "    public static final int[] " f[3] " = {" s "};" > file
          } else if (t == "styleable") {
            print "    public static final int " f[3] " = " f[4] ";" > file
          } else {
            print "    public static final int " f[3] " = " next_id++ ";" > file
          }
        }
        print "  }" > file
      }
      print "}" > file
      print next_id
    }' "$dir/R.txt")
done
res=$target/resources.ap_
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  -A "$base/src/main/assets" -I "$framework" -F "$res"
cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$res
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=mx.com.belvera.app
PROPS
