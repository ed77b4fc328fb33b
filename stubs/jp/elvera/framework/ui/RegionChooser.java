// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jp.elvera.framework.model.IRegionTree;
import jp.elvera.framework.model.RegionItemTreeNode;

/**
 * A save dialog for the region tree: the user picks a folder and names the new region list.
 */
public class RegionChooser extends JPanel {
	private final JTree tree;
	private final JTextField nameField = new JTextField(25);
	private TreePath selectedPath;

	public RegionChooser(IRegionTree regionTree) {
		super(new BorderLayout(5, 5));
		tree = new JTree(regionTree.getTreeModel());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionRow(0);
		// Picking a region list takes its name, as a file chooser does with a file.
		tree.addTreeSelectionListener(e -> {
			if (e.getPath().getLastPathComponent() instanceof RegionItemTreeNode node && node.getRegion() != null)
				nameField.setText(node.toString());
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		JPanel namePanel = new JPanel(new BorderLayout(5, 5));
		namePanel.add(new JLabel("Name:"), BorderLayout.WEST);
		namePanel.add(nameField, BorderLayout.CENTER);
		add(namePanel, BorderLayout.SOUTH);
	}

	/**
	 * Sets the name the new region list gets unless the user changes it.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
		nameField.setText(name);
	}

	/**
	 * Shows the modal dialog.
	 *
	 * @return {@link JFileChooser#APPROVE_OPTION} on OK, {@link JFileChooser#CANCEL_OPTION} else
	 */
	public int showSaveDialog(Component parent) {
		selectedPath = null;
		int option = JOptionPane.showConfirmDialog(parent, this, "Save Region List", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION)
			return JFileChooser.CANCEL_OPTION;
		String name = nameField.getText().trim();
		if (!name.isEmpty()) {
			TreePath folder = tree.getSelectionPath();
			if (folder == null)
				folder = new TreePath(tree.getModel().getRoot());
			else if (((RegionItemTreeNode) folder.getLastPathComponent()).getRegion() != null)
				folder = folder.getParentPath();
			selectedPath = folder.pathByAddingChild(new DefaultMutableTreeNode(name, false));
		}
		return JFileChooser.APPROVE_OPTION;
	}

	/**
	 * @return the path of the new region list: its parent is the chosen folder, its last component
	 *         the name; null if the dialog was cancelled or no name was given
	 */
	public TreePath getSelectedPath() {
		return selectedPath;
	}
}
