#!/bin/bash
# Build step run by Maven (antrun, initialize): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes, or target/test-classes for test-only AARs),
# makes R for the app and every library with Debian's aapt, writes Robolectric's test_config.properties,
# and makes the test JVM's hosts file and the self-signed certificate of the test servers.
set -euo pipefail
base=$1
target=$2
android=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" "$android/x"

res_args=()
packages=()
unpack() { # unpack AAR $1, classes into $2
  local aar=$1 out=$2 dir
  dir=$android/x/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'R.class' '*/R.class' '*/R$*.class' 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  return 0
}
for aar in "$android"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$android"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.pelremex.myapplication
EOF

# The names that the code's fixed addresses use, pointed at this machine for the test JVM (not the bare OSS
# endpoint: the SDK refuses an endpoint whose name resolves as if it were an IP address, and never connects to it).
echo "127.0.0.1 localhost images.example test-bucket.oss-cn-shenzhen.aliyuncs.com" > "$android/hosts"
if [ ! -f "$android/truststore.p12" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:oss-cn-shenzhen.aliyuncs.com,dns:*.oss-cn-shenzhen.aliyuncs.com,dns:images.example,ip:127.0.0.1 \
    -keystore "$android/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$android/server.p12" -storetype PKCS12 -storepass changeit -file "$android/server.cer"
  keytool -importcert -noprompt -alias server -file "$android/server.cer" -keystore "$android/truststore.p12" -storetype PKCS12 -storepass changeit
fi
