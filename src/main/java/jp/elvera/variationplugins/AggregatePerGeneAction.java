/*
 * Runs when the Aggregate button fires: it takes the files currently listed in both groups, stops
 * without further action if isReadableFiles rejects either array, and otherwise hands a new
 * CountByGeneWorker to a ProgressDialog shown over the frame.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

import jp.elvera.framework.ui.ProgressDialog;

/**
 * Checks both file groups and then runs CountByGeneWorker behind a progress dialog.
 */
class AggregatePerGeneAction extends BaseAggregateAction
{
	final AggregatePerGeneFrame frame;

	AggregatePerGeneAction(AggregatePerGeneFrame frame)
	{
		super();
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		File[] controlFiles = ((FileListModel) frame.controlGroupList.getModel()).elements();
		File[] caseFiles = ((FileListModel) frame.caseGroupList.getModel()).elements();
		if (!frame.isReadableFiles(controlFiles) || !frame.isReadableFiles(caseFiles)) {
			return;
		}

		CountByGeneWorker aggregateWorker = new CountByGeneWorker(frame, controlFiles, caseFiles);
		ProgressDialog dlg = new ProgressDialog(frame, aggregateWorker);
		dlg.setSize(300, 150);
		// Passing null centres the dialog on the screen rather than over the frame.
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
	}
}
