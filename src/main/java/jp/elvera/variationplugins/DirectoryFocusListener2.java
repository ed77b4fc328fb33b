package jp.elvera.variationplugins;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Reloads the directory listing into the case group whenever the directory field loses focus.
 */
class DirectoryFocusListener2 extends FocusAdapter
{
	final AggregatePerGeneFrame f;

	DirectoryFocusListener2(AggregatePerGeneFrame f)
	{
		super();
		this.f = f;
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		f.setDirectoryFilesToCaseGroup();
	}
}
