/*
 * Cuts an oval hole in the mask, using the ellipse inscribed in the target rect, so a wide target
 * gives a wide oval.
 */
package brirora.lib.showcase.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Óvalo inscrito en el rectángulo del objetivo.
 */
public class OvalShape implements Shape {

    @Override
    public boolean dibujaHueco() {
        return true;
    }

    @Override
    public void addPath(Path path, RectF rect) {
        path.addOval(rect, Path.Direction.CW);
    }
}
