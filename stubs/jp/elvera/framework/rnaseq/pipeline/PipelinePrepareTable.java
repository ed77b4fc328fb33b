// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.pipeline;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import jp.elvera.framework.rnaseq.ui.PrepareTable;

/**
 * The table of the samples to run, whose rows can be blocked: a blocked sample cannot be selected
 * to run, is shown greyed, and keeps the reason it was blocked.
 */
public class PipelinePrepareTable extends PrepareTable {
    private static final int SELECTED_COLUMN = 3;
    private final Map<Integer, String> blocked = new HashMap<>();

    /**
     * Constructs a table.
     *
     * @param model the model, from {@link PrepareTable#createEmptyModel()}.
     */
    public PipelinePrepareTable(DefaultTableModel model) {
        super(model);
    }

    /**
     * Returns why a row is blocked.
     *
     * @param modelRow the row of the model.
     * @return the reason, or {@code null} if the row is not blocked.
     */
    public String reason(int modelRow) {
        return blocked.get(modelRow);
    }

    /**
     * Blocks a row: it is deselected and cannot be selected again.
     *
     * @param modelRow the row of the model.
     * @param reason   why the row is blocked.
     */
    public void block(int modelRow, String reason) {
        blocked.put(modelRow, reason);
        getModel().setValueAt(Boolean.FALSE, modelRow, SELECTED_COLUMN);
        repaint();
    }

    /**
     * Removes all blocks.
     */
    public void resetRestrictions() {
        blocked.clear();
        repaint();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !blocked.containsKey(convertRowIndexToModel(row)) && super.isCellEditable(row, column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        var component = super.prepareRenderer(renderer, row, column);
        if (blocked.containsKey(convertRowIndexToModel(row))) {
            component.setForeground(Color.GRAY);
        }
        return component;
    }
}
