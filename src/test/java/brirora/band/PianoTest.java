/*
 * Robolectric tests drive the piano activity on a landscape 800x400 dp screen. A take is recorded
 * by tapping the record button, touching keys or chord cells, and tapping it again, and the notes
 * of the last project track are compared. Other tests check that the pitch wheel returns to centre
 * and that a take works in 2/2. The last test switches instrument through the selector opened from
 * BandActivity, handing each activity result back through receiveResult.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.un4seen.bass.BASSMIDI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidadPiano;
import brirora.lib.bannervip.PantallaVIP;
import brirora.lib.selectorinstrumento.PantallaSelectorInstrumento;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PianoTest {

    /**
     * Sets up the piano, waits on its haResizeado flag and then on pending tasks, because the
     * tests touch keys by the coordinates of their squares.
     */
    private Piano abrePiano(MyApplication app) throws Exception {
        Piano p = Robolectric.buildActivity(Piano.class).setup().get();
        Espera.hasta(() -> p.haResizeado);
        Espera.tareas();
        return p;
    }

    @Test
    public void unaTomaTocadaEnLasTeclasQuedaEnElMidiDelProyecto() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Piano p = abrePiano(app);
        int pistasAntes = app.proyecto.dameNumeroPistasTotales();

        p.botonaGrabadora.performClick();
        Espera.tareas();
        // Do, Mi y el Do# (negra) de la segunda octava
        for (int tecla : new int[]{12, 16, 13}) {
            // The note is key + 24, so 12, 16 and 13 give 36, 40 and 37; the vertical offset is a
            // quarter of the square's d, not half as in the guitar test.
            Cuadrado c = p.miCuadrado[tecla];
            PruebaInstrumento.tocaYSuena(app, p.PianoGrande, c.a + c.c / 2f, c.b + c.d / 4f);
        }
        p.botonaGrabadora.performClick();
        Espera.tareas();

        assertEquals(pistasAntes + 1, app.proyecto.dameNumeroPistasTotales());
        assertEquals(Arrays.asList(36, 40, 37), PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void enUnCompasDeDosMediosLaTomaTambienGraba() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        // Two beats per bar with a half-note beat, set before the piano opens.
        app.ponValoresProyecto(false, 120, 2, 2, 0);
        Piano p = abrePiano(app);
        grabaElDo(p);
        assertEquals(Arrays.asList(36), PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void laRuedaDePitchVuelveAlCentroAlSoltarla() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        Piano p = abrePiano(app);
        View rueda = p.findViewById(R.id.fondoRueda);

        // arriba del todo y soltar: vuelve poco a poco a 8192
        PruebaInstrumento.toca(rueda, rueda.getWidth() / 2f, 0);
        // 300 ms of looper time gives the wheel time to return.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // 8192 is the centre of MIDI's 14-bit pitch-bend range, 0 to 16383; it is read on channel
        // 0 of the app's stream.
        assertEquals(8192, BASSMIDI.BASS_MIDI_StreamGetEvent(PruebaInstrumento.streamToques(app), 0, BASSMIDI.MIDI_EVENT_PITCH));
    }

    @Test
    public void laRejillaDeAcordesTocaLasNotasDelAcorde() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        // Stored before the piano is built; the test then taps p.pita as an 8x8 chord grid.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .edit().putInt("modoPiano", 2).commit();
        Piano p = abrePiano(app);

        p.botonaGrabadora.performClick();
        Espera.tareas();
        // columna 2, fila 5 de la rejilla de 8x8
        float ancho = p.pita.getWidth(), alto = p.pita.getHeight(), cabecera = alto * 0.11f;
        // Centre of column 2, row 5: x is 2.5/8 of the width, y is the header plus 5.5/8 of the
        // rest, so on a 400-pixel-high view y = 44 + 356 * 5.5 / 8 = 288.75.
        PruebaInstrumento.toca(p.pita, ancho * 2.5f / 8, cabecera + (alto - cabecera) * 5.5f / 8);
        p.botonaGrabadora.performClick();
        Espera.tareas();

        List<Integer> esperadas = new ArrayList<>();
        // The chord helper returns notes on the same scale as keys, so each one is shifted by 24,
        // as single keys are.
        for (int n : ClaseUtilidadPiano.dameArrayNotasAcordes(2, 5, p.acorde_base)) esperadas.add(n + 24);
        assertEquals(esperadas, PruebaInstrumento.notasDeLaUltimaPista(app));
    }

    @Test
    public void cambiarDeInstrumentoCambiaElSonidoYUnVipSinPremiumLlegaABandActivity() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        // The piano starts with pack 1 saved.
        app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit().putInt("pack_guardado_piano", 1).commit();
        BandActivity band = Robolectric.buildActivity(BandActivity.class).setup().get();
        Espera.hasta(() -> band.interfazLista);
        band.botonPiano.performClick();
        // BandActivity's start of the piano is read from its shadow and then built as a real
        // activity with the same intent.
        ShadowActivity.IntentForResult alPiano = shadowOf(band).getNextStartedActivityForResult();
        ActivityController<Piano> controlador = Robolectric.buildActivity(Piano.class, alPiano.intent).setup();
        Piano p = controlador.get();
        Espera.hasta(() -> p.haResizeado);
        Espera.tareas();

        // del organo (pack 1) al piano de cola (libre y sin video, pack 0): el piano lo carga al volver
        // y una toma queda con ese instrumento
        eligeEnElSelector(p, 300);
        // The new sound is loaded on resume, so the take below is recorded only after it.
        controlador.pause().resume();
        Espera.tareas();
        grabaElDo(p);
        assertEquals(0, p.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("pack_guardado_piano", 1));
        // The saved pack is now 0 and the take's track uses instrument 10.
        assertEquals(10, app.proyecto.damePista(app.proyecto.dameNumeroPistasTotales() - 1).getInstrumento());

        // sintetizador (VIP) sin premium: el piano se cierra pidiendo el cartel VIP
        eligeEnElSelector(p, 302);
        // Without premium, choosing 302 finishes the piano instead of loading a sound.
        assertTrue(p.isFinishing());
        // The piano's result is handed to BandActivity, which has to answer by starting
        // PantallaVIP.
        shadowOf(band).receiveResult(alPiano.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(PantallaVIP.class.getName(), shadowOf(band).getNextStartedActivity().getComponent().getClassName());
    }

    // Una toma con el Do de la segunda octava.
    private static void grabaElDo(Piano p) throws Exception {
        p.botonaGrabadora.performClick();
        Espera.tareas();
        Cuadrado c = p.miCuadrado[12];
        PruebaInstrumento.toca(p.PianoGrande, c.a + c.c / 2f, c.b + c.d / 4f);
        p.botonaGrabadora.performClick();
        Espera.tareas();
    }

    private static void eligeEnElSelector(Piano p, int idSelector) {
        p.botonPiano.performClick();
        ShadowActivity.IntentForResult abierta = shadowOf(p).getNextStartedActivityForResult();
        // 358 is the request code the piano uses for the selector; any other screen fails the test
        // here.
        assertEquals(358, abierta.requestCode);
        PantallaSelectorInstrumento selector =
                Robolectric.buildActivity(PantallaSelectorInstrumento.class, abierta.intent).setup().get();
        selector.findViewById(idSelector).performClick();
        // The selector's result is handed back to the piano through receiveResult.
        shadowOf(p).receiveResult(abierta.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }
}
