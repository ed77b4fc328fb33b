package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PostAlignmentTask;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * Calls variants using the GATK HaplotypeCaller.
 */
public class HaplotypeCallerTask extends PostAlignmentTask {
    private static final Logger log = Logger.getLogger(HaplotypeCallerTask.class.getName());
    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    private final Path dbSnpVcf;
    private final Path intervalList;
    private final Path source;
    private final Path destination;

    /**
     * Constructs a {@code HaplotypeCallerTask} with the specified arguments.
     *
     * @param sampleName        a string to be used as an identifier of a sample.
     * @param javaExecutable    the Java executable.
     * @param gatkJar           the path to GATK jar file.
     * @param referenceSequence the path to reference sequence file.
     * @param dbSnpVcf          the path to dbSNP VCF file.
     * @param intervalList      the path to the interval list file.
     * @param source            the path to the source BAM file.
     * @param destination       the path to destination VCF file.
     * @throws NullPointerException     if {@code sampleName} is {@code null}, or if
     *                                  {@code javaExecutable} is {@code null}, {@code gatkJar} is {@code null},
     *                                  {@code referenceSequence} is {@code null}, {@code dbSnpVcf} is {@code null},
     *                                  {@code source} is {@code null}, {@code intervalList} is {@code null},
     *                                  {@code destination} is {@code null}.
     * @throws IllegalArgumentException if {@code sampleName} is empty,
     *                                  if the file indicated by {@code javaExecutable} is not executable,
     *                                  if the file indicated by {@code gatkJar} is not a
     *                                  regular file or not readable.
     */
    public HaplotypeCallerTask(
        String sampleName,
        Path javaExecutable,
        Path gatkJar,
        Path referenceSequence,
        Path dbSnpVcf,
        Path intervalList,
        Path source,
        Path destination
    ) {
        super(sampleName);
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(referenceSequence, "referenceSequence is null");
        Validate.notNull(dbSnpVcf, "dbSnpVcf is null");
        Validate.notNull(source, "source is null");
        Validate.notNull(intervalList, "intervalList is null");
        Validate.notNull(destination, "destination is null");
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        this.dbSnpVcf = dbSnpVcf;
        this.intervalList = intervalList;
        this.source = source;
        this.destination = destination;
    }

    /**
     * Calls variants using the GATK HaplotypeCaller.
     *
     * @return a map of task information.
     * @throws IllegalStateException     if {@code referenceSequence} is not a file or not readable,
     *                                   if {@code intervalList} is not a file or not readable,
     *                                   if {@code source} is not a file or not readable,
     *                                   if {@code destination} already exists, if the parent of
     *                                   the {@code destination} is not writable.
     * @throws IllegalArgumentException  if {@code dbSnpVcf} is not a file or not readable.
     * @throws InterruptedException      if the current thread was interrupted while waiting.
     */
    @SneakyThrows
    public Map<String, Object> callVariants() {
        // Inputs are checked at run time, not in the constructor, so earlier tasks can produce
        // them after this task is built.
        Validate.validState(Files.isRegularFile(referenceSequence), "referenceSequence is not a file: %s", referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence), "referenceSequence is not readable: %s", referenceSequence);
        Validate.validState(Files.isRegularFile(intervalList), "intervalList is not a file: %s", intervalList);
        Validate.validState(Files.isReadable(intervalList), "intervalList is not readable: %s", intervalList);
        // Unlike the other checks, this uses isTrue, so a missing dbSNP file raises
        // IllegalArgumentException rather than IllegalStateException, as the javadoc states.
        Validate.isTrue(Files.isRegularFile(dbSnpVcf), "dbSnpVcf is not a file: %s", dbSnpVcf);
        Validate.isTrue(Files.isReadable(dbSnpVcf), "dbSnpVcf is not readable: %s", dbSnpVcf);
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        // Existing output is refused rather than overwritten; cleanup() is what removes partial
        // results.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        notifyPublished(String.format("Started calling %s.", source));
        var pb = new JarProcessBuilder(
            javaExecutable,
            gatkJar,
            "HaplotypeCaller",
            "--input", source,
            "--output", destination,
            "--reference", referenceSequence,
            "--dbsnp", dbSnpVcf,
            "--dont-use-soft-clipped-bases",
            "--intervals", intervalList,
            "--standard-min-confidence-threshold-for-calling", "20"
        );
        pb.setWorkingDirectory(destination.getParent());
        process = startLogged(pb.createBuilder());
        var command = String.join(" ", pb.getCommand());
        notifyPublished(String.format("Command: %s", command));
        // stderr is fully read before waitFor(), because a filled pipe would make the tool block
        // and the wait hang.
        try (var br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            br.lines().forEach(this::notifyPublished);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot read error stream of the process.", e);
        }
        process.waitFor();
        var exitValue = process.exitValue();
        if (exitValue != 0) {
            throw new ProcessFailedException(exitValue, command);
        }
        // The field is cleared only on success, so cleanup() after a failure can still destroy a
        // live process.
        process = null;
        notifyPublished(String.format("Finished calling %s.", source), "");
        var result = new HashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        result.put("dbSnpVcf", dbSnpVcf);
        result.put("intervalList", intervalList);
        result.put("source", source);
        result.put("destination", destination);
        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            // destroy() does not wait for the process to end, so the files may still be held when
            // deletion runs.
            process.destroy();
        }
        // Also deletes the index written beside the output VCF, for example out.vcf.gz gives
        // out.vcf.gz.tbi. A missing index is ignored by deleteIfExists.
        Stream.of(destination, Path.of(String.format("%s.tbi", destination.toString())))
            .forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                }
                catch (IOException e) {
                    log.log(Level.WARNING, String.format("Failed to delete %s.", path), e);
                }
            });
    }

    @Override
    public Object call() {
        return callVariants();
    }
}
