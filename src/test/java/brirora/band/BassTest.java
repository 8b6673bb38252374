/*
 * Robolectric tests of the Bass screen in a landscape 800x400 dp layout. Each test starts from a
 * new project, waits for the screen's layoutReady flag and for the app executor to drain, records
 * a take by toggling recordToggle around touches or button clicks, and then checks the notes
 * written to the last track. The first test also checks that exactly one track was added. The
 * second test stores 2 under modoBajo before building the activity, then expects the strum column
 * to be visible and the recorded notes to match chord 1.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class BassTest {

    @Test
    public void unaTomaTocadaEnElMastilQuedaEnElMidiDelProyecto() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Bass b = Robolectric.buildActivity(Bass.class).setup().get();
        Espera.hasta(() -> b.layoutReady);
        Espera.tareas();
        // The baseline is taken only after the startup tasks have drained, so the later +1
        // compares against a settled count.
        int pistasAntes = app.proyecto.dameNumeroPistasTotales();

        b.recordToggle.performClick();
        Espera.tareas();
        // cuerda 0 traste 3, cuerda 2 traste 0, cuerda 3 traste 7
        for (int tecla : new int[]{3, 50, 82}) {
            Cuadrado c = b.keyCells[tecla];
            PruebaInstrumento.tocaYSuena(app, b.pianoLayout, c.a + c.c / 2f, c.b + c.d / 2f);
        }
        b.recordToggle.performClick();
        Espera.tareas();

        assertEquals(pistasAntes + 1, app.proyecto.dameNumeroPistasTotales());
        // Worked from the open-string pitches 40, 45, 50, 55 used in the chord test: string 0 fret
        // 3 gives 43, string 2 fret 0 gives 50, and string 3 fret 7 gives 62, in touch order.
        assertEquals(Arrays.asList(43, 50, 62), PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void enModoAcordesLaColumnaDeRasgueoSeVeYTocaElAcorde() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .edit().putInt("modoBajo", 2).commit();
        Bass b = Robolectric.buildActivity(Bass.class).setup().get();
        Espera.hasta(() -> b.layoutReady);
        Espera.tareas();
        assertTrue(b.strumButtons.columna.isShown());

        b.recordToggle.performClick();
        Espera.tareas();
        b.chordButtons[1].performClick();
        b.strumButtons.columna.getChildAt(0).performClick();
        // Advances the main looper's clock by 300 ms, so any delayed main-thread work from the
        // strum click runs before recording is switched off.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        b.recordToggle.performClick();
        Espera.tareas();

        int[] aire = {40, 45, 50, 55};
        int[] trastes = b.chordFretsFor(1);
        List<Integer> esperadas = new ArrayList<>();
        // Each expected note is the open-string pitch plus the fret, and strings with fret -1 are
        // skipped, in string order. For example, frets {-1, 0, 2, 2} would give 45, 52, 57.
        for (int c = 0; c < 4; c++) if (trastes[c] != -1) esperadas.add(aire[c] + trastes[c]);
        assertEquals(esperadas, PruebaInstrumento.notasDeLaUltimaPista(app));
    }
}
