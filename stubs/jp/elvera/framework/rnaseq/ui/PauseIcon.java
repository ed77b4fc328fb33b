// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A small "pause" icon: two bars.
 */
public class PauseIcon extends ShapeIcon {

    /**
     * Constructs an icon.
     *
     * @param color the color of the bars.
     */
    public PauseIcon(Color color) {
        super(color);
    }

    @Override
    void fillShape(Graphics graphics, int x, int y) {
        graphics.fillRect(x + 2, y + 1, 3, SIZE - 2);
        graphics.fillRect(x + SIZE - 5, y + 1, 3, SIZE - 2);
    }
}
