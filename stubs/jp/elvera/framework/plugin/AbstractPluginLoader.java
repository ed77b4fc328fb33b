// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.plugin;

import javax.swing.Icon;

import jp.elvera.framework.preference.IPreference;

/**
 * The entry of a plug-in set: the host creates the loader and registers the plug-ins of
 * {@link #loadPlugins()}.
 */
public abstract class AbstractPluginLoader {

	public AbstractPluginLoader() {
	}

	public abstract String getID();

	public abstract String getLabel();

	public abstract Icon getLabelIcon();

	public abstract String getName();

	public abstract IPreference getPreference();

	public abstract IPlugin[] loadPlugins();

	/**
	 * @return true if the plug-in set runs as a trial
	 */
	public abstract boolean isTrialMode();
}
