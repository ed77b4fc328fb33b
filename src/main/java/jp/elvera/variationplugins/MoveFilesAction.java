/*
 * Moves the selected files from one file list to another, both backed by FileListModel. It first
 * clears the selection in both of the frame's case and control lists.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JList;

public class MoveFilesAction extends AbstractAction {

	private final JList<File> fromGroupList;
	private final JList<File> toGroupList;

	final AbstractVcfSelectionFrame frame;

	MoveFilesAction(AbstractVcfSelectionFrame frame, String name,
			JList fromGroupList, JList toGroupList) {
		super(name);
		this.frame = frame;
		this.fromGroupList = fromGroupList;
		this.toGroupList = toGroupList;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int[] selectedIndices = fromGroupList.getSelectedIndices();
		frame.controlGroupList.clearSelection();
		frame.caseGroupList.clearSelection();
		// Walks the selected indices from last to first, because each removal shifts later entries
		// down. For selection {1,3}, index 3 moves first, and index 1 still points at the right
		// file.
		for (int i = selectedIndices.length - 1; i >= 0; i--) {
			File file = fromGroupList.getModel().getElementAt(selectedIndices[i]);
			((FileListModel) toGroupList.getModel()).addElement(file);
			((FileListModel) fromGroupList.getModel()).removeElement(file);
		}
	}
}
