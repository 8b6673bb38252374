package brirora.lib.showcase.target;

import android.graphics.Rect;

/**
 * Lo que el showcase señala.
 */
public interface Target {

    /** Sin objetivo: rectángulo vacío. */
    Target NONE = Rect::new;

    /** Límites en coordenadas de ventana; cada llamada devuelve un Rect nuevo que se puede modificar. */
    Rect getBounds();
}
