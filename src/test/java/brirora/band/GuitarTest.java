/*
 * Robolectric tests drive the guitar activity on a landscape 800x400 dp screen. Each test opens a
 * new project, taps the record button to start a take, plays on the neck or a chord button, and
 * taps record again. It then checks the project's track count and the notes of its last track. An
 * empty take must show the no_sound toast and leave the track count as it was, and the last test
 * works on a MidiTrack directly with no activity.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.NoteOn;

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
import org.robolectric.shadows.ShadowToast;

import brirora.band.live.rock.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GuitarTest {

    /**
     * Builds the guitar activity and runs it through setup, passes Espera a condition on its listo
     * flag, and lets pending tasks run, so every test starts from a guitar that is ready; the app
     * argument is not used here.
     */
    private Guitar abreGuitarra(MyApplication app) throws Exception {
        Guitar g = Robolectric.buildActivity(Guitar.class).setup().get();
        Espera.hasta(() -> g.listo);
        Espera.tareas();
        return g;
    }

    @Test
    public void unaTomaTocadaEnElMastilQuedaEnElMidiDelProyecto() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Guitar g = abreGuitarra(app);
        int pistasAntes = app.proyecto.dameNumeroPistasTotales();

        g.botonGrabar.performClick();
        Espera.tareas();
        // cuerda 0 traste 3, cuerda 1 traste 5, cuerda 3 traste 2
        for (int tecla : new int[]{3, 30, 77}) {
            // Keys index the fret squares 25 to a string, so 30 is 1 * 25 + 5 and 77 is 3 * 25 +
            // 2; with open strings 40, 45 and 55 (see aire below) these sound 43, 50 and 57.
            Cuadrado c = g.cuadradosTraste[tecla];
            PruebaInstrumento.tocaYSuena(app, g.contenedorMastil, c.a + c.c / 2f, c.b + c.d / 2f);
        }
        g.botonGrabar.performClick();
        Espera.tareas();

        // The take adds exactly one track, and its notes come out in the order they were played.
        assertEquals(pistasAntes + 1, app.proyecto.dameNumeroPistasTotales());
        assertEquals(Arrays.asList(43, 50, 57), PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void unaTomaSinNotasAvisaYNoAnadeNada() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Guitar g = abreGuitarra(app);
        int pistasAntes = app.proyecto.dameNumeroPistasTotales();

        g.botonGrabar.performClick();
        Espera.tareas();
        g.botonGrabar.performClick();
        Espera.tareas();

        // With nothing played between the two clicks, the latest toast must be no_sound and no
        // track is added.
        assertEquals(g.getString(R.string.no_sound), ShadowToast.getTextOfLatestToast());
        assertEquals(pistasAntes, app.proyecto.dameNumeroPistasTotales());
    }

    @Test
    public void unBotonDeAcordeRasgueadoSuenaLasCuerdasDeEseAcorde() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        // Written to Preferencias before the activity is built; the rest of the test relies on
        // this mode for telas and the rasgueo column.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .edit().putInt("modoGuitarra", 2).commit();
        Guitar g = abreGuitarra(app);

        g.botonGrabar.performClick();
        Espera.tareas();
        // Index 2 is the same one passed to dameAcordeCuerdas below to build the expected notes.
        g.telas[2].performClick();
        // boton de rasgueo hacia abajo: todas las cuerdas
        g.rasgueo.columna.getChildAt(0).performClick();
        // Lets 300 ms of main-looper time pass before the take is stopped, so work posted by the
        // strum can run.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        g.botonGrabar.performClick();
        Espera.tareas();

        int[] aire = {40, 45, 50, 55, 59, 64};
        int[] trastes = g.dameAcordeCuerdas(2);
        List<Integer> esperadas = new ArrayList<>();
        // A fret of -1 leaves that string out; every other string sounds its open note plus the
        // fret, so fret 2 on string 1 gives 45 + 2 = 47.
        for (int c = 0; c < 6; c++) if (trastes[c] != -1) esperadas.add(aire[c] + trastes[c]);
        // Ensures the chord has at least three sounding strings, so the comparison covers a real
        // chord.
        assertTrue(esperadas.size() >= 3);
        assertEquals(esperadas, PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void compactarUnaTomaPorCuerdasLaCopiaSinCambiarLaDeOrigen() {
        MidiTrack toma = new MidiTrack();
        toma.insertEvent(new NoteOn(0, 3, 60, 100));
        // The source holds one NoteOn on channel 3; compacta must return a copy on channel 2 and
        // leave the source on channel 3.
        MidiTrack compactada = CanalesPorCuerda.compacta(toma, new int[]{2, 3}, 2, 25);
        assertEquals("[2]", CanalesPorCuerda.canalesDe(compactada).toString());
        assertEquals("[3]", CanalesPorCuerda.canalesDe(toma).toString());
    }
}
