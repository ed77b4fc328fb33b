/*
 * Ties the panel's lifecycle to its Swing ancestor. When the panel gains an ancestor, focus moves
 * to the directory field and the current htsjdk global log stream is saved on the panel. When it
 * loses one, the panel is disposed.
 */
package jp.elvera.variationplugins.vcfpipeline;

import htsjdk.samtools.util.Log;

import java.util.Objects;

import javax.swing.event.AncestorEvent;

import jp.elvera.framework.event.AncestorAdapter;

class DialogAncestorListener extends AncestorAdapter {
	final FastqToVcfRnaSeqPanel panel;

	DialogAncestorListener(final FastqToVcfRnaSeqPanel panel) {
		super();
		Objects.requireNonNull(panel);
		this.panel = panel;
	}

	@Override
	public void ancestorAdded(final AncestorEvent ancestorEvent) {
		panel.directoryTextField.requestFocus();
		panel.originalStream = Log.getGlobalPrintStream();
	}

	@Override
	public void ancestorRemoved(final AncestorEvent ancestorEvent) {
		// Removing the panel from its ancestor disposes the panel.
		panel.dispose();
	}
}
