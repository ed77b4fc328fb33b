// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.event;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * An {@link AncestorListener} whose methods do nothing; subclasses override what they need.
 */
public abstract class AncestorAdapter implements AncestorListener {

	public AncestorAdapter() {
	}

	@Override
	public void ancestorAdded(AncestorEvent event) {
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
	}
}
