// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that can also show a third, indeterminate state (a dash), e.g. for "check all" when
 * only some rows are checked.
 */
public class IconCheckBox extends JCheckBox {

	public IconCheckBox() {
	}

	/**
	 * Shows the dash while indeterminate, the usual check mark otherwise.
	 */
	public void setIndeterminate(boolean indeterminate) {
		setIcon(indeterminate ? new DashIcon() : null);
		setSelectedIcon(indeterminate ? new DashIcon() : null);
	}

	private static final class DashIcon implements Icon {
		private final Icon base = UIManager.getIcon("CheckBox.icon");

		@Override
		public int getIconWidth() {
			return base != null ? base.getIconWidth() : 13;
		}

		@Override
		public int getIconHeight() {
			return base != null ? base.getIconHeight() : 13;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = getIconWidth();
			int h = getIconHeight();
			g.setColor(c.getBackground());
			g.fillRect(x, y, w - 1, h - 1);
			g.setColor(c.getForeground());
			g.drawRect(x, y, w - 1, h - 1);
			g.fillRect(x + 3, y + h / 2 - 1, w - 6, 2);
		}
	}
}
