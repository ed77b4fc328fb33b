// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small "stop" icon: a square.
 */
public class StopIcon implements Icon {
    private static final int SIZE = 12;
    private final Color color;

    /**
     * Constructs an icon.
     *
     * @param color the color of the square.
     */
    public StopIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        graphics.setColor(component != null && !component.isEnabled() ? Color.GRAY : color);
        graphics.fillRect(x + 2, y + 2, SIZE - 4, SIZE - 4);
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
