// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Identifies files by their content and checks the outputs of the host's pipeline tasks
 * independently of the tasks that wrote them.
 */
public final class PipelineArtifactChecks {
    private static final String METHOD = "host_task_outputs_v1";
    private static final Pattern ALIGNMENT_RATE = Pattern.compile(
        "(?m)^[\\t ]*(?:Overall alignment rate:[\\t ]*([0-9]+(?:\\.[0-9]+)?)%|([0-9]+(?:\\.[0-9]+)?)% overall alignment rate)[\\t ]*\\r?$");

    private PipelineArtifactChecks() {
    }

    /**
     * Returns the identity of a file: its absolute path, size, modification time and SHA-256.
     *
     * @param file the file.
     * @return the keys {@code path}, {@code size}, {@code modified} and {@code sha256}.
     * @throws UncheckedIOException if the file cannot be read.
     */
    public static Map<String, Object> fingerprint(Path file) {
        try {
            var normalized = file.toAbsolutePath().normalize();
            var result = new LinkedHashMap<String, Object>();
            result.put("path", normalized.toString());
            result.put("size", Files.size(normalized));
            result.put("modified", Files.getLastModifiedTime(normalized, LinkOption.NOFOLLOW_LINKS).toInstant().toString());
            try (var input = Files.newInputStream(normalized, LinkOption.NOFOLLOW_LINKS)) {
                result.put("sha256", sha256(input));
            }
            return result;
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot fingerprint " + file, e);
        }
    }

    /**
     * Checks the outputs of a host task by reading them.
     *
     * @param producer       the task: {@code FastpTask}, {@code Hisat2Task} or {@code GzipTask}.
     * @param inputs         the declared inputs of the task.
     * @param outputs        the declared outputs of the task.
     * @param producerResult the result the task returned.
     * @return the evidence: {@code files} (fingerprints of the outputs) and the counts read.
     * @throws IOException if an output is missing, malformed or disagrees with the task's result.
     */
    public static Map<String, Object> validate(String producer, List<Path> inputs, List<Path> outputs,
                                               Map<String, Object> producerResult) throws IOException {
        var before = fingerprints(outputs);
        var result = new LinkedHashMap<String, Object>();
        result.put("method", METHOD);
        result.put("producer", producer);
        switch (producer) {
            case "FastpTask" -> result.putAll(validateFastp(outputs, producerResult));
            case "Hisat2Task" -> result.putAll(validateHisat2(outputs, producerResult));
            case "GzipTask" -> result.putAll(validateGzip(inputs, outputs));
            default -> throw new IOException("No validator for " + producer);
        }
        if (!before.equals(fingerprints(outputs))) {
            throw new IOException("Outputs changed during validation");
        }
        result.put("files", before);
        return result;
    }

    private static Map<String, Object> validateFastp(List<Path> outputs, Map<String, Object> producerResult) throws IOException {
        var reads = outputs.stream().filter(path -> !isReport(path)).toList();
        var json = outputs.stream().filter(path -> path.getFileName().toString().endsWith(".json")).findFirst()
            .orElseThrow(() -> new IOException("No fastp JSON report"));
        var html = outputs.stream().filter(path -> path.getFileName().toString().endsWith(".html")).findFirst()
            .orElseThrow(() -> new IOException("No fastp HTML report"));
        if (reads.isEmpty() || reads.size() > 2) {
            throw new IOException("Expected one or two filtered FASTQ files");
        }
        if (Files.size(html) == 0) {
            throw new IOException("Empty fastp HTML report: " + html);
        }
        var counts = new ArrayList<Long>();
        for (var fastq : reads) {
            counts.add(countFastqRecords(fastq));
        }
        if (counts.size() == 2 && !counts.get(0).equals(counts.get(1))) {
            throw new IOException("Paired FASTQ files differ in read count");
        }
        var total = counts.stream().mapToLong(Long::longValue).sum();
        long before;
        long after;
        try {
            var summary = JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("summary");
            before = summary.getAsJsonObject("before_filtering").get("total_reads").getAsBigDecimal().longValueExact();
            after = summary.getAsJsonObject("after_filtering").get("total_reads").getAsBigDecimal().longValueExact();
        }
        catch (RuntimeException e) {
            throw new IOException("Invalid fastp JSON report: " + json, e);
        }
        if (after != total) {
            throw new IOException(String.format("fastp reports %d filtered reads, the FASTQ files hold %d", after, total));
        }
        if (!sameCount(producerResult.get("readsBeforeFiltering"), before)
            || !sameCount(producerResult.get("readsAfterFiltering"), after)) {
            throw new IOException("fastp counts differ from the JSON report");
        }
        return Map.of("records", total, "reads_before_filtering", before);
    }

    private static Map<String, Object> validateHisat2(List<Path> outputs, Map<String, Object> producerResult) throws IOException {
        var sam = outputs.stream().filter(path -> path.getFileName().toString().endsWith(".sam")).findFirst()
            .orElseThrow(() -> new IOException("No SAM output"));
        var summary = outputs.stream().filter(path -> path.getFileName().toString().endsWith(".txt")).findFirst()
            .orElseThrow(() -> new IOException("No HISAT2 summary"));
        long records = 0;
        var header = true;
        try (var reader = Files.newBufferedReader(sam, StandardCharsets.UTF_8)) {
            for (var line = reader.readLine(); line != null; line = reader.readLine()) {
                checkInterrupted();
                if (line.startsWith("@")) {
                    if (!header) {
                        throw new IOException("SAM header line after records: " + sam);
                    }
                    continue;
                }
                header = false;
                var fields = line.split("\t", -1);
                if (fields.length < 11 || fields[9].length() != fields[10].length() && !"*".equals(fields[10])) {
                    throw new IOException("Malformed SAM record in " + sam);
                }
                records++;
            }
        }
        var matcher = ALIGNMENT_RATE.matcher(Files.readString(summary, StandardCharsets.UTF_8));
        if (!matcher.find()) {
            throw new IOException("No overall alignment rate in " + summary);
        }
        var rate = Float.parseFloat(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) / 100;
        if (producerResult.get("alignmentRate") instanceof Number reported && Math.abs(reported.floatValue() - rate) > 1e-4f) {
            throw new IOException("HISAT2 alignment rate differs from its summary");
        }
        return Map.of("records", records, "alignment_rate", rate);
    }

    private static Map<String, Object> validateGzip(List<Path> inputs, List<Path> outputs) throws IOException {
        if (inputs.size() != outputs.size()) {
            throw new IOException("Each gzip input needs one output");
        }
        for (var i = 0; i < inputs.size(); i++) {
            String expected;
            try (var input = Files.newInputStream(inputs.get(i))) {
                expected = sha256(input);
            }
            String actual;
            try (var input = new GZIPInputStream(new BufferedInputStream(Files.newInputStream(outputs.get(i))))) {
                actual = sha256(input);
            }
            if (!expected.equals(actual)) {
                throw new IOException("Compressed copy differs from its source: " + outputs.get(i));
            }
        }
        return Map.of("inputs", fingerprints(inputs));
    }

    private static long countFastqRecords(Path fastq) throws IOException {
        long records = 0;
        try (var reader = new BufferedReader(new InputStreamReader(open(fastq), StandardCharsets.US_ASCII))) {
            for (var name = reader.readLine(); name != null; name = reader.readLine()) {
                checkInterrupted();
                var sequence = reader.readLine();
                var separator = reader.readLine();
                var quality = reader.readLine();
                if (!name.startsWith("@") || sequence == null || separator == null || !separator.startsWith("+")
                    || quality == null || sequence.length() != quality.length()) {
                    throw new IOException("Malformed FASTQ record in " + fastq);
                }
                records++;
            }
        }
        return records;
    }

    private static InputStream open(Path path) throws IOException {
        var input = new BufferedInputStream(Files.newInputStream(path));
        input.mark(2);
        var first = input.read();
        var second = input.read();
        input.reset();
        return first == 0x1f && second == 0x8b ? new GZIPInputStream(input) : input;
    }

    private static boolean isReport(Path path) {
        var name = path.getFileName().toString();
        return name.endsWith(".json") || name.endsWith(".html");
    }

    private static boolean sameCount(Object reported, long counted) {
        return reported == null || reported instanceof Number number && number.longValue() == counted;
    }

    private static List<Map<String, Object>> fingerprints(List<Path> paths) {
        var result = new ArrayList<Map<String, Object>>();
        for (var path : paths) {
            result.add(fingerprint(path));
        }
        return result;
    }

    private static String sha256(InputStream input) throws IOException {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (var stream = new DigestInputStream(input, digest)) {
                stream.transferTo(java.io.OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("Validation interrupted");
        }
    }
}
