/*
 * Runs GATK SplitNCigarReads as a child Java process. It reads a sample's source alignment file
 * against a reference sequence and writes the result to destination. The constructor checks the
 * Java executable and the jar. runTask checks the reference, the source and that destination is
 * free, then runs the tool in destination's directory, publishes each error line and fails on a
 * nonzero exit. cleanup shares the inherited process field with runTask to stop a live run, and
 * removes destination and its .bai file.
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

public class SplitNCigarReadsTask extends PostAlignmentTask {

    private static final Logger logger = Logger.getLogger(SplitNCigarReadsTask.class.getName());

    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path referenceSequence;
    private final Path source;
    private final Path destination;

    /**
     * Only the tool paths are checked on disk here. The reference, source and destination need
     * only be non-null until runTask checks their files.
     */
    public SplitNCigarReadsTask(String sampleName, Path javaExecutable, Path gatkJar,
                                Path referenceSequence, Path source, Path destination) {
        super(sampleName);

        Validate.notEmpty(sampleName, "sampleName is null or empty.");

        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(referenceSequence, "referenceSequence is null");
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.referenceSequence = referenceSequence;
        this.source = source;
        this.destination = destination;
    }

    /**
     * Lombok lets checked exceptions, such as the InterruptedException from waitFor, escape
     * without a throws clause.
     */
    @SneakyThrows
    public Map<String, Object> runTask() {
        Validate.validState(Files.isRegularFile(referenceSequence), "referenceSequence is not a file: %s", referenceSequence);
        Validate.validState(Files.isReadable(referenceSequence), "referenceSequence is not readable: %s", referenceSequence);
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        // An existing destination is never overwritten. destination must also have a parent path,
        // which is checked for writing and used as the working directory.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        notifyTitlePublished(String.format("Sample: %s", sampleName));

        notifyPublished(String.format("Started splitting %s.", source));

        // Unlike the Picard-style tasks, this tool takes lowercase long options, and there are
        // just three flag and value pairs.
        var processBuilder = new JarProcessBuilder(
                javaExecutable,
                gatkJar,
                "SplitNCigarReads",
                "--input", source,
                "--output", destination,
                "--reference", referenceSequence);

        processBuilder.setWorkingDirectory(destination.getParent());

        process = startLogged(processBuilder.createBuilder());

        var command = String.join(" ", processBuilder.getCommand());
        notifyPublished(String.format("Command: %s", command));

        // Reading the error stream to its end before waitFor keeps the child from blocking on a
        // full pipe. Each line is published as a message.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            reader.lines().forEach(this::notifyPublished);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }

        process.waitFor();

        var exitCode = process.exitValue();
        // A nonzero exit throws ProcessFailedException with the code and the joined command line,
        // so no result is returned.
        if (exitCode != 0) {
            throw new ProcessFailedException(exitCode, command);
        }

        // The field is cleared only after a zero exit, so cleanup destroys nothing after a
        // successful run.
        process = null;

        notifyPublished(String.format("Finished splitting %s.", source), "");

        var result = new HashMap<String, Object>();

        // The result holds the class and the paths the task was built with, keyed by field name,
        // not anything the tool reports.
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("referenceSequence", referenceSequence);
        result.put("source", source);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        // Only the last extension is dropped before .bai is added, so sample.split.bam gives
        // sample.split.bai. Both paths are removed whether or not runTask completed.
        Stream.of(destination, Path.of(String.format("%s.bai", FilenameUtils.removeExtension(destination.toString()))))
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ex) {
                        // An IOException is logged as a warning, and the other path is still
                        // tried.
                        logger.log(Level.WARNING, String.format("Failed to delete %s.", path), ex);
                    }
                });
    }

    @Override
    public Object call() {
        return runTask();
    }

}
