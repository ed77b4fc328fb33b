/*
 * A dialog owned by another dialog that hosts an RNA-seq pipeline panel and stays open while that
 * panel reports it cannot be disposed.
 */
package jp.elvera.variationplugins;

import java.awt.Dialog;

import javax.swing.JDialog;

import jp.elvera.variationplugins.vcfpipeline.FastqToVcfRnaSeqPanel;

class DialogViewDialog extends JDialog {

	final private FastqToVcfRnaSeqPanel mainView;

	final private FastqToVcfPlugin plugin;

	DialogViewDialog(FastqToVcfPlugin plugin, Dialog owner, String title, boolean modal, FastqToVcfRnaSeqPanel mainView) {
		super(owner, title, modal);
		this.plugin = plugin;
		this.mainView = mainView;
	}

	/**
	 * Window closing and explicit calls alike are ignored unless the panel's isDisposable returns
	 * true.
	 */
	@Override
	public void dispose() {
		if (mainView.isDisposable())
			super.dispose();
	}
}
