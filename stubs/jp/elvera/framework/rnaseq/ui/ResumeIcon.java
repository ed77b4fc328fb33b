// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.ui;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A small "resume" icon: a triangle pointing right.
 */
public class ResumeIcon extends ShapeIcon {

    /**
     * Constructs an icon.
     *
     * @param color the color of the triangle.
     */
    public ResumeIcon(Color color) {
        super(color);
    }

    @Override
    void fillShape(Graphics graphics, int x, int y) {
        graphics.fillPolygon(new int[]{x + 2, x + SIZE - 1, x + 2}, new int[]{y + 1, y + SIZE / 2, y + SIZE - 1}, 3);
    }
}
