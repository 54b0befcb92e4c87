#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/Material AARs that
# copy-dependencies put in target/aar-files, puts their classes into target/classes, makes their
# resources readable by Debian's aapt v1, links the app's resources with them into
# target/resources.ap_ (with the R classes in target/generated-sources/aapt), and tells
# Robolectric where the manifest and the resource apk are.
set -euo pipefail
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
mkdir -p "$t/aars" "$t/classes" "$t/aapt-ids/values" "$t/generated-sources/aapt"

# 1. Unpack each AAR once (by its versioned name) and copy its classes in.
for f in "$t"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d=$t/aars/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+") format="[^"]+"/$1/g;
        s/<attr format="[^"]+" (name="android:[^"]+")/<attr $1/g;
        s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
        s/\s+android:lStar="[^"]+"//g;
        s/<attr name="android:lStar"\s*\/>//g;'
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
  done
done
# Drop unpacked AARs that are no longer dependencies.
for d in "$t"/aars/*/; do
  [ -f "$t/aar-files/$(basename "$d").aar" ] || rm -rf "$d"
done

# 2. Resource dirs and packages of the libraries; every library id declared up front (aapt v1
#    does not take forward @id references across libraries).
res_args=(-S "$root/src/main/res")
packages="com.garvaren.android.setup:com.garvaren.android"
ids=()
for d in "$t"/aars/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
    ids+=($(awk '$2 == "id" {print $3}' "$d/R.txt"))
  fi
done
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  printf '%s\n' "${ids[@]}" | sort -u | awk 'NF {print "<item type=\"id\" name=\"" $1 "\"/>"}'
  echo '</resources>'; } > "$t/aapt-ids/values/ids.xml"
res_args+=(-S "$t/aapt-ids")

# 3. Link.
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${res_args[@]}" "${assets[@]}" \
  -J "$t/generated-sources/aapt" --extra-packages "$packages" -F "$t/resources.ap_"

# core's ColorStateList inflation reads the android:lStar index, which this framework-res lacks.
grep -rl 'int ColorStateListItem_lStar' "$t/generated-sources/aapt" | xargs -r perl -pi -e \
  's/^(\s*)(public static final int ColorStateListItem_lStar = \d+;)/$1$2\n$1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/'

# 4. Where Robolectric finds the manifest and resources.
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
