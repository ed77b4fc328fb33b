/*
 * Handles key presses on a component by consuming Tab and moving focus to the given button, and by
 * marking Enter as consumed with no other action; the preference argument is ignored.
 */
package jp.elvera.variationplugins.fastqtovcfrnaseq;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

class TabKeyListener extends KeyAdapter {
    final JButton button;

    TabKeyListener(FastqToVcfRnaSeqPreference preference, JButton button) {
        this.button = button;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        // Tab moves focus to the button; Enter is swallowed
        switch(event.getKeyCode()) {
        case KeyEvent.VK_TAB:
            event.consume();
            this.button.requestFocus();
            break;
        case KeyEvent.VK_ENTER:
            event.consume();
        }

    }
}
