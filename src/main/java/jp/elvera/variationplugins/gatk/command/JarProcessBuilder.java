/*
 * Builds the command line that runs a jar under a Java executable, with fixed JVM system
 * properties before -jar and caller arguments after the jar, and a wsl prefix on Windows. The
 * constructor checks the executable and jar up front. createBuilder takes the interface's default
 * builder and adds two environment variables. The static helpers run java -version or the jar's
 * --version once and return standard output and error as text, or Unknown on failure.
 */
package jp.elvera.variationplugins.gatk.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.WslUtils;
import jp.elvera.framework.rnaseq.external.IPipelineProcessBuilder;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

public class JarProcessBuilder implements
        IPipelineProcessBuilder {

    private final Path executable;
    private final Path jar;
    /**
     * Caller arguments in order; Path elements go through transformPath when the command is built
     * and other values through Objects.toString, so a null becomes the text null.
     */
    private final List<Object> extraArgs;

    /**
     * Defaults to the executable's parent directory, which is null when the executable path has a
     * single name element; setWorkingDirectory replaces it.
     */
    private Path workingDirectory;

    public JarProcessBuilder(Path executable,
                             Path jar,
                             Object... args) {
        Validate.notNull(executable, "executable is null");
        Validate.isTrue(
                PathUtils.isValidExecutableFile(executable.toString()),
                "executable is not executable: %s",
                executable
        );
        Validate.notNull(jar, "jar is null");
        Validate.isTrue(Files.isReadable(jar), "jar is not readable: %s", jar);
        Validate.isTrue(Files.isRegularFile(jar), "jar is not a file: %s", jar);
        // At least one argument is required; a null or zero-length array throws.
        Validate.notEmpty(args, "command is null or empty");
        this.executable = executable;
        this.jar = jar;
        this.extraArgs = Arrays.asList(args);
        this.workingDirectory = executable.getParent();
    }

    @Override
    public ProcessBuilder createBuilder() {
        final ProcessBuilder builder = IPipelineProcessBuilder.super.createBuilder();
        // The environment map belongs to this builder, so the two variables reach only the child
        // process, not the running JVM.
        final Map<String, String> environment = builder.environment();
        environment.put("NO_GCE_CHECK", "true");
        environment.put("SUPPRESS_GCLOUD_CREDS_WARNING", "true");
        return builder;
    }

    public List<String> getCommand() {
        final List<String> command = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("wsl");
        }
        command.add(this.transformPath(this.executable));
        // System properties must come before -jar, since anything after the jar path is passed to
        // the program instead of the JVM.
        command.add("-Dsamjdk.use_async_io_read_samtools=false");
        command.add("-Dsamjdk.use_async_io_write_samtools=true");
        command.add("-Dsamjdk.use_async_io_write_tribble=false");
        command.add("-Dsamjdk.compression_level=9");
        command.add("-DGATK_STACKTRACE_ON_USER_EXCEPTION=true");
        command.add("-jar");
        command.add(this.transformPath(this.jar));
        for (final Object arg : this.extraArgs) {
            command.add(arg instanceof Path path
                    ? this.transformPath(path)
                    : Objects.toString(arg));
        }
        return command;
    }

    public Path getWorkingDirectory() {
        return this.workingDirectory;
    }

    public void setWorkingDirectory(Path workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * java -version prints its banner to standard error, which is why runAndCapture collects both
     * streams.
     */
    public static String javaVersion(Path java) {
        return runAndCapture(java, "-version");
    }

    public static String jarVersion(Path java,
                                    Path jar) {
        return runAndCapture(java, "-jar", jar, "--version");
    }

    private static String runAndCapture(Object... command) {
        final List<String> args = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            args.add("wsl");
        }
        for (final var arg : command) {
            // Only Path arguments on Windows are converted to WSL form; on other systems every
            // argument goes through Objects.toString.
            args.add(arg instanceof Path path && SystemUtils.IS_OS_WINDOWS
                    ? WslUtils.wslPath(path)
                    : Objects.toString(arg));
        }
        final ArrayList<String> output = new ArrayList<>();
        final Process process;
        try {
            // Any failure, whether at start, while reading, or an interrupt, yields "Unknown"
            // rather than an exception; an interrupt stays set on the thread.
            process = new ProcessBuilder(args).start();
        } catch (final IOException e) {
            return "Unknown";
        }
        try (final BufferedReader stdOut = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
                final BufferedReader stdErr = new BufferedReader(
                        new InputStreamReader(process.getErrorStream()))) {
            // Standard output is read to its end before standard error is read, so all stdout
            // lines come first in the result, then all stderr lines.
            stdOut.lines().forEach(output::add);
            stdErr.lines().forEach(output::add);
        } catch (final IOException e) {
            return "Unknown";
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "Unknown";
        }
        // The exit code is not checked, so a command that fails still returns whatever it printed,
        // joined with newlines.
        return String.join("\n", output);
    }

}
