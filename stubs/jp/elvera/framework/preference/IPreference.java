// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.preference;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A preference page.
 */
public interface IPreference {

	String getID();

	String getLabel();

	Icon getLabelIcon();

	/**
	 * @return the editor of the preferences
	 */
	Component getComponent();

	/**
	 * Stores the editor's values.
	 */
	void save();
}
