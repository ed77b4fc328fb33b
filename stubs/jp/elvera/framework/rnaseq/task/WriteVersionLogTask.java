// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * Writes the versions of the programs and the fastp options of a run.
 */
public class WriteVersionLogTask extends PublishableTask {
    private final Map<String, String> versions;
    private final Path destination;
    private final String fastpOptions;

    /**
     * Constructs a {@code WriteVersionLogTask}.
     *
     * @param versions     program name to version; filled by an earlier task, read when this one runs.
     * @param destination  the file to write.
     * @param fastpOptions the options given to fastp.
     */
    public WriteVersionLogTask(Map<String, String> versions, Path destination, String fastpOptions) {
        Validate.notNull(versions, "versions is null");
        Validate.notNull(destination, "destination is null");
        this.versions = versions;
        this.destination = destination;
        this.fastpOptions = fastpOptions;
    }

    @Override
    @SneakyThrows
    public Object call() {
        notifyTitlePublished("Writing the Versions");
        var lines = new ArrayList<String>();
        versions.forEach((name, version) -> lines.add(String.format("%s: %s", name, version)));
        lines.add(String.format("fastp options: %s", fastpOptions));
        Files.write(destination, lines);
        notifyPublished(String.format("Wrote %s.", destination), "");
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("destination", destination);
        return result;
    }

    @Override
    public void cleanup() {
        FileUtils.deleteQuietly(destination.toFile());
    }
}
