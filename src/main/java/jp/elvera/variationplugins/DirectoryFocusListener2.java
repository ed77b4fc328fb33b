package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Reloads the directory listing into the case group whenever the directory field loses focus.
 */
class DirectoryFocusListener2 extends FocusAdapter
{
	final AggregatePerGeneFrame frame;

	DirectoryFocusListener2(AggregatePerGeneFrame frame)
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
