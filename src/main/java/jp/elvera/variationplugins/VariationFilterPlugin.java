package jp.elvera.variationplugins;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.Icon;

import jp.elvera.framework.plugin.IActionPlugin;
import jp.elvera.framework.preference.IPreference;

/**
 * Action plugin that opens the "Annotate VCF" window, which annotates a folder of VCF files with
 * SnpEff.
 */
public class VariationFilterPlugin implements IActionPlugin {

	static final Logger logger = Logger.getLogger(VariationFilterPlugin.class.getName());

	private static final String label = "Annotate VCF";

	private AnnotateVcfFrame annotateFrame;

	@Override
	public String getDescription() {
		return "Annotating variants of VCF files with SnpEff.";
	}

	/**
	 * No tutorial page is known for this tool, so the window shows no tutorial link.
	 */
	@Override
	public String getTutorialUrl() {
		return null;
	}

	/**
	 * Each call builds a new frame and replaces the stored reference. Only the latest frame is
	 * disposed by dispose().
	 */
	@Override
	public void execute(Object context) {
		// Each new frame receives the null tutorial URL from getTutorialUrl.
		annotateFrame = new AnnotateVcfFrame(getTutorialUrl());
		annotateFrame.pack();
		annotateFrame.setLocationRelativeTo(null);
		annotateFrame.setVisible(true);
	}

	@Override
	public void dispose() {
		// The null check lets dispose run before any execute, and more than once.
		if (annotateFrame != null) {
			annotateFrame.dispose();
			annotateFrame = null;
		}
	}

	@Override
	public Component getComponent() {
		// Returns null because this plugin opens its own window in execute instead of supplying a
		// component.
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
		// The ID is the class name, so moving or renaming this class changes it.
		return this.getClass().getName();
	}

}
