/*
 * Re-evaluates the frame's aggregate button state after every key release on the component this
 * listener is registered on.
 */
package jp.elvera.variationplugins;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

class ExonButtonKeyListener extends KeyAdapter {
    final AggregateVariantsFrame frame;

    ExonButtonKeyListener(AggregateVariantsFrame frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        frame.setAggregateButtonEnabled();
    }
}
