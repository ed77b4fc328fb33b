// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import jp.elvera.framework.io.IOUtils;

/**
 * Named sets of fastp options, kept in a JSON file.
 */
public class FastpPresetStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;

    /**
     * Constructs a store.
     *
     * @param file the JSON file of the presets.
     */
    public FastpPresetStore(Path file) {
        this.file = file;
    }

    /**
     * Returns the file of the presets in the application's folder, beside the plug-ins folder.
     *
     * @return the default file.
     */
    public static Path defaultPath() {
        return Path.of(IOUtils.FOLDER_PLUGINS).resolveSibling("fastp-presets.json");
    }

    /** Reads the presets; none if the file does not exist. */
    Map<String, String> load() {
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, String> presets = GSON.fromJson(Files.readString(file), new TypeToken<LinkedHashMap<String, String>>() { }.getType());
            return presets == null ? new LinkedHashMap<>() : presets;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the presets. */
    void save(Map<String, String> presets) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(presets));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
