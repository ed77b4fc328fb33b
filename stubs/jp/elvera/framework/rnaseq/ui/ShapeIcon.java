// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small icon of one plain shape, gray when its component is disabled.
 */
abstract class ShapeIcon implements Icon {
    static final int SIZE = 12;
    private final Color color;

    ShapeIcon(Color color) {
        this.color = color;
    }

    /** Fills the shape in the graphics' current color at the icon's top-left corner (x, y). */
    abstract void fillShape(Graphics graphics, int x, int y);

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        graphics.setColor(component != null && !component.isEnabled() ? Color.GRAY : color);
        fillShape(graphics, x, y);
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
