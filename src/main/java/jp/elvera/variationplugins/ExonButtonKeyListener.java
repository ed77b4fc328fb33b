package jp.elvera.variationplugins;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

class ExonButtonKeyListener extends KeyAdapter {
    final AggregateVariantsFrame this$0;

    ExonButtonKeyListener(AggregateVariantsFrame this$0) {
        Objects.requireNonNull(this$0);
        this.this$0 = this$0;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Runs on every key release, so the aggregate button tracks the typed text.
        this$0.setAggregateButtonEnabled();
    }
}
