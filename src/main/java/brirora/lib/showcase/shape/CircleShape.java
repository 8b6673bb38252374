package brirora.lib.showcase.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Círculo centrado en el objetivo, con el diámetro del lado mayor.
 */
public class CircleShape implements Shape {

    @Override
    public boolean dibujaHueco() {
        return true;
    }

    @Override
    public void addPath(Path path, RectF rect) {
        path.addCircle(rect.centerX(), rect.centerY(),
                Math.max(rect.width(), rect.height()) / 2f, Path.Direction.CW);
    }
}
