// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import javax.swing.JTextArea;

/**
 * The log pane of the pipeline.
 */
public class StreamTextArea extends JTextArea {
    /**
     * Constructs a log pane.
     *
     * @param rows    the number of rows.
     * @param columns the number of columns.
     */
    public StreamTextArea(int rows, int columns) {
        super(rows, columns);
    }
}
