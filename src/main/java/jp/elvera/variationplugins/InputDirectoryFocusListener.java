/*
 * Revalidates the frame's input directory when the field loses focus, so a typed path counts
 * without pressing Enter, then refreshes the Annotate button.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class InputDirectoryFocusListener extends FocusAdapter
{
    final AnnotateVcfFrame frame;

    InputDirectoryFocusListener(final AnnotateVcfFrame frame)
    {

        this.frame = frame;
    }

    @Override
    public void focusLost(final FocusEvent e)
    {
        frame.isValidInputDirectory = frame.validateInputDirectory();
        frame.updateAnnotateButton();
    }
}
