/*
 * Plugin entry that opens the aggregation window. execute builds a new frame with the tutorial
 * address, packs it, centres it on screen and shows it. It keeps the frame so that dispose can
 * close it. It provides no embedded component and no preference, and its ID is its class name.
 */
package jp.elvera.variationplugins;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.Icon;

import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.preference.IPreference;

public class AggregateVariantsPlugin2 implements IActionPlugin {
	static final Logger LOGGER = Logger.getLogger(AggregateVariantsPlugin2.class.getName());
	public static final String PLUGIN_LABEL = "Aggregate Variants";
	private AggregateVariantsFrame2 frame;

	public String getDescription() {
		return "Comparing mutations between the control and case groups for filtering.";
	}

	public String getTutorialUrl() {
		return "https://docs.example/info_technical/362/how-to-use-the-aggregate-variant-tool";
	}

	public void execute(Object event) {
		// Each call replaces the kept reference, so dispose closes only the most recently opened
		// frame.
		frame = new AggregateVariantsFrame2(getTutorialUrl());
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public void dispose() {
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	public Component getComponent() {
		return null;
	}

	public String getLabel() {
		return PLUGIN_LABEL;
	}

	public Icon getLabelIcon() {
		return VariationPluginsLoader.ICON;
	}

	public IPreference getPreference() {
		return null;
	}

	public String getID() {
		return getClass().getName();
	}
}
