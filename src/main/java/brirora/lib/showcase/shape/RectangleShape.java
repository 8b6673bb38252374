/*
 * Cuts a rounded-rectangle hole matching the target rect, with the corner radius given in pixels.
 */
package brirora.lib.showcase.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Rectángulo con esquinas redondeadas de radio fijo en píxeles.
 */
public class RectangleShape implements Shape {

    private final int radio;

    public RectangleShape(int radioPx) {
        this.radio = radioPx;
    }

    @Override
    public boolean dibujaHueco() {
        return true;
    }

    @Override
    public void addPath(Path path, RectF rect) {
        // The same radius on both axes gives circular corners, and a radius of 0 gives square
        // ones.
        path.addRoundRect(rect, radio, radio, Path.Direction.CW);
    }
}
