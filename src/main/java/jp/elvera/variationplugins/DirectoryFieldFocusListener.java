/*
 * Reloads the frame's case group from the directory field when that field loses focus, as pressing
 * Enter also does.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DirectoryFieldFocusListener extends FocusAdapter {
	final AggregateVariantsFrame2 frame;

	DirectoryFieldFocusListener(AggregateVariantsFrame2 frame) {
		super();
		this.frame = frame;
	}

	@Override
	public void focusLost(FocusEvent event) {
		frame.setDirectoryFilesToCaseGroup();
	}
}
