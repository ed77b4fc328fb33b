/*
 * Rebuilds a reference sequence file from a HISAT2 index by running a Python-launched command
 * built by PythonProcessBuilder. generateReference strips the index file name down to its base and
 * runs the builder's summary command through verifyHisat2Index as a preflight check. It then runs
 * the main command, publishing each line the command writes to stderr, and fails on a nonzero
 * exit. Both runs are held in the inherited process field while they run, so cleanup can destroy
 * the live one; cleanup then deletes the destination file.
 */
package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.task.ProcessFailedException;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.variationplugins.gatk.command.PythonProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

public class ReferenceSequenceFromHisat2Task extends PublishableTask {

    //<editor-fold desc="Private properties">
    private static final Logger logger = Logger.getLogger(ReferenceSequenceFromHisat2Task.class.getName());
    private final Path executable;
    private final Path indexFile;
    private final Path destination;
    /**
     * Passed on unchecked to PythonProcessBuilder; the constructor validates the other three
     * arguments but not this one.
     */
    private final String python3Executable;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ReferenceSequenceFromHisat2Task(Path executable, Path indexFile, Path destination, String python3Executable) {
        //Validate method parameter.
        Validate.notNull(executable, "executable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(executable.toString()), "executable is not executable: %s", executable);
        Validate.notNull(indexFile, "indexFilePath is null");
        Validate.isTrue(Files.isRegularFile(indexFile), "indexFilePath is not a file: %s", indexFile);
        Validate.isTrue(Files.isReadable(indexFile), "indexFilePath is not readable: %s", indexFile);
        Validate.notNull(destination, "destination is null");

        this.executable = executable;
        this.indexFile = indexFile;
        this.destination = destination;
        this.python3Executable = python3Executable;
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    @SneakyThrows
    public Map<String, Object> generateReference() {
        //Validate object state.
        Validate.validState(Files.notExists(destination), "destination already exists: %s", destination);
        Validate.validState(Files.isWritable(destination.getParent()), "The parent of destination is not writable: %s", destination.getParent());

        // Strips a trailing part number and HISAT2 extension to get the index base name:
        // "genome.1.ht2" and "genome.8.ht2l" both become "genome" in the same directory, while
        // "genome.9.ht2" or a name without such a suffix is left unchanged.
        var index = Paths.get(indexFile.getParent().toString(), indexFile.getFileName().toString().replaceAll("\\.[1-8]\\.ht2l?$", ""));
        var builder = new PythonProcessBuilder(executable, index, destination, this.python3Executable);
        // The check runs before the generation message; if it throws, the main process is never
        // started and destination is not written.
        verifyHisat2Index(builder, index);
        notifyTitlePublished("Generating Reference Sequence from HISAT2 Index");
        notifyPublished(String.format("Started writing %s", destination));
        process = startLogged(builder.createBuilder());
        var command = String.join(" ", builder.getCommand());
        notifyPublished(String.format("Command: %s", command));

        // Each stderr line is published as it is read; the loop ends when the process closes the
        // stream, after which the exit code is awaited.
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
            throw new ProcessFailedException(exitCode, command);
        }
        // The field is cleared only on success; after a nonzero exit it still refers to the
        // finished process when cleanup runs.
        process = null;
        notifyPublished(String.format("Finished writing %s", destination), "");

        var result = new HashMap<String, Object>();
        result.put("class", this.getClass());
        result.put("executable", executable);
        result.put("index", index);
        result.put("destination", destination);
        return result;
    }

    @SneakyThrows
    private void verifyHisat2Index(PythonProcessBuilder builder, Path index) {
        notifyTitlePublished("Checking HISAT2 Index");
        var summaryBuilder = builder.createSummaryBuilder();
        // The launcher is the summary command without its last two elements and is used only in
        // error messages: a five-element command a b c d e gives "a b c". The command must have at
        // least two elements, or subList throws.
        var launcher = String.join(" ", summaryBuilder.command().subList(0, summaryBuilder.command().size() - 2));
        try {
            process = startLogged(summaryBuilder);
        } catch (IOException e) {
            throw new IOException("Could not start the HISAT2 index check using " + launcher + ": " + e.getMessage(), e);
        }
        //Keep at most 4000 characters of the check output.
        var output = new StringBuilder();
        // Reading continues past the cap, so the whole stream is drained before waitFor. Example:
        // with 3990 characters kept, a 20-character line adds its first 10 characters plus a
        // newline, giving 4001, and every later line is skipped.
        try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (output.length() < 4000) {
                    output.append(line, 0, Math.min(line.length(), 4000 - output.length())).append('\n');
                }
            }
        }
        var exitCode = process.waitFor();
        process = null;
        if (exitCode != 0) {
            var message = output.toString().strip();
            notifyPublished(message);
            // Matches a line that equals this text exactly and replaces the generic failure with
            // advice to use Python 3.11; on Windows the advice adds that it goes in WSL.
            if (message.lines().anyMatch("ModuleNotFoundError: No module named 'imp'"::equals)) {
                var wsl = SystemUtils.IS_OS_WINDOWS ? " in WSL" : "";
                throw new IOException("The selected hisat2-inspect requires the imp module, which was removed in Python 3.12.\nInstall Python 3.11" + wsl + " if needed, then select its executable under Python 3 Executable in Settings.");
            }
            throw new IOException("HISAT2 index check failed (exit " + exitCode + ").\nIndex: " + index + "\nLauncher: " + launcher + "\n" + message);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Override methods">
    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }

        // Deletion is unconditional, so calling cleanup after a successful run also removes the
        // generated reference.
        try {
            Files.deleteIfExists(destination);
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Failed to delete %s.", destination), e);
        }
    }

    @Override
    public Object call() {
        return generateReference();
    }
    //</editor-fold>
}
