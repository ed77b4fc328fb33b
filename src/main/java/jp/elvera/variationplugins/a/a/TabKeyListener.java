package jp.elvera.variationplugins.a.a;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

class TabKeyListener extends KeyAdapter {
    final JButton button;

    TabKeyListener(jp.elvera.variationplugins.fastqtovcfrnaseq.FastqToVcfRnaSeqPreference panel, JButton button) {
        this.button = button;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        // Tab moves focus to the button; Enter is swallowed
        switch(event.getKeyCode()) {
        case 9:
            event.consume();
            this.button.requestFocus();
            break;
        case 10:
            event.consume();
        }

    }
}
