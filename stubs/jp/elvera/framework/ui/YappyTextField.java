// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;

/**
 * The application's text field: a plain text field with a Cut/Copy/Paste menu.
 */
public class YappyTextField extends JTextField {

	public YappyTextField() {
		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(new DefaultEditorKit.CutAction())).setText("Cut");
		menu.add(new JMenuItem(new DefaultEditorKit.CopyAction())).setText("Copy");
		menu.add(new JMenuItem(new DefaultEditorKit.PasteAction())).setText("Paste");
		setComponentPopupMenu(menu);
	}
}
