#!/usr/bin/env bash
# Builds the library and the stand-in engine (stubs/), lays out an example resources folder in
# target/example (config/, data/ and lib/ with the library, its runtime dependencies and the
# engine) and runs Example.java on it. The engine is not on the example's own class path.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests
resources="$PWD/target/example"
rm -rf "$resources"
mkdir -p "$resources"
cp -r example/config example/data "$resources"/
mvn -B -q -f stubs/pom.xml package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$resources/lib"
cp stubs/target/addressing-stub-engine-*.jar "$resources"/lib/
classpath=$(ls "$resources"/lib/*.jar | grep -v addressing-stub-engine | tr '\n' ':')
cd "$resources"
java -cp "$classpath" "$OLDPWD"/example/Example.java .
