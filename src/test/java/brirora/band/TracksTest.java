/*
 * Operates the tracks screen under Robolectric on a project with two piano takes recorded through
 * the application's MIDI capture. The tests click rows, dialogs and menus, then check three
 * places: the project model, the saved .mid file read back with MidiFile, and files exported to
 * public storage. In the .mid file, track 0 holds the tempo events and project track n is file
 * track n + 1. Saving is done on the application executor, so helpers queue a marker task and wait
 * for it before reading files. Dialog helpers always idle the main looper before taking the latest
 * dialog.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Tempo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** La pantalla de pistas manejada como un usuario, sobre un proyecto con dos tomas de piano. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    private MyApplication app;
    private Tracks tracks;

    @Before
    public void proyectoConDosTomas() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.creaProyecto("prueba");
        app.ponValoresProyecto(false, 120, 4, 4, 0);
        app.inicializaBass();                           // como al abrir un instrumento
        app.cargaFuenteToques(1, 0, true);              // piano: tecla + 24
        graba(700, 36, 40);                             // pista 0: notas 60 (~0 s) y 64 (~0,7 s)
        graba(0, 43);                                   // pista 1: nota 67
        // Built only after both takes are saved, so the list starts with exactly two rows.
        tracks = Robolectric.buildActivity(Tracks.class).setup().get();
    }

    @Test
    public void sinProyectoVuelveConOk() {
        // With no project loaded, the screen finishes during setup and returns RESULT_OK instead
        // of showing an empty list.
        app.porProyectoNull();
        ActivityController<Tracks> c = Robolectric.buildActivity(Tracks.class).setup();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void listaLasPistasYMuteYSoloLleganALaMezcla() {
        ViewGroup lista = tracks.findViewById(R.id.listaPistas);
        // One row per take recorded in setup.
        assertEquals(2, lista.getChildCount());
        controles(0).getChildAt(0).performClick();      // M de la pista 0
        controles(1).getChildAt(1).performClick();      // S de la pista 1
        assertTrue(app.proyecto.isTrackMute(0));
        assertTrue(app.proyecto.isTrackSolo(1) && app.proyecto.hayAlgunSolo());
        // Pressing S again clears the only solo, so hayAlgunSolo turns false.
        controles(1).getChildAt(1).performClick();
        assertFalse(app.proyecto.hayAlgunSolo());
    }

    @Test
    public void playMueveElCursorYIrALoColoca() throws Exception {
        TextView minutero = tracks.findViewById(R.id.textoMinutero);
        // The play cursor is the last child of a track's section line.
        View cursor = linea(0).getChildAt(linea(0).getChildCount() - 1);
        tracks.findViewById(R.id.playTrack).performClick();
        // Playback advances on real time, so the test sleeps 1.2 s, then idles so the cursor and
        // clock updates posted meanwhile are applied; 1.2 s is shown as 00:01.
        Thread.sleep(1200);
        idle();
        assertTrue(cursor.getTranslationX() > 0);
        assertEquals("00:01", minutero.getText().toString());
        // A second click stops playback before the jump is set.
        tracks.findViewById(R.id.playTrack).performClick();

        // ir a: compás 2, pulso 1 = 2 s a 120 bpm en 4/4
        tracks.findViewById(R.id.cajaTimer).performClick();
        AlertDialog irA = dialogo();
        // Measure mode turns bar and beat into a time position.
        irA.findViewById(R.id.rbMeasures).performClick();
        ((EditText) irA.findViewById(R.id.inputBar)).setText("2");
        ((EditText) irA.findViewById(R.id.inputBeat)).setText("1");
        irA.findViewById(R.id.btnOk).performClick();
        // Bar 2, beat 1 is one whole 4/4 bar from the start: 4 beats of 0.5 s at 120 bpm gives 2.0
        // s.
        assertEquals(2.0, app.damePuntoDeGrabacion(), 1e-9);
        assertEquals("00:02", minutero.getText().toString());
    }

    @Test
    public void bpmNuevoEnElMidiYElProyectoYBucleEnLaApp() throws Exception {
        tracks.findViewById(R.id.cajaBPM).performClick();
        AlertDialog bpm = dialogo();
        // The BPM dialog's input field is found by walking its view tree.
        EditText campo = buscaEditText(bpm.getWindow().getDecorView());
        campo.setText("100");
        bpm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100, app.proyecto.getBpmProyecto());
        // Every tempo event in file track 0 must now say 100 bpm, not only the project value.
        for (MidiEvent ev : leeMid().getTracks().get(0).getEvents())
            if (ev instanceof Tempo) assertEquals(100f, ((Tempo) ev).getBpm(), 0.01f);

        // The loop button sets a section on the application from 0 to four bars, using the bar
        // length the application reports after the tempo change.
        tracks.findViewById(R.id.botonBucle).performClick();
        assertTrue(app.hayTramoBucle());
        assertEquals(0.0, app.dameBucleA(), 1e-6);
        assertEquals(4 * app.dameSegundosCompas(), app.dameBucleB(), 1e-6);
    }

    @Test
    public void borrarPartirMoverYCuantizarSecciones() throws Exception {
        // partir la toma 0 en el pulso 2 (0,5 s): 60 y 64 quedan en secciones distintas
        irACompas(1, 2);
        // Option 1 of the section menu splits at the position set just before, 0.5 s in, between
        // notes 60 and 64.
        seccion(0, 0).performClick();
        elige(1);
        // File track 1 holds project track 0; after the split the test expects two note-0 NoteOff
        // events there and counts them as the section markers.
        assertEquals(2, separadores(leeMid().getTracks().get(1)));
        // mover la toma de la pista 1 al pulso 3 (1 s = 960 ticks)
        irACompas(1, 3);
        seccion(1, 0).performClick();
        elige(3);
        // Beat 3 of bar 1 is two beats in: at 120 bpm and 480 ticks per quarter that is 2 × 480 =
        // 960 ticks, where note 67 must now start.
        assertEquals(960, tickNota(leeMid().getTracks().get(2), 67));
        // cuantizar a 1/16 (la rejilla por defecto) la segunda seccion de la pista 0
        seccion(0, 1).performClick();
        // Option 9 opens the quantize dialog, and its positive button accepts the grid it shows.
        elige(9);
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A 1/16 step is 480 / 4 = 120 ticks, so a quantized start of note 64 is a multiple of
        // 120.
        assertEquals(0, tickNota(leeMid().getTracks().get(1), 64) % 120);
        // borrar la seccion de la pista 1
        seccion(1, 0).performClick();
        elige(0);
        // tickNota returns -1 when no sounding NoteOn of 67 is left, which shows the section was
        // removed from the file.
        assertEquals(-1, tickNota(leeMid().getTracks().get(2), 67));
    }

    @Test
    public void duplicaYBorraUnaPista() throws Exception {
        // The track menu button is the fourth child of a row's controls.
        menuPista(0);
        elige(1);                                       // duplicar
        assertEquals(3, app.proyecto.dameNumeroPistasTotales());
        // The file keeps one track more than the project: the tempo track plus three takes.
        assertEquals(4, leeMid().getTracks().size());
        menuPista(2);
        elige(0);                                       // borrar la de la nota 67
        assertEquals(2, app.proyecto.dameNumeroPistasTotales());
        assertEquals(3, leeMid().getTracks().size());
        // After the delete, file track 2 holds the copy of take 0, so note 67 must be absent.
        assertEquals(-1, tickNota(leeMid().getTracks().get(2), 67));
        assertEquals(2, ((ViewGroup) tracks.findViewById(R.id.listaPistas)).getChildCount());
    }

    @Test
    public void grabarDesdePistasEnUnaPistaNueva() throws Exception {
        // The rec button asks where to record; option 1 picks a new track and the next list picks
        // the instrument.
        tracks.findViewById(R.id.recTrack).performClick();
        elige(1);                                       // la ultima toma quedo armada: pista nueva
        elige(1);                                       // piano
        Intent toma = shadowOf(tracks).getNextStartedActivity();
        assertEquals(Piano.class.getName(), toma.getComponent().getClassName());
        // Both extras tell the instrument it was opened from this screen for a new track.
        assertTrue(toma.getBooleanExtra("desde_tracks", false) && toma.getBooleanExtra("toma_pista_nueva", false));
        assertTrue(app.enModoToma());
        // el instrumento graba su toma y vuelve
        tracks.onPause();
        graba(0, 48);
        tracks.onResume();
        assertEquals(3, ((ViewGroup) tracks.findViewById(R.id.listaPistas)).getChildCount());
        assertFalse(app.enModoToma());
    }

    @Test
    public void laEcualizacionDeLaRejillaDeEfectosSeGuarda() throws Exception {
        // The effects grid dialog's EQ button starts the equalizer, which is then built from that
        // intent.
        tracks.findViewById(R.id.fxButton).performClick();
        dialogo().findViewById(R.id.btnEQ).performClick();
        Intent eq = shadowOf(tracks).getNextStartedActivity();
        Ecualizador pantalla = Robolectric.buildActivity(Ecualizador.class, eq).setup().get();
        SeekBar banda = pantalla.findViewById(R.id.mySeekBar00);
        banda.setProgress(15);
        // As with the metronome bar, the release callback is called by hand because setProgress
        // does not trigger it.
        shadowOf(banda).getOnSeekBarChangeListener().onStopTrackingTouch(banda);
        pantalla.findViewById(R.id.botonOk).performClick();
        // Waits for the save queued by the OK button before the project is reloaded.
        esperaEjecutor();
        app.porProyectoNull();
        // Dropping and reloading the project from disk shows the band was stored; progress 15 is
        // expected back as band value 5.
        assertTrue(app.cargaProyecto("prueba"));
        assertEquals(5, app.proyecto.getBandasEq()[0]);
    }

    @Test
    public void exportaMidiMp3YStems() throws Exception {
        // MIDI and MP3 exports are read from the public Music directory, and stems from Download.
        File musica = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        exporta(5);                                     // MIDI
        List<Integer> notas = new ArrayList<>();
        for (MidiTrack pista : new MidiFile(new File(musica, "prueba.mid")).getTracks())
            for (MidiEvent ev : pista.getEvents()) if (ev instanceof NoteOn) notas.add(((NoteOn) ev).getNoteValue());
        assertTrue(notas.containsAll(List.of(60, 64, 67)));

        // The last tick of any track turned into seconds: at 120 bpm and 480 ticks per quarter,
        // 960 ticks make one second.
        double segundos = ultimoTick() / 960.0;         // 120 bpm, 480 ticks por negra
        exporta(1);                                     // MP3 (el codificador sustituto escribe WAV)
        // The file length minus the 44-byte WAV header, at 192000 bytes per second, must match
        // that duration within 0.1 s.
        assertEquals(segundos, (new File(musica, "prueba.mp3").length() - 44) / 192000.0, 0.1);
        exporta(6);                                     // stems, uno por pista
        File[] stems = new File(Environment.getExternalStorageDirectory(), "Download")
                .listFiles((d, n) -> n.startsWith("prueba_") && n.endsWith(".mp3"));
        // One stem per project track, and each must hold more than its 44-byte header.
        assertEquals(2, stems.length);
        for (File stem : stems) assertTrue(stem.length() > 44);
    }

    // ----- ayudas -----

    private void graba(long espera, int... teclas) throws Exception {
        // Records a take as the instruments do: start capture, play and stop each key, save, then
        // wait for the save on the executor.
        app.iniciaArchivoMidi();
        for (int tecla : teclas) {
            app.tocaNota(1, tecla);
            // Each note is held for espera ms, and the next note starts right after, so with 0 the
            // notes are back to back and almost zero long.
            Thread.sleep(espera);
            app.paraNota(1, tecla);
        }
        app.grabaArchivoMidi();
        esperaEjecutor();
    }

    private void esperaEjecutor() throws InterruptedException {
        CountDownLatch hecho = new CountDownLatch(1);
        // A marker task queued after the save; waiting for it up to 5 s lets the test read files
        // the saving task wrote, relying on the executor running them in order.
        app.ejecutaTask(hecho::countDown);
        assertTrue(hecho.await(5, TimeUnit.SECONDS));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a dialog opened by the last click is already shown when the latest one is
     * taken.
     */
    private static Dialog ultimo() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ultimo();
    }

    private static void elige(int opcion) {
        // Clicks list item opcion of the latest dialog without a view, then idles so the action
        // and any dialog it opens are applied.
        dialogo().getListView().performItemClick(null, opcion, 0);
        idle();
    }

    private ViewGroup fila(int pista) {
        return (ViewGroup) ((ViewGroup) tracks.findViewById(R.id.listaPistas)).getChildAt(pista);
    }

    private ViewGroup controles(int pista) {
        // Each row holds a header whose second child is the controls strip (M, S, …, menu), and a
        // section line as its second child.
        return (ViewGroup) ((ViewGroup) fila(pista).getChildAt(0)).getChildAt(1);
    }

    private ViewGroup linea(int pista) {
        return (ViewGroup) fila(pista).getChildAt(1);
    }

    private View seccion(int pista, int k) {
        // Section k is child k of the line; the cursor is the last child, after the sections.
        return linea(pista).getChildAt(k);
    }

    private void menuPista(int pista) {
        controles(pista).getChildAt(3).performClick();
    }

    private void irACompas(int compas, int pulso) {
        tracks.findViewById(R.id.cajaTimer).performClick();
        AlertDialog irA = dialogo();
        irA.findViewById(R.id.rbMeasures).performClick();
        ((EditText) irA.findViewById(R.id.inputBar)).setText(String.valueOf(compas));
        ((EditText) irA.findViewById(R.id.inputBeat)).setText(String.valueOf(pulso));
        // Sets the position that split and move use, in bars and beats, the same way as the manual
        // jump in the play test.
        irA.findViewById(R.id.btnOk).performClick();
    }

    /** Elige el formato en el menu de exportar y espera al aviso del final. */
    private void exporta(int opcion) throws Exception {
        tracks.findViewById(R.id.exportButton).performClick();
        Dialog menu = ultimo();
        elige(opcion);
        // Exports run in the background, so the test waits up to 60 s polling every 50 ms.
        long limite = System.currentTimeMillis() + 60000;
        // Waits while the latest dialog is still the menu or a progress dialog; any other dialog
        // is the end notice. Each ultimo call also idles the looper.
        while (ultimo() == menu || ultimo() instanceof android.app.ProgressDialog) {
            assertTrue(System.currentTimeMillis() < limite);
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first search returning the first EditText found, or null if the tree has none.
     */
    private static EditText buscaEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = buscaEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private MidiFile leeMid() throws Exception {
        return new MidiFile(new File(app.getFilesDir(), "prueba.mid"));
    }

    private long ultimoTick() throws Exception {
        long ultimo = 0;
        // Takes the tick of the last event of each track and keeps the largest, so the longest
        // track sets the length.
        for (MidiTrack pista : leeMid().getTracks()) ultimo = Math.max(ultimo, pista.getEvents().last().getTick());
        return ultimo;
    }

    private static int separadores(MidiTrack pista) {
        int n = 0;
        // Counts NoteOff events whose note value is 0, which the split check treats as section
        // markers.
        for (MidiEvent ev : pista.getEvents()) if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) n++;
        return n;
    }

    /**
     * Returns the tick of the first NoteOn of that note with velocity above 0, since a NoteOn of
     * velocity 0 ends a note; -1 if there is none.
     */
    private static long tickNota(MidiTrack pista, int nota) {
        for (MidiEvent ev : pista.getEvents())
            if (ev instanceof NoteOn && ((NoteOn) ev).getNoteValue() == nota && ((NoteOn) ev).getVelocity() > 0) return ev.getTick();
        return -1;
    }
}
