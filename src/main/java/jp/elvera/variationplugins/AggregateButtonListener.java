/*
 * Keeps the aggregate button in step with both group lists: any add, remove or change event on
 * either list model calls the frame's setAggregateButtonEnabled, which re-reads both sizes.
 */
package jp.elvera.variationplugins;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class AggregateButtonListener implements ListDataListener
{
	final AggregatePerGeneFrame frame;

	AggregateButtonListener(AggregatePerGeneFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void intervalAdded(ListDataEvent event)
	{
		frame.setAggregateButtonEnabled();
	}

	@Override
	public void intervalRemoved(ListDataEvent event)
	{
		frame.setAggregateButtonEnabled();
	}

	@Override
	public void contentsChanged(ListDataEvent event)
	{
		frame.setAggregateButtonEnabled();
	}
}
