// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import jp.elvera.framework.rnaseq.WslUtils;
import jp.elvera.framework.rnaseq.external.PipelineProcessLocale;

import org.apache.commons.lang3.SystemUtils;

/**
 * Runs the external programs of the host tasks; on Windows they run in WSL.
 */
final class ExternalCommands {
    private static final int KEPT_ERROR_LINES = 20;

    private ExternalCommands() {
    }

    static List<String> command(Path executable) {
        var command = new ArrayList<String>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("wsl");
        }
        command.add(path(executable));
        return command;
    }

    static String path(Path path) {
        return SystemUtils.IS_OS_WINDOWS ? WslUtils.wslPath(path) : path.toString();
    }

    /**
     * Runs {@code command} for {@code task}, publishing its error output, and waits for it.
     *
     * @throws ProcessFailedException if the program ends with a non-zero exit value.
     */
    static void run(PublishableTask task, List<String> command, Path workingDirectory) throws Exception {
        run(task, command, workingDirectory, null);
    }

    /**
     * Runs {@code command} with the directory for temporary files set to
     * {@code temporaryDirectory}, if not {@code null}.
     */
    static void run(PublishableTask task, List<String> command, Path workingDirectory, Path temporaryDirectory) throws Exception {
        var builder = PipelineProcessLocale.configure(new ProcessBuilder(command))
            .directory(workingDirectory.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (temporaryDirectory != null) {
            builder.environment().put("TMPDIR", temporaryDirectory.toString());
            if (SystemUtils.IS_OS_WINDOWS) {
                // WSL receives the variable, converted to its path form.
                builder.environment().merge("WSLENV", "TMPDIR/p", (a, b) -> a + ":" + b);
            }
        }
        var commandLine = String.join(" ", command);
        task.notifyPublished(String.format("Command: %s", commandLine));
        task.process = task.startLogged(builder);
        var lastLines = new ArrayDeque<String>();
        try (var reader = new BufferedReader(new InputStreamReader(task.process.getErrorStream(), StandardCharsets.UTF_8))) {
            for (var line = reader.readLine(); line != null; line = reader.readLine()) {
                task.notifyPublished(line);
                if (lastLines.size() == KEPT_ERROR_LINES) {
                    lastLines.removeFirst();
                }
                lastLines.addLast(line);
            }
        }
        var exitValue = task.process.waitFor();
        if (exitValue != 0) {
            throw new ProcessFailedException(exitValue, commandLine, List.copyOf(lastLines));
        }
        task.process = null;
    }
}
