/*
 * Genome list for the annotate frame in which every cell refuses editing, so clicks only select
 * rows.
 */
package jp.elvera.variationplugins;

import jp.elvera.framework.ui.DefaultTable;

class GenomeTable extends DefaultTable
{
    final AnnotateVcfFrame frame;

    GenomeTable(final AnnotateVcfFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public boolean isCellEditable(final int row, final int column)
    {
        return false;
    }
}
