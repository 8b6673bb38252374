package brirora.lib.showcase.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Sin hueco: la máscara cubre toda la pantalla.
 */
public class NoShape implements Shape {

    @Override
    public boolean dibujaHueco() {
        return false;
    }

    @Override
    public void addPath(Path path, RectF rect) {
    }
}
