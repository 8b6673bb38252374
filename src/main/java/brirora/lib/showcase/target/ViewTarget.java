package brirora.lib.showcase.target;

import android.graphics.Rect;
import android.view.View;

/**
 * Una vista como objetivo. Una vista sin medir (o fuera de la ventana) da un rectángulo vacío.
 */
public class ViewTarget implements Target {

    private final View vista;

    public ViewTarget(View vista) {
        this.vista = vista;
    }

    @Override
    public Rect getBounds() {
        int[] posicion = new int[2];
        vista.getLocationInWindow(posicion);
        return new Rect(posicion[0], posicion[1],
                posicion[0] + vista.getWidth(), posicion[1] + vista.getHeight());
    }
}
