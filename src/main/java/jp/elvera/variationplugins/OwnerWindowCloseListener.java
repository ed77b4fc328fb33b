/*
 * Disposes the FastqToVcf plugin once the window it listens to has closed, tying plugin teardown
 * to that window.
 */
package jp.elvera.variationplugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class OwnerWindowCloseListener extends WindowAdapter {

	final FastqToVcfPlugin owner;
	
	OwnerWindowCloseListener(FastqToVcfPlugin owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		owner.dispose();
	}
}
