package jp.elvera.variationplugins;

import java.util.Objects;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Keeps the aggregate button's enabled state in step with a file list model, so any add, remove or
 * change of entries re-evaluates it.
 */
class AggregateButtonListener implements ListDataListener {
    final CaseFilesPanel panel;

    AggregateButtonListener(CaseFilesPanel panel) {
        this.panel = Objects.requireNonNull(panel);
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
        panel.setAggregateButtonEnabled();
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
        panel.setAggregateButtonEnabled();
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
        panel.setAggregateButtonEnabled();
    }
}
