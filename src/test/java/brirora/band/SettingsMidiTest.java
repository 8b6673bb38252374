/*
 * Drives the MIDI settings screens through their views under Robolectric and checks what reaches
 * shared state. The channel spinner is checked against the private output channel of the LibMIDI
 * singleton, read by reflection, both right after choosing and after the application reloads its
 * preferences. The learn dialog of the percussion table is checked against what the application
 * sends for a device note. The help button is checked against the sections built in the help
 * activity. Each test builds its own activity on the single application object Robolectric
 * provides for the run.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;
import brirora.clases.ConstantesYBancos;

import lib.batalsoft.libmidi.LibMIDI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Ajustes MIDI, su tabla de notas de percusión y su ayuda, manejados como un usuario. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMidiTest {

    /**
     * The Robolectric application, the same object the activities under test get from
     * getApplication, so its listeners and onCreate act on their state.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void elCanalElegidoEsElQueLaAppDaALibMIDI() throws Exception {
        SettingsMidi ajustes = Robolectric.buildActivity(SettingsMidi.class).setup().get();
        ((Spinner) ajustes.findViewById(R.id.spinnerChannel)).setSelection(4);   // "canal 5"
        // Spinner selection is delivered through the main looper, so the idle is needed before the
        // chosen channel can show up in LibMIDI.
        shadowOf(Looper.getMainLooper()).idle();
        int elegido = canalLibMIDI();
        // la app vuelve a arrancar con la preferencia guardada
        app.onCreate();
        // Spinner index 4 must reach LibMIDI as 4 both before and after onCreate rereads the saved
        // preference, so the 0-based count holds on both paths.
        assertEquals(elegido, canalLibMIDI());
        assertEquals(4, elegido);                                                   // LibMIDI cuenta desde 0
    }

    @Test
    public void aprenderUnaNotaLaAsignaALaBateria() {
        SettingsMidiMapping tabla = Robolectric.buildActivity(SettingsMidiMapping.class).setup().get();
        ViewGroup filas = tabla.findViewById(R.id.listContainer);
        // fila de la pieza 3 (tras la cabecera de batería): aprender, y sin nota el diálogo espera
        ViewGroup fila = (ViewGroup) filas.getChildAt(4);
        // Child 4 of the list is the row under test; its learn button opens a dialog that waits
        // until a note arrives or it is cancelled.
        fila.findViewById(R.id.btnLearn).performClick();
        AlertDialog aprende = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(aprende.isShowing());
        // A note that arrives while the dialog waits is assigned to that row and closes the
        // dialog; the idle runs the posted UI update before the checks.
        tabla.onBleMidiNoteOn(50, 100);                  // la nota del dispositivo
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(aprende.isShowing());
        // The text is read from whatever view the list holds at position 4 now, not from the fila
        // reference taken before learning.
        assertEquals("50", ((TextView) filas.getChildAt(4).findViewById(R.id.txtNotes)).getText().toString());
        // al tocarla en el dispositivo suena la pieza 3 de la batería
        List<Integer> suenan = new ArrayList<>();
        // The listener records what the application forwards as played, so device note 50 must
        // arrive translated to the drum note of piece 3.
        app.setOnMidiListener(new MyApplication.OnMidiListener() {
            public void onNoteOn(int nota, int velocidad) { suenan.add(nota); }
            public void onNoteOff(int nota) {}
        });
        app.tocaNotaDevice(50, 100);
        assertEquals(List.of(ConstantesYBancos.equivalentesMidiDrum[3]), suenan);
        // cancelar deja de esperar: la nota siguiente no se asigna
        fila.findViewById(R.id.btnLearn).performClick();
        aprende = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels learning; the note sent afterwards must leave the row
        // showing 50.
        aprende.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(aprende.isShowing());
        tabla.onBleMidiNoteOn(51, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", ((TextView) filas.getChildAt(4).findViewById(R.id.txtNotes)).getText().toString());
    }

    @Test
    public void laAyudaMuestraSusSecciones() {
        SettingsMidi ajustes = Robolectric.buildActivity(SettingsMidi.class).setup().get();
        ajustes.findViewById(R.id.helpMidi).performClick();
        // The help activity is built from the intent the settings screen started, so it receives
        // exactly what the screen sent.
        AyudaMidi ayuda = Robolectric.buildActivity(AyudaMidi.class, shadowOf(ajustes).getNextStartedActivity()).setup().get();
        LinearLayout listado = ayuda.findViewById(brirora.lib.social.R.id.listado);
        // texto suelto, y cada cabecera (en color de acento) seguida de su tarjeta
        int acento = ayuda.getColor(R.color.color_accent);
        List<String> cabeceras = new ArrayList<>();
        int tarjetas = 0;
        // Children that are LinearLayout count as cards, and every other child is cast to TextView
        // and counts as a header only if it uses the accent colour. Plain text in another colour
        // is skipped, and the headers must appear in this order.
        for (int i = 0; i < listado.getChildCount(); i++) {
            if (listado.getChildAt(i) instanceof LinearLayout) tarjetas++;
            else if (((TextView) listado.getChildAt(i)).getCurrentTextColor() == acento)
                cabeceras.add(((TextView) listado.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("USB CONNECTION", "BLUETOOTH CONNECTION"), cabeceras);
        assertEquals(2, tarjetas);
    }

    /**
     * Reads the private midiOutputChannel field of the LibMIDI instance, since the test checks the
     * value actually in use.
     */
    private static int canalLibMIDI() throws Exception {
        Field canal = LibMIDI.class.getDeclaredField("midiOutputChannel");
        canal.setAccessible(true);
        return canal.getInt(LibMIDI.getInstance());
    }
}
