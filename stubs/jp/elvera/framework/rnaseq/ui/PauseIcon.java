// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small "pause" icon: two bars.
 */
public class PauseIcon implements Icon {
    private static final int SIZE = 12;
    private final Color color;

    /**
     * Constructs an icon.
     *
     * @param color the color of the bars.
     */
    public PauseIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        graphics.setColor(component != null && !component.isEnabled() ? Color.GRAY : color);
        graphics.fillRect(x + 2, y + 1, 3, SIZE - 2);
        graphics.fillRect(x + SIZE - 5, y + 1, 3, SIZE - 2);
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
