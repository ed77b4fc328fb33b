/*
 * Rechecks the frame's Extract button state each time a key is released in the listened field, so
 * typing a transcript ID updates the button at once.
 */
package jp.elvera.variationplugins;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ExtractButtonKeyListener extends KeyAdapter {

	final FilterByExonFrame frame;
	
	ExtractButtonKeyListener(FilterByExonFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		frame.setExtractButtonEnabled();
	}
}
