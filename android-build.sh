#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, builds the resource
# APK with Debian's aapt, writes the library R classes and Robolectric's test_config.properties,
# and makes the stand-ins' hosts file and certificate (target/stubs).
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools $t/stubs
res=() pkgs=()
for aar in $(tr ':' '\n' < $t/aars-all.txt | grep '\.aar$'); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # Test-only AARs (androidx.test) go on the test class path alone.
  dest=$t/test-classes; grep -qF "$aar" $t/aars-main.txt && dest=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $dest; done
  [ "$dest" = $t/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# What aapt1 rejects in the AARs' resources.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
find $t/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -m -J $t/gen -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the hand-written one in src/.
rm $t/gen/com/privovik/catcam/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.privovik.catcam
EOF
# Stand-ins: the app's hosts resolve to this machine, with one certificate for all of them.
printf '127.0.0.1 localhost %s\n127.0.0.2 www.youtube.com youtube.com i.ytimg.com\n127.0.0.3 updates.example\n' \
  "$(hostname)" > $t/stubs/hosts
if [ ! -f $t/stubs/truststore.p12 ]; then
  keytool -genkeypair -keystore $t/stubs/keystore.p12 -storepass changeit -alias stub -keyalg RSA \
    -dname CN=stubs -validity 3650 -ext SAN=dns:www.youtube.com,dns:youtube.com,dns:i.ytimg.com,dns:updates.example,ip:10.0.0.1
  keytool -exportcert -keystore $t/stubs/keystore.p12 -storepass changeit -alias stub -file $t/stubs/stub.crt
  keytool -importcert -noprompt -keystore $t/stubs/truststore.p12 -storepass changeit -alias stub -file $t/stubs/stub.crt
fi
