/*
 * Action labelled Settings plus an ellipsis that shows the preference dialog, parented to the
 * window holding the component that fired the event.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import jp.elvera.framework.ui.FrameworkComponentUtilities;
import jp.elvera.variationplugins.vcfpipeline.rnaseq.FastqToVcfRnaSeqPreference;

class SettingsAction extends AbstractAction {

    private final FastqToVcfRnaSeqPreference preference;

    @Override
    public void actionPerformed(ActionEvent event) {
        // The event source is cast to Component to find that owner window.
        this.preference.showDialog(SwingUtilities.windowForComponent((Component) event.getSource()));
    }

    public SettingsAction(FastqToVcfRnaSeqPreference preference) {
        super("Settings%s".formatted(FrameworkComponentUtilities.ELLIPSIS));
        this.preference = preference;
    }

}
