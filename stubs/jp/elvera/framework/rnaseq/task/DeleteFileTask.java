// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * Deletes files and directories (with their content); missing ones are skipped.
 */
public class DeleteFileTask extends PublishableTask {
    private final List<Path> paths;

    /**
     * Constructs a {@code DeleteFileTask}.
     *
     * @param paths the files and directories to delete.
     */
    public DeleteFileTask(Path... paths) {
        Validate.noNullElements(paths, "paths contains null");
        this.paths = List.of(paths);
    }

    @Override
    @SneakyThrows
    public Object call() {
        var deleted = new ArrayList<Path>();
        for (var path : paths) {
            if (Files.isDirectory(path)) {
                FileUtils.deleteDirectory(path.toFile());
                deleted.add(path);
            }
            else if (Files.deleteIfExists(path)) {
                deleted.add(path);
            }
        }
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("paths", paths);
        result.put("deleted", deleted);
        return result;
    }

    @Override
    public void cleanup() {
        // Nothing is written, so nothing is left to remove.
    }
}
