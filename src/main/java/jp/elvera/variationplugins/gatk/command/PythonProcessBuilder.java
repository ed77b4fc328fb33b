/*
 * Builds the command that runs a Python script with a given interpreter against an index path,
 * sending the main run's standard output to a destination file whose parent directory is the
 * working directory. On Windows the command is prefixed with wsl --exec. getCommand and
 * createSummaryBuilder share buildCommand and differ only in the options placed between the script
 * and the index.
 */
package jp.elvera.variationplugins.gatk.command;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.external.IPipelineProcessBuilder;
import jp.elvera.framework.rnaseq.external.PipelineProcessLocale;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

public class PythonProcessBuilder implements IPipelineProcessBuilder {

    private final Path executable;

    private final Path index;

    private final Path destination;

    private final String python;

    /**
     * SneakyThrows lets the constructor throw the checked IOException for a blank or unconvertible
     * interpreter path without declaring it.
     */
    @SneakyThrows
    public PythonProcessBuilder(Path executable,
                                Path index,
                                Path destination, String python) {
        Validate.notNull(executable, "executable is null");
        Validate.isTrue(
                PathUtils.isValidExecutableFile(executable.toString()),
                "executable is not executable: %s",
                executable
        );
        Validate.notNull(index, "index is null");
        Validate.notNull(destination, "destination is null");
        this.executable = executable;
        this.index = index;
        this.destination = destination;

        // A null python throws NullPointerException here, after the path checks above.
        if(python.isBlank()) {
            throw new IOException("Set the Python 3 executable path in Settings before running.");
        }
        // Only a Windows absolute path such as C:\Python\python.exe is converted; a bare command
        // like python3 or a path starting with / is used as typed.
        this.python = SystemUtils.IS_OS_WINDOWS && !(python.startsWith("/") || !Path.of(python).isAbsolute())
                ? this.transformPath(Path.of(python))
                : python;
        // The WSL path conversion may yield an empty string
        if(this.python.isBlank()) {
            throw new IOException("Cannot convert the Python 3 executable path for WSL: " + python);
        }
    }

    @Override
    public ProcessBuilder createBuilder() {
        final ProcessBuilder builder = IPipelineProcessBuilder.super.createBuilder();
        builder.redirectOutput(this.destination.toFile());
        return builder;
    }

    public ProcessBuilder createSummaryBuilder() {
        // The summary run merges standard error into standard output and is not redirected to the
        // destination file, so its output is read from the process.
        final ProcessBuilder builder = new ProcessBuilder(buildCommand(List.of("--summary")));
        PipelineProcessLocale.configure(builder);
        builder.directory(this.getWorkingDirectory().toFile());
        return builder.redirectErrorStream(true);
    }

    public List<String> getCommand() {
        return buildCommand(List.of("--across", "80", "--verbose"));
    }

    private List<String> buildCommand(List<String> arguments) {
        final List<String> command = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.addAll(List.of("wsl", "--exec"));
        }
        command.add(this.python);
        command.add(this.transformPath(this.executable.toAbsolutePath()));
        command.addAll(arguments);
        command.add(this.transformPath(this.index.toAbsolutePath()));
        return command;
    }

    public Path getWorkingDirectory() {
        return this.destination.getParent();
    }

}
