/*
 * Runs the GATK MergeBamAlignment tool as a child Java process. It combines a sample's unmapped
 * and aligned BAM files into one BAM with an index. The constructor checks only the Java
 * executable and the jar. runTask checks the inputs and the free output path, starts the tool,
 * publishes its error output line by line and fails on a nonzero exit. The inherited process field
 * links runTask to cleanup, which stops a live process and deletes the output and its index.
 */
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

public class MergeBamAlignmentTask extends PostAlignmentTask {

    private static final Logger logger = Logger.getLogger(MergeBamAlignmentTask.class.getName());

    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    private final Path unmapped;
    private final Path aligned;
    private final Path destination;

    /**
     * Only the tool paths are checked on disk here. The reference, input and output paths need
     * only be non-null, so their files may appear later, as long as they exist before runTask.
     */
    public MergeBamAlignmentTask(String sampleName, Path javaExecutable, Path gatkJar, Path referenceSequence,
                                 Path unmapped, Path aligned, Path destination) {
        super(sampleName);

        Validate.notEmpty(sampleName, "sampleName is null or empty.");

        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(referenceSequence, "referenceSequence is null");
        Validate.notNull(unmapped, "unmapped is null");
        Validate.notNull(aligned, "aligned is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        this.unmapped = unmapped;
        this.aligned = aligned;
        this.destination = destination;
    }

    /**
     * Lombok rethrows checked exceptions, such as the InterruptedException from waitFor, without
     * declaring them.
     */
    @SneakyThrows
    public Map<String, Object> runTask() {
        Validate.validState(Files.isRegularFile(referenceSequence), "referenceSequence is not a file: %s", referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence), "referenceSequence is not readable: %s", referenceSequence);

        Validate.validState(Files.isRegularFile(unmapped), "unmapped is not a file: %s", unmapped);
        Validate.validState(Files.isReadable(unmapped), "unmapped is not readable: %s", unmapped);

        Validate.validState(Files.isRegularFile(aligned), "aligned is not a file: %s", aligned);
        Validate.validState(Files.isReadable(aligned), "aligned is not readable: %s", aligned);

        // The task never overwrites an existing output. destination must also have a parent path,
        // which serves here and below as the working directory.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        notifyTitlePublished(String.format("Sample: %s", sampleName));

        notifyPublished(String.format("Started merging %s", unmapped));

        // Each option after the tool name is a flag and value pair, except --CREATE_INDEX, which
        // stands alone.
        var processBuilder = new JarProcessBuilder(
                javaExecutable,
                gatkJar,
                "MergeBamAlignment",
                "--OUTPUT", destination,
                "--REFERENCE_SEQUENCE", referenceSequence,
                "--UNMAPPED_BAM", unmapped,
                "--ALIGNED_BAM", aligned,
                "--INCLUDE_SECONDARY_ALIGNMENTS", false,
                "--COMPRESSION_LEVEL", 9,
                "--CREATE_INDEX",
                "--VALIDATION_STRINGENCY", "SILENT");

        processBuilder.setWorkingDirectory(destination.getParent());

        process = startLogged(processBuilder.createBuilder());

        var command = String.join(" ", processBuilder.getCommand());
        notifyPublished(String.format("Command: %s", command));

        // The error stream is read to its end before waitFor, and each line is published as a
        // message. Reading it first keeps the child from stalling on a full pipe buffer.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            reader.lines().forEach(this::notifyPublished);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }

        process.waitFor();

        // A nonzero exit raises ProcessFailedException with the code and the joined command line,
        // and no result map is built.
        var exitCode = process.exitValue();
        if (exitCode != 0) {
            throw new ProcessFailedException(exitCode, command);
        }

        // After a successful exit the field is cleared, so a later cleanup has no process to
        // destroy.
        process = null;

        notifyPublished(String.format("Finished merging %s", unmapped), "");

        var result = new HashMap<String, Object>();

        // The result echoes the task class and every input path, keyed by field name. It holds
        // nothing produced by the tool.
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        result.put("unmapped", unmapped);
        result.put("aligned", aligned);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        // The index name drops only the last extension before adding .bai, so out.bam gives
        // out.bai. Both paths are removed whether or not runTask completed.
        Stream.of(destination, Path.of(String.format("%s.bai", FilenameUtils.removeExtension(destination.toString()))))
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ex) {
                        // An IOException is only logged, so the second path is still tried and
                        // cleanup does not throw it.
                        logger.log(Level.WARNING, String.format("Failed to delete %s.", path), ex);
                    }
                });
    }

    @Override
    public Object call() {
        return runTask();
    }

}
