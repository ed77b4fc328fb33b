package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

import jp.elvera.framework.ui.ProgressDialog;

/**
 * Checks both file groups and then runs AggregateWorker2 behind a progress dialog.
 */
class AggregateAction2 extends BaseAggregateAction
{
	final AggregatePerGeneFrame frame;

	AggregateAction2(AggregatePerGeneFrame frame)
	{
		super();
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		File[] controlFiles = ((FileListModel) frame.controlGroupList.getModel()).elements();
		File[] caseFiles = ((FileListModel) frame.caseGroupList.getModel()).elements();
		// Stops before the worker starts if any file in either group is unreadable.
		if (!frame.isReadableFiles(controlFiles) || !frame.isReadableFiles(caseFiles)) {
			return;
		}

		AggregateWorker2 aggregateWorker = new AggregateWorker2(frame, controlFiles, caseFiles);
		ProgressDialog dlg = new ProgressDialog(frame, aggregateWorker);
		dlg.setSize(300, 150);
		// A null argument centres the dialog on the screen, not on the frame.
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
	}
}
