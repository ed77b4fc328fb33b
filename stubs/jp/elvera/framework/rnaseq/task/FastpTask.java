// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.google.gson.JsonParser;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Filters and trims the reads of one sample with fastp.
 */
public class FastpTask extends PublishableTask {
    /** fastp runs at most 16 worker threads. */
    private static final int MAX_THREADS = 16;
    private final String sampleName;
    private final Path fastpExecutable;
    private final String options;
    private final List<Path> inputs;
    private final List<Path> outputs;
    private final Path json;
    private final Path html;
    private final boolean parallel;

    /**
     * Constructs a {@code FastpTask}.
     *
     * @param sampleName      the identifier of the sample.
     * @param fastpExecutable the fastp executable.
     * @param options         the options given to fastp, separated by white space.
     * @param inputs          the reads: one file (single-end) or the two files of a pair.
     * @param outputs         the filtered reads, one per input.
     * @param json            the JSON report to write.
     * @param html            the HTML report to write.
     * @param parallel        whether to use all processors.
     */
    public FastpTask(String sampleName, Path fastpExecutable, String options, List<Path> inputs, List<Path> outputs,
                     Path json, Path html, boolean parallel) {
        Validate.notEmpty(sampleName, "sampleName is null or empty.");
        Validate.notNull(fastpExecutable, "fastpExecutable is null");
        Validate.isTrue(inputs != null && (inputs.size() == 1 || inputs.size() == 2), "one or two inputs are required");
        Validate.isTrue(outputs != null && outputs.size() == inputs.size(), "outputs and inputs differ in size");
        Validate.notNull(json, "json is null");
        Validate.notNull(html, "html is null");
        this.sampleName = sampleName;
        this.fastpExecutable = fastpExecutable;
        this.options = StringUtils.defaultString(options);
        this.inputs = List.copyOf(inputs);
        this.outputs = List.copyOf(outputs);
        this.json = json;
        this.html = html;
        this.parallel = parallel;
    }

    @Override
    @SneakyThrows
    public Object call() {
        for (var input : inputs) {
            Validate.validState(Files.isReadable(input), "The reads are not readable: %s", input);
        }
        notifyTitlePublished(String.format("Sample: %s", sampleName));
        notifyPublished(String.format("Started filtering the reads of %s.", sampleName));
        var command = ExternalCommands.command(fastpExecutable);
        if (StringUtils.isNotBlank(options)) {
            command.addAll(Arrays.asList(options.strip().split("\\s+")));
        }
        command.addAll(List.of("-i", ExternalCommands.path(inputs.get(0)), "-o", ExternalCommands.path(outputs.get(0))));
        if (inputs.size() == 2) {
            command.addAll(List.of("-I", ExternalCommands.path(inputs.get(1)), "-O", ExternalCommands.path(outputs.get(1))));
        }
        command.addAll(List.of("-j", ExternalCommands.path(json), "-h", ExternalCommands.path(html), "-R", sampleName));
        if (parallel) {
            command.addAll(List.of("-w", Integer.toString(Math.min(MAX_THREADS, Runtime.getRuntime().availableProcessors()))));
        }
        ExternalCommands.run(this, command, json.getParent());
        var summary = JsonParser.parseString(Files.readString(json)).getAsJsonObject().getAsJsonObject("summary");
        long before = summary.getAsJsonObject("before_filtering").get("total_reads").getAsLong();
        long after = summary.getAsJsonObject("after_filtering").get("total_reads").getAsLong();
        notifyPublished(String.format("%,d of %,d reads passed the filter.", after, before), "");
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("sampleName", sampleName);
        result.put("outputs", outputs);
        result.put("json", json);
        result.put("report", html);
        result.put("readsBeforeFiltering", before);
        result.put("readsAfterFiltering", after);
        return result;
    }

    @Override
    public void cleanup() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
        outputs.forEach(output -> FileUtils.deleteQuietly(output.toFile()));
        FileUtils.deleteQuietly(json.toFile());
        FileUtils.deleteQuietly(html.toFile());
    }
}
