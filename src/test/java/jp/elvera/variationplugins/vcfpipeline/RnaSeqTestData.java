/*
 * Writes a small, reproducible RNA-seq input set to disk for pipeline tests: two random contigs as
 * FASTA with a HISAT2 index, a GTF, a dbSNP VCF and paired FASTQ files per sample. One Random
 * seeded with 7 drives every draw in a fixed order. ref and alt read the kept reference, so the
 * VCF and the reads agree on each SNP base.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Small input made at test time: a random reference of two contigs and its HISAT2 index, a GTF of
 * four exons per contig, a dbSNP VCF, and paired reads of two samples drawn from the exons with
 * homozygous SNPs.
 */
final class RnaSeqTestData {
	static final String[] CONTIGS = {"chr1", "chr2"};
	static final int[][] EXONS = {{101, 600}, {801, 1300}, {1501, 2000}, {2201, 2800}};
	/** SNPs of both samples: contig index, 1-based position. The first two are in dbSNP. */
	static final int[][] SNPS = {{0, 300}, {1, 1700}, {0, 1000}, {1, 2400}};

	final Path index, gtf, dbSnp, fastqDir;
	private final String[] reference = new String[CONTIGS.length];

	RnaSeqTestData(Path dir, int pairs) throws IOException, InterruptedException {
		Random random = new Random(7);
		StringBuilder fasta = new StringBuilder();
		StringBuilder gtfText = new StringBuilder();
		for (int c = 0; c < CONTIGS.length; c++) {
			StringBuilder sequence = new StringBuilder();
			for (int i = 0; i < 3000; i++) sequence.append("ACGT".charAt(random.nextInt(4)));
			reference[c] = sequence.toString();
			fasta.append('>').append(CONTIGS[c]).append('\n').append(reference[c]).append('\n');
			for (int[] exon : EXONS)
				gtfText.append(String.join("\t", CONTIGS[c], "test", "exon", "" + exon[0], "" + exon[1], ".", "+", ".",
						"gene_id \"g" + c + "\"; transcript_id \"t" + c + "\";")).append('\n');
		}
		Files.createDirectories(dir.resolve("index"));
		Files.writeString(dir.resolve("genome.fa"), fasta);
		// Runs in dir so the relative names resolve there; a nonzero exit throws.
		run(dir, "hisat2-build", "-q", "genome.fa", "index/genome");
		// The field points at the first file that hisat2-build writes for the prefix index/genome.
		index = dir.resolve("index/genome.1.ht2");
		gtf = Files.writeString(dir.resolve("genes.gtf"), gtfText);
		StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n");
		for (int c = 0; c < CONTIGS.length; c++) vcf.append("##contig=<ID=").append(CONTIGS[c]).append(",length=3000>\n");
		vcf.append("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
		// Only the first two SNPs are written, as rs1 and rs2.
		for (int s = 0; s < 2; s++)
			vcf.append(String.join("\t", CONTIGS[SNPS[s][0]], "" + SNPS[s][1], "rs" + (s + 1),
					"" + ref(SNPS[s][0], SNPS[s][1]), "" + alt(SNPS[s][0], SNPS[s][1]), ".", ".", ".")).append('\n');
		dbSnp = Files.writeString(dir.resolve("dbsnp.vcf"), vcf);
		fastqDir = Files.createDirectories(dir.resolve("fastq"));
		// Both samples keep drawing from the same Random, so their reads differ but carry the same
		// SNPs.
		for (String sample : List.of("sampleA", "sampleB")) writeReads(sample, pairs, random);
	}

	char ref(int contig, int position) {
		return reference[contig].charAt(position - 1);
	}

	char alt(int contig, int position) {
		// Takes the next base in ACGT order, so it always differs from ref: T wraps to A.
		return "ACGT".charAt(("ACGT".indexOf(ref(contig, position)) + 1) % 4);
	}

	private void writeReads(String sample, int pairs, Random random) throws IOException {
		List<String> r1 = new ArrayList<>(), r2 = new ArrayList<>();
		String quality = "I".repeat(100);
		for (int p = 0; p < pairs; p++) {
			int contig = random.nextInt(CONTIGS.length);
			int[] exon = EXONS[random.nextInt(EXONS.length)];
			int length = 200 + random.nextInt(101);
			// Keeps the fragment inside the exon: exon 101..600 with length 300 gives start
			// 100..299, so the last base is at most position 599.
			int start = exon[0] - 1 + random.nextInt(exon[1] - exon[0] + 1 - length);
			char[] fragment = reference[contig].substring(start, start + length).toCharArray();
			// Every SNP the fragment covers is set to alt, which makes each sample homozygous.
			for (int[] snp : SNPS)
				if (snp[0] == contig && snp[1] - 1 >= start && snp[1] - 1 < start + length)
					fragment[snp[1] - 1 - start] = alt(contig, snp[1]);
			String text = new String(fragment);
			r1.add("@" + sample + "." + p + "\n" + text.substring(0, 100) + "\n+\n" + quality);
			// R2 is the reverse complement of the last 100 bases and has the same name as R1, so
			// the mates pair.
			r2.add("@" + sample + "." + p + "\n" + reverseComplement(text.substring(length - 100)) + "\n+\n" + quality);
		}
		Files.write(fastqDir.resolve(sample + "_R1.fastq"), r1);
		Files.write(fastqDir.resolve(sample + "_R2.fastq"), r2);
	}

	private static String reverseComplement(String bases) {
		StringBuilder result = new StringBuilder();
		// A base outside ACGT gives index -1 and throws.
		for (int i = bases.length() - 1; i >= 0; i--) result.append("TGCA".charAt("ACGT".indexOf(bases.charAt(i))));
		return result.toString();
	}

	static void run(Path dir, String... command) throws IOException, InterruptedException {
		// inheritIO shows the tool's output in the test log.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
		if (process.waitFor() != 0) throw new IOException("Failed: " + String.join(" ", command));
	}
}
