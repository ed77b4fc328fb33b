/*
 * Checks the content of reference and preparation files for a variant-calling pipeline and returns
 * an evidence map for each check. Each public method passes its parsing work to validationResult,
 * which fingerprints the listed files before and after the work and stamps the result with a
 * method tag and a kind. For a FASTA, describeFasta must run first: its result is handed back to
 * validateDictionary and validateFai, which reuse the recorded sequence geometry only while the
 * FASTA's current fingerprint still matches. Private parsers turn FASTA files, sequence
 * dictionaries and interval lists into FastaSequence and GenomicInterval records, failures surface
 * as IOException, and long loops poll the thread's interrupt flag.
 */
package jp.elvera.variationplugins.vcfpipeline;

import htsjdk.samtools.SAMUtils;
import htsjdk.samtools.util.BlockCompressedInputStream;
import htsjdk.tribble.readers.AsciiLineReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.pipeline.PipelineArtifactChecks;

final class PreparationArtifactValidator {
    /**
     * Stamped into every result map, and required by readValidatedFastaGeometry before it trusts a
     * stored FASTA description.
     */
    private static final String VCF_PREPARATION_METHOD = "vcf_preparation_content_v1";

    private PreparationArtifactValidator() {}

    /**
     * Parses the whole FASTA with readFastaSequences and records each sequence's name, length,
     * byte offset of the first base, line widths and MD5 as plain map entries. No inputs are
     * listed, so only the FASTA itself is fingerprinted. These map keys are exactly the ones
     * readValidatedFastaGeometry reads back, so renaming one here breaks validateDictionary and
     * validateFai.
     */
    static Map<String, Object> describeFasta(Path fastaPath) throws IOException {
        return validationResult("fasta", List.of(),
                List.of(fastaPath),
                () -> Map.of("sequences", readFastaSequences(fastaPath).stream()
                        .map(sequence -> Map.<String, Object>of(
                                "name", sequence.name,
                                "length", sequence.length,
                                "offset", sequence.offset,
                                "bases_per_line", sequence.basesPerLine,
                                "bytes_per_line", sequence.bytesPerLine,
                                "md5", sequence.md5))
                        .toList()));
    }

    /**
     * Rebuilds the FASTA geometry from a describeFasta result instead of reparsing the file. It
     * rejects a map that is null or carries another method tag or kind. It then requires exactly
     * one fingerprinted file whose sha256 and size equal the FASTA's current fingerprint, so
     * geometry recorded for an older file is never reused.
     */
    private static List<FastaSequence> readValidatedFastaGeometry(
            Path fastaPath,
            Map<String, Object> fastaValidation) throws IOException {
        if (fastaValidation == null
                || !VCF_PREPARATION_METHOD.equals(fastaValidation.get("method"))
                || !"fasta".equals(fastaValidation.get("kind"))) {
            throw new IOException("No validated FASTA geometry");
        }
        Map<String, Object> currentFasta = PipelineArtifactChecks.fingerprint(fastaPath);
        if (!(fastaValidation.get("files") instanceof List<?> fastaFiles)
                || fastaFiles.size() != 1
                || !(fastaFiles.get(0) instanceof Map<?, ?> validatedFasta)
                || !currentFasta.get("sha256").equals(validatedFasta.get("sha256"))
                || !(validatedFasta.get("size") instanceof Number validatedSize)
                || ((Number) currentFasta.get("size")).longValue() != validatedSize.longValue()) {
            throw new IOException("FASTA changed after geometry validation");
        }
        if (!(fastaValidation.get("details") instanceof Map<?, ?> details)
                || !(details.get("sequences") instanceof List<?> rawSequences)) {
            throw new IOException("Incomplete FASTA evidence");
        }
        List<FastaSequence> sequences = new ArrayList<>();
        for (Object raw : rawSequences) {
            if (!(raw instanceof Map<?, ?> values)) {
                throw new IOException("Invalid FASTA geometry");
            }
            // A missing key or a value of the wrong type raises NullPointerException or
            // ClassCastException here, and that is turned into IOException so callers see one
            // failure type.
            try {
                sequences.add(new FastaSequence((String) values.get("name"),
                        ((Number) values.get("length")).longValue(),
                        ((Number) values.get("offset")).longValue(),
                        ((Number) values.get("bases_per_line")).intValue(),
                        ((Number) values.get("bytes_per_line")).intValue(),
                        (String) values.get("md5")));
            } catch (RuntimeException exception) {
                throw new IOException("Invalid FASTA geometry", exception);
            }
        }
        // An evidence map that lists no sequences is rejected rather than treated as a match.
        require(!sequences.isEmpty(), "No FASTA geometry");
        return sequences;
    }

    /**
     * The dictionary must list the same sequences as the validated FASTA, in the same order and
     * with equal lengths. An M5 tag is compared case-insensitively with the FASTA MD5, and an
     * entry without M5 skips that comparison. The FASTA is listed as an input, so it is both
     * fingerprinted around the step and checked against the recorded geometry.
     */
    static Map<String, Object> validateDictionary(Path fastaPath,
                                                  Path dictPath,
                                                  Map<String, Object> fastaValidation) throws IOException {
        return validationResult("dictionary", List.of(fastaPath),
                List.of(dictPath),
                () -> {
                    List<FastaSequence> fastaSequences = readValidatedFastaGeometry(
                            fastaPath,
                            fastaValidation);
                    List<FastaSequence> dictSequences = readDictionarySequences(dictPath);
                    // Comparing the counts first keeps the index loop below inside both lists.
                    require(fastaSequences.size() == dictSequences.size(), "FASTA/dictionary counts differ");
                    for (int index = 0; index < fastaSequences.size(); index++) {
                        FastaSequence fasta = fastaSequences.get(index);
                        FastaSequence dict = dictSequences.get(index);
                        require(fasta.name.equals(dict.name)
                                        && fasta.length == dict.length
                                        && (dict.md5.isEmpty() || fasta.md5.equalsIgnoreCase(dict.md5)),
                                "FASTA/dictionary differs");
                    }
                    return Map.of("sequences", dictSequences.size());
                });
    }

    /**
     * Each FAI line, in sequence order, must hold exactly the recorded name, length, offset, bases
     * per line and bytes per line. One line is read per sequence, and any line after the last
     * sequence fails.
     */
    static Map<String, Object> validateFai(Path fastaPath,
                                           Path faiPath,
                                           Map<String, Object> fastaValidation) throws IOException {
        return validationResult("fai", List.of(fastaPath),
                List.of(faiPath),
                () -> {
                    List<FastaSequence> fastaSequences = readValidatedFastaGeometry(
                            fastaPath,
                            fastaValidation);
                    try (BufferedReader reader = Files.newBufferedReader(faiPath, StandardCharsets.US_ASCII)) {
                        for (FastaSequence expected : fastaSequences) {
                            checkNotInterrupted();
                            String line = reader.readLine();
                            require(line != null, "Truncated FAI");
                            // The -1 limit keeps trailing empty fields, so
                            // "chr1\t1000\t6\t60\t61\t" counts six fields and is rejected.
                            String[] fields = line.split("\t", -1);
                            // A non-numeric or zero field throws from parsePositiveLong with its
                            // own message ("Invalid integer" or "Expected positive integer")
                            // instead of reaching "FAI geometry differs".
                            require(fields.length == 5
                                            && fields[0].equals(expected.name)
                                            && parsePositiveLong(fields[1]) == expected.length
                                            && parsePositiveLong(fields[2]) == expected.offset
                                            && parsePositiveLong(fields[3]) == expected.basesPerLine
                                            && parsePositiveLong(fields[4]) == expected.bytesPerLine,
                                    "FAI geometry differs");
                        }
                        require(reader.readLine() == null, "Extra FAI sequences");
                    }
                    return Map.of("sequences", fastaSequences.size());
                });
    }

    /**
     * Proves that the BGZF file decompresses to exactly the source bytes. htsjdk's
     * checkTermination must first report the end-of-file terminator block. The source and the
     * decompressed stream are then read in step and compared chunk by chunk, and at the end the
     * compressed stream must be exhausted.
     */
    static Map<String, Object> validateCompression(Path sourcePath, Path compressedPath) throws IOException {
        return validationResult("compression", List.of(sourcePath),
                List.of(compressedPath),
                () -> {
                    // This cheap tail check runs before the full decompression pass.
                    require(BlockCompressedInputStream.checkTermination(compressedPath)
                            == BlockCompressedInputStream.FileTermination.HAS_TERMINATOR_BLOCK,
                            "Missing BGZF terminator");
                    long bytes = 0L;
                    try (InputStream source = PathUtils.createInputStream(sourcePath);
                         BlockCompressedInputStream bgzf = new BlockCompressedInputStream(compressedPath.toFile())) {
                        // Each block's CRC is verified while reading, so a corrupted block fails
                        // the read instead of yielding altered bytes.
                        bgzf.setCheckCrcs(true);
                        byte[] expected = new byte[65536];
                        byte[] actual = new byte[expected.length];
                        int read;
                        while ((read = source.read(expected)) != -1) {
                            checkNotInterrupted();
                            int offset = 0;
                            // A BGZF read may return fewer bytes than asked, for example at a
                            // block boundary, so reads repeat until the chunk is filled. If the
                            // source gave 65536 bytes and bgzf returns 40000 and then 25536, the
                            // chunk is complete. A return of -1 means the decompressed data ended
                            // early.
                            while (offset < read) {
                                int actualRead = bgzf.read(actual, offset, read - offset);
                                require(actualRead > 0, "Truncated BGZF");
                                offset += actualRead;
                            }
                            require(Arrays.equals(expected, 0, read, actual, 0, read), "Compressed VCF differs from source");
                            bytes += read;
                        }
                        // Once the source is done, the next decompressed byte must be end of
                        // stream, or the compressed file holds more than the source.
                        require(bgzf.read() == -1, "Extra compressed VCF data");
                    }
                    // An empty source would make both streams trivially equal, so zero bytes is
                    // rejected.
                    require(bytes > 0L, "Empty compressed VCF input");
                    return Map.of("uncompressed_bytes", bytes);
                });
    }

    /**
     * Skips lines up to the first "## METRICS CLASS" line naming DuplicationMetrics and takes the
     * next line as the column header. Data rows are then checked up to the first blank line or end
     * of file. Anything after that blank line is never read.
     */
    static Map<String, Object> validateDuplicationMetrics(Path path) throws IOException {
        return validationResult("duplication_metrics", List.of(), List.of(path), () -> {
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                String line;
                boolean seenClass = false;
                String header = null;
                while ((line = reader.readLine()) != null) {
                    checkNotInterrupted();
                    if (line.startsWith("## METRICS CLASS") && line.contains("DuplicationMetrics")) {
                        seenClass = true;
                        header = reader.readLine();
                        break;
                    }
                }
                require(seenClass && header != null, "Missing duplication metrics header");
                List<String> columns = List.of(header.split("\t", -1));
                // Only these five columns must be present. Extra columns are allowed and get the
                // integer check below, and the indexOf lookups further down depend on this check.
                for (String column : List.of("LIBRARY", "UNPAIRED_READS_EXAMINED", "READ_PAIRS_EXAMINED",
                        "UNMAPPED_READS", "PERCENT_DUPLICATION")) {
                    require(columns.contains(column), "Incomplete duplication metrics schema");
                }
                long rows = 0L;
                // A "#" line before any blank separator means another section began with no blank
                // line before it, so it is rejected.
                while ((line = reader.readLine()) != null && !line.isBlank()) {
                    checkNotInterrupted();
                    require(!line.startsWith("#"), "Truncated duplication metrics");
                    String[] fields = line.split("\t", -1);
                    require(fields.length == columns.size(), "Invalid duplication metrics row");
                    for (int column = 0; column < columns.size(); column++) {
                        // LIBRARY is free text. Every column not handled by the branches below,
                        // including a non-empty ESTIMATED_LIBRARY_SIZE, must be a plain
                        // non-negative integer, so a value such as 1.5 fails.
                        if (columns.get(column).equals("LIBRARY")) {
                            continue;
                        } else if (columns.get(column).equals("ESTIMATED_LIBRARY_SIZE")
                                && (fields[column].isEmpty() || fields[column].equals("null"))) {
                            continue;
                        } else if (columns.get(column).equals("PERCENT_DUPLICATION")) {
                            // With UNPAIRED_READS_EXAMINED 0, READ_PAIRS_EXAMINED 0 and "NaN", the
                            // fraction is skipped. With 0 and 10, "NaN" reaches BigDecimal and
                            // fails as "Invalid duplicate fraction".
                            boolean zeroReads = parseNonNegativeLong(fields[columns.indexOf("UNPAIRED_READS_EXAMINED")]) == 0
                                    && parseNonNegativeLong(fields[columns.indexOf("READ_PAIRS_EXAMINED")]) == 0;
                            // Without examined reads the fraction may be left undefined
                            if (zeroReads && (fields[column].isEmpty()
                                    || fields[column].equals("NaN")
                                    || fields[column].equals("null"))) {
                                continue;
                            }
                            try {
                                // BigDecimal also accepts exponent forms such as 1E-1. The
                                // accepted range is 0 to 1 inclusive, so 0.5 and 1 pass and 1.2
                                // fails.
                                BigDecimal value = new BigDecimal(fields[column]);
                                require(value.signum() >= 0 && value.compareTo(BigDecimal.ONE) <= 0,
                                        "Invalid duplicate fraction");
                            } catch (NumberFormatException exception) {
                                throw new IOException("Invalid duplicate fraction", exception);
                            }
                        } else {
                            parseNonNegativeLong(fields[column]);
                        }
                    }
                    rows++;
                }
                require(rows > 0, "No duplication metrics rows");
                return Map.of("rows", rows);
            }
        });
    }

    /**
     * Cross-checks the FASTA, FAI and dictionary parsed straight from the files, with no prior
     * describeFasta result, and fingerprints all three as outputs. Sequence order must agree
     * across all three files, and failure messages name the sequence involved. The result also
     * reports the total number of bases.
     */
    static Map<String, Object> validateReference(Path fasta, Path fai, Path dictionary) throws IOException {
        return validationResult("reference", List.of(), List.of(fasta, fai, dictionary), () -> {
            List<FastaSequence> fastaSequences = readFastaSequences(fasta);
            List<FastaSequence> dictionarySequences = readDictionarySequences(dictionary);
            require(fastaSequences.size() == dictionarySequences.size(), "FASTA/dictionary sequence counts differ");
            for (int index = 0; index < fastaSequences.size(); index++) {
                FastaSequence fastaSequence = fastaSequences.get(index);
                FastaSequence dictionarySequence = dictionarySequences.get(index);
                require(fastaSequence.name.equals(dictionarySequence.name)
                                && fastaSequence.length == dictionarySequence.length,
                        "FASTA/dictionary sequence differs: " + fastaSequence.name);
                // A dictionary entry without M5 passes whatever the FASTA content is.
                require(dictionarySequence.md5.isEmpty() || fastaSequence.md5.equalsIgnoreCase(dictionarySequence.md5),
                        "FASTA/dictionary MD5 differs: " + fastaSequence.name);
            }
            try (BufferedReader faiReader = Files.newBufferedReader(fai, StandardCharsets.US_ASCII)) {
                for (FastaSequence expected : fastaSequences) {
                    checkNotInterrupted();
                    String line = faiReader.readLine();
                    require(line != null, "FAI is truncated");
                    String[] fields = line.split("\t", -1);
                    require(fields.length == 5 && fields[0].equals(expected.name), "FAI sequence/order differs");
                    require(parsePositiveLong(fields[1]) == expected.length
                                    && parsePositiveLong(fields[2]) == expected.offset
                                    && parsePositiveLong(fields[3]) == expected.basesPerLine
                                    && parsePositiveLong(fields[4]) == expected.bytesPerLine,
                            "FAI geometry differs: " + expected.name);
                }
                require(faiReader.readLine() == null, "Unexpected extra FAI entries");
            }
            // Each length is at most Integer.MAX_VALUE, and the total is summed as long.
            return Map.of("sequences", fastaSequences.size(),
                    "bases", fastaSequences.stream().mapToLong(FastaSequence::length).sum());
        });
    }

    /**
     * Each BED line must have exactly three tab-separated fields: a contig, a zero-based
     * non-negative start and a positive end, with start < end and end no larger than the
     * dictionary length. For chr1 of length 1000, "chr1\t0\t1000" passes, while "chr1\t5\t5" and
     * "chr1\t0\t1001" fail. A blank line splits into one field and fails.
     */
    static Map<String, Object> validateBed(Path bedPath, Path dictionaryPath) throws IOException {
        return validationResult("bed", List.of(dictionaryPath), List.of(bedPath), () -> {
            Map<String, Long> lengths = sequenceLengths(readDictionarySequences(dictionaryPath));
            long intervals = 0L;
            try (BufferedReader reader = Files.newBufferedReader(bedPath)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    checkNotInterrupted();
                    String[] fields = line.split("\t", -1);
                    require(fields.length == 3, "Expected three BED columns");
                    long start = parseNonNegativeLong(fields[1]);
                    long end = parsePositiveLong(fields[2]);
                    // containsKey is tested first, so the short-circuit stops lengths.get from
                    // unboxing null for an unknown contig.
                    require(lengths.containsKey(fields[0])
                                    && start < end
                                    && end <= lengths.get(fields[0]),
                            "BED interval outside reference dictionary");
                    intervals++;
                }
            }
            require(intervals > 0L, "BED contains no intervals");
            return Map.of("intervals", intervals);
        });
    }

    /**
     * readIntervals checks the header and rows against the dictionary. Here a list whose header
     * matches but which has no rows is also rejected.
     */
    static Map<String, Object> validateIntervals(Path path, Path dictionaryPath) throws IOException {
        return validationResult("intervals", List.of(dictionaryPath), List.of(path), () -> {
            List<GenomicInterval> intervals = readIntervals(path, readDictionarySequences(dictionaryPath));
            require(!intervals.isEmpty(), "No target intervals");
            return Map.of("intervals", intervals.size());
        });
    }

    /**
     * Checks that the shard interval lists together cover exactly the source intervals, with no
     * base covered twice. The guards at the top run before any fingerprinting. The shard count
     * must be positive and equal expectedShards, and no path may repeat once made absolute and
     * normalized, so "out/a" and "out/./a" count as the same file.
     */
    static Map<String, Object> validateScatter(Path source, List<Path> shards, Path dictionaryPath, int expectedShards)
            throws IOException {
        require(expectedShards > 0 && shards.size() == expectedShards, "Incomplete scatter output list");
        require(shards.stream().map(path -> path.toAbsolutePath().normalize()).distinct().count() == shards.size(),
                "Duplicate scatter output paths");
        return validationResult("scatter", List.of(source, dictionaryPath), shards, () -> {
            List<FastaSequence> dictionary = readDictionarySequences(dictionaryPath);
            // Maps each contig to its dictionary index (0, 1, 2, …), so intervals sort in
            // reference order rather than alphabetically.
            LinkedHashMap<String, Integer> order = new LinkedHashMap<>();
            for (FastaSequence sequence : dictionary) {
                order.put(sequence.name, order.size());
            }
            List<GenomicInterval> sourceIntervals = readIntervals(source, dictionary);
            require(!sourceIntervals.isEmpty(), "No intervals to scatter");
            List<GenomicInterval> shardIntervals = new ArrayList<>();
            for (Path shard : shards) {
                checkNotInterrupted();
                // A single shard may have no rows as long as its header matches, because only the
                // combined coverage is compared.
                shardIntervals.addAll(readIntervals(shard, dictionary));
            }
            // order.get is never null here, because readIntervals already required every contig to
            // be in the dictionary.
            Comparator<GenomicInterval> coordinateOrder =
                    Comparator.comparingInt((GenomicInterval interval) -> order.get(interval.contig))
                            .thenComparingInt(GenomicInterval::start)
                            .thenComparingInt(GenomicInterval::end);
            shardIntervals.sort(coordinateOrder);
            sourceIntervals.sort(coordinateOrder);
            // Coordinates are inclusive, so on one contig each sorted interval must end before the
            // next starts. [1,100] then [101,200] passes, but [1,100] then [100,200] share base
            // 100 and fail. Duplicate intervals within a shard or across shards are caught the
            // same way.
            for (int index = 1; index < shardIntervals.size(); index++) {
                GenomicInterval previous = shardIntervals.get(index - 1);
                GenomicInterval current = shardIntervals.get(index);
                require(!previous.contig.equals(current.contig)
                                || previous.end < current.start,
                        "Scattered intervals overlap");
            }
            // Merging joins touching and overlapping intervals, so shards split at any point
            // compare equal to the source. Shards [1,100] and [101,200] merge to [1,200], matching
            // a source of [1,200]. A missing [150,160] would leave two merged pieces and fail.
            // Record equality compares contig, start and end by value.
            require(mergeIntervals(shardIntervals).equals(mergeIntervals(sourceIntervals)),
                    "Scatter coverage differs from source intervals");
            return Map.of("shards", shards.size(), "intervals", shardIntervals.size());
        });
    }

    /**
     * Reads the report line by line: an exact first line, then five tables. Each table may be
     * preceded by blank lines and consists of a descriptor line, a name line, a column-name line
     * and the declared number of rows. The expected map fixes the allowed table names and their
     * column order, and since each name may be seen once, the five tables are exactly these five
     * in any order. The result gives row counts per table in file order.
     */
    static Map<String, Object> validateBqsrReport(Path path) throws IOException {
        return validationResult("bqsr", List.of(), List.of(path), () -> {
            Map<String, List<String>> expected = Map.of(
                    "Arguments", List.of("Argument", "Value"),
                    "Quantized", List.of("QualityScore", "Count", "QuantizedScore"),
                    "RecalTable0", List.of("ReadGroup", "EventType", "EmpiricalQuality",
                            "EstimatedQReported", "Observations", "Errors"),
                    "RecalTable1", List.of("ReadGroup", "QualityScore", "EventType",
                            "EmpiricalQuality", "Observations", "Errors"),
                    "RecalTable2", List.of("ReadGroup", "QualityScore", "CovariateValue",
                            "CovariateName", "EventType", "EmpiricalQuality",
                            "Observations", "Errors")
            );
            Set<String> seen = new HashSet<>();
            Map<String, Long> tableRows = new LinkedHashMap<>();
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                require("#:GATKReport.v1.1:5".equals(reader.readLine()),
                        "Unsupported or truncated BQSR report header");
                for (int table = 0; table < 5; table++) {
                    checkNotInterrupted();
                    String line;
                    do {
                        line = reader.readLine();
                    } while (line != null && line.isBlank());
                    require(line != null && line.startsWith("#:GATKTable:"), "Missing BQSR table descriptor");
                    // For example, "#:GATKTable:2:17:%s:%s:;" splits into "#", "GATKTable", the
                    // column count, the row count, one format per column and a final ";", which is
                    // why the length must be columns + 5.
                    String[] descriptor = line.split(":", -1);
                    require(descriptor.length >= 5, "Invalid BQSR table descriptor");
                    long columns = parsePositiveLong(descriptor[2]);
                    long rows = parseNonNegativeLong(descriptor[3]);
                    // Eight is the widest schema in the expected map.
                    require(columns <= 8L
                                    && descriptor.length == columns + 5
                                    && descriptor[descriptor.length - 1].equals(";"),
                            "BQSR table column/format count differs");
                    line = reader.readLine();
                    require(line != null && line.startsWith("#:GATKTable:"), "Missing BQSR table name");
                    // substring(12) drops the 12-character "#:GATKTable:" prefix, and the text up
                    // to the next ':' is the name. For example, "#:GATKTable:Quantized:Quality
                    // quantization map" gives "Quantized".
                    String name = line.substring(12).split(":", 2)[0];
                    require(expected.containsKey(name) && seen.add(name), "Unknown or duplicate BQSR table");
                    line = reader.readLine();
                    require(line != null, "Missing BQSR column names");
                    // Rows are fixed-width; each value starts where its column name starts
                    Matcher columnMatcher = Pattern.compile("\\S+").matcher(line);
                    // These are parallel lists holding the start offset and the text of each
                    // whitespace-free token in the column-name line.
                    List<Integer> columnStarts = new ArrayList<>();
                    List<String> columnNames = new ArrayList<>();
                    while (columnMatcher.find()) {
                        columnStarts.add(columnMatcher.start());
                        columnNames.add(columnMatcher.group());
                    }
                    // The token count must match the descriptor, and the names must equal the
                    // expected schema in order.
                    require(columnNames.size() == columns && columnNames.equals(expected.get(name)),
                            "BQSR column schema differs: " + name);
                    Set<Long> quantizedQualities = new HashSet<>();
                    Set<String> knownArguments = new HashSet<>();
                    // Exactly the declared number of rows is read. A blank or "#" line before that
                    // count is reached means the table is truncated.
                    for (long row = 0; row < rows; row++) {
                        checkNotInterrupted();
                        line = reader.readLine();
                        require(line != null && !line.isBlank() && !line.startsWith("#"),
                                "BQSR table is truncated: " + name);
                        Map<String, String> values = new LinkedHashMap<>();
                        for (int column = 0; column < columnNames.size(); column++) {
                            int start = columnStarts.get(column);
                            // A value runs from its column's start to the next column's start, and
                            // the last value runs to the end of the line. With the header
                            // "Argument  Value" (Value starts at 10), the row "maxcycle  500"
                            // gives "maxcycle" and "500".
                            int end = column + 1 < columnStarts.size()
                                    ? columnStarts.get(column + 1)
                                    : line.length();
                            // A row shorter than a column's start fails, such as "maxcycle" of
                            // length 8. A row ending exactly at that start, such as "maxcycle  ",
                            // yields an empty value, which is allowed only under Value.
                            require(start <= line.length(), "BQSR row is truncated");
                            String value = line.substring(start, Math.min(end, line.length())).trim();
                            require(!value.isEmpty() || columnNames.get(column).equals("Value"),
                                    "Empty BQSR value");
                            values.put(columnNames.get(column), value);
                        }
                        // These fields must be plain non-negative integers. QualityScore and
                        // QuantizedScore are also capped at htsjdk's SAMUtils.MAX_PHRED_SCORE.
                        for (String field : List.of("QualityScore", "QuantizedScore", "Count", "Observations")) {
                            if (values.containsKey(field)) {
                                long value = parseNonNegativeLong(values.get(field));
                                if (field.endsWith("Score")) {
                                    require(value <= SAMUtils.MAX_PHRED_SCORE, "BQSR quality score outside SAM range");
                                }
                            }
                        }
                        // These fields are parsed as decimals and may not be negative. A malformed
                        // number becomes IOException instead of escaping as a runtime exception.
                        for (String field : List.of("EmpiricalQuality", "EstimatedQReported", "Errors")) {
                            if (values.containsKey(field)) {
                                try {
                                    require(new BigDecimal(values.get(field)).signum() >= 0,
                                            "Negative BQSR value");
                                } catch (NumberFormatException exception) {
                                    throw new IOException("Invalid BQSR numeric value", exception);
                                }
                            }
                        }
                        if (values.containsKey("EventType")) {
                            require(Set.of("M", "I", "D").contains(values.get("EventType")),
                                    "Invalid BQSR event type");
                        }
                        // Every table with Errors also has Observations, so both values are
                        // present here and were already parsed above.
                        if (values.containsKey("Errors")) {
                            require(new BigDecimal(values.get("Errors"))
                                            .compareTo(new BigDecimal(values.get("Observations"))) <= 0,
                                    "BQSR errors exceed observations");
                        }
                        // Each QualityScore in the Quantized table must be distinct, and after the
                        // table exactly 94 distinct values are required.
                        if (name.equals("Quantized")) {
                            require(quantizedQualities.add(parseNonNegativeLong(values.get("QualityScore"))),
                                    "Duplicate quantized quality");
                        }
                        // Argument names must be distinct, and the table must have at least one
                        // row.
                        if (name.equals("Arguments")) {
                            require(knownArguments.add(values.get("Argument")), "Duplicate BQSR argument");
                        }
                    }
                    require(!name.equals("Quantized") || quantizedQualities.size() == 94,
                            "Incomplete quantization table");
                    require(!name.equals("Arguments") || rows > 0, "No BQSR arguments");
                    tableRows.put(name, rows);
                }
                String line;
                // After the fifth table, only blank lines may follow.
                while ((line = reader.readLine()) != null) {
                    checkNotInterrupted();
                    require(line.isBlank(), "Unexpected trailing BQSR content");
                }
            }
            return Map.of("table_rows", tableRows);
        });
    }

    /**
     * Streams the FASTA once and tracks byte positions through htsjdk's AsciiLineReader. A
     * sequence is closed at the next header or at end of file. For each sequence it records the
     * name, base count, byte offset of the first base, the first line's width in bases and in
     * bytes including the line terminator, and an MD5 over upper-cased bases.
     */
    private static List<FastaSequence> readFastaSequences(Path path) throws IOException {
        List<FastaSequence> sequences = new ArrayList<>();
        Set<String> names = new HashSet<>();
        try (AsciiLineReader reader = new AsciiLineReader(Files.newInputStream(path))) {
            String header = null;
            long length = 0L;
            long offset = 0L;
            int basesPerLine = 0;
            int bytesPerLine = 0;
            int previousBases = 0;
            int previousBytes = 0;
            MessageDigest digest = newMessageDigest("MD5");
            while (true) {
                checkNotInterrupted();
                // The position is taken before the read, so the difference afterwards is the
                // line's byte count including its terminator. "ACGT\n" gives 4 bases and 5 bytes,
                // and with "\r\n" it gives 6 bytes.
                long position = reader.getPosition();
                String line = reader.readLine();
                if (line == null || line.startsWith(">")) {
                    if (header != null) {
                        // A header with no sequence lines before the next header or the end of
                        // file is rejected.
                        require(length > 0, "Empty FASTA sequence: " + header);
                        sequences.add(new FastaSequence(header, length, offset, basesPerLine,
                                bytesPerLine, HexFormat.of().formatHex(digest.digest())));
                    }
                    if (line == null) {
                        break;
                    }
                    // The name is the text after '>' up to the first whitespace, so ">chr1
                    // assembled" and "> chr1" both give "chr1", and ">" alone gives an empty name,
                    // which is rejected.
                    header = line.substring(1).strip().split("\\s+", 2)[0];
                    require(!header.isEmpty() && names.add(header), "Empty/duplicate FASTA name");
                    length = 0L;
                    offset = 0L;
                    basesPerLine = 0;
                    bytesPerLine = 0;
                    previousBases = 0;
                    previousBytes = 0;
                    digest = newMessageDigest("MD5");
                    continue;
                }
                // A sequence line before any header, or an empty line inside a sequence, is
                // rejected.
                require(header != null && !line.isEmpty(), "Invalid FASTA sequence line");
                int lineBytes = Math.toIntExact(reader.getPosition() - position);
                // The first line fixes the offset and widths that the FAI fields must later match.
                // Each later line is checked against the line before it, which must have had the
                // first line's width, and it may not be wider itself. Widths 60, 60, 30 pass,
                // while 60, 30, 60 fails on the third line.
                if (length == 0L) {
                    offset = position;
                    basesPerLine = line.length();
                    bytesPerLine = lineBytes;
                } else {
                    // Only the last line of a sequence may differ from the first line's width
                    require(previousBases == basesPerLine
                                    && previousBytes == bytesPerLine
                                    && line.length() <= basesPerLine,
                            "Non-final FASTA line width is inconsistent");
                }
                // Clearing bit 0x20 upper-cases ASCII letters ('a' 0x61 becomes 'A' 0x41), so
                // mixed-case input gives the same MD5. The result must be an IUPAC nucleotide
                // letter, and the < 0x80 test stops a non-ASCII character whose folded value lands
                // on a valid letter.
                byte[] normalized = new byte[line.length()];
                for (int index = 0; index < line.length(); index++) {
                    // On very long lines the interrupt flag is polled every 65536 characters.
                    if ((index & 0xFFFF) == 0) {
                        checkNotInterrupted();
                    }
                    char character = line.charAt(index);
                    char base = (char) (character & ~0x20);
                    require(character < 0x80 && "ACGTRYSWKMBDHVN".indexOf(base) >= 0,
                            "Invalid FASTA base");
                    normalized[index] = (byte) base;
                }
                digest.update(normalized);
                length += line.length();
                // The cap keeps coordinates within int, which GenomicInterval and readIntervals'
                // casts rely on.
                require(length <= Integer.MAX_VALUE, "Reference sequence exceeds supported coordinate range");
                previousBases = line.length();
                previousBytes = lineBytes;
            }
        }
        require(!sequences.isEmpty(), "FASTA contains no sequences");
        return sequences;
    }

    private static List<FastaSequence> readDictionarySequences(Path path) throws IOException {
        List<FastaSequence> sequences = new ArrayList<>();
        Set<String> names = new HashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                checkNotInterrupted();
                require(line.startsWith("@"), "Invalid dictionary/header line");
                if (!line.startsWith("@SQ\t")) {
                    continue;
                }
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                for (String field : line.substring(4).split("\t", -1)) {
                    // "SN:chr1" passes, while "SN" and "SNchr1" fail. "LN:" with an empty value
                    // passes here but fails later in parsePositiveLong.
                    require(field.length() >= 3 && field.charAt(2) == ':', "Invalid dictionary tag");
                    require(fields.putIfAbsent(field.substring(0, 2), field.substring(3)) == null,
                            "Duplicate dictionary tag");
                }
                String name = fields.getOrDefault("SN", "");
                String md5 = fields.getOrDefault("M5", "");
                require(!name.isEmpty() && names.add(name), "Empty/duplicate reference name");
                long length = parsePositiveLong(fields.getOrDefault("LN", ""));
                require(length <= Integer.MAX_VALUE, "Reference too long");
                require(md5.isEmpty() || md5.matches("[a-fA-F0-9]{32}"), "Invalid dictionary MD5");
                sequences.add(new FastaSequence(name, length, 0L, 0, 0, md5));
            }
        }
        require(!sequences.isEmpty(), "No dictionary sequences");
        return sequences;
    }

    private static List<GenomicInterval> readIntervals(Path path, List<FastaSequence> sequences)
            throws IOException {
        List<GenomicInterval> intervals = new ArrayList<>();
        Map<String, Long> lengths = sequenceLengths(sequences);
        List<String> headers = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            boolean intervalsStarted = false;
            while ((line = reader.readLine()) != null) {
                checkNotInterrupted();
                if (line.startsWith("@")) {
                    require(!intervalsStarted, "Header after intervals");
                    headers.add(line);
                } else {
                    intervalsStarted = true;
                    String[] fields = line.split("\t", -1);
                    require(fields.length == 5 && (fields[3].equals("+") || fields[3].equals("-"))
                                    && !fields[4].isEmpty(),
                            "Invalid interval row");
                    long start = parsePositiveLong(fields[1]);
                    long end = parsePositiveLong(fields[2]);
                    require(lengths.containsKey(fields[0])
                                    && start <= end
                                    && end <= lengths.get(fields[0]),
                            "Interval outside reference");
                    // The int casts keep the exact values, because end ≤ length ≤
                    // Integer.MAX_VALUE and start ≤ end.
                    intervals.add(new GenomicInterval(fields[0], (int) start, (int) end));
                }
            }
        }
        // Comparison strings take the form name, tab, length. Parsing LN through parsePositiveLong
        // normalizes "LN:0100" to "chr1\t100", so leading zeros do not cause a mismatch.
        List<String> expected = sequences.stream().map(sequence -> sequence.name + "\t" + sequence.length).toList();
        List<String> actual = new ArrayList<>();
        for (String header : headers) {
            if (header.startsWith("@SQ\t")) {
                String name = null;
                String length = null;
                String md5 = null;
                // Tags are found by prefix, each at most once, and unknown tags are ignored,
                // unlike the stricter form check in readDictionarySequences.
                for (String field : header.split("\t")) {
                    if (field.startsWith("SN:")) {
                        require(name == null, "Duplicate sequence name tag");
                        name = field.substring(3);
                    }
                    if (field.startsWith("LN:")) {
                        require(length == null, "Duplicate sequence length tag");
                        length = field.substring(3);
                    }
                    if (field.startsWith("M5:")) {
                        require(md5 == null, "Duplicate sequence MD5 tag");
                        md5 = field.substring(3);
                    }
                }
                require(name != null && length != null, "Incomplete interval dictionary");
                actual.add(name + "\t" + parsePositiveLong(length));
                // An M5 tag in the interval header must be valid hex and agree with the
                // dictionary's M5 when the dictionary has one. An @SQ name missing from the
                // dictionary fails here with the MD5 message.
                if (md5 != null) {
                    require(md5.matches("[a-fA-F0-9]{32}"), "Invalid interval dictionary MD5");
                    String finalName = name;
                    Optional<FastaSequence> matchingSequence = sequences.stream()
                            .filter(sequence -> sequence.name.equals(finalName))
                            .findFirst();
                    require(matchingSequence.isPresent()
                                    && (matchingSequence.get().md5.isEmpty()
                                    || matchingSequence.get().md5.equalsIgnoreCase(md5)),
                            "Interval/reference MD5 differs");
                }
            }
        }
        // This one comparison catches missing, extra and reordered @SQ lines. A file with no @SQ
        // lines fails, because the dictionary is never empty.
        require(expected.equals(actual), "Interval/reference dictionaries differ");
        return intervals;
    }

    /**
     * Expects input sorted by contig and then start. It merges an interval into the previous one
     * when it starts at or before previous end + 1: [1,100] and [101,150] become [1,150], while
     * [1,100] and [102,150] stay apart. The + 1L is long arithmetic, so an end of
     * Integer.MAX_VALUE does not wrap.
     */
    private static List<GenomicInterval> mergeIntervals(List<GenomicInterval> source) throws InterruptedIOException {
        List<GenomicInterval> merged = new ArrayList<>();
        for (GenomicInterval interval : source) {
            checkNotInterrupted();
            if (!merged.isEmpty()) {
                GenomicInterval previous = merged.getLast();
                if (previous.contig.equals(interval.contig) && interval.start <= previous.end + 1L) {
                    merged.set(merged.size() - 1,
                            new GenomicInterval(previous.contig, previous.start, Math.max(previous.end, interval.end)));
                    continue;
                }
            }
            merged.add(interval);
        }
        return merged;
    }

    /**
     * Names are already unique in the callers' lists, so no entry is overwritten, and insertion
     * order follows the dictionary.
     */
    private static Map<String, Long> sequenceLengths(List<FastaSequence> sequences) {
        Map<String, Long> lengths = new LinkedHashMap<>();
        for (FastaSequence sequence : sequences) {
            lengths.put(sequence.name, sequence.length);
        }
        return lengths;
    }

    /**
     * Fingerprints inputs and outputs, runs the step, then fingerprints both again. Any difference
     * fails, so the returned details describe the fingerprinted content. A runtime exception from
     * the step (a cast, NullPointerException or ArithmeticException) is wrapped with the kind,
     * while IOException, including InterruptedIOException, passes through unchanged. Map.of
     * rejects null, so a step must return non-null details.
     */
    private static Map<String, Object> validationResult(String kind,
                                                        List<Path> inputs,
                                                        List<Path> files,
                                                        ValidationStep step)
            throws IOException {
        List<Map<String, Object>> inputFingerprints = fingerprintFiles(inputs);
        List<Map<String, Object>> fileFingerprints = fingerprintFiles(files);
        Map<String, Object> details;
        try {
            details = step.run();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid preparation output: " + kind, exception);
        }
        require(inputFingerprints.equals(fingerprintFiles(inputs))
                        && fileFingerprints.equals(fingerprintFiles(files)),
                "Files changed during validation");
        return Map.of(
                "method", VCF_PREPARATION_METHOD,
                "kind", kind,
                "inputs", inputFingerprints,
                "files", fileFingerprints,
                "details", details);
    }

    private static List<Map<String, Object>> fingerprintFiles(List<Path> paths) {
        List<Map<String, Object>> evidence = new ArrayList<>();
        for (Path path : paths) {
            evidence.add(PipelineArtifactChecks.fingerprint(path));
        }
        return evidence;
    }

    private static long parsePositiveLong(String value) throws IOException {
        long parsed = parseNonNegativeLong(value);
        require(parsed > 0, "Expected positive integer");
        return parsed;
    }

    /**
     * Only ASCII digits are accepted, so "+5", "-1", " 5", "" and "1.0" fail as "Invalid integer".
     * "007" gives 7, and a value above Long.MAX_VALUE fails as "Integer overflow".
     * parsePositiveLong additionally rejects 0.
     */
    private static long parseNonNegativeLong(String value) throws IOException {
        require(value.matches("[0-9]+"), "Invalid integer");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new IOException("Integer overflow", exception);
        }
    }

    /**
     * MD5 is one of the digests every Java platform must provide, so the checked exception is
     * rethrown unchecked.
     */
    private static MessageDigest newMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) {
            throw new IOException(message);
        }
    }

    /**
     * isInterrupted leaves the flag set, so callers further up still see it.
     * InterruptedIOException is an IOException, so it passes through validationResult's wrapper
     * unchanged.
     */
    private static void checkNotInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Preparation validation interrupted");
        }
    }

    /** One sequence's name, length, FASTA layout and MD5; a dictionary entry has no layout. */
    private record FastaSequence(String name, long length, long offset, int basesPerLine, int bytesPerLine, String md5) {}

    /** One interval of an interval list. */
    private record GenomicInterval(String contig, int start, int end) {}
}
