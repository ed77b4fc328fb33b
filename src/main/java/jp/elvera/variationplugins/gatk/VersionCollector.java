/*
 * Records the version output of fastp, HISAT2, Java, GATK and the Subio Platform into a map that
 * the caller supplies empty. collect runs the work on a task executor thread and waits for it.
 * runVersionCommand queries each tool: it starts a process, reads the merged output and checks for
 * cancellation before, during and after the run. On Windows every command runs through wsl with
 * its Path arguments converted. The same versions map is filled in place and also returned inside
 * the result map.
 */
package jp.elvera.variationplugins.gatk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.WslUtils;
import jp.elvera.framework.rnaseq.external.PipelineProcessLocale;
import jp.elvera.framework.rnaseq.task.PublishableTask;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

public class VersionCollector extends PublishableTask {

    //<editor-fold desc="Private properties">
    private final Path fastpExecutable;
    private final Path hisat2Executable;
    private final Path javaExecutable;
    private final Path gatkJar;
    /**
     * The caller's map, filled in place; the constructor requires it to be empty so that only this
     * run's entries end up in it.
     */
    private final Map<String, String> versions;
    private volatile Future<Map<String, Object>> future;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public VersionCollector(Path fastpExecutable, Path hisat2Executable,
                            Path javaExecutable, Path gatkJar,
                            Map<String, String> versions) {
        //Validate method parameter.
        Validate.notNull(fastpExecutable, "fastpExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(fastpExecutable.toString()), "fastpExecutable is not executable: %s", fastpExecutable);
        Validate.notNull(hisat2Executable, "hisat2Executable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(hisat2Executable.toString()), "hisat2Executable is not executable: %s", hisat2Executable);
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(PathUtils.isValidExecutableFile(javaExecutable.toString()), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(versions, "versions is null");
        Validate.isTrue(versions.isEmpty(), "versions is not empty: %s", versions);

        this.fastpExecutable = fastpExecutable;
        this.hisat2Executable = hisat2Executable;
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.versions = versions;
    }
    //</editor-fold>

    //<editor-fold desc="Public methods">
    @SneakyThrows
    public Map<String, Object> collect() {
        ExecutorService service = newTaskExecutor();
        // The work runs on the task executor so that cleanup can cancel it through the future.
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = service.submit(() -> {
            notifyTitlePublished("Collecting Version Information");

            // Tools are queried one after another in this fixed order, and a cancellation detected
            // by runVersionCommand stops the remaining queries.
            var fastp = runVersionCommand(fastpExecutable, "--version");
            versions.put("fastp", fastp);
            notifyPublished(String.format("fastp: %s", fastp));
            var hisat2 = runVersionCommand(hisat2Executable, "--version");
            versions.put("HISAT2", hisat2);
            notifyPublished(String.format("HISAT2: %s", hisat2));
            var java = runVersionCommand(javaExecutable, "-version");
            versions.put("java", java);
            notifyPublished(String.format("java: %s", java));
            // GATK is queried by running its jar with the same Java executable; gatkJar is passed
            // as a Path so it is converted on Windows.
            var gatk = runVersionCommand(javaExecutable, "-jar", gatkJar, "--version");
            versions.put("GATK", gatk);
            notifyPublished(String.format("GATK: %s", gatk));
            var subio = SubioPlatform.getVersion().toString();
            versions.put("Subio Platform", subio);
            notifyPublished(String.format("Subio Platform: %s", subio));
            notifyPublished("");

            // A LinkedHashMap keeps the keys in insertion order, with class first and versions
            // last.
            var result = new LinkedHashMap<String, Object>();
            result.put("class", this.getClass());
            result.put("fastpExecutable", fastpExecutable);
            result.put("hisat2Executable", hisat2Executable);
            result.put("javaExecutable", javaExecutable);
            result.put("gatkJar", gatkJar);
            result.put("versions", versions);
            return result;
        });

        try {
            return submitted.get();
        } finally {
            //Ensure the executor service is shut down even if an exception is thrown when getting the result.
            service.shutdown();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private methods">
    @SneakyThrows
    private String runVersionCommand(Path executable, Object... args) {
        if (cancellationRequested()) {
            throw new InterruptedException("Version collection cancelled");
        }
        var command = new ArrayList<String>();
        var windows = SystemUtils.IS_OS_WINDOWS;
        if (windows) {
            command.add("wsl");
        }
        // Example on Windows: the GATK query becomes wsl, the converted Java path, -jar, the
        // converted jar path and --version; on other systems the paths are used as given.
        command.add(windows ? WslUtils.wslPath(executable) : executable.toString());
        for (var arg : args) {
            command.add(windows && arg instanceof Path p ? WslUtils.wslPath(p) : arg.toString());
        }
        // Stderr is merged into stdout, so tools that print their version on stderr, such as java
        // -version, are still captured.
        var builder = new ProcessBuilder(command).redirectErrorStream(true);
        PipelineProcessLocale.configure(builder);
        process = startLogged(builder);
        var output = new ArrayList<String>();
        try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Checking on each line lets a cancel stop the reading without waiting for the
                // process to finish its output.
                if (cancellationRequested()) {
                    throw new InterruptedException("Version collection cancelled");
                }
                output.add(line);
            }
        }
        var exitCode = process.waitFor();
        process = null;
        if (cancellationRequested()) {
            throw new InterruptedException("Version collection cancelled");
        }
        // A nonzero exit still returns the output, prefixed with "Unknown: "; empty output on
        // failure gives just "Unknown: ".
        return exitCode == 0
                ? String.join("\n", output)
                : "Unknown: " + String.join("\n", output);
    }
    //</editor-fold>

    //<editor-fold desc="Override methods">
    @Override
    public void cleanup() {
        // Cancelling with interruption stops the worker, and collect then fails from its get call
        // with a CancellationException.
        if (future != null) {
            future.cancel(true);
            future = null;
        }
    }

    @Override
    public Object call() {
        return collect();
    }
    //</editor-fold>
}
