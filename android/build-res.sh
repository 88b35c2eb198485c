#!/usr/bin/env bash
# Builds the Android side of the Maven build (see shared/android-build.md): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, makes R with Debian's aapt
# and the resource package Robolectric loads, and writes BuildConfig.
# Usage (from pom.xml, in the project folder): bash android/build-res.sh <version>
set -euo pipefail
version=$1
t=target
gen=$t/generated-sources/r
mkdir -p $t/classes $t/test-classes $gen/com/fenviro/app
fw=/usr/share/android-framework-res/framework-res.apk

res_args=(); pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    # The test scope's copy holds the main AARs too.
    [ $scope = test ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
    d=$t/aar/$scope/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d $out; done
      # aapt v1 does not take the <id name="x"/> shorthand.
      [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    if [ $scope = main ] && [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
    if [ $scope = main ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

aapt package -f -x -M android/attrs/AndroidManifest.xml -S android/attrs/res -I $fw -F $t/android-attrs.apk 2> >(grep -v 'ResourceType W' >&2)
target_sdk=$(sed -n 's/.*android:targetSdkVersion="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 26 --target-sdk-version "${target_sdk:-34}" \
  -M src/main/AndroidManifest.xml -I $fw -I $t/android-attrs.apk -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -J $gen -F $t/resources.ap_ 2> >(grep -v 'ResourceType W' >&2)

cat > $gen/com/fenviro/app/BuildConfig.java <<JAVA
package com.fenviro.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "$version";
}
JAVA
