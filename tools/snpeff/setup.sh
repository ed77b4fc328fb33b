#!/usr/bin/env bash
# Sets up SnpEff in a plug-in folder for Annotate VCF, offline:
#   <pluginDir>/snpEff.jar     a launcher of Debian's SnpEff (package snpeff) that reads the config beside it
#   <pluginDir>/snpEff.config  data folder <pluginDir>/data, genomes "tiny" (built here from a small
#                              generated FASTA and GTF) and "nodata" (listed, no database); the
#                              database repository is a closed local port, so nothing is downloaded
# Usage: tools/snpeff/setup.sh <pluginDir>   (needs a JDK: JAVA_HOME, or javac on the PATH)
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 <pluginDir>" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
debjar=/usr/share/java/snpeff.jar
[ -f "$debjar" ] || { echo "$debjar missing: apt-get install snpeff" >&2; exit 1; }
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
mkdir -p "$1"
dir=$(cd "$1" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

"${bin}javac" -nowarn --release 17 -cp "$debjar" -d "$work" "$here/SnpEffLauncher.java"
printf 'Main-Class: SnpEffLauncher\nClass-Path: %s\n' "$debjar" > "$work/manifest"
"${bin}jar" --create --file "$dir/snpEff.jar" --manifest "$work/manifest" -C "$work" SnpEffLauncher.class

cat > "$dir/snpEff.config" <<CONF
data.dir = ./data/
database.repository = http://127.0.0.1:9/
tiny.genome : Tiny generated genome
nodata.genome : Genome without database
CONF

# chr1, 600 bases: gene GENE1 (transcript T1, one exon 51..450), CDS 101..400 from ATG to TAA.
flank=$(printf 'ACGTTGCAGT%.0s' {1..10})
cds=ATG$(printf 'GCTGAACTGAAAGGC%.0s' {1..19})GCTGAACTGTAA
seq=$flank$cds$flank$flank
mkdir -p "$dir/data/tiny"
printf '>chr1\n%s\n' "$seq" | fold -w 60 > "$dir/data/tiny/sequences.fa"
a='gene_id "G1"; transcript_id "T1"; gene_name "GENE1"; gene_biotype "protein_coding"; transcript_biotype "protein_coding";'
printf 'chr1\tsrc\t%s\t%s\t%s\t.\t+\t%s\t%s\n' \
  transcript 51 450 . "$a" exon 51 450 . "$a" CDS 101 397 0 "$a" \
  start_codon 101 103 0 "$a" stop_codon 398 400 0 "$a" > "$dir/data/tiny/genes.gtf"
java -jar "$dir/snpEff.jar" build -gtf22 -noCheckCds -noCheckProtein -noLog tiny >/dev/null 2>"$work/build.log" \
  || { cat "$work/build.log" >&2; exit 1; }
echo "SnpEff set up in $dir (genomes: tiny, nodata)"
