/*
 * Action labelled Close that disposes the window containing the component that fired the event;
 * that source must be a Component.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

class CloseAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent event) {
        SwingUtilities.windowForComponent((Component) event.getSource()).dispose();
    }

    public CloseAction() {
        super("Close");
    }

}
