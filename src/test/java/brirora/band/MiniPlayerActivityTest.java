/*
 * Opens a MIDI file in the mini player through an ACTION_VIEW intent and turns it into a project.
 * The test writes a two-track file, waits for the create-project button, and switches on the delay
 * through the effects dialog. It then pauses and resumes the activity, waits for the button again,
 * and accepts the name dialog. Last, it checks the project name, the imported flag, the copied
 * .mid, that the delay survives a reload, and the two activities the player started.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerActivityTest {

    @Test
    public void abreUnMidiYHaceUnProyectoDeEl() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MidiTrack notas = new MidiTrack();
        notas.insertEvent(new NoteOn(0, 0, 60, 100));
        notas.insertEvent(new NoteOff(480, 0, 60, 0));
        // 480 ticks per quarter; the first track stays empty and the second holds one note 60
        // lasting 480 ticks.
        MidiFile midi = new MidiFile(480);
        midi.addTrack(new MidiTrack());
        midi.addTrack(notas);
        // The space in the file name exercises the suggested project name, which comes out as
        // Micancion.
        File archivo = new File(app.getCacheDir(), "Mi cancion.mid");
        midi.writeToFile(archivo);

        ActivityController<MiniPlayerActivity> controlador = Robolectric.buildActivity(MiniPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(archivo))).setup();
        MiniPlayerActivity mini = controlador.get();
        View crear = mini.findViewById(R.id.btnCreateProject);
        // The test takes this button becoming visible as the sign that the file has loaded.
        Espera.hasta(() -> crear.getVisibility() == View.VISIBLE);
        // delay al 60 % en el reproductor
        mini.findViewById(R.id.btnFx).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelay).performClick();
        View delay = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Espera.primera(delay, CheckBox.class).setChecked(true);
        // Progress 6 is read back as a delay mix of 60 after reload, so each step counts as 10.
        Espera.primera(delay, SeekBar.class).setProgress(6);
        // salir y volver recarga el archivo y conserva el efecto
        crear.setVisibility(View.INVISIBLE);
        controlador.pause().resume();
        Espera.hasta(() -> crear.getVisibility() == View.VISIBLE);
        crear.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The suggested name drops both the .mid extension and the space from Mi cancion.
        assertEquals("Micancion", Espera.primera(dialogo.getWindow().getDecorView(), EditText.class).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog finishes the player, and the wait ends when isFinishing turns true.
        Espera.hasta(mini::isFinishing);

        assertEquals("Micancion", app.getNombreProyecto());
        assertTrue(app.proyecto.isProyectoImportadoMIDI());
        assertTrue(new File(app.getFilesDir(), "Micancion.mid").exists());
        // el proyecto guardado conserva el efecto del reproductor
        assertTrue(app.cargaProyecto("Micancion"));
        assertTrue(app.proyecto.isDelayActivo());
        assertEquals(60, app.proyecto.getDelayMix());
        // el inicio y encima Tracks con el proyecto
        assertEquals(Tracks.class.getName(), shadowOf(mini).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BandActivity.class.getName(), shadowOf(mini).getNextStartedActivity().getComponent().getClassName());
    }
}
