/*
 * Robolectric tests of the Drum screen in landscape. Both tests open the screen through
 * abreBateria, record a take between two clicks of recordButton, touch pads either on the kit
 * images or on the 3 by 4 pads view, and check the notes of the new track in touch order.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DrumTest {

    /**
     * Waits for the ready flag first and then drains the executor, so work queued by the screen
     * once it is ready finishes before any touch.
     */
    private Drum abreBateria(MyApplication app) throws Exception {
        Drum d = Robolectric.buildActivity(Drum.class).setup().get();
        Espera.hasta(() -> d.ready);
        Espera.tareas();
        return d;
    }

    @Test
    public void unaTomaTocadaEnLaBateriaQuedaEnElMidiDelProyecto() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Drum d = abreBateria(app);
        int pistasAntes = app.proyecto.dameNumeroPistasTotales();

        d.recordButton.performClick();
        Espera.tareas();
        // charles (hueco 9) y caja (hueco 1), en el centro de su imagen
        for (int hueco : new int[]{9, 1}) {
            View v = d.padViews[hueco];
            PruebaInstrumento.tocaYSuena(app, v, v.getWidth() / 2f, v.getHeight() / 2f);
        }
        d.recordButton.performClick();
        Espera.tareas();

        assertEquals(pistasAntes + 1, app.proyecto.dameNumeroPistasTotales());
        // The order 42, 38 follows the touch order: hole 9 is touched before hole 1.
        assertEquals(Arrays.asList(42, 38), PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void unGolpeEnLosPadsSuenaSuNota() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Drum d = abreBateria(app);
        // Switches to the pads view before recording starts, so the touches below hit padsView.
        d.findViewById(brirora.band.live.rock.R.id.padsButton).performClick();

        d.recordButton.performClick();
        Espera.tareas();
        // pads en 3 filas x 4: el primero (plato, hueco 12) y el segundo de la tercera fila (caja, hueco 1)
        float ancho = d.padsView.getWidth() / 4f, alto = d.padsView.getHeight() / 3f;
        PruebaInstrumento.toca(d.padsView, ancho * 0.5f, alto * 0.5f);
        PruebaInstrumento.toca(d.padsView, ancho * 1.5f, alto * 2.5f);
        d.recordButton.performClick();
        Espera.tareas();

        // Expected in touch order: the first touch is hole 12 and the second is hole 1.
        assertEquals(Arrays.asList(49, 38), PruebaInstrumento.notasDeLaUltimaPista(app));
    }
}
