// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.external;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.elvera.framework.rnaseq.WslUtils;

import org.apache.commons.lang3.SystemUtils;

/**
 * Builds the process of one of the pipeline's external programs.
 */
public interface IPipelineProcessBuilder {
    /**
     * Returns the command line of the program.
     *
     * @return the command and its arguments.
     */
    List<String> getCommand();

    /**
     * Returns the directory the program runs in.
     *
     * @return the working directory, or {@code null} for the current one.
     */
    Path getWorkingDirectory();

    /**
     * Creates a builder of the process: the command, the working directory and a fixed locale.
     * The error stream stays a pipe for the caller to read; the standard output is discarded unless
     * an implementor redirects it.
     *
     * @return a new builder.
     */
    default ProcessBuilder createBuilder() {
        var builder = new ProcessBuilder(getCommand());
        var directory = getWorkingDirectory();
        builder.directory(directory == null ? null : directory.toFile());
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        PipelineProcessLocale.configure(builder);
        return builder;
    }

    /**
     * Starts the process made by {@link #createBuilder()}.
     *
     * @return the started process.
     * @throws IOException if the process cannot be started.
     */
    default Process start() throws IOException {
        return createBuilder().start();
    }

    /**
     * Converts a path for the command line: on Windows the programs run in WSL, so the path is
     * converted to its WSL form.
     *
     * @param path the path.
     * @return the path as the program sees it.
     */
    default String transformPath(Path path) {
        return SystemUtils.IS_OS_WINDOWS ? WslUtils.wslPath(path) : path.toString();
    }

    /**
     * Returns the version a program prints for {@code --version}.
     *
     * @param executable the program.
     * @return the printed version, or {@code "Unknown"} if it cannot be run.
     */
    static String getVersion(Path executable) {
        var command = new ArrayList<String>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("wsl");
            command.add(WslUtils.wslPath(executable));
        }
        else {
            command.add(executable.toString());
        }
        command.add("--version");
        try {
            var builder = PipelineProcessLocale.configure(new ProcessBuilder(command).redirectErrorStream(true));
            var process = builder.start();
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            return process.waitFor() == 0 && !output.isEmpty() ? output : "Unknown";
        }
        catch (IOException e) {
            return "Unknown";
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "Unknown";
        }
    }
}
