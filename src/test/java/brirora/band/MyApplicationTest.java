/*
 * Exercises MyApplication as Robolectric builds it, without any activity. Each test starts from a
 * new project named prueba with the piano sound loaded, records takes through tocaNota, paraNota
 * and grabaArchivoMidi, and reads prueba.mid back from the files directory to check tracks, notes
 * and ticks. The helpers keep a fixed order: iniciaArchivoMidi opens a take, keys are pressed and
 * released, grabaArchivoMidi closes it, and esperaEjecutor waits for work queued on the app's
 * executor before the file is read. Other tests cover the count-in callback, MIDI and WAV export,
 * and loop points.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** MyApplication tal como Robolectric la crea desde el manifiesto (onCreate sobre los stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private MyApplication app;

    @Before
    public void proyectoDePiano() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.creaProyecto("prueba");
        app.ponValoresProyecto(false, 120, 4, 4, 0);   // sin metrónomo ni cuenta previa
        app.inicializaBass();                           // como al abrir un instrumento
        app.cargaFuenteToques(1, 0, true);              // piano
    }

    @Test
    public void arrancaYElProyectoSeGuardaYSeVuelveACargar() throws Exception {
        assertNotNull(app.midi);                        // onCreate ha iniciado la librería MIDI
        // Key 36 plays note 60 on the piano.
        graba(36);
        app.guardaProyectoDesdeApp();
        esperaEjecutor();
        // After porProyectoNull, cargaProyecto has to rebuild the project from what was saved.
        app.porProyectoNull();
        assertTrue(app.cargaProyecto("prueba"));
        assertEquals(120, app.dameBPM());
        assertEquals(1, app.proyecto.dameNumeroPistasMidi());
    }

    @Test
    public void laTomaQuedaComoPistaNuevaConSusNotasYLaVaciaNoDejaPista() throws Exception {
        // Track 0 is the base track and track 1 an existing track, so the new take should land as
        // track 2.
        MidiFile previo = new MidiFile(480);            // un .mid con su pista base y una pista
        previo.addTrack(new MidiTrack());
        previo.addTrack(new MidiTrack());
        previo.writeToFile(new File(app.getFilesDir(), "prueba.mid"));
        app.iniciaArchivoMidi();
        app.tocaNota(1, 36);                            // piano: tecla + 24 = nota 60
        // Holds key 36 for 250 ms of wall-clock time, which sets how long note 60 lasts.
        Thread.sleep(250);
        app.paraNota(1, 36);
        // Key 40 is pressed and released at once; only its presence as note 64 is checked.
        app.tocaNota(1, 40);
        app.paraNota(1, 40);
        app.grabaArchivoMidi();                         // sin pista elegida: pista nueva
        MidiTrack toma = leeMid().getTracks().get(2);
        long inicio = tick(toma, NoteOn.class, 60), fin = tick(toma, NoteOff.class, 60);
        assertTrue(inicio < 100);
        // 250 ms a 120 bpm y 480 ticks por negra son 240 ticks
        assertTrue(fin - inicio >= 200 && fin - inicio < 400);
        assertTrue(notas(toma).contains(64));
        // The file now has three tracks, yet the project counts one MIDI track: the new take.
        assertEquals(1, app.proyecto.dameNumeroPistasMidi());

        app.iniciaArchivoMidi();
        // A new take with nothing played counts zero recorded keys.
        assertEquals(0, app.dimeNumeroTeclasGrabadas());
        app.cierraTomaVacia();
        // After cierraTomaVacia the file still has three tracks, so the empty take wrote nothing.
        assertEquals(3, leeMid().getTracks().size());
        assertEquals(1, app.proyecto.dameNumeroPistasMidi());
    }

    @Test
    public void laSegundaTomaSeFundeEnLaPistaElegida() throws Exception {
        graba(36);
        // Project track 0 is file track 1, the one after the base track.
        app.ponPistaFusion(0);
        graba(40);
        MidiFile mid = leeMid();
        // The merge adds no track: the file keeps the base track plus one, and that one holds both
        // 60 and 64.
        assertEquals(2, mid.getTracks().size());
        assertTrue(notas(mid.getTracks().get(1)).contains(60));
        assertTrue(notas(mid.getTracks().get(1)).contains(64));
        assertEquals(1, app.proyecto.dameNumeroPistasMidi());
    }

    @Test
    public void elPatronDeRitmoGuardadoComoTomaEscribeSusGolpes() throws Exception {
        // Records the kick pattern over two repetitions and collects the tick of each NoteOn for
        // note 36.
        grabaPatron();
        List<Long> golpes = new ArrayList<>();
        for (MidiEvent ev : leeMid().getTracks().get(1).getEvents())
            if (ev instanceof NoteOn && ((NoteOn) ev).getNoteValue() == 36) golpes.add(ev.getTick());
        // cuatro negras por compás, dos compases
        assertEquals(List.of(0L, 480L, 960L, 1440L, 1920L, 2400L, 2880L, 3360L), golpes);
    }

    @Test
    public void laCuentaPreviaAvisaAntesDeQueEmpieceLaToma() throws Exception {
        // Metronome on, 240 bpm, one beat per bar and one bar of count-in, so the count-in lasts
        // 60 / 240 = 0.25 s.
        app.ponValoresProyecto(true, 240, 1, 4, 1);   // un compás de un pulso: 0,25 s
        app.creaStreamToques();
        boolean[] avisado = {false};
        // The flag sits in a one-element array because a lambda can only capture effectively final
        // locals.
        app.setCountInListener(() -> avisado[0] = true);
        assertTrue(app.hayCountIn());
        app.iniciaArchivoMidi();
        app.tocaNota(1, 36);                            // durante la cuenta no se graba
        assertEquals(0, app.dimeNumeroTeclasGrabadas());
        long limite = System.currentTimeMillis() + 5000;
        // Polls for at most 5 s and idles the main looper on each pass, so anything posted to it
        // can run.
        while (!avisado[0] && System.currentTimeMillis() < limite) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(avisado[0]);
        // Once the warning has fired the count-in must be over, and the same key now counts as
        // recorded.
        assertFalse(app.estaEnCuentaPrevia());
        app.tocaNota(1, 36);
        assertEquals(1, app.dimeNumeroTeclasGrabadas());
    }

    @Test
    public void exportaElMidiYUnAudioDeLaDuracionDelProyecto() throws Exception {
        grabaPatron();                                  // dos compases: 4 s a 120 bpm
        // exportaMidi writes prueba.mid to the public Music directory, where it is read back
        // below.
        assertTrue(app.exportaMidi("prueba"));
        File musica = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        List<Integer> exportadas = new ArrayList<>();
        for (MidiTrack pista : new MidiFile(new File(musica, "prueba.mid")).getTracks()) exportadas.addAll(notas(pista));
        // The eight hits of the pattern are every note in the export.
        assertEquals(8, exportadas.size());

        File wav = new File(app.getFilesDir(), "mezcla.wav");
        // Runs in the background; dameProgreso is polled until it reaches 100, for at most 10 s.
        app.comprimeAudio("prueba", 3, wav.getPath());
        long limite = System.currentTimeMillis() + 10000;
        while (app.dameProgreso() < 100 && System.currentTimeMillis() < limite) Thread.sleep(20);
        assertEquals(100, app.dameProgreso());
        // el último evento del .mid a 120 bpm y 480 ticks por negra; WAV de 48 kHz, 16 bits, estéreo
        long ultimo = 0;
        for (MidiTrack pista : leeMid().getTracks()) ultimo = Math.max(ultimo, pista.getEvents().last().getTick());
        // The audio length in seconds must match the last tick within 0.1 s: 960 ticks per second
        // at 120 bpm and 480 per quarter, and 48000 frames of 4 bytes after a 44-byte header, so
        // 3840 ticks is 4 s or 768000 data bytes.
        assertEquals(ultimo / 960.0, (wav.length() - 44) / (48000.0 * 4), 0.1);
    }

    @Test
    public void elBuclePuestoConPonBucleSeVeConHayBucle() {
        assertFalse(app.hayBucle());
        // Sets the loop points 2.0 and 6.0 with the flag on; hayBucle then reports a loop and
        // dameBucleA returns the first point.
        app.ponBucle(2.0, 6.0, true);
        assertTrue(app.hayBucle());
        assertEquals(2.0, app.dameBucleA(), 1e-9);
    }

    /**
     * Each key is pressed and released at once, so only the pitch of the notes is meaningful, not
     * their length.
     */
    private void graba(int... teclas) throws Exception {
        app.iniciaArchivoMidi();
        for (int tecla : teclas) {
            app.tocaNota(1, tecla);
            app.paraNota(1, tecla);
        }
        app.grabaArchivoMidi();
        esperaEjecutor();
    }

    private void grabaPatron() throws Exception {
        PatronRitmo patron = new PatronRitmo();
        // Kick hits on steps 0, 4, 8 and 12 of 16, with velocities 100 and 90; at 120 ticks per
        // step they fall on each quarter: 0, 480, 960 and 1440.
        patron.filas.add(new PatronRitmo.Fila(36, new byte[]{100, 0, 0, 0, 90, 0, 0, 0, 100, 0, 0, 0, 90, 0, 0, 0}));
        // Two repetitions give the eight hits the tests expect, the second bar 1920 ticks after
        // the first.
        app.grabaPatronComoToma(patron, null, 2, null);
        // Idles the main looper, then drains the executor, before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        esperaEjecutor();
    }

    private void esperaEjecutor() throws InterruptedException {
        // A one-count latch released by a task queued on the app's executor; the await fails the
        // test if that task has not run within 5 s.
        CountDownLatch hecho = new CountDownLatch(1);
        app.ejecutaTask(hecho::countDown);
        assertTrue(hecho.await(5, TimeUnit.SECONDS));
    }

    private MidiFile leeMid() throws Exception {
        return new MidiFile(new File(app.getFilesDir(), "prueba.mid"));
    }

    /**
     * Returns the tick of the first event of the given class with that pitch, or -1 if there is
     * none; the NoteOff cast is reached only when the event is not a NoteOn.
     */
    private static long tick(MidiTrack pista, Class<?> tipo, int nota) {
        for (MidiEvent ev : pista.getEvents()) {
            if (tipo.isInstance(ev) && (ev instanceof NoteOn ? ((NoteOn) ev).getNoteValue() : ((NoteOff) ev).getNoteValue()) == nota)
                return ev.getTick();
        }
        return -1;
    }

    /**
     * A NoteOn with velocity 0 acts as a note-off in MIDI, so only positive velocities count as
     * notes.
     */
    private static List<Integer> notas(MidiTrack pista) {
        List<Integer> notas = new ArrayList<>();
        for (MidiEvent ev : pista.getEvents())
            if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0) notas.add(((NoteOn) ev).getNoteValue());
        return notas;
    }
}
