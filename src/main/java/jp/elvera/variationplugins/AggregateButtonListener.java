package jp.elvera.variationplugins;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Recomputes the Aggregate button state on every add, remove or change in either group's list
 * model.
 */
class AggregateButtonListener implements ListDataListener
{
	final AggregatePerGeneFrame f;

	AggregateButtonListener(AggregatePerGeneFrame f)
	{
		this.f = f;
	}

	@Override
	public void intervalAdded(ListDataEvent event)
	{
		f.setAggregateButtonEnabled();
	}

	@Override
	public void intervalRemoved(ListDataEvent event)
	{
		f.setAggregateButtonEnabled();
	}

	@Override
	public void contentsChanged(ListDataEvent event)
	{
		f.setAggregateButtonEnabled();
	}
}
