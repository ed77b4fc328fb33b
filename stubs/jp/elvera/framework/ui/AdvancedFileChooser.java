// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that opens in the folder of the last approved choice.
 */
public class AdvancedFileChooser extends JFileChooser {
	private static File lastDirectory;

	public AdvancedFileChooser() {
		super(lastDirectory);
	}

	@Override
	public void approveSelection() {
		lastDirectory = getCurrentDirectory();
		super.approveSelection();
	}
}
