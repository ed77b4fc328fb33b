/*
 * Builds the example host's main frame with the variation plug-ins loader on the event thread and
 * reads the items of its first menu. It then checks their six labels, their shared icon and their
 * tool tips. Each item is clicked in turn, and the test waits for a window of the expected kind
 * whose title equals the item's text. That window is disposed before the next click, and every
 * remaining window is disposed at the end.
 */
package jp.elvera.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import jp.elvera.variationplugins.VariationPluginsLoader;

class ExampleHostTest {

	@Test
	void listsTheSixPluginsAndOpensEachOne() throws Exception {
		List<JMenuItem> items = new ArrayList<>();
		// invokeAndWait builds the frame on the event thread and fills items before the assertions
		// below read it on the test thread.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = ExampleHost.createMainFrame(new VariationPluginsLoader());
			frame.setVisible(true);
			JMenu menu = frame.getJMenuBar().getMenu(0);
			for (int i = 0; i < menu.getItemCount(); i++)
				items.add(menu.getItem(i));
		});
		assertEquals(List.of("FASTQ to VCF (RNA-Seq)", "Annotate VCF", "Aggregate Variants",
				"Aggregate Variants per Gene", "Aggregate Variants per Exon", "Filter by Exon"),
				items.stream().map(JMenuItem::getText).toList());
		for (JMenuItem item : items) {
			assertSame(VariationPluginsLoader.ICON, item.getIcon());
			assertNotNull(item.getToolTipText());
			// FASTQ to VCF has no settings yet, so it opens its modal settings dialog: click later.
			SwingUtilities.invokeLater(item::doClick);
			// Only the FASTQ item is expected to open a JDialog; every other item must open a
			// JFrame.
			Window window = awaitWindow(item.getText(),
					item.getText().startsWith("FASTQ") ? JDialog.class : JFrame.class);
			// A non-empty content pane shows that the plug-in built its user interface.
			assertTrue(((RootPaneContainer) window).getContentPane().getComponentCount() > 0, item.getText());
			SwingUtilities.invokeAndWait(window::dispose);
		}
		// Also disposes the main frame and anything else still open.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	/**
	 * Waits for the plug-in's window; a message the plug-in shows first (Annotate VCF with no SnpEff
	 * set up yet) is closed.
	 */
	private static Window awaitWindow(String title, Class<? extends Window> kind) throws InterruptedException {
		// 300 rounds with a 100 ms sleep give about 30 seconds before the AssertionError.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				// Only frames and dialogs have titles; any other window gets null, which never
				// equals the title.
				String windowTitle = window instanceof Frame frame ? frame.getTitle()
						: window instanceof Dialog dialog ? dialog.getTitle() : null;
				if (window.isShowing() && kind.isInstance(window) && title.equals(windowTitle))
					return window;
				// Disposal is queued on the event thread, so the dialog may still be listed in the
				// next round.
				if (window.isShowing() && window instanceof JDialog dialog
						&& dialog.getContentPane().getComponent(0) instanceof JOptionPane)
					SwingUtilities.invokeLater(dialog::dispose);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window opened for " + title);
	}
}
