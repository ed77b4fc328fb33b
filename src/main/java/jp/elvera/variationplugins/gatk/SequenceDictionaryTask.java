/*
 * Creates a sequence dictionary for a reference FASTA by running GATK CreateSequenceDictionary as
 * a Java jar process. The constructor checks the Java executable and the GATK jar.
 * createDictionary checks at run time that source is a readable file and that destination is
 * absent with a writable parent, then starts the process, publishes each stderr line and fails on
 * a nonzero exit. The running process is kept in the inherited process field so cleanup can
 * destroy it, and cleanup deletes destination.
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

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.variationplugins.gatk.command.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

public class SequenceDictionaryTask extends PublishableTask {

    //<editor-fold desc="Private properties">
    private static final Logger logger = Logger.getLogger(SequenceDictionaryTask.class.getName());
    private final Path javaExecutable;
    private final Path gatkJar;
    private final Path source;
    private final Path destination;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public SequenceDictionaryTask(Path javaExecutable, Path gatkJar, Path source, Path destination) {
        //Validate method parameter.
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isRegularFile(gatkJar), "gatkJar is not a file: %s", gatkJar);
        Validate.isTrue(Files.isReadable(gatkJar), "indexFilePath is not readable: %s", gatkJar);
        Validate.notNull(source, "source is null");
        Validate.notNull(destination, "destination is null");

        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.source = source;
        this.destination = destination;
    }
    //</editor-fold>

    //<editor-fold desc="Public methods">
    @SneakyThrows
    public Map<String, Object> createDictionary() {
        //Validate object state.
        Validate.validState(Files.isRegularFile(source), "source is not a file: %s", source);
        Validate.validState(Files.isReadable(source), "source is not readable: %s", source);
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        notifyTitlePublished("Creating Sequence Dictionary");
        notifyPublished(String.format("Started writing %s", destination));
        // Arguments alternate between GATK option names and their values, with the Path values
        // handed to JarProcessBuilder as Path objects; SILENT validation stringency is requested
        // from the tool.
        var command = new JarProcessBuilder(javaExecutable, gatkJar, "CreateSequenceDictionary",
                "--REFERENCE", source,
                "--OUTPUT", destination,
                "--VALIDATION_STRINGENCY", "SILENT");
        // The process runs in destination's parent, the same directory whose writability was
        // checked above.
        command.setWorkingDirectory(destination.getParent());
        process = startLogged(command.createBuilder());
        var commandLine = String.join(" ", command.getCommand());
        notifyPublished(String.format("Command: %s", commandLine));

        // The loop ends when the process closes stderr; only then is the exit code awaited.
        try (var reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            reader.lines().forEach(s -> {
                notifyPublished(s);
            });
        } catch (IOException e) {
            throw new RuntimeException("Cannot read error stream of the process.", e);
        }

        process.waitFor();
        var exitCode = process.exitValue();
        if (exitCode != 0) {
            // A nonzero exit throws before process is cleared, so cleanup still sees the finished
            // process.
            throw new ProcessFailedException(exitCode, commandLine);
        }
        process = null;
        notifyPublished(String.format("Finished writing %s", destination), "");

        // The result map echoes the inputs and the output path under fixed keys, plus the task
        // class under "class".
        var result = new HashMap<String, Object>();
        result.put("class", this.getClass());
        result.put("javaExecutable", javaExecutable);
        result.put("gatkJar", gatkJar);
        result.put("source", source);
        result.put("destination", destination);
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="Override methods">
    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        try {
            // Deletes destination whether or not the run succeeded, so cleanup after a finished
            // run removes the dictionary too.
            Files.deleteIfExists(destination);
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Failed to delete %s.", destination), e);
        }
    }

    @Override
    public Object call() {
        // Delegates to createDictionary, so the caller receives its result map or its exception.
        return createDictionary();
    }
    //</editor-fold>
}
