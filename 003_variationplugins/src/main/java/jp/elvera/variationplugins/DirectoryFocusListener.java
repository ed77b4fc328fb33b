package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

class DirectoryFocusListener extends FocusAdapter {
    final AggregateExonPanel this$0;

    DirectoryFocusListener(AggregateExonPanel this$0) {
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Leaving the directory field reloads its files into the case group.
        this$0.setDirectoryFilesToCaseGroup();
    }
}
