/*
 * When the preference window first opens, moves focus to the first invalid field and then scrolls
 * the pane back to its top-left corner.
 */
package jp.elvera.variationplugins.vcfpipeline.rnaseq;

import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.JScrollPane;

class ScrollResetWindowListener extends WindowAdapter {

    final JScrollPane scrollPane;

    final FastqToVcfRnaSeqPreference owner;

    @Override
    public void windowOpened(WindowEvent e) {
        this.owner.focusFirstInvalidField();
        // Runs after focusing so the view starts at the origin even if focusing scrolled it.
        this.scrollPane.getViewport().setViewPosition(new Point());
    }

    ScrollResetWindowListener(FastqToVcfRnaSeqPreference owner, JScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        this.owner = Objects.requireNonNull(owner);
    }

}
