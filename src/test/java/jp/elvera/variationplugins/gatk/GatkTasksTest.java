/*
 * Tests the GATK preparation tasks on small files made in a temporary folder: GTF-to-BED
 * conversion, FASTA index cleanup, BGZF recompression, record counting in a tabix-indexed VCF, a
 * reference rebuilt from a HISAT2 index, and an argument check of HaplotypeCallerTask. The HISAT2
 * test is skipped through an assumption when the tools are not installed.
 */
package jp.elvera.variationplugins.gatk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import htsjdk.samtools.util.BlockCompressedInputStream;
import htsjdk.samtools.util.BlockCompressedOutputStream;
import htsjdk.tribble.index.tabix.TabixFormat;
import htsjdk.tribble.index.tabix.TabixIndexCreator;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFFileReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatkTasksTest {

	private static void gzip(Path path, String text) throws IOException {
		// Plain gzip, not block-compressed.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(path))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	void gtfToBedKeepsExonRowsWithZeroBasedStarts(@TempDir Path dir) throws IOException {
		Path gtf = dir.resolve("genes.gtf.gz");
		// Only the exon rows become BED lines: the gene row and the comment are dropped, the
		// one-based starts 100 and 7 become 99 and 6, ends stay 200 and 9, and strand and
		// attributes are not written.
		gzip(gtf, "#comment\n"
				+ "chr1\tsrc\tgene\t100\t500\t.\t+\t.\tgene_id \"g\";\n"
				+ "chr1\tsrc\texon\t100\t200\t.\t+\t.\tgene_id \"g\";\n"
				+ "chr2\tsrc\texon\t7\t9\t.\t-\t.\tgene_id \"h\";\n");
		Path bed = dir.resolve("genes.bed");

		new GtfToBedTask(gtf, bed).convert();

		assertEquals(List.of("chr1\t99\t200", "chr2\t6\t9"), Files.readAllLines(bed));
	}

	@Test
	void gtfToBedRefusesAnExistingDestination(@TempDir Path dir) throws IOException {
		Path gtf = Files.writeString(dir.resolve("genes.gtf"), "");
		Path bed = Files.writeString(dir.resolve("genes.bed"), "old");

		// Failure is reported as an ExecutionException, and the existing BED file is left
		// unchanged.
		assertThrows(ExecutionException.class, () -> new GtfToBedTask(gtf, bed).convert());
		assertEquals("old", Files.readString(bed));
	}

	@Test
	void fastaIndexerCleanupKeepsAnIndexThatWasThere(@TempDir Path dir) throws IOException {
		Path fasta = Files.writeString(dir.resolve("ref.fa"), ">chr1\nACGT\n");
		Path index = Files.writeString(dir.resolve("ref.fa.fai"), "chr1\t4\t6\t4\t5\n");
		var task = new FastaIndexer(fasta);

		// With a .fai already present, createIndex throws, and cleanup must not delete the index
		// it did not create.
		assertThrows(ExecutionException.class, task::createIndex);
		task.cleanup();

		assertTrue(Files.exists(index));
	}

	@Test
	void blockCompressionRecompressesGzipIntoBgzf(@TempDir Path dir) throws IOException {
		// 1000 copies of a 21-byte line, 21000 bytes, compressed as ordinary gzip.
		String text = "##fileformat=VCFv4.2\n".repeat(1000);
		Path source = dir.resolve("dbsnp.vcf.gz");
		gzip(source, text);
		Path destination = dir.resolve("copy.vcf.gz");

		new BlockCompressTask(source, destination).execute();

		// A BGZF file ends in an empty terminator block, which ordinary gzip output lacks; the
		// decompressed bytes must match the original text.
		assertEquals(BlockCompressedInputStream.FileTermination.HAS_TERMINATOR_BLOCK,
				BlockCompressedInputStream.checkTermination(destination));
		try (var in = new BlockCompressedInputStream(destination.toFile())) {
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}
	}

	@Test
	void vcfCounterCountsAllAndUnfilteredRecords(@TempDir Path dir) throws IOException {
		Path vcf = dir.resolve("s.vcf.gz");
		// Three records: one PASS, one failing the QD filter and one with "." (not filtered).
		String text = "##fileformat=VCFv4.2\n"
				+ "##FILTER=<ID=QD,Description=\"low\">\n"
				+ "##contig=<ID=chr1,length=1000>\n"
				+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
				+ "chr1\t10\t.\tA\tG\t50\tPASS\t.\n"
				+ "chr1\t20\t.\tC\tT\t50\tQD\t.\n"
				+ "chr1\t30\t.\tG\tA\t50\t.\t.\n";
		Path plain = Files.writeString(dir.resolve("s.vcf"), text);
		// Writes the plain text as a block-compressed .vcf.gz with a tabix index made on the fly,
		// which needs the contig dictionary from the header.
		try (var reader = new VCFFileReader(plain, false);
				var writer = new VariantContextWriterBuilder().setOutputPath(vcf)
						.setReferenceDictionary(reader.getFileHeader().getSequenceDictionary())
						.setIndexCreator(new TabixIndexCreator(TabixFormat.VCF))
						.setOption(Options.INDEX_ON_THE_FLY).build()) {
			writer.writeHeader(reader.getFileHeader());
			reader.forEach(writer::add);
		}

		Map<String, Object> result = new VcfRecordCounter("s", vcf).countVariants();

		assertEquals(3L, result.get("totalCount"));
		// Counts come back as Long; 2 means both PASS and "." count as passed while QD does not.
		assertEquals(2L, result.get("passedCount"));
	}

	@Test
	void referenceSequenceIsRebuiltFromARealHisat2Index(@TempDir Path dir) throws Exception {
		Path inspect = Path.of("/usr/bin/hisat2-inspect");
		assumeTrue(Files.isExecutable(inspect) && Files.isExecutable(Path.of("/usr/bin/hisat2-build")),
				"hisat2 is not installed");
		// A 68-base pattern repeated four times gives 272 bases, so 80-column wrapping yields at
		// least four sequence lines.
		String sequence = "ACGTTGCAAGGCTTACCGATCGATCGGATCCTAGGCTAACGTTAGCCGATAGCTAGCTAGGCTTAACG".repeat(4);
		Files.writeString(dir.resolve("ref.fa"), ">chr1\n" + sequence + "\n");
		// The index prefix "genome" produces genome.1.ht2, which the task reads.
		Process build = new ProcessBuilder("hisat2-build", "-q", "ref.fa", "genome").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, build.waitFor());
		Path fasta = dir.resolve("out.fasta");

		new ReferenceSequenceFromHisat2Task(inspect, dir.resolve("genome.1.ht2"), fasta, "python3").generateReference();

		List<String> lines = Files.readAllLines(fasta);
		assertEquals(">chr1", lines.get(0));
		// Joining the wrapped lines must reproduce the sequence exactly, with no line over 80
		// characters.
		assertEquals(sequence, String.join("", lines.subList(1, lines.size())));
		assertFalse(lines.stream().skip(1).anyMatch(line -> line.length() > 80));
	}

	@Test
	void haplotypeCallerRejectsAMissingDbSnpAsAnArgument(@TempDir Path dir) throws IOException {
		Path java = Path.of(System.getProperty("java.home"), "bin", "java");
		Path jar = Files.createFile(dir.resolve("gatk-local.jar"));
		Path existing = Files.createFile(dir.resolve("ref.fasta"));
		// The dbSNP path does not exist, while every other input does, so that is the only bad
		// argument.
		var task = new HaplotypeCallerTask("s", java, jar, existing, dir.resolve("missing.vcf.gz"), existing,
				existing, dir.resolve("out.vcf.gz"));

		assertThrows(IllegalArgumentException.class, task::callVariants);
	}
}
