package jp.elvera.variationplugins;

import java.util.Objects;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Export Tableボタンの状態制御
 */
class ExportButtonUpdater implements ListDataListener {
    final AggregateExonPanel this$0;

    ExportButtonUpdater(AggregateExonPanel this$0) {
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    @Override
    public void intervalAdded(final ListDataEvent e) {
        // Every list change re-checks the export button, so it tracks group contents.
        this$0.setExportButtonEnabled();
    }

    @Override
    public void intervalRemoved(final ListDataEvent e) {
        this$0.setExportButtonEnabled();
    }

    @Override
    public void contentsChanged(final ListDataEvent e) {
        this$0.setExportButtonEnabled();
    }
}
