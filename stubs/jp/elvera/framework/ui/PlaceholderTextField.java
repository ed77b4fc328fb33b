// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;

/**
 * A text field showing a grey hint while it is empty.
 */
public class PlaceholderTextField extends YappyTextField {
	private final String placeholder;

	public PlaceholderTextField(String placeholder) {
		this.placeholder = placeholder;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty()) {
			Insets insets = getInsets();
			g.setColor(UIManager.getColor("textInactiveText"));
			g.setFont(getFont());
			int baseline = (getHeight() - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent();
			g.drawString(placeholder, insets.left, baseline);
		}
	}
}
