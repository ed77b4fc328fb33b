/*
 * Moves the files selected in one list to another list when the action fires. Both list models
 * must be FileListModel instances, because of the casts used for adding and removing.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * This action moves the selected items in the list of files
 * to the other file list.
 *
 */
@SuppressWarnings("serial")
public class MoveToGroupAction extends AbstractAction {

  private final JList<File> fromGroupList;
  private final JList<File> toGroupList;

  final AbstractVcfSelectionFrame panel;

  MoveToGroupAction(AbstractVcfSelectionFrame panel, String name, JList fromGroupList, JList toGroupList) {
    super(name);
    this.panel = Objects.requireNonNull(panel);
    this.fromGroupList = fromGroupList;
    this.toGroupList = toGroupList;
  }

  @Override
  public void actionPerformed(ActionEvent event) {

    int[] indices = fromGroupList.getSelectedIndices();
    // The indices were read before this, so clearing both group selections does not lose them.
    panel.controlGroupList.clearSelection();
    panel.caseGroupList.clearSelection();

    // Goes from the last selected index to the first. Removing a later item therefore never shifts
    // an index still to be read, and the files are appended in reverse order.
    for (int i = indices.length - 1; i >= 0; i--) {

      File file = fromGroupList.getModel().getElementAt(indices[i]);

      ((FileListModel) toGroupList.getModel()).addElement(file);
      ((FileListModel) fromGroupList.getModel()).removeElement(file);

    }

  }

}
