// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.table.TableModel;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * Writes the process table (one row per sample) as a tab-separated text file.
 */
public class WriteProcessResultTask extends PublishableTask {
    private final TableModel model;
    private final List<String> columnNames;
    private final Path destination;

    /**
     * Constructs a {@code WriteProcessResultTask}.
     *
     * @param model       the process table; read when the task runs.
     * @param columnNames the header line.
     * @param destination the file to write.
     */
    public WriteProcessResultTask(TableModel model, List<String> columnNames, Path destination) {
        Validate.notNull(model, "model is null");
        Validate.notNull(columnNames, "columnNames is null");
        Validate.notNull(destination, "destination is null");
        this.model = model;
        this.columnNames = List.copyOf(columnNames);
        this.destination = destination;
    }

    @Override
    @SneakyThrows
    public Object call() {
        notifyTitlePublished("Writing the Summary");
        var lines = new ArrayList<String>();
        lines.add(String.join("\t", columnNames));
        for (var row = 0; row < model.getRowCount(); row++) {
            var cells = new ArrayList<String>();
            for (var column = 0; column < model.getColumnCount(); column++) {
                cells.add(Objects.toString(model.getValueAt(row, column), ""));
            }
            lines.add(String.join("\t", cells));
        }
        Files.write(destination, lines);
        notifyPublished(String.format("Wrote %s.", destination), "");
        var result = new LinkedHashMap<String, Object>();
        result.put("class", getClass());
        result.put("destination", destination);
        result.put("rows", model.getRowCount());
        return result;
    }

    @Override
    public void cleanup() {
        FileUtils.deleteQuietly(destination.toFile());
    }
}
