// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.model;

import java.beans.PropertyChangeListener;

/**
 * Keeps the loaded genome tables; its selected element is "the loaded genome". A change of the
 * selection fires "selectedElement" with the manager as the event source.
 */
public interface IBiologicalTableManager {

	/**
	 * @return the selected {@link IBiologicalTable}, or null if none is loaded
	 */
	Object getSelectedElement();

	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
