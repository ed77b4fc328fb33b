/*
 * Checks BAM and VCF outputs in full and builds a manifest of their fingerprints and record
 * counts. It can also later test a stored manifest against the files on disk. validateBam and
 * validateVcf fingerprint the files, confirm the BGZF terminator and read every record in order,
 * checking sort order and building per-contig digests. They then re-query each contig through the
 * index and require identical digests. buildManifest fingerprints the files again and fails if
 * they changed during validation. matchesManifest recomputes only the fingerprints and compares
 * path, sha256 and size, without re-reading records.
 */
package jp.elvera.variationplugins.vcfpipeline;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordQueryNameComparator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.BlockCompressedInputStream;
import htsjdk.variant.vcf.VCFEncoder;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;
import lombok.SneakyThrows;

final class OutputValidator {
	/**
	 * Tag stored as "method" in every manifest; matchesManifest rejects manifests carrying any
	 * other value.
	 */
	private static final String PIPELINE_METHOD = "vcf_pipeline_full_content_v1";

	private OutputValidator() {
	}

	/**
	 * The unmapped flag selects the contract. An unmapped BAM comes without an index, is queryname
	 * sorted and holds only unmapped reads. Otherwise an index is required and records must be
	 * coordinate sorted. Unchecked htsjdk errors are rethrown as an IOException naming the file.
	 */
	@SneakyThrows
	static Map<String, Object> validateBam(Path bam, Path index, boolean unmapped) {
		// && binds tighter than ||, so this rejects an index given with unmapped=true and a
		// missing index with unmapped=false.
		if (unmapped && index != null || !unmapped && index == null) {
			throw new IOException("Unexpected BAM/index output contract");
		}
		var paths = index == null ? List.of(bam) : List.of(bam, index);
		// These fingerprints are compared again in buildManifest, so a file rewritten while being
		// read fails validation.
		var before = fingerprints(paths);
		try {
			checkBgzfTerminator(bam);
			// STRICT stringency and CRC checking make htsjdk fail on malformed records or corrupt
			// compressed blocks instead of skipping them.
			var factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.STRICT)
					.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
					.enable(SamReaderFactory.Option.DONT_MEMORY_MAP_INDEX);
			long count;
			Map<String, RecordDigest> sequential;
			try (var reader = factory.open(index == null ? SamInputResource.of(bam.toFile())
					: SamInputResource.of(bam.toFile()).index(index.toFile()))) {
				if (reader.type() != SamReader.Type.BAM_TYPE) {
					throw new IOException("Expected BAM content: " + bam);
				}
				if (!unmapped && reader.getFileHeader().getSortOrder() != SAMFileHeader.SortOrder.coordinate) {
					throw new IOException("Expected coordinate-sorted BAM: " + bam);
				}
				if (unmapped && reader.getFileHeader().getSortOrder() != SAMFileHeader.SortOrder.queryname) {
					throw new IOException("Expected queryname-sorted unmapped BAM: " + bam);
				}
				// The index must actually load, not merely be named.
				if (!unmapped && (!reader.hasIndex() || reader.indexing().getIndex() == null)) {
					throw new IOException("BAM index cannot be opened: " + index);
				}
				int lastReference = -1;
				int lastStart = -1;
				boolean seenUnplaced = false;
				SAMRecord lastQueryName = null;
				var queryNameSort = new SAMRecordQueryNameComparator();
				count = 0;
				sequential = new LinkedHashMap<>();
				try (var records = reader.iterator()) {
					while (records.hasNext()) {
						var record = records.next();
						checkInterrupted();
						count++;
						if (unmapped && !record.getReadUnmappedFlag()) {
							throw new IOException("Mapped record in unmapped BAM: " + bam);
						}
						// fileOrderCompare above zero means the previous read sorts after this
						// one, so the unmapped file is out of queryname order.
						if (unmapped && lastQueryName != null && queryNameSort.fileOrderCompare(lastQueryName, record) > 0) {
							throw new IOException("Unmapped BAM records are not queryname sorted: " + bam);
						}
						lastQueryName = record;
						var reference = record.getReferenceIndex();
						var start = record.getAlignmentStart();
						// Unmapped-contract records and reads without a reference or start only
						// record that the unplaced tail has begun; they never enter the digests.
						if (unmapped || reference < 0 || start <= 0) {
							seenUnplaced = true;
							continue;
						}
						// Unplaced reads must come last, so any placed read after one fails. Equal
						// starts are allowed, but reference 1 start 500 after reference 1 start
						// 700 fails.
						if (seenUnplaced || reference < lastReference || reference == lastReference && start < lastStart) {
							throw new IOException("BAM records are not coordinate sorted: " + bam);
						}
						lastReference = reference;
						lastStart = start;
						// A read can carry a reference and start yet be flagged unmapped. Such
						// reads are excluded here and in the indexed pass alike, so both digests
						// cover the same records.
						if (!record.getReadUnmappedFlag()) {
							sequential.computeIfAbsent(record.getReferenceName(), ignored -> new RecordDigest())
									.append(record.getSAMString());
						}
					}
				}
				// An empty BAM is rejected; matchesManifest likewise refuses a zero count for
				// either BAM format.
				if (count == 0) {
					throw new IOException("BAM contains no reads: " + bam);
				}
				// Re-read each contig through the index and compare with the sequential pass
				for (var entry : sequential.entrySet()) {
					var queried = new RecordDigest();
					// In htsjdk an end of 0 means the end of the contig, and false asks for
					// overlapping rather than contained reads, so the whole contig is returned.
					try (var records = reader.query(entry.getKey(), 1, 0, false)) {
						while (records.hasNext()) {
							checkInterrupted();
							var record = records.next();
							if (!record.getReadUnmappedFlag()) {
								queried.append(record.getSAMString());
							}
						}
					}
					// The digest depends on record order and also counts records, so the index
					// must yield exactly the sequential records in the same order.
					entry.getValue().verifyMatches(queried, "BAM index differs on " + entry.getKey());
				}
			}
			// The format string decides how many paths matchesManifest later accepts: two for
			// indexed_bam, one for unmapped_bam.
			return buildManifest(unmapped ? "unmapped_bam" : "indexed_bam", before, paths, count);
		} catch (RuntimeException e) {
			throw new IOException("BAM validation failed: " + bam, e);
		}
	}

	/**
	 * Validates a bgzipped VCF together with its required index. A first pass decompresses every
	 * block with CRC checking before any parsing, so corrupt compressed data fails even outside
	 * parsed records.
	 */
	@SneakyThrows
	static Map<String, Object> validateVcf(Path vcf, Path index) {
		var paths = List.of(vcf, index);
		var before = fingerprints(paths);
		try {
			checkBgzfTerminator(vcf);
			try (var stream = new BlockCompressedInputStream(vcf.toFile())) {
				stream.setCheckCrcs(true);
				// Bytes are read only to force decompression and CRC checks, then discarded.
				var buffer = new byte[65536];
				while (stream.read(buffer) != -1) {
					checkInterrupted();
				}
			}
			long count = 0;
			int lastIndex = -1;
			int lastStart = -1;
			var digests = new LinkedHashMap<String, RecordDigest>();
			// The third argument requires the index to be present, so a missing index fails here.
			try (var reader = new VCFFileReader(vcf, index, true)) {
				var header = reader.getFileHeader();
				var dictionary = header.getSequenceDictionary();
				// Record positions are checked against contig lengths, so the header must carry a
				// non-empty sequence dictionary.
				if (dictionary == null || dictionary.isEmpty()) {
					throw new IOException("VCF has no reference dictionary: " + vcf);
				}
				// Each record is re-encoded to a VCF line, and both passes hash that same text, so
				// their digests can be compared.
				var encoder = new VCFEncoder(header, false, false);
				try (var records = reader.iterator()) {
					while (records.hasNext()) {
						checkInterrupted();
						var record = records.next();
						var contig = dictionary.getSequenceIndex(record.getContig());
						// A contig absent from the dictionary gives index -1 and fails. So does a
						// record ending at 1001 on a contig of length 1000.
						if (contig < 0 || record.getStart() < 1 || record.getEnd() < record.getStart()
								|| record.getEnd() > dictionary.getSequence(contig).getSequenceLength()) {
							throw new IOException("VCF position outside reference dictionary: " + vcf);
						}
						// Equal starts on one contig are allowed; a decreasing start, or a lower
						// contig index after a higher one, fails.
						if (contig < lastIndex || contig == lastIndex && record.getStart() < lastStart) {
							throw new IOException("VCF records are not coordinate sorted: " + vcf);
						}
						lastIndex = contig;
						lastStart = record.getStart();
						count++;
						digests.computeIfAbsent(record.getContig(), ignored -> new RecordDigest())
								.append(encoder.encode(record));
					}
				}
				// Every dictionary contig queried through the index must match the sequential pass
				for (var contig : dictionary.getSequences()) {
					var queried = new RecordDigest();
					// Querying 1 to the contig length covers the whole contig.
					try (var records = reader.query(contig.getSequenceName(), 1, contig.getSequenceLength())) {
						while (records.hasNext()) {
							checkInterrupted();
							queried.append(encoder.encode(records.next()));
						}
					}
					// Contigs with no records in the sequential pass compare against an empty
					// digest, so the index must return nothing for them.
					digests.getOrDefault(contig.getSequenceName(), new RecordDigest())
							.verifyMatches(queried, "VCF index differs on " + contig.getSequenceName());
				}
			}
			return buildManifest("vcf", before, paths, count);
		} catch (RuntimeException e) {
			throw new IOException("VCF validation failed: " + vcf, e);
		}
	}

	/**
	 * Any shape mismatch returns false rather than throwing. Checks run in this order: method tag,
	 * file count, an integral non-negative record count, the format/path-count pairing, then path,
	 * sha256 and size per file. Fingerprints are recomputed, so the files are read.
	 */
	static boolean matchesManifest(Map<String, Object> manifest, List<Path> paths) {
		if (manifest == null || !PIPELINE_METHOD.equals(manifest.get("method"))
				|| !(manifest.get("files") instanceof List<?> files) || files.size() != paths.size()) {
			return false;
		}
		var format = manifest.get("format");
		if (!(manifest.get("records") instanceof Number recordCount)) {
			return false;
		}
		try {
			// BigDecimal accepts any boxed Number type; toBigIntegerExact rejects fractions such
			// as 3.5, and NumberFormatException covers text such as NaN.
			var count = new BigDecimal(recordCount.toString()).toBigIntegerExact();
			// Zero records is accepted only for vcf, matching validateBam's refusal of empty BAMs.
			if (count.signum() < 0 || count.signum() == 0 && !"vcf".equals(format)) {
				return false;
			}
		} catch (NumberFormatException | ArithmeticException e) {
			return false;
		}
		if (!("vcf".equals(format) && paths.size() == 2 || "indexed_bam".equals(format) && paths.size() == 2
				|| "unmapped_bam".equals(format) && paths.size() == 1)) {
			return false;
		}
		var expected = fingerprints(paths);
		for (int i = 0; i < expected.size(); i++) {
			if (!(files.get(i) instanceof Map<?, ?> actual)) {
				return false;
			}
			for (var key : List.of("path", "sha256")) {
				if (!expected.get(i).get(key).equals(actual.get(key))) {
					return false;
				}
			}
			// Sizes are compared through longValue because the stored Number's boxed type can
			// differ from the freshly computed one, so equals could fail.
			if (!(actual.get("size") instanceof Number size) || size.longValue() != ((Number) expected.get(i).get("size"))
					.longValue()) {
				return false;
			}
		}
		return true;
	}

	private static List<Map<String, Object>> fingerprints(List<Path> paths) {
		var result = new ArrayList<Map<String, Object>>();
		for (var path : paths) {
			result.add(PipelineArtifactChecks.fingerprint(path));
		}
		return result;
	}

	private static Map<String, Object> buildManifest(String format, List<Map<String, Object>> before,
			List<Path> paths, long records) throws IOException {
		// Fingerprinting again after reading catches a file replaced or appended during
		// validation.
		if (!before.equals(fingerprints(paths))) {
			throw new IOException("Output changed during validation");
		}
		return Map.of("method", PIPELINE_METHOD, "format", format, "files", before, "records", records);
	}

	@SneakyThrows
	private static void checkBgzfTerminator(Path path) {
		// Only a proper BGZF terminator block passes; any other termination result fails.
		if (BlockCompressedInputStream.checkTermination(path)
				!= BlockCompressedInputStream.FileTermination.HAS_TERMINATOR_BLOCK) {
			throw new IOException("BGZF terminator missing: " + path);
		}
	}

	/**
	 * isInterrupted does not clear the flag, so code further up the stack still sees the
	 * interrupt.
	 */
	private static void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("Output validation interrupted");
		}
	}
}
