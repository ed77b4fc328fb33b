/*
 * An action plugin that opens the Filter by Exon window on execute and closes it on dispose. It
 * offers no embedded component or preference, so those getters return null. Its ID is its fully
 * qualified class name, and its logger is shared with the extraction worker for reporting
 * failures.
 */
package jp.elvera.variationplugins;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.Icon;

import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.preference.IPreference;

public class FilterByExonPlugin implements IActionPlugin {

	static final Logger logger = Logger.getLogger(FilterByExonPlugin.class.getName());

	private static final String label = "Filter by Exon";

	private FilterByExonFrame filterFrame;

	@Override
	public String getDescription() {
		return "Extracting variants on specified exons.";
	}

	@Override
	public String getTutorialUrl() {
		return "https://www.genome-tools.example/info_technical/364/how-to-use-the-aggregate-variants-per-exon-tool-and-the-filter-by-exon-tool";
	}

	@Override
	public void execute(Object context) {
		// Each call builds a new frame and overwrites the field, so dispose reaches only the
		// latest one.
		filterFrame = new FilterByExonFrame(getTutorialUrl());
		filterFrame.pack();
		// The width is fixed at 400 pixels, while the height comes from the packed layout.
		filterFrame.setSize(400, filterFrame.getPreferredSize().height);
		filterFrame.setLocationRelativeTo(null);
		filterFrame.setVisible(true);
	}

	@Override
	public void dispose() {
		// Clearing the field makes a second dispose call do nothing.
		if (filterFrame != null) {
			filterFrame.dispose();
			filterFrame = null;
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
