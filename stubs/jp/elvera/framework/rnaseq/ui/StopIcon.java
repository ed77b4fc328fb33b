// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A small "stop" icon: a square.
 */
public class StopIcon extends ShapeIcon {

    /**
     * Constructs an icon.
     *
     * @param color the color of the square.
     */
    public StopIcon(Color color) {
        super(color);
    }

    @Override
    void fillShape(Graphics graphics, int x, int y) {
        graphics.fillRect(x + 2, y + 2, SIZE - 4, SIZE - 4);
    }
}
