/*
 * Sets the filter panel's exportable state to false each time the component this listener is
 * registered on loses focus.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

class ExportableFieldFocusListener extends FocusAdapter {
    final VariantFilterPanel panel;

    ExportableFieldFocusListener(VariantFilterPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void focusLost(FocusEvent e) {
        panel.setExportable(Boolean.FALSE);
    }
}
