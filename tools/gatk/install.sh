#!/usr/bin/env bash
# Resolves GATK 4.6.0.0 and the jars it runs on from Maven Central (pom.xml beside this file) and
# writes target/tools/gatk/gatk-4.6.0.0-local.jar: a jar whose manifest starts GATK's Main with a
# Class-Path to those jars, so that `java -jar gatk-4.6.0.0-local.jar` runs GATK (Java 17 or newer).
# Extra arguments go to Maven (e.g. -o when the jars are already in the local repository).
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/tools/gatk
jar="$out/gatk-4.6.0.0-local.jar"
rm -rf "$out/lib"
mvn -B -q -f tools/gatk/pom.xml package "$@"
# Manifest lines are at most 72 bytes: the Class-Path is folded into continuation lines that
# start with one space.
{
  echo "Manifest-Version: 1.0"
  echo "Main-Class: org.broadinstitute.hellbender.Main"
  (cd "$out" && printf 'Class-Path:'; for f in lib/*.jar; do printf ' %s' "$f"; done) | fold -b -w 70 | sed '2,$s/^/ /'
  echo
} > "$out/MANIFEST.MF"
rm -f "$jar"
"${JAVA_HOME:+$JAVA_HOME/bin/}jar" --create --file "$jar" --manifest "$out/MANIFEST.MF"
rm "$out/MANIFEST.MF"
echo "$jar"
