/*
 * Action plugin that opens a window for summarizing a target gene's variants per exon: execute
 * builds and shows a new AggregateVariantsFrame, passing it the tutorial address, and dispose
 * closes that frame and clears the reference. It supplies no embedded component or preference,
 * only a label, icon, description and an ID taken from its class name.
 */
package jp.elvera.variationplugins;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.Icon;

import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.preference.IPreference;

/**
 * バリエーション情報をエクソンごとに集計するプラグイン.
 */
public class AggregateVariantsPlugin implements IActionPlugin {

	/** Logger */
	static final Logger LOGGER = Logger.getLogger(AggregateVariantsPlugin.class.getName());

	/** プラグイン名 */
	public static final String PLUGIN_NAME = "Aggregate Variants per Exon";

	/** ウインドウ */
	private AggregateVariantsFrame frame;

	@Override
	public String getDescription() {
		return "Summarizing mutations of a target gene per exon.";
	}

	@Override
	public String getTutorialUrl() {
		return "https://www.plugin-docs.example/info_technical/364/how-to-use-the-aggregate-variants-per-exon-tool-and-the-filter-by-exon-tool";
	}

	@Override
	public void execute(Object arg) {
		// Each call builds a new frame and overwrites the field, so dispose closes only the most
		// recent one.
		frame = new AggregateVariantsFrame(getTutorialUrl());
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
		return PLUGIN_NAME;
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
		return getClass().getName();
	}
}
