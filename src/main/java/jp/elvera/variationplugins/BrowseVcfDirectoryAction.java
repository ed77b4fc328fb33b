/*
 * Lets the user pick a directory through a chooser limited to directories, writes the chosen path
 * into the given text field, then asks the owning selection frame to refresh its case group.
 * Cancelling the dialog leaves both the field and the case group unchanged.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import jp.elvera.framework.ui.AdvancedFileChooser;
import jp.elvera.framework.ui.FrameworkComponentUtilities;

public class BrowseVcfDirectoryAction extends AbstractAction {

	private final JTextField textField;
	final AbstractVcfSelectionFrame frame;

	BrowseVcfDirectoryAction(AbstractVcfSelectionFrame frame, JTextField textField) {
		super("Browse" + FrameworkComponentUtilities.ELLIPSIS);
		this.frame = frame;
		this.textField = textField;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AdvancedFileChooser dialog = new AdvancedFileChooser();
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION == dialog.showOpenDialog(frame)) {
			textField.setText(dialog.getSelectedFile().getPath());
			frame.setDirectoryFilesToCaseGroup();
		}
	}

}
