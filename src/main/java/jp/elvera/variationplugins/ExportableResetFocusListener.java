package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

class ExportableResetFocusListener extends FocusAdapter {
    final VariantFilterPanel this$0;

    ExportableResetFocusListener(VariantFilterPanel this$0) {
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Leaving the focused component marks the histogram as not exportable.
        this$0.setExportable(Boolean.FALSE);
    }
}
