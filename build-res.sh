#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied into target/aar, puts their classes
# where javac and the tests see them, and links the app's res with theirs through Debian's aapt, giving
# target/generated-sources/r (R.java of each package) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
    n=$(basename "$aar" .aar)
    d="$t/aar/$n"
    if [ ! -f "$d.done" ]; then
        rm -rf "$d"
        unzip -q -o "$aar" -d "$d"
        # monitor is a test library: surefire takes its classes.jar as it is
        if [ "$n" != monitor ] && [ -f "$d/classes.jar" ]; then
            unzip -q -o "$d/classes.jar" -d "$t/classes"
        fi
        # aapt 1 knows no <id name="x"/>
        [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        touch "$d.done"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
