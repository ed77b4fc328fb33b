// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A text area showing a grey hint while it is empty.
 */
public class PlaceholderTextArea extends JTextArea {
	private final String placeholder;

	public PlaceholderTextArea(String placeholder) {
		this.placeholder = placeholder;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty()) {
			Insets insets = getInsets();
			g.setColor(UIManager.getColor("textInactiveText"));
			g.setFont(getFont());
			g.drawString(placeholder, insets.left, insets.top + g.getFontMetrics().getAscent());
		}
	}
}
