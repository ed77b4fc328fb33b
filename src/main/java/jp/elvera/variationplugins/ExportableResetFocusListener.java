/*
 * Clears the filter panel's exportable flag whenever the component that carries this listener
 * loses keyboard focus.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

class ExportableResetFocusListener extends FocusAdapter {
    final VariantFilterPanel panel;

    ExportableResetFocusListener(VariantFilterPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void focusLost(FocusEvent e) {
        panel.setExportable(Boolean.FALSE);
    }
}
