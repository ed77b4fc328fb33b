package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

class ExportableFieldFocusListener extends FocusAdapter {
    final VariantFilterPanel this$0;

    ExportableFieldFocusListener(VariantFilterPanel this$0) {
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Losing focus marks the histogram as not exportable until it is set again.
        this$0.setExportable(Boolean.FALSE);
    }
}
