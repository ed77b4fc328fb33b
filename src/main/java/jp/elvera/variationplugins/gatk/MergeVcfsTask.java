/*
 * Runs GATK MergeVcfs as a child Java process to merge a sample's list of VCF files into one
 * output file. The constructor checks the Java executable and the jar, and that the list and the
 * output path are non-null. runTask checks each list element and the output path, builds one
 * --INPUT flag per source, publishes the tool's error output and fails on a nonzero exit. cleanup
 * uses the inherited process field shared with runTask to stop a live run, then deletes the output
 * and its .tbi file.
 */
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
import java.util.stream.Stream;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.PostAlignmentTask;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

public class MergeVcfsTask extends PostAlignmentTask {

    private static final Logger logger = Logger.getLogger(MergeVcfsTask.class.getName());

    private final Path javaExecutable;
    private final Path gatkJar;
    private final List<Path> sources;
    private final Path destination;

    /**
     * The list is kept as the same reference, so any change the caller makes before runTask is
     * what gets checked and merged.
     */
    public MergeVcfsTask(String sampleName, Path javaExecutable, Path gatkJar, List<Path> sources, Path destination) {
        super(sampleName);

        Validate.notEmpty(sampleName, "sampleName is null or empty.");

        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()),
                "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(sources, "sources is null.");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.sources = sources;
        this.destination = destination;
    }

    @SneakyThrows
    public Map<String, Object> runTask() {
        // An empty list is rejected only at run time. The null check runs before the file check,
        // so the file check never receives a null element.
        Validate.validState(CollectionUtils.isNotEmpty(sources), "sources is empty.");
        Validate.validState(sources.stream().allMatch(Objects::nonNull), "sources contains null elements: %s", sources);
        Validate.validState(sources.stream().allMatch(path -> Files.exists(path) && Files.isRegularFile(path) && Files.isReadable(path)),
                "sources contains non-existing, non-file or non-readable elements: %s", sources);
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        notifyTitlePublished(String.format("Sample: %s", sampleName));

        notifyPublished(String.format("Started merging %s into %s", sources, destination));

        // For example, sources a.vcf and b.vcf give "MergeVcfs --INPUT a.vcf --INPUT b.vcf
        // --OUTPUT destination --COMPRESSION_LEVEL 9", with the inputs in list order.
        var args = new ArrayList<>();
        args.add("MergeVcfs");
        sources.forEach((path) -> {
            args.add("--INPUT");
            args.add(path);
        });
        args.add("--OUTPUT");
        args.add(destination);
        args.add("--COMPRESSION_LEVEL");
        args.add(9);

        // toArray(Object[]::new) yields an Object[], which lets the mixed String, Path and Integer
        // arguments pass as the varargs list.
        var processBuilder = new JarProcessBuilder(
                javaExecutable,
                gatkJar,
                args.toArray(Object[]::new));

        processBuilder.setWorkingDirectory(destination.getParent());

        process = startLogged(processBuilder.createBuilder());

        var command = String.join(" ", processBuilder.getCommand());
        notifyPublished(String.format("Command: %s", command));

        // Draining the error stream to its end before waitFor keeps the child from blocking on a
        // full pipe. Each line becomes a published message.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            reader.lines().forEach(this::notifyPublished);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read error stream of the process.", ex);
        }

        process.waitFor();

        var exitCode = process.exitValue();
        // A failed run throws here, so process stays set and the result is never built.
        if (exitCode != 0) {
            throw new ProcessFailedException(exitCode, command);
        }

        // Clearing the field after success leaves cleanup nothing to destroy.
        process = null;

        notifyPublished(String.format("Finished merging %s into %s", sources, destination), "");

        var result = new HashMap<String, Object>();

        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("sources", sources);
        result.put("destination", destination);

        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        // The .tbi suffix is added to the full output name, so merged.vcf.gz gives
        // merged.vcf.gz.tbi. An IOException on either deletion is logged, and the other path is
        // still tried.
        Stream.of(destination, Path.of(String.format("%s.tbi", destination.toString())))
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ex) {
                        logger.log(Level.WARNING, String.format("Failed to delete %s.", path), ex);
                    }
                });
    }

    @Override
    public Object call() {
        return runTask();
    }

}
