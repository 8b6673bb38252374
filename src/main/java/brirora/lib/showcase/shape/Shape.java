package brirora.lib.showcase.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Forma del hueco que el showcase abre en la máscara alrededor del objetivo.
 */
public interface Shape {

    /** false si la forma no abre hueco (sólo máscara y texto). */
    boolean dibujaHueco();

    /** Añade a path el contorno de la forma ajustada a rect (objetivo más margen). */
    void addPath(Path path, RectF rect);
}
