#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class path, compiles the
# app's and the AARs' resources with aapt into target/resources.ap_ and their R classes, and builds
# the sing-box stand-in (stubs/singbox) as target/native/libsingbox.so.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-x" "$target/generated-sources/aapt"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

res_args=()
packages=()
for scope in compile test; do
  [ -d "$target/aar/$scope" ] || continue
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ "$scope" = compile ] || continue
    if [ -d "$dir/res" ]; then
      # aapt1 reads an older resource syntax than the AARs are written in.
      find "$dir/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      case "$pkg" in
        androidx.recyclerview|com.garmevan.browser|"") ;;
        *) packages+=("$pkg") ;;
      esac
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J "$target/generated-sources/aapt" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
# The committed R classes are the ones compiled.
rm -f "$target/generated-sources/aapt/com/garmevan/browser/R.java" \
  "$target/generated-sources/aapt/androidx/recyclerview/R.java"

mkdir -p "$target/native"
(cd stubs/singbox && GOFLAGS=-buildvcs=false GOPROXY=off CGO_ENABLED=0 \
  go build -o "../../$target/native/libsingbox.so" .)
