// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small "resume" icon: a triangle pointing right.
 */
public class ResumeIcon implements Icon {
    private static final int SIZE = 12;
    private final Color color;

    /**
     * Constructs an icon.
     *
     * @param color the color of the triangle.
     */
    public ResumeIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        graphics.setColor(component != null && !component.isEnabled() ? Color.GRAY : color);
        graphics.fillPolygon(new int[]{x + 2, x + SIZE - 1, x + 2}, new int[]{y + 1, y + SIZE / 2, y + SIZE - 1}, 3);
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
