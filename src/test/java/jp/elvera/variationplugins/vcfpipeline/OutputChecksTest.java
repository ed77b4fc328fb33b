/*
 * Runs OutputValidator and PreparationArtifactValidator on small files written with htsjdk into a
 * per-test temp folder. writeBam makes a coordinate-sorted, indexed BAM of 4-base reads on a
 * single 1000-base chr1. writeVcf makes a block-compressed, indexed VCF whose header may or may
 * not list its contigs. Good files must be counted, and for BAM fingerprinted so that the manifest
 * matches them. Truncated, empty or contig-less files, uneven FASTA lines and a wrong .fai must
 * all raise IOException.
 */
package jp.elvera.variationplugins.vcfpipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContextBuilder;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The independent output checks on good and broken BAM, VCF and FASTA files. */
class OutputChecksTest {
	@TempDir
	Path dir;

	/**
	 * One 1000-base contig, shared by the BAM header, the VCF header and the VCF writer, so every
	 * written position lies inside it.
	 */
	private static SAMSequenceDictionary dictionary() {
		return new SAMSequenceDictionary(List.of(new SAMSequenceRecord("chr1", 1000)));
	}

	private Path writeBam(int... starts) {
		SAMFileHeader header = new SAMFileHeader(dictionary());
		// The coordinate sort order lets the writer build the a.bai index that the tests pass to
		// the validator.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		Path bam = dir.resolve("a.bam");
		// The writer is told the records are presorted, so the starts must be passed in ascending
		// order.
		try (var writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam)) {
			int n = 0;
			for (int start : starts) {
				SAMRecord record = new SAMRecord(header);
				// Each read gets a distinct name: r0, r1 and so on.
				record.setReadName("r" + n++);
				record.setReferenceName("chr1");
				record.setAlignmentStart(start);
				record.setCigarString("4M");
				record.setReadString("ACGT");
				record.setBaseQualityString("IIII");
				record.setMappingQuality(60);
				writer.addAlignment(record);
			}
		}
		return bam;
	}

	private Path writeVcf(boolean withContigs, int... positions) {
		Path vcf = dir.resolve("a.vcf.gz");
		// The writer always has the dictionary, and INDEX_ON_THE_FLY writes a.vcf.gz.tbi; the two
		// header variants differ only in their contig lines.
		try (var writer = new VariantContextWriterBuilder().setOutputPath(vcf).setReferenceDictionary(dictionary())
				.setOption(Options.INDEX_ON_THE_FLY).build()) {
			VCFHeader header = new VCFHeader();
			if (withContigs) header.setSequenceDictionary(dictionary());
			writer.writeHeader(header);
			for (int position : positions)
				writer.add(new VariantContextBuilder("t", "chr1", position, position, List.of(Allele.create("A", true), Allele.create("C"))).make());
		}
		return vcf;
	}

	@Test
	void indexedBamIsCountedAndFingerprinted() {
		Path bam = writeBam(10, 20, 30);

		Map<String, Object> manifest = OutputValidator.validateBam(bam, dir.resolve("a.bai"), false);

		// The record count is stored as a Long, so an Integer 3 would not be equal.
		assertEquals(3L, manifest.get("records"));
		// The manifest has to match both the BAM and its index.
		assertTrue(OutputValidator.matchesManifest(manifest, List.of(bam, dir.resolve("a.bai"))));
	}

	@Test
	void truncatedBamIsRejected() throws IOException {
		Path bam = writeBam(10, 20, 30);
		byte[] bytes = Files.readAllBytes(bam);
		// Cutting the last 28 bytes removes the empty BGZF block that marks the end of the file,
		// which is the message checked below.
		Files.write(bam, Arrays.copyOf(bytes, bytes.length - 28));

		var error = assertThrows(IOException.class, () -> OutputValidator.validateBam(bam, dir.resolve("a.bai"), false));
		assertTrue(error.getMessage().startsWith("BGZF terminator missing"));
	}

	@Test
	void bamWithoutReadsIsRejected() {
		// With no starts, the BAM holds only a header; it is still well formed but has no reads.
		Path bam = writeBam();

		assertThrows(IOException.class, () -> OutputValidator.validateBam(bam, dir.resolve("a.bai"), false));
	}

	@Test
	void indexedVcfIsCounted() {
		Path vcf = writeVcf(true, 5, 50);

		assertEquals(2L, OutputValidator.validateVcf(vcf, dir.resolve("a.vcf.gz.tbi")).get("records"));
	}

	@Test
	void vcfWithoutContigsIsRejected() {
		Path vcf = writeVcf(false, 5, 50);

		var error = assertThrows(IOException.class, () -> OutputValidator.validateVcf(vcf, dir.resolve("a.vcf.gz.tbi")));
		assertTrue(error.getMessage().startsWith("VCF has no reference dictionary"));
	}

	@Test
	void fastaGeometryIsDescribedAndCheckedAgainstTheFai() throws IOException {
		// Worked .fai for this FASTA: chr1 has 6 bases, and its sequence starts at byte 6, right
		// after ">chr1\n", on lines of 4 bases and 5 bytes. chr2's header starts at byte 6 + 5 + 3
		// = 14, so its 2 bases start at byte 20.
		Path fasta = Files.writeString(dir.resolve("ref.fasta"), ">chr1\nACGT\nAC\n>chr2\nGG\n");
		Path fai = Files.writeString(dir.resolve("ref.fasta.fai"), "chr1\t6\t6\t4\t5\nchr2\t2\t20\t2\t3\n");

		Map<String, Object> described = PreparationArtifactValidator.describeFasta(fasta);

		assertEquals(2, ((List<?>) ((Map<?, ?>) described.get("details")).get("sequences")).size());
		PreparationArtifactValidator.validateFai(fasta, fai, described);
		// chr2's length is changed to 3, which disagrees with the 2 bases described from the
		// FASTA.
		Files.writeString(fai, "chr1\t6\t6\t4\t5\nchr2\t3\t20\t2\t3\n");
		assertThrows(IOException.class, () -> PreparationArtifactValidator.validateFai(fasta, fai, described));
	}

	@Test
	void fastaWithRaggedLinesIsRejected() throws IOException {
		// The second line is longer than the first; only the last line of a sequence may differ in
		// length from the others.
		Path fasta = Files.writeString(dir.resolve("ref.fasta"), ">chr1\nAC\nACGT\n");

		assertThrows(IOException.class, () -> PreparationArtifactValidator.describeFasta(fasta));
	}
}
