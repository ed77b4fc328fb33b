/*
 * A frame-owned dialog that hosts an RNA-seq pipeline panel and stays open while that panel
 * reports it cannot be disposed.
 */
package jp.elvera.variationplugins;

import java.awt.Frame;

import javax.swing.JDialog;

import jp.elvera.variationplugins.vcfpipeline.FastqToVcfRnaSeqPanel;

class FrameViewDialog extends JDialog {

	final private FastqToVcfRnaSeqPanel mainView;

	final private FastqToVcfPlugin plugin;

	FrameViewDialog(FastqToVcfPlugin plugin, Frame owner, String title, boolean modal, FastqToVcfRnaSeqPanel mainView) {
		super(owner, title, modal);
		this.plugin = plugin;
		this.mainView = mainView;
	}

	@Override
	public void dispose() {
		// Both window closing and direct calls are ignored until isDisposable returns true.
		if (mainView.isDisposable())
			super.dispose();
	}
}
