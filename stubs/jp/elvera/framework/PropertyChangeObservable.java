// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object whose property changes can be listened to. Unlike {@link java.beans.PropertyChangeSupport}
 * every change is delivered, also when the old and new values are equal.
 */
public class PropertyChangeObservable {
	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

	public PropertyChangeObservable() {
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells every listener of the change; the event source is this object.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		for (PropertyChangeListener listener : listeners)
			listener.propertyChange(event);
	}
}
