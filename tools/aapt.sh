#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go onto the class path, their
# res/ folders to aapt, which makes R and the resource table that Robolectric reads.
set -euo pipefail
base=$1
framework=$2
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		# androidx.test is Robolectric's, so it goes onto the test class path only
		case $(basename "$aar") in
			androidx.test.*) out=$target/test-classes ;;
			*) out=$target/classes ;;
		esac
		if [ -f "$dir/classes.jar" ]; then
			unzip -qo "$dir/classes.jar" -d "$out"
		fi
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res[@]}" \
	-A "$base/src/main/assets" \
	-I "$framework" \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.lanvirel.slap.sounds
PROPS
