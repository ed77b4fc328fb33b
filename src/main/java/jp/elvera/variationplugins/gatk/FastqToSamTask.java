package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PostAlignmentTask;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Converts FASTQ files into uBAM
 */
public class FastqToSamTask extends PostAlignmentTask {
    /**
     * Reports failures to delete the destination during cleanup; it is never used on the normal
     * conversion path.
     */
    private static final Logger log = Logger.getLogger(FastqToSamTask.class.getName());
    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    private final List<Path> sources;
    private final Path destination;

    /**
     * Constructs a {@code FastqToSamTask} with the specified arguments.
     *
     * @param sampleName        a string to be used as an identifier of a sample.
     * @param javaExecutable    the Java executable.
     * @param gatkJar           the path to GATK jar file.
     * @param referenceSequence the path to the reference sequence.
     * @param sources           the paths to fastq.gz files.
     * @param destination       the path to the destination BAM file.
     * @throws NullPointerException     if {@code sampleName} is {@code null}, or
     *                                  if {@code javaExecutable} is  {@code null},
     *                                  {@code gatkJar} is  {@code null},
     *                                  {@code referenceSequence} is {@code null},
     *                                  {@code sources} is  {@code null},
     *                                  {@code destination} is {@code null}.
     * @throws IllegalArgumentException if {@code sampleName} is empty,
     *                                  if {@code javaExecutable} is not executable,
     *                                  if {@code gatkJar} is not a file or not readable.
     */
    public FastqToSamTask(
        String sampleName,
        Path javaExecutable,
        Path gatkJar,
        Path referenceSequence,
        List<Path> sources,
        Path destination
    ) {
        // The superclass takes the sample name before it is validated, so a null or empty name
        // reaches the superclass constructor first and is only then rejected here.
        super(sampleName);
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(javaExecutable, "javaExecutable is null");
        // Only the executable and the jar are checked at construction; the reference and the FASTQ
        // files are checked in convert(), so they may be created between construction and the run.
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(referenceSequence, "referenceSequence is null");
        Validate.notNull(sources, "sources is null.");
        Validate.notNull(destination, "destination is null");
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        // The list is stored as given, not copied, so changes the caller makes later are seen by
        // convert().
        this.sources = sources;
        this.destination = destination;
    }

    /**
     * Converts FASTQ files into uBAM
     *
     * @return a map of task information.
     * @throws IllegalStateException     if {@code referenceSequence} is not a file or not readable,
     *                                   if {@code sources} is empty, contains null
     *                                   element, contains non-existent, not-file or not-readable
     *                                   element, or contains more than 2 elements,
     *                                   if the {@code destination} already exists,
     *                                   if the parent of {@code destination} is not writable.
     * @throws InterruptedException      if the current thread was interrupted while waiting.
     */
    @SneakyThrows
    public Map<String, Object> convert() {
        Validate.validState(Files.isRegularFile(referenceSequence), "referenceSequence is not a file: %s", referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence), "referenceSequence is not readable: %s", referenceSequence);
        // The checks run in this order so that the null check on the elements comes before any
        // element is passed to Files.exists.
        Validate.validState(CollectionUtils.isNotEmpty(sources), "sources is empty.");
        Validate.validState(sources.stream().allMatch(Objects::nonNull), "sources contains null elements: %s", sources);
        Validate.validState(sources.stream().allMatch(p -> Files.exists(p) && Files.isRegularFile(p) && Files.isReadable(p)), "sources contains non-existing, non-file or non-readable elements: %s", sources);
        // One source means single-end reads and two mean paired-end reads; a third file would have
        // no flag to pass it on.
        Validate.validState(sources.size() <= 2, "sources must contain 1 or 2 elements, but actual is %d.", sources.size());
        // A file left by an earlier run must be removed first, because the run refuses to
        // overwrite it and cleanup() deletes the destination.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        // A destination with no parent component, such as a bare file name, makes getParent()
        // return null and fails here.
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        notifyPublished(String.format("Started converting %s into %s", sources, destination));
        // The list holds Objects so that Paths and the integer 9 can sit next to the string flags;
        // JarProcessBuilder turns each into an argument.
        var arguments = new ArrayList<>();
        arguments.add("FastqToSam");
        arguments.add("--FASTQ");
        arguments.add(sources.get(0));
        // The second file is passed as FASTQ2 only when it exists, so a single-end run never gets
        // an empty FASTQ2 argument.
        if (sources.size() == 2) {
            arguments.add("--FASTQ2");
            arguments.add(sources.get(1));
        }
        arguments.add("--OUTPUT");
        arguments.add(destination);
        arguments.add("--SAMPLE_NAME");
        arguments.add(sampleName);
        arguments.add("--PLATFORM");
        arguments.add("UNKNOWN");
        arguments.add("--COMPRESSION_LEVEL");
        // 9 is the highest compression level, which gives the smallest uBAM for the most CPU time.
        arguments.add(9);
        arguments.add("--REFERENCE_SEQUENCE");
        arguments.add(referenceSequence);
        arguments.add("--VALIDATION_STRINGENCY");
        arguments.add("SILENT");
        var pb = new JarProcessBuilder(javaExecutable, gatkJar, arguments.toArray(Object[]::new));
        // Relative paths written by the tool end up next to the destination rather than in the
        // JVM's working directory.
        pb.setWorkingDirectory(destination.getParent());
        process = startLogged(pb.createBuilder());
        var command = String.join(" ", pb.getCommand());
        notifyPublished(String.format("Command: %s", command));
        // stderr is drained until the process closes it, before waiting. If it were not read, the
        // pipe buffer could fill and the child would block, so waitFor() would never return.
        try (var br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            br.lines().forEach(this::notifyPublished);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot read error stream of the process.", e);
        }
        // Being interrupted here throws InterruptedException through @SneakyThrows without a
        // checked declaration, and the process field stays set so cleanup() can destroy it.
        process.waitFor();
        var exitValue = process.exitValue();
        if (exitValue != 0) {
            throw new ProcessFailedException(exitValue, command);
        }
        // The field is cleared only after a zero exit, so after a failure cleanup() can still see
        // the process and destroy it if it is alive.
        process = null;
        notifyPublished(String.format("Finished converting %s into %s", sources, destination), "");
        var result = new HashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        result.put("sources", sources);
        result.put("destination", destination);
        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            // destroy() only asks the process to stop and does not wait, so the deletion below may
            // race a tool that is still writing.
            process.destroy();
        }
        try {
            // Deletes the destination even after a successful run, so cleanup must not be called
            // on a task whose output is to be kept.
            Files.deleteIfExists(destination);
        }
        catch (IOException e) {
            log.log(Level.WARNING, String.format("Failed to delete %s.", destination), e);
        }
    }

    @Override
    public Object call() {
        return convert();
    }
}
