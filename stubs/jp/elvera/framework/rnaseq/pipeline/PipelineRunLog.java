// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.elvera.framework.rnaseq.task.PublishableTask;

import org.apache.commons.lang3.Validate;

/**
 * The persistent log of one trial directory: every event is appended as a JSON line to
 * {@code run.log}; {@code run.json} holds the run's identity and configuration (the payload of
 * {@code RUN_STARTED}) and {@code state.json} its current state (execution status, last
 * interruption and invalid inputs). Records made before the trial directory exists (the run's first
 * task creates it) are kept and written once it does.
 */
public final class PipelineRunLog {
    private static final Logger logger = Logger.getLogger(PipelineRunLog.class.getName());
    private static final Gson gson = new Gson();
    private final Path directory;
    private final Map<PublishableTask, Integer> taskIds = new IdentityHashMap<>();
    private final Map<PublishableTask, Integer> attempts = new IdentityHashMap<>();
    private final JsonObject state = new JsonObject();
    private String runId;
    private final List<String> pendingLines = new java.util.ArrayList<>();
    private final Map<Path, JsonObject> pendingFiles = new LinkedHashMap<>();

    /**
     * An attempt of a task, started by {@link #startAttempt(PublishableTask)}.
     */
    public final class Attempt {
        private final PublishableTask task;
        private final int number;
        private final long startNanos = System.nanoTime();

        private Attempt(PublishableTask task, int number) {
            this.task = task;
            this.number = number;
        }

        /**
         * Returns the number of the attempt of its task, from 1.
         *
         * @return the number.
         */
        public int number() {
            return number;
        }

        /**
         * Records that the attempt succeeded.
         *
         * @param result the result of the task.
         * @return {@code true} if the record was saved.
         */
        public boolean succeeded(Map<String, Object> result) {
            return PipelineRunLog.this.succeeded(task, result, (System.nanoTime() - startNanos) / 1_000_000L, true);
        }

        /**
         * Records that the attempt failed.
         *
         * @param failure the failure.
         * @return {@code true} if the record was saved.
         */
        public boolean failed(Throwable failure) {
            return event("TASK_FAILED", task, Map.of("attempt", number, "failure", String.valueOf(failure),
                "duration_millis", (System.nanoTime() - startNanos) / 1_000_000L));
        }

        /**
         * Records that the attempt was stopped before it finished.
         *
         * @return {@code true} if the record was saved.
         */
        public boolean stopped() {
            return event("TASK_STOPPED", task, Map.of("attempt", number,
                "duration_millis", (System.nanoTime() - startNanos) / 1_000_000L));
        }
    }

    /**
     * Constructs a {@code PipelineRunLog} of a trial directory.
     *
     * @param directory the trial directory.
     */
    public PipelineRunLog(Path directory) {
        Validate.notNull(directory, "directory is null");
        this.directory = directory.toAbsolutePath().normalize();
    }

    /**
     * Returns information on the build of the application and its platform.
     *
     * @return the Java and operating system versions.
     */
    public static Map<String, Object> buildInformation() {
        var result = new LinkedHashMap<String, Object>();
        result.put("java_version", System.getProperty("java.version"));
        result.put("java_vendor", System.getProperty("java.vendor"));
        result.put("os_name", System.getProperty("os.name"));
        result.put("os_version", System.getProperty("os.version"));
        result.put("os_arch", System.getProperty("os.arch"));
        return result;
    }

    /**
     * Describes a file for the log: its path, and its size and modification time if it exists.
     *
     * @param file the file.
     * @return the description.
     */
    public static Map<String, Object> file(Path file) {
        var result = new LinkedHashMap<String, Object>();
        var normalized = file.toAbsolutePath().normalize();
        result.put("path", normalized.toString());
        try {
            result.put("size", Files.size(normalized));
            result.put("modified", Files.getLastModifiedTime(normalized).toInstant().toString());
            result.put("exists", true);
        }
        catch (IOException e) {
            result.put("exists", false);
        }
        return result;
    }

    /**
     * Records an event. {@code RUN_STARTED} writes {@code run.json}; the run's end, stop and failure
     * events and the invalid-input events update {@code state.json}.
     *
     * @param name    the name of the event.
     * @param task    the task the event is about, or {@code null}.
     * @param payload the values of the event.
     * @return {@code true} if the event was saved.
     */
    public synchronized boolean event(String name, PublishableTask task, Map<String, ?> payload) {
        try {
            var json = toJson(payload).getAsJsonObject();
            if ("RUN_STARTED".equals(name)) {
                runId = UUID.randomUUID().toString();
                var run = new JsonObject();
                run.addProperty("run_id", runId);
                run.addProperty("started_at", Instant.now().toString());
                run.add("configuration", json);
                publish(directory.resolve("run.json"), run);
                state.addProperty("run_id", runId);
                state.addProperty("execution_status", "running");
                state.add("invalid_inputs", new JsonObject());
                state.add("historical_invalid_inputs", new JsonArray());
            }
            append(name, task, json);
            var changed = true;
            switch (name) {
                case "RUN_SUCCEEDED" -> state.addProperty("execution_status", "succeeded");
                case "RUN_COMPLETED_WITH_EXCLUSIONS" -> state.addProperty("execution_status", "completed_with_exclusions");
                case "RUN_FAILED" -> state.addProperty("execution_status", "failed");
                case "RUN_STOPPED" -> {
                    var action = json.has("stop_action") ? json.get("stop_action").getAsString() : "stop";
                    state.addProperty("execution_status", "close".equalsIgnoreCase(action) ? "closed" : "stopped");
                    state.add("last_interruption", json);
                }
                case "VCF_INVALID_INPUT" -> {
                    var report = json.deepCopy();
                    report.remove("sample");
                    invalidInputs().add(json.get("sample").getAsString(), report);
                }
                case "VCF_INVALID_INPUT_HISTORY" -> historicalInvalidInputs().add(json);
                default -> changed = "RUN_STARTED".equals(name);
            }
            if (changed && runId != null) {
                state.addProperty("updated_at", Instant.now().toString());
                publish(directory.resolve("state.json"), state);
            }
            return true;
        }
        catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, String.format("Cannot save the run event %s.", name), e);
            return false;
        }
    }

    /**
     * Registers planned tasks; each gets a number used by the later records.
     *
     * @param tasks the tasks.
     */
    public synchronized void plan(Collection<PublishableTask> tasks) {
        var planned = new JsonArray();
        for (var task : tasks) {
            var record = new JsonObject();
            record.addProperty("id", idOf(task));
            record.addProperty("class", task.getClass().getName());
            planned.add(record);
        }
        var payload = new JsonObject();
        payload.add("tasks", planned);
        appendQuietly("TASKS_PLANNED", null, payload);
    }

    /**
     * Records the declared paths of a task.
     *
     * @param task      the task.
     * @param sample    its sample, empty for shared work.
     * @param inputs    the files it reads.
     * @param outputs   the files it writes.
     * @param deletions the files it deletes.
     */
    public synchronized void describe(PublishableTask task, String sample, List<Path> inputs, List<Path> outputs,
                                      List<Path> deletions) {
        appendQuietly("TASK_DESCRIBED", task, toJson(Map.of("sample", sample, "inputs", inputs, "outputs", outputs,
            "deletions", deletions)).getAsJsonObject());
    }

    /**
     * Records messages.
     *
     * @param task  the task that published them, or {@code null}.
     * @param kind  the kind of the messages.
     * @param lines the messages.
     */
    public synchronized void message(PublishableTask task, String kind, String... lines) {
        appendQuietly("MESSAGE", task, toJson(Map.of("kind", kind, "lines", List.of(lines))).getAsJsonObject());
    }

    /**
     * Records the start of an attempt of a task.
     *
     * @param task the task.
     * @return the attempt, which records its end.
     */
    public synchronized Attempt startAttempt(PublishableTask task) {
        var attempt = new Attempt(task, attempts.merge(task, 1, Integer::sum));
        if (!event("TASK_STARTED", task, Map.of("attempt", attempt.number()))) {
            throw new IllegalStateException("Cannot record the start of " + task.getClass().getName());
        }
        return attempt;
    }

    /**
     * Records that a task succeeded.
     *
     * @param task           the task.
     * @param result         its result.
     * @param durationMillis how long it ran.
     * @param executed       {@code false} if the result was adopted from an earlier trial.
     * @return {@code true} if the record was saved.
     */
    public synchronized boolean succeeded(PublishableTask task, Map<String, Object> result, long durationMillis,
                                          boolean executed) {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("result", result == null ? Map.of() : result);
        payload.put("duration_millis", durationMillis);
        payload.put("executed", executed);
        return event("TASK_SUCCEEDED", task, payload);
    }

    private JsonObject invalidInputs() {
        if (!state.has("invalid_inputs")) {
            state.add("invalid_inputs", new JsonObject());
        }
        return state.getAsJsonObject("invalid_inputs");
    }

    private JsonArray historicalInvalidInputs() {
        if (!state.has("historical_invalid_inputs")) {
            state.add("historical_invalid_inputs", new JsonArray());
        }
        return state.getAsJsonArray("historical_invalid_inputs");
    }

    private int idOf(PublishableTask task) {
        return taskIds.computeIfAbsent(task, ignored -> taskIds.size() + 1);
    }

    private void appendQuietly(String name, PublishableTask task, JsonObject payload) {
        try {
            append(name, task, payload);
        }
        catch (IOException e) {
            logger.log(Level.WARNING, String.format("Cannot save the run record %s.", name), e);
        }
    }

    private void append(String name, PublishableTask task, JsonObject payload) throws IOException {
        var record = new JsonObject();
        record.addProperty("time", Instant.now().toString());
        if (runId != null) {
            record.addProperty("run_id", runId);
        }
        record.addProperty("event", name);
        if (task != null) {
            record.addProperty("task_id", idOf(task));
            record.addProperty("task", task.getClass().getName());
        }
        record.add("payload", payload);
        if (!Files.isDirectory(directory)) {
            pendingLines.add(record.toString());
            return;
        }
        writePending();
        Files.writeString(directory.resolve("run.log"), record + System.lineSeparator(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Writes the records kept while the trial directory did not exist. */
    private void writePending() throws IOException {
        for (var file : pendingFiles.entrySet()) {
            publishNow(file.getKey(), file.getValue());
        }
        pendingFiles.clear();
        for (var line : pendingLines) {
            Files.writeString(directory.resolve("run.log"), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        pendingLines.clear();
    }

    private void publish(Path target, JsonObject content) throws IOException {
        if (!Files.isDirectory(directory)) {
            pendingFiles.put(target, content.deepCopy());
            return;
        }
        writePending();
        publishNow(target, content);
    }

    private void publishNow(Path target, JsonObject content) throws IOException {
        var temp = Files.createTempFile(directory, "." + target.getFileName(), ".part");
        try {
            Files.writeString(temp, gson.toJson(content), StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        finally {
            Files.deleteIfExists(temp);
        }
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement element) {
            return element.deepCopy();
        }
        if (value instanceof Map<?, ?> map) {
            var object = new JsonObject();
            map.forEach((key, child) -> object.add(String.valueOf(key), toJson(child)));
            return object;
        }
        if (value instanceof Collection<?> values) {
            var array = new JsonArray();
            values.forEach(child -> array.add(toJson(child)));
            return array;
        }
        if (value instanceof Object[] values) {
            return toJson(java.util.Arrays.asList(values));
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        if (value instanceof Path path) {
            return new JsonPrimitive(path.toAbsolutePath().normalize().toString());
        }
        if (value instanceof Class<?> type) {
            return new JsonPrimitive(type.getName());
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
