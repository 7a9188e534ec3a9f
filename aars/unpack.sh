#!/usr/bin/env bash
# Unpacks each AAR in aar/ to unpacked/<name>/ and merges its classes.jar and libs/*.jar into
# classes/; androidx.test's monitor, which only the tests need, goes to monitor.jar instead.
set -e
mkdir -p classes unpacked
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "unpacked/$name"
    unzip -qo "$aar" -d "unpacked/$name"
    if [[ $name == *.monitor-* ]]; then
        cp "unpacked/$name/classes.jar" monitor.jar
        continue
    fi
    # Some AARs carry an empty classes.jar, on which unzip exits 1
    for jar in "unpacked/$name/classes.jar" "unpacked/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes -x 'META-INF/*' || [ $? -eq 1 ]; fi
    done
done
