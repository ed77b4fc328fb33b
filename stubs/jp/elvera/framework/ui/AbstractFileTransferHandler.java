// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * Puts the path of a dropped file into a text component when {@link #accept(File)} takes it. Text
 * keeps being cut, copied, pasted and dragged as the component's own handler does it.
 */
public abstract class AbstractFileTransferHandler extends TransferHandler {
	private final JTextComponent target;
	private final TransferHandler textHandler;

	protected AbstractFileTransferHandler(JTextComponent target) {
		this.target = target;
		this.textHandler = target.getTransferHandler();
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return true;
		return textHandler != null && textHandler.canImport(support);
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return textHandler != null && textHandler.importData(support);
		try {
			List<?> files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			if (files.isEmpty() || !(files.get(0) instanceof File file) || !accept(file))
				return false;
			target.setText(file.getAbsolutePath());
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}

	@Override
	public int getSourceActions(JComponent c) {
		return textHandler == null ? NONE : textHandler.getSourceActions(c);
	}

	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		if (textHandler != null)
			textHandler.exportAsDrag(comp, e, action);
	}

	@Override
	public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
		if (textHandler != null)
			textHandler.exportToClipboard(comp, clip, action);
	}

	/**
	 * @param file a dropped file
	 * @return true if its path may go into the text component
	 */
	protected abstract boolean accept(File file);
}
