#!/bin/sh
# Run by maven-antrun in generate-sources, from the project root, after dependency:copy-dependencies
# (includeTypes aar, prependGroupId, stripVersion) put the AARs into target/aar.
# Unpacks each Android library (.aar) that Maven copied to target/aar: its classes join target/classes.
set -e
cd target
mkdir -p classes
for aar in aar/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd classes && jar xf "../$j")
  done
done
# Resources: the app's res/ with each library's, compiled by aapt into one package; R classes for every library package.
cd ..
mkdir -p target/libres target/generated-sources/r
S=""; P=""
for d in target/aar/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] || continue
  if [ ! -d "target/libres/$n" ]; then
    cp -r "$d/res" "target/libres/$n"
    find "target/libres/$n" -name "*.xml" -path "*values*" -exec sed -i -E 's#<id name=("[^"]*") ?/>#<item type="id" name=\1/>#g; s#<attr name="android:lStar"[^>]*/>##g' {} +
  fi
  S="$S -S target/libres/$n"
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/generated-sources/r --extra-packages "${P#:}"
# The app's own R.java (src/main/java) keeps the first commit's ids, pinned in res/values/public.xml.
rm -f target/generated-sources/r/com/taldemex/cabinet/R.java
