#!/usr/bin/env bash
# usage: aar-prep.sh <basedir> <build dir> <app package>   (run by exec-maven-plugin at generate-sources)
set -euo pipefail
base=$1 out=$2 pkg=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
x=$out/aar/x gen=$out/generated-sources/aapt apt=$out/aapt
mkdir -p "$x" "$apt" "$out/classes" "$out/test-classes/com/android/tools"
extract() { # unzip AARs of target/aar/$1; their classes.jar + libs/*.jar go into class dir $2
  for aar in "$out/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$1/$(basename "$aar" .aar)
    [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
    rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
    # aapt2-only syntax aapt v1 rejects: <id name=".."/> ; format= on android: attrs inside styleables
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id( |>)#<item type="id"\1#g' \
        -e 's#</id>#</item>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    fi
    touch "$d"
  done
}
extract main "$out/classes"
extract test "$out/test-classes"      # androidx.test:monitor etc.

res_args=(-S "$base/src/main/res")     # first -S wins: app overrides libraries
rm -rf "$apt/rtxt"; mkdir -p "$apt/rtxt"
for d in "$x"/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then           # symbols the library's own R class needs, per package
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && cat "$d/R.txt" >> "$apt/rtxt/$p"
  fi
done
# aapt v1 rejects forward refs (@id/x before @+id/x) and public.xml ids only made by @+id: declare all ids
mkdir -p "$apt/ids/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$x"/main/*/res | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$apt/ids/values/ids.xml"
res_args+=(-S "$apt/ids")
asset_args=(); if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi
rm -rf "$apt/java"; mkdir -p "$apt/java"
# Debian's framework-res predates the specialUse service type: aapt gets the manifest without it
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$apt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$apt/AndroidManifest.xml" "${res_args[@]}" \
  "${asset_args[@]}" -I "$fw" -J "$apt/java" --output-text-symbols "$apt" -F "$apt/resources.ap_" \
  2> >(grep -v 'libpng warning' >&2)
# R classes from R.txt: app's with all symbols, each library's with only its own (aapt
# --extra-packages would write the full 2 MB R.java once per library package: 55 MB here)
genr() { # $1 package, $2 symbol list; values from the app's R.txt
  mkdir -p "$gen/${1//.//}"
  awk -v pkg="$1" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3; if (!(k in val) || seen[k]++) next
      t = $2; if (!(t in body)) order[++nt] = t
      body[t] = body[t] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$apt/R.txt" "$2" > "$gen/${1//.//}/R.java"
}
rm -rf "$gen"; mkdir -p "$gen"
genr "$pkg" "$apt/R.txt"
for f in "$apt"/rtxt/*; do genr "$(basename "$f")" "$f"; done
printf '%s\n' "android_merged_manifest=$base/src/main/AndroidManifest.xml" \
  "android_resource_apk=$apt/resources.ap_" "android_custom_package=$pkg" \
  > "$out/test-classes/com/android/tools/test_config.properties"
