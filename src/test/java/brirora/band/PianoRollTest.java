/*
 * Checks that a note drawn in the piano roll is saved to the project's MIDI file. A rhythm take
 * from the first pattern in the bundled patrones.json fills project track 0, and the piano roll
 * opens on that track. The add-note button is found by content description, and a tap on the view
 * creates the selected note. After pause, the file must hold one more NoteOn, at the pitch and
 * tick of that note.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import brirora.band.live.rock.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PianoRollTest {

    /** NoteOn (altura@tick) de la pista 0 del proyecto, que es la pista 1 del fichero. */
    private static List<String> notasDeLaPista(MyApplication app) throws Exception {
        // Read with javax.sound.midi, a different parser from the one the app writes with.
        Track pista = MidiSystem.getSequence(new File(app.getFilesDir(), "prueba.mid")).getTracks()[1];
        List<String> notas = new ArrayList<>();
        for (int i = 0; i < pista.size(); i++) {
            if (!(pista.get(i).getMessage() instanceof ShortMessage)) continue;
            ShortMessage m = (ShortMessage) pista.get(i).getMessage();
            // Each entry reads pitch@tick; a NoteOn with velocity 0 is skipped as a note-off.
            if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) notas.add(m.getData1() + "@" + pista.get(i).getTick());
        }
        return notas;
    }

    @Test
    public void unaNotaAnadidaYGuardadaQuedaEnElMidi() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        // una pista de ritmo como la que deja la caja de ritmos
        PatronRitmo patron = PatronRitmo.listaDeJson(
                new String(app.getAssets().open("ritmos/patrones.json").readAllBytes())).get(0);
        // Queued on the app's executor and then awaited through Espera.tareas.
        app.ejecutaTask(() -> app.grabaPatronComoToma(patron, null, 1, null));
        Espera.tareas();

        // Counted before the edit, because the pattern's own notes stay in the track.
        int antes = notasDeLaPista(app).size();

        Intent abre = new Intent(app, PianoRoll.class).putExtra(PianoRoll.EXTRA_PISTA, 0);
        ActivityController<PianoRoll> controlador = Robolectric.buildActivity(PianoRoll.class, abre).setup();
        Espera.tareas();
        View raiz = controlador.get().getWindow().getDecorView();
        VistaPianoRoll rollo = Espera.primera(raiz, VistaPianoRoll.class);
        ArrayList<View> anadir = new ArrayList<>();
        // The button is matched by its content description, not by its id.
        raiz.findViewsWithText(anadir, controlador.get().getString(R.string.add_note), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        anadir.get(0).performClick();
        // Taps at 70 % of the width and 60 % of the height; the expected pitch and tick are read
        // from the selected note, not worked out from the tap.
        PruebaInstrumento.toca(rollo, rollo.getWidth() * 0.7f, rollo.getHeight() * 0.6f);
        VistaPianoRoll.Nota nueva = rollo.dameElegida();
        assertNotNull(nueva);
        // The pause has to save the edit, so the file is read only after it.
        controlador.pause();
        Espera.tareas();

        List<String> notas = notasDeLaPista(app);
        assertEquals(antes + 1, notas.size());
        assertTrue(notas.toString(), notas.contains(nueva.altura + "@" + nueva.tick));
    }
}
