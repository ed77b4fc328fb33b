/*
 * Common base for the aggregate actions, giving each the label "Aggregate".
 */
package jp.elvera.variationplugins;

import javax.swing.AbstractAction;

public abstract class BaseAggregateAction extends AbstractAction
{
	BaseAggregateAction()
	{
		super("Aggregate");
	}
}
