/*
 * Plugin entry that opens the per-gene aggregation window when executed and closes it on dispose.
 * It supplies no embedded component, preference or tutorial link, and its ID is its class name.
 */
package jp.elvera.variationplugins;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.Icon;

import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.preference.IPreference;

/**
 * Action plugin that opens the "Aggregate Variants per Gene" window.
 */
public class VariationViewPlugin implements IActionPlugin {

	/**
	 * Shared logger; background workers such as FilterPopulationWorker report cancellations and
	 * failures through it.
	 */
	static final Logger LOGGER = Logger.getLogger(VariationViewPlugin.class.getName());

	private static final String label = "Aggregate Variants per Gene";

	private AggregatePerGeneFrame frame;

	@Override
	public String getDescription() {
		return "Comparing mutations per gene between the control and case groups for filtering.";
	}

	/**
	 * No tutorial page is known for this tool, so the window shows no tutorial link.
	 */
	@Override
	public String getTutorialUrl() {
		return null;
	}

	@Override
	public void execute(Object context) {
		// A new window is created on each execute. The field keeps only the latest one, so dispose
		// closes just that window.
		frame = new AggregatePerGeneFrame(getTutorialUrl());
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	@Override
	public void dispose() {
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	@Override
	public Component getComponent() {
		return null;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Icon getLabelIcon() {
		return VariationPluginsLoader.ICON;
	}

	@Override
	public IPreference getPreference() {
		return null;
	}

	@Override
	public String getID() {
		return this.getClass().getName();
	}

}
