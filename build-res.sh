#!/bin/sh
# Android build steps Maven cannot do by itself. Called by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aars/ (compile+runtime) and target/aars-test/ (all scopes).
# Needs: unzip, aapt, android-framework-res (apt-get install unzip aapt android-framework-res).
#   $1 = project basedir, $2 = build dir (target), $3 = app package
set -eu
BASE=$1; OUT=$2; PKG=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in unzip aapt; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install unzip aapt android-framework-res" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. kotlinc finds Java sources by their package's folder: put each copied Java file of target/main-src
#    (src/main/java + stubs/) in the folder of the package it declares (com.elreVex files sit in com/elrevex/).
for f in $(find "$OUT/main-src" -name '*.java'); do
  pkg=$(sed -n 's/^package \([a-zA-Z0-9_.]*\);.*/\1/p' "$f" | head -n1)
  dir="$OUT/main-src/$(echo "$pkg" | tr . /)"
  if [ "$(dirname "$f")" != "$dir" ]; then mkdir -p "$dir"; mv "$f" "$dir/"; fi
done

# 1. unzip each AAR into target/aar/<name>/ (test-only ones into target/aar-test/), then put its
#    classes.jar (+ libs/*.jar) onto the class path of kotlinc, javac and surefire by exploding them
#    into target/classes. Test-only AARs (androidx.test:monitor, espresso-idling-resource, brought by
#    Robolectric) go to target/aar-test-classes, which surefire adds (additionalClasspathElements):
#    not target/test-classes, where their Kotlin-2 META-INF/*.kotlin_module crashes kotlinc 1.3.
explode() { # $1 = dir of .aar files, $2 = unzip dir, $3 = classes dir [, $4 = dir of .aar files to skip]
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    if [ -n "${4:-}" ] && [ -f "$4/$(basename "$aar")" ]; then continue; fi
    d="$2/$(basename "$aar" .aar)"
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
  done
}
explode "$OUT/aars" "$OUT/aar" "$OUT/classes"
explode "$OUT/aars-test" "$OUT/aar-test" "$OUT/aar-test-classes" "$OUT/aars"

# 2. resources: app res first (left-most -S wins), then every library res dir;
#    an R class for every library package that has resources (library code reads its own R).
#    aapt (v1) does not know the res/navigation type (only aapt2 does): stage the app's res with each
#    navigation/X.xml moved to xml/X.xml plus a value alias <item type="navigation" name="X">@xml/X</item>,
#    so @navigation/X and R.navigation.X keep working.
APPRES="$OUT/res-app"
rm -rf "$APPRES"; cp -r "$BASE/src/main/res" "$APPRES"
if [ -d "$APPRES/navigation" ]; then
  mkdir -p "$APPRES/xml" "$APPRES/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    for f in "$APPRES"/navigation/*.xml; do
      n=$(basename "$f" .xml)
      # aapt (v1) resolves ids in file order: turn forward references (startDestination) into @+id
      sed 's#"@id/#"@+id/#g' "$f" > "$APPRES/xml/$n.xml"; rm "$f"
      echo "    <item type=\"navigation\" name=\"$n\">@xml/$n</item>"
    done
    echo '</resources>'
  } > "$APPRES/values/navigation_aliases.xml"
  rmdir "$APPRES/navigation"
fi
RES="-S $APPRES"
# the web-view shell (com.elrevex) reads the same resources under its own R
EXTRA=":com.elrevex"
for d in "$OUT"/aar/*; do
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    EXTRA="$EXTRA:$p"
  fi
done
# the assets (only the shell's skin image) sit in src/main/skin/
ASSETS=""
if [ -d "$BASE/src/main/skin" ]; then ASSETS="-A $BASE/src/main/skin"; fi
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 29 \
  -M "$BASE/src/main/AndroidManifest.xml" $RES $ASSETS \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" --custom-package "$PKG" --extra-packages "${EXTRA#:}" \
  -F "$OUT/resources.ap_"
