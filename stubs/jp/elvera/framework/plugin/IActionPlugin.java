// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.plugin;

import java.awt.Component;

/**
 * A plug-in the user runs from the host's menu.
 */
public interface IActionPlugin extends IPlugin {

	/**
	 * @return a one-line description for the menu
	 */
	String getDescription();

	/**
	 * @return the URL of the how-to page
	 */
	String getTutorialUrl();

	/**
	 * Runs the plug-in; the user chose it.
	 *
	 * @param arg the host's context, may be null
	 */
	void execute(Object arg);

	/**
	 * Shuts the plug-in down; may come before {@link #execute(Object)} and more than once.
	 */
	void dispose();

	/**
	 * @return a component the host embeds, or null if the plug-in shows its own window
	 */
	Component getComponent();
}
