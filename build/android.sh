#!/usr/bin/env bash
# The Android steps Maven has no plugin for: unpacks the AARs onto the class paths, builds the resource
# apk with Debian's aapt, writes the libraries' R classes and builds the engine stand-in's JNI library.
# Usage: android.sh <target dir> <framework-res.apk> <java.home>
set -euo pipefail
target=$1 framework=$2 jdk=$3
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/native"

# Each AAR once: classes.jar and libs/*.jar into target/classes, or target/test-classes for test-only ones.
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$aars/$name/.done" ] && continue
    rm -rf "${aars:?}/$name" && mkdir -p "$aars/$name"
    unzip -qo "$aar" -d "$aars/$name"
    classes=$target/test-classes
    [ -f "$target/aars/main/$name.aar" ] && classes=$target/classes
    for jar in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    # aapt 1 predates <id name="x"/>.
    if [ -d "$aars/$name/res" ]; then
        grep -rlZ '<id name=' "$aars/$name/res" | xargs -0 -r sed -i -E 's|<id name="([^"]*)"[^/]*/>|<item name="\1" type="id"/>|g' || true
    fi
    touch "$aars/$name/.done"
done

# A small package named android that declares the framework attributes newer than framework-res.apk.
extra=$target/android-extra
mkdir -p "$extra/res/values"
cat > "$extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
{
    echo '<resources>'
    while read -r attr id format; do
        echo "  <attr name=\"$attr\" format=\"$format\" />"
        echo "  <public type=\"attr\" name=\"$attr\" id=\"$id\" />"
    done < "$root/build/android-attrs.txt"
    echo '</resources>'
} > "$extra/res/values/attrs.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/android-extra.apk" 2>/dev/null ||
    aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/android-extra.apk"

# The resource apk: the app's res/ first, then every AAR's, with R classes for each library package.
resources=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then packages+=("$package"); fi
done
generated=$target/generated-sources/aapt
rm -rf "$generated" && mkdir -p "$generated"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I "$framework" -I "$extra/android-extra.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" -F "$target/resources.ap_" 2> "$target/aapt.log" || { cat "$target/aapt.log"; exit 1; }

# The hand-kept R.java stays the app's R: aapt's ids must agree with it.
app=$generated/io/github/quatetix/mail/R.java
ids() { grep -oE 'int [a-zA-Z_]+ *= *0x[0-9a-f]+' "$1" | tr -d ' ' | sed 's/^int//' | sort; }
drift=$(comm -23 <(ids "$root/src/main/java/io/github/quatetix/mail/R.java") <(ids "$app"))
[ -z "$drift" ] || { echo "aapt's resource ids drift from R.java: $drift"; exit 1; }
rm "$app"

# The engine stand-in's JNI library.
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libaurora_mail_client.so" "$root"/stubs/native/*.c
