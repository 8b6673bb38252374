/*
 * Checks that a voice take on the microphone activity ends as one saved audio file: a project
 * named voz is created and saved, record is tapped twice about 300 ms apart, and the test expects
 * the file_saved toast, one audio track in the project and one audio file in the project's
 * storage.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;

import brirora.band.live.rock.R;
import brirora.clases.Ficheros;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MicrofonoTest {

    @Test
    public void unaTomaDeVozAnadeUnAudioAlProyecto() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.creaProyecto("voz");
        // No metronome, 120 bpm, 4/4 and no count-in, the same values the other tests use.
        app.ponValoresProyecto(false, 120, 4, 4, 0);
        app.guardaProyectoDesdeApp();
        Espera.tareas();

        Microfono micro = Robolectric.buildActivity(Microfono.class).setup().get();
        micro.recordButton.performClick();
        Espera.tareas();
        // Keeps the recording running for about 300 ms between the two taps.
        Espera.ms(300);
        micro.recordButton.performClick();
        Espera.tareas();
        assertEquals(micro.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.proyecto.dameNumeroPistasAudio());
        assertEquals(1, Ficheros.dameArchivosAudioProyecto("voz", app).length);
    }
}
