/*
 * Accepts only directories dropped onto a text component. After a successful import it tells the
 * owning selection frame to refresh its case group.
 */
package jp.elvera.variationplugins;

import java.io.File;

import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import jp.elvera.framework.ui.AbstractFileTransferHandler;

public class DirectoryDropHandler
		extends AbstractFileTransferHandler {

	final AbstractVcfSelectionFrame frame;

	public DirectoryDropHandler(AbstractVcfSelectionFrame frame,
			JTextComponent textComponent) {
		super(textComponent);
		this.frame = frame;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		boolean ret = super.importData(support);
		// The refresh runs only on success, so a rejected drop leaves the case group as it was.
		if (ret)
			frame.setDirectoryFilesToCaseGroup();
		return ret;
	}

	@Override
	protected boolean accept(File file) {
		return file.isDirectory();
	}

}
