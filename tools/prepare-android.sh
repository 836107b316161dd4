#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the AARs' classes on the class paths, makes R
# and the resource apk with Debian's aapt, writes Robolectric's test_config.properties, and makes
# the shop server stand-in's TLS key and the hosts file that points the shop's names here.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar dir, $2 classes dir; echoes "res-dir package" for each aar whose code uses R
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        mkdir -p "$2"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -s "$dir/R.txt" ]; then
            echo "$dir/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
}

libs=$(unpack "$target/aars/main" "$target/classes")
for aar in "$target"/aars/test/*.aar; do
    [ -e "$target/aars/main/$(basename "$aar")" ] || { mkdir -p "$target/aars/test-only"; cp "$aar" "$target/aars/test-only/"; }
done
[ -d "$target/aars/test-only" ] && unpack "$target/aars/test-only" "$target/test-classes" > /dev/null

res_args=(-S "$root/src/main/res")
packages=()
while read -r res pkg; do
    [ -n "$res" ] || continue
    [ -d "$res" ] && res_args+=(-S "$res")
    [[ " ${packages[*]} " == *" $pkg "* ]] || packages+=("$pkg")
done <<< "$libs"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$root/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pririnia.yaponamama
EOF

shop=$target/shop
mkdir -p "$shop"
printf '127.0.0.1 localhost shop.example shop-api.example\n::1 localhost\n' > "$shop/hosts"
if [ ! -f "$shop/truststore.p12" ]; then
    rm -f "$shop/keystore.p12" "$shop/shop.crt"
    keytool -genkeypair -keystore "$shop/keystore.p12" -storetype PKCS12 -storepass changeit \
        -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example \
        -ext SAN=dns:shop.example,dns:shop-api.example >/dev/null 2>&1
    keytool -exportcert -keystore "$shop/keystore.p12" -storepass changeit -alias shop -file "$shop/shop.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$shop/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias shop -file "$shop/shop.crt" >/dev/null 2>&1
fi
