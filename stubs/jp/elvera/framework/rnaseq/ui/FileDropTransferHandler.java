// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * Puts the path of one dropped, acceptable file into a text field; text is pasted and copied as
 * usual.
 */
abstract class FileDropTransferHandler extends TransferHandler {
    private final JTextComponent field;
    private final Predicate<String> acceptable;
    private final TransferHandler textHandler;

    FileDropTransferHandler(JTextComponent field, Predicate<String> acceptable) {
        this.field = field;
        this.acceptable = acceptable;
        this.textHandler = field.getTransferHandler();
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return true;
        }
        return textHandler != null && textHandler.canImport(support);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return textHandler != null && textHandler.importData(support);
        }
        try {
            var files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            if (files.size() != 1 || !acceptable.test(((File) files.get(0)).getAbsolutePath())) {
                return false;
            }
            field.setText(((File) files.get(0)).getAbsolutePath());
            field.setCaretPosition(0);
            return true;
        }
        catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }

    @Override
    public int getSourceActions(JComponent component) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        return field.getSelectedText() == null ? null : new StringSelection(field.getSelectedText());
    }
}
