// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * Helpers for the application's components.
 */
public final class FrameworkComponentUtilities {
	private static final Logger LOGGER = Logger.getLogger(FrameworkComponentUtilities.class.getName());

	/** Ends the label of an action that opens a dialog. */
	public static final String ELLIPSIS = "\u2026";

	private record Interceptor(RootPaneContainer window, Component previousGlassPane) {
	}

	/** The windows whose input is blocked, the latest first. */
	private static final Deque<Interceptor> INTERCEPTORS = new ArrayDeque<>();

	private FrameworkComponentUtilities() {
	}

	/**
	 * @param html an HTML fragment
	 * @return a read-only pane looking like a label; its links open in the browser
	 */
	public static JEditorPane createHtmlMessage(String html) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setFont(UIManager.getFont("Label.font"));
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				browse(e.getURL() != null ? e.getURL().toString() : e.getDescription());
		});
		return pane;
	}

	/**
	 * @param url the tutorial page
	 * @return a link "Tutorial" that opens the page in the browser
	 */
	public static JComponent createOpenTutorialLink(String url) {
		JLabel link = new JLabel("<html><u>Tutorial</u></html>");
		link.setForeground(Color.BLUE);
		link.setToolTipText(url);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				browse(url);
			}
		});
		return link;
	}

	/**
	 * Makes the Escape key close the dialog as its close button does.
	 */
	public static void makeClosableWithEscapeKey(JDialog dialog) {
		JComponent root = dialog.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWithEscapeKey");
		root.getActionMap().put("closeWithEscapeKey", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/**
	 * Makes the scroll bars move by a usable step.
	 */
	public static void updateScrollBarUnitIncrement(JScrollPane scrollPane) {
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Blocks the mouse on the component's window and shows the wait cursor, until
	 * {@link #hideMouseInterceptor()}.
	 */
	public static void showMouseInterceptor(Component component) {
		RootPaneContainer window = component instanceof RootPaneContainer container ? container
				: (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, component);
		if (window == null)
			return;
		JPanel glassPane = new JPanel();
		glassPane.setOpaque(false);
		MouseAdapter swallow = new MouseAdapter() {
		};
		glassPane.addMouseListener(swallow);
		glassPane.addMouseMotionListener(swallow);
		glassPane.addMouseWheelListener(swallow);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		INTERCEPTORS.push(new Interceptor(window, window.getGlassPane()));
		window.setGlassPane(glassPane);
		glassPane.setVisible(true);
	}

	/**
	 * Ends every block of {@link #showMouseInterceptor(Component)}.
	 */
	public static void hideMouseInterceptor() {
		while (!INTERCEPTORS.isEmpty()) {
			Interceptor interceptor = INTERCEPTORS.pop();
			interceptor.window().getGlassPane().setVisible(false);
			interceptor.window().setGlassPane(interceptor.previousGlassPane());
		}
	}

	private static void browse(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot open " + url, e);
		}
	}
}
