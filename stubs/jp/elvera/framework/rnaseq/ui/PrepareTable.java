// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Component;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.io.FileUtils;

/**
 * The table of the samples to run: the sample name, its FASTQ files, their size and whether it
 * is selected; only the selection can be edited.
 */
public class PrepareTable extends JTable {
    /** The column names: sample, FASTQ files ({@code Path[]}), size, selected ({@code Boolean}). */
    public static final String[] COLUMN_NAMES = {"Sample", "FASTQ Files", "Size", "Run"};
    private static final int FILES_COLUMN = 1;
    private static final int SELECTED_COLUMN = 3;

    /**
     * Constructs a table.
     *
     * @param model the model, from {@link #createEmptyModel()}.
     */
    public PrepareTable(DefaultTableModel model) {
        super(model);
        getTableHeader().setReorderingAllowed(false);
        setDefaultRenderer(Path[].class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
                var text = value instanceof Path[] paths
                    ? Arrays.stream(paths).map(path -> path.getFileName().toString()).collect(Collectors.joining("<br>", "<html>", "</html>"))
                    : value;
                return super.getTableCellRendererComponent(table, text, selected, focused, row, column);
            }
        });
    }

    /**
     * Creates an empty model with the columns of the table.
     *
     * @return a new model.
     */
    public static DefaultTableModel createEmptyModel() {
        return new DefaultTableModel(new Object[][]{}, COLUMN_NAMES) {
            @Override
            public Class<?> getColumnClass(int column) {
                return switch (column) {
                    case FILES_COLUMN -> Path[].class;
                    case SELECTED_COLUMN -> Boolean.class;
                    default -> String.class;
                };
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == SELECTED_COLUMN;
            }
        };
    }

    /**
     * Turns samples into rows of the table, all selected.
     *
     * @param groups sample name to its FASTQ files.
     * @return the rows.
     */
    public static Object[][] groupToTableData(Map<String, List<Path>> groups) {
        return groups.entrySet().stream()
            .map(entry -> new Object[]{
                entry.getKey(),
                entry.getValue().toArray(Path[]::new),
                FileUtils.byteCountToDisplaySize(entry.getValue().stream().mapToLong(PrepareTable::size).sum()),
                Boolean.TRUE})
            .toArray(Object[][]::new);
    }

    /**
     * Returns the selected samples of a model, in the order of its rows.
     *
     * @param model the model of the table.
     * @return sample name to a modifiable list of its FASTQ files.
     */
    public static Map<String, List<Path>> tableModelToGroup(TableModel model) {
        var groups = new LinkedHashMap<String, List<Path>>();
        for (var row = 0; row < model.getRowCount(); row++) {
            if (Boolean.TRUE.equals(model.getValueAt(row, SELECTED_COLUMN))) {
                groups.put(model.getValueAt(row, 0).toString(), new ArrayList<>(Arrays.asList((Path[]) model.getValueAt(row, FILES_COLUMN))));
            }
        }
        return groups;
    }

    private static long size(Path path) {
        try {
            return Files.size(path);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
