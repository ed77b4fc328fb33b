/*
 * Calls the frame's setDirectoryFilesToCaseGroup each time the directory field loses focus, the
 * same call the field's Enter action makes.
 */
package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PerGeneDirectoryFocusListener extends FocusAdapter
{
	final AggregatePerGeneFrame frame;

	PerGeneDirectoryFocusListener(AggregatePerGeneFrame frame)
	{
		super();
		this.frame = frame;
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		frame.setDirectoryFilesToCaseGroup();
	}
}
