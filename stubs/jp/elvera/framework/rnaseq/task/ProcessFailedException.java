// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when an external program ends with a non-zero exit value.
 */
public class ProcessFailedException extends RuntimeException {
    private final int exitValue;
    private final String commandLine;
    private final List<String> errorLines;

    /**
     * Constructs a {@code ProcessFailedException}.
     *
     * @param exitValue   the exit value of the program.
     * @param commandLine the command line that was run.
     */
    public ProcessFailedException(int exitValue, String commandLine) {
        this(exitValue, commandLine, List.of());
    }

    /** Also keeps the last lines the program wrote to its error stream. */
    ProcessFailedException(int exitValue, String commandLine, List<String> errorLines) {
        super(String.format("The process exited with %d: %s", exitValue, commandLine));
        this.exitValue = exitValue;
        this.commandLine = commandLine;
        this.errorLines = List.copyOf(errorLines);
    }

    /**
     * Returns the lines that describe the failure: the exit value, the command line and the
     * program's last error lines, if known.
     *
     * @return an unmodifiable list of lines.
     */
    public List<String> diagnostics() {
        var lines = new ArrayList<String>();
        lines.add(String.format("exit value: %d", exitValue));
        lines.add(String.format("command: %s", commandLine));
        lines.addAll(errorLines);
        return Collections.unmodifiableList(lines);
    }
}
