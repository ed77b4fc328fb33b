package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

import jp.elvera.framework.ui.ProgressDialog;

/**
 * Checks both file groups and then runs AggregateWorker2 behind a progress dialog.
 */
class AggregateAction2 extends BaseAggregateAction
{
	final AggregatePerGeneFrame f;

	AggregateAction2(AggregatePerGeneFrame f)
	{
		super();
		this.f = f;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		File[] controlFiles = ((FileListModel) f.controlGroupList.getModel()).elements();
		File[] caseFiles = ((FileListModel) f.caseGroupList.getModel()).elements();
		// Stops before the worker starts if any file in either group is unreadable.
		if (!f.isReadableFiles(controlFiles) || !f.isReadableFiles(caseFiles)) {
			return;
		}

		AggregateWorker2 aggregateWorker = new AggregateWorker2(f, controlFiles, caseFiles);
		ProgressDialog dlg = new ProgressDialog(f, aggregateWorker);
		dlg.setSize(300, 150);
		// A null argument centres the dialog on the screen, not on the frame.
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
	}
}
