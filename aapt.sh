#!/bin/bash
# Unpacks the support library's aars (classes into <build>/classes, resources beside them) and runs aapt:
# R classes for the app and every aar package, and <build>/resources.ap_ for Robolectric (<build>: $1, else target).
set -e
cd "$(dirname "$0")"
build=${1:-target}
out=$build/aar-unpacked
mkdir -p "$build/classes" "$build/generated-sources/r" "$out"
res_args=() packages=()
for aar in "$build"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$out/$name
	if [ ! -f "$dir/.done" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$build/classes"; fi
		touch "$dir/.done"
	fi
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$build/generated-sources/r" -F "$build/resources.ap_"
