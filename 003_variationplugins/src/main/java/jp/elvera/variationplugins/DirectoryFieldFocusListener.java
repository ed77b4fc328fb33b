package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

/**
 * The listener to react a focus lost event on the directory field.
 */
class DirectoryFieldFocusListener extends FocusAdapter {

    /**
     * The frame to get data.
     */
    final VariationFrame setupFrame;

    /**
     * Constructor.
     * @param pSetupFrame The frame to get the list data from.
     */
    DirectoryFieldFocusListener(
            final VariationFrame pSetupFrame) {
        super();
        this.setupFrame = Objects.requireNonNull(pSetupFrame);
    }

    @Override
    public void focusLost(final FocusEvent event) {
        // Leaving the directory field refills the case group from the files in that directory.
        this.setupFrame.setDirectoryFilesToCaseGroup();
    }
}
