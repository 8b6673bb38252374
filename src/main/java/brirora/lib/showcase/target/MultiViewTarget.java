package brirora.lib.showcase.target;

import android.graphics.Rect;
import android.view.View;

/**
 * Varias vistas como un solo objetivo: la unión de sus límites.
 */
public class MultiViewTarget implements Target {

    private final View[] vistas;

    public MultiViewTarget(View... vistas) {
        this.vistas = vistas;
    }

    @Override
    public Rect getBounds() {
        Rect union = new Rect();
        for (View vista : vistas) {
            if (vista != null) union.union(new ViewTarget(vista).getBounds());
        }
        return union;
    }
}
