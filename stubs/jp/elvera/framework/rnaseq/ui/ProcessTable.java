// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The table of the samples' progress; its status cells show their text.
 */
public class ProcessTable extends JTable {
    /**
     * Constructs a table.
     *
     * @param model one row per sample: its name, then a status per step.
     */
    public ProcessTable(TableModel model) {
        super(model);
        setFillsViewportHeight(true);
        getTableHeader().setReorderingAllowed(false);
        setRowSelectionAllowed(false);
    }
}
