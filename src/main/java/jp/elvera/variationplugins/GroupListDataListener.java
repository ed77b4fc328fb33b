/*
 * Re-checks the frame's aggregate button on every add, remove or change event from a group list
 * model, so the button follows the contents of both lists.
 */
package jp.elvera.variationplugins;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class GroupListDataListener implements ListDataListener {
	final AggregateVariantsFrame2 frame;

	GroupListDataListener(AggregateVariantsFrame2 frame) {
		this.frame = frame;
	}

	@Override
	public void intervalAdded(ListDataEvent evt) {
		frame.setAggregateButtonEnabled();
	}

	@Override
	public void intervalRemoved(ListDataEvent evt) {
		frame.setAggregateButtonEnabled();
	}

	@Override
	public void contentsChanged(ListDataEvent evt) {
		frame.setAggregateButtonEnabled();
	}
}
