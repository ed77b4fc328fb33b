// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Finds FASTQ files and groups them into samples.
 */
public final class FastqFileUtils {
    private static final Pattern FASTQ = Pattern.compile("(.+)\\.(?:fastq|fq)(?:\\.gz)?$", Pattern.CASE_INSENSITIVE);
    /** The mate mark of a paired-end file, e.g. {@code S1_R1}, {@code S1_2}, {@code S1_R1_001}. */
    private static final Pattern MATE = Pattern.compile("(.+?)[._]R?[12](_\\d{3})?$");

    private FastqFileUtils() {
    }

    /**
     * Lists the FASTQ files ({@code .fastq}, {@code .fq}, optionally gzipped) directly in a
     * directory, sorted by name.
     *
     * @param directory the directory.
     * @return the FASTQ files.
     */
    public static List<Path> listFastqFiles(Path directory) {
        try (var stream = Files.list(directory)) {
            return stream.filter(path -> Files.isRegularFile(path) && FASTQ.matcher(path.getFileName().toString()).matches())
                .sorted()
                .collect(Collectors.toList());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Groups FASTQ files into samples: single-end, one file per sample named after the file;
     * paired-end, the two mates of a sample named after their common part.
     *
     * @param files     the FASTQ files.
     * @param pairedEnd whether the reads are paired-end.
     * @return sample name to its files, in the order of the files.
     */
    public static Map<String, List<Path>> groupFastqFiles(List<Path> files, boolean pairedEnd) {
        var groups = new LinkedHashMap<String, List<Path>>();
        for (var file : files.stream().sorted().toList()) {
            var matcher = FASTQ.matcher(file.getFileName().toString());
            var name = matcher.matches() ? matcher.group(1) : file.getFileName().toString();
            if (pairedEnd) {
                var mate = MATE.matcher(name);
                if (mate.matches()) {
                    name = mate.group(1) + (mate.group(2) == null ? "" : mate.group(2));
                }
            }
            groups.computeIfAbsent(name, key -> new ArrayList<>()).add(file);
        }
        return groups;
    }
}
