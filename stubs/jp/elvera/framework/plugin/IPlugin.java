// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.plugin;

import javax.swing.Icon;

import jp.elvera.framework.preference.IPreference;

/**
 * A plug-in the host lists in its menu.
 */
public interface IPlugin {

	/**
	 * @return a unique id
	 */
	String getID();

	/**
	 * @return the menu label
	 */
	String getLabel();

	/**
	 * @return a 16x16 icon
	 */
	Icon getLabelIcon();

	/**
	 * @return the preference page, or null
	 */
	IPreference getPreference();
}
