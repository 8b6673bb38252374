package brirora.band;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.robolectric.RuntimeEnvironment;

/** Lo comun de las pruebas de instrumentos: un proyecto nuevo, un toque y las notas del MIDI del proyecto. */
final class PruebaInstrumento {

    static MyApplication proyectoNuevo() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.creaProyecto("prueba");
        app.ponValoresProyecto(false, 120, 4, 4, 0);
        app.guardaProyectoDesdeApp();
        Espera.tareas();
        return app;
    }

    /** Pulsa y suelta un dedo en (x, y) de la vista. */
    static void toca(View v, float x, float y) {
        tocaOyendo(v, x, y, null);
    }

    /** Como toca, y con el dedo aun puesto comprueba que la nota suena en el stream de toques de la app. */
    static void tocaYSuena(MyApplication app, View v, float x, float y) {
        tocaOyendo(v, x, y, () -> {
            int stream = streamToques(app);
            int sonando = 0;
            for (int canal = 0; canal < 16; canal++)
                sonando += Math.max(0, BASSMIDI.BASS_MIDI_StreamGetEvent(stream, canal, BASSMIDI.MIDI_EVENT_NOTES));
            assertTrue("ninguna nota suena", sonando > 0);
        });
    }

    /** El stream de toques de la app (piano, bateria, guitarra, bajo); no puede ser 0. */
    static int streamToques(MyApplication app) {
        try {
            Field campo = MyApplication.class.getDeclaredField("streamMidi");
            campo.setAccessible(true);
            int stream = campo.getInt(app);
            assertNotEquals("sin stream de toques", 0, stream);
            return stream;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void tocaOyendo(View v, float x, float y, Runnable conElDedoPuesto) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        if (conElDedoPuesto != null) conElDedoPuesto.run();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Notas (NoteOn con velocidad) de cada pista del MIDI del proyecto. */
    static List<List<Integer>> notasDelProyecto(MyApplication app) throws Exception {
        List<List<Integer>> pistas = new ArrayList<>();
        File f = new File(app.getFilesDir(), app.proyecto.getNombreProyecto() + ".mid");
        if (!f.exists()) return pistas;
        for (Track t : MidiSystem.getSequence(f).getTracks()) {
            List<Integer> notas = new ArrayList<>();
            for (int i = 0; i < t.size(); i++) {
                if (!(t.get(i).getMessage() instanceof ShortMessage)) continue;
                ShortMessage m = (ShortMessage) t.get(i).getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) notas.add(m.getData1());
            }
            pistas.add(notas);
        }
        return pistas;
    }

    /** Notas de la ultima pista del MIDI del proyecto. */
    static List<Integer> notasDeLaUltimaPista(MyApplication app) throws Exception {
        List<List<Integer>> pistas = notasDelProyecto(app);
        return pistas.get(pistas.size() - 1);
    }
}
