/*
 * Handles the aggregate button: it reads the files in the control and case lists. When the frame
 * accepts both sets as readable, it starts a per-variant or a per-location aggregation, picked by
 * the mode radio button, and stores it as the frame's current aggregator.
 */
package jp.elvera.variationplugins;

import java.awt.event.ActionEvent;
import java.io.File;

@SuppressWarnings("serial")
class AggregateButtonAction extends BaseAggregateAction {
	final AggregateVariantsFrame2 frame;

	AggregateButtonAction(AggregateVariantsFrame2 frame) {
		super();
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		final File[] controlFiles = ((FileListModel) frame.controlGroupList.getModel()).elements();
		final File[] caseFiles = ((FileListModel) frame.caseGroupList.getModel()).elements();

		if (frame.isReadableFiles(controlFiles) && frame.isReadableFiles(caseFiles)) {
			if (frame.countByVariantRadio.isSelected()) {
				frame.aggregator = new VariantAggregationController(frame, controlFiles, caseFiles);
			} else {
				frame.aggregator = new LocationAggregator(frame, controlFiles, caseFiles);
			}
			frame.aggregator.start();
		}
	}
}
