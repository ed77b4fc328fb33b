/*
 * Accepts dropped directories into a text component. After a successful import it revalidates the
 * frame's input directory and refreshes the Annotate button, the same steps Browse takes.
 */
package jp.elvera.variationplugins;

import java.io.File;

import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import jp.elvera.framework.ui.AbstractFileTransferHandler;

class DirectoryTransferHandler extends AbstractFileTransferHandler
{
    final AnnotateVcfFrame frame;

    public DirectoryTransferHandler(
        final AnnotateVcfFrame frame,
        final JTextComponent component
    )
    {
        super(component);

        this.frame = frame;
    }

    @Override
    public boolean importData(final TransferHandler.TransferSupport support)
    {
        final boolean result = super.importData(support);
        // When the import fails, validation and the button are left exactly as they were.
        if (result)
        {
            if (support.getComponent().equals(frame.inputDirectoryField))
            {
                frame.isValidInputDirectory = frame.validateInputDirectory();
            }

            frame.updateAnnotateButton();
        }

        return result;
    }

    @Override
    protected boolean accept(final File file)
    {
        return file.isDirectory();
    }
}
