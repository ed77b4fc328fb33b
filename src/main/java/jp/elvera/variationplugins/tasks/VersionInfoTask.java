package jp.elvera.variationplugins.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.elvera.framework.SubioPlatform;
import jp.elvera.framework.rnaseq.external.IPipelineProcessBuilder;
import jp.elvera.framework.rnaseq.task.PublishableTask;
import jp.elvera.variationplugins.process.JarProcessBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

/**
 * The callable class to collect the version information.
 */
public class VersionInfoTask extends PublishableTask {
    /**
     * The absolute path to fastp.
     */
    private final Path fastpExecutable;

    /**
     * The absolute path to the HISAT2 executable.
     */
    private final Path hisat2Executable;

    /**
     * The absolute path to java.
     */
    private final Path javaExecutable;

    /**
     * The path to GATK JAR.
     */
    private final Path gatkJar;

    /**
     * The collected information.
     */
    private final Map<String, String> versions;

    /**
     * The reference to the future object of the collection task.
     */
    private volatile Future<Map<String, Object>> future;

    /**
     * Creates a new callable object.
     * @param fastpExecutable The absolute path to fastp.
     * @param hisat2Executable The absolute path to the HISAT2 executable.
     * @param javaExecutable The absolute path to java.
     * @param gatkJar The path to GATK JAR.
     * @param versions The map where the collected version information is saved.
     */
    public VersionInfoTask(final Path fastpExecutable, final Path hisat2Executable, final Path javaExecutable, final Path gatkJar, final Map<String, String> versions) {
        Validate.notNull(fastpExecutable, "fastpExecutable is null");
        Validate.isTrue(Files.isExecutable(fastpExecutable), "fastpExecutable is not executable: %s", fastpExecutable);
        Validate.notNull(hisat2Executable, "hisat2Executable is null");
        Validate.isTrue(Files.isExecutable(hisat2Executable), "hisat2Executable is not executable: %s", hisat2Executable);
        Validate.notNull(javaExecutable, "javaExecutable is null");
        Validate.isTrue(Files.isExecutable(javaExecutable), "javaExecutable is not executable: %s", javaExecutable);
        Validate.notNull(gatkJar, "gatkJar is null");
        Validate.isTrue(Files.isReadable(gatkJar), "gatkJar is not readable: %s", gatkJar);
        Validate.notNull(versions, "versions is null");
        // The map must start empty because collect fills it and returns it as is; the caller sees
        // these entries through its own reference.
        Validate.isTrue(versions.isEmpty(), "versions is not empty: %s", versions);
        this.fastpExecutable = fastpExecutable;
        this.hisat2Executable = hisat2Executable;
        this.javaExecutable = javaExecutable;
        this.gatkJar = gatkJar;
        this.versions = versions;
    }

    /**
     * Collects the version information.
     * @return A map.
     */
    @SneakyThrows
    public Map<String, Object> collect() {
        // A single-thread executor lets cleanup cancel the collection through the future while the
        // caller blocks in get.
        final var executor = Executors.newSingleThreadExecutor();
        // Each tool is queried in turn, so a failure midway leaves the earlier versions already in
        // the map.
        // The local future is the one waited on below; cleanup on another thread may clear the field.
        final var submitted = future = executor.submit(() -> {
            notifyTitlePublished("Collecting Version Information");

            // fastp
            final var fastpVersion = IPipelineProcessBuilder.getVersion(fastpExecutable);
            versions.put("fastp", fastpVersion);
            notifyPublished(String.format("fastp: %s", fastpVersion));

            // HISAT2
            final var hisat2Version = IPipelineProcessBuilder.getVersion(hisat2Executable);
            versions.put("HISAT2", hisat2Version);
            notifyPublished(String.format("HISAT2: %s", hisat2Version));

            // java
            final var javaVersion = JarProcessBuilder.javaVersion(javaExecutable);
            versions.put("java", javaVersion);
            notifyPublished(String.format("java: %s", javaVersion));

            // GATK
            final var gatkVersion = JarProcessBuilder.jarVersion(javaExecutable, gatkJar);
            versions.put("GATK", gatkVersion);
            notifyPublished(String.format("GATK: %s", gatkVersion));

            // the application
            final var appVer = SubioPlatform.getVersion().toString();
            versions.put("Subio Platform", appVer);
            notifyPublished(String.format("Subio Platform: %s", appVer));

            // The empty message ends the published block for this task.
            notifyPublished("");

            // LinkedHashMap keeps the fields in insertion order.
            final Map<String, Object> ret = new LinkedHashMap<>();
            ret.put("class", this.getClass());
            ret.put("fastpExecutable", fastpExecutable);
            ret.put("hisat2Executable", hisat2Executable);
            ret.put("javaExecutable", javaExecutable);
            ret.put("gatkJar", gatkJar);
            ret.put("versions", versions);
            return ret;
        });
        try {
            return submitted.get();
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void cleanup() {
        if (future != null) {
            // Cancelling interrupts the worker; entries already put in the versions map stay
            // there.
            future.cancel(true);
            future = null;
        }
    }

    /**
     * Does the collection of the version information.
     * Calls {@link #collect()}.
     */
    @Override
    public Object call() {
        return collect();
    }
}
