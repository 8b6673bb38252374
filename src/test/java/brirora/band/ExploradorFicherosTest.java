/*
 * Robolectric test of the file browser importing an MP3 into a project named importa that already
 * has two audio tracks. It writes 9.mp3 and 10.mp3 into the project's external audio folder and
 * tema.mp3 into external storage. It then clicks the row whose third child reads tema.mp3. It
 * checks the returned path, that the copy was saved as 11.mp3 without touching 10.mp3, and that a
 * reload counts three audio tracks.
 */
package brirora.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import brirora.clases.ConstantesYBancos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExploradorFicherosTest {

    @Test
    public void elegirUnMp3LoAnadeAlProyectoComoSiguienteAudio() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Grants the permission in the shadow application, so a check for external storage access
        // passes in the test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.creaProyecto("importa");
        // el proyecto ya tiene dos audios, 9 y 10 ("10.mp3" va antes que "9.mp3" por nombre)
        app.proyecto.agregaPistaAudio(0, 100, 1f, false, false, true);
        app.proyecto.agregaPistaAudio(0, 100, 1f, false, false, true);
        // The folder path is built by string concatenation of the external files directory,
        // pathAudioExterno and the project name.
        File audios = new File(app.getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno + "/importa");
        audios.mkdirs();
        Files.write(new File(audios, "9.mp3").toPath(), new byte[]{9});
        Files.write(new File(audios, "10.mp3").toPath(), new byte[]{10});
        File tema = new File(Environment.getExternalStorageDirectory(), "tema.mp3");
        Files.write(tema.toPath(), new byte[]{1, 2, 3});

        ExploradorFicheros explorador = Robolectric.buildActivity(ExploradorFicheros.class).setup().get();
        // Every row named tema.mp3 is clicked. Child 2 of each row must be the TextView that holds
        // the file name.
        for (LinearLayout fila : explorador.rowLayouts)
            if (((TextView) fila.getChildAt(2)).getText().toString().equals("tema.mp3")) fila.performClick();
        Espera.tareas();

        assertEquals(Activity.RESULT_OK, shadowOf(explorador).getResultCode());
        assertEquals(tema.getAbsolutePath(), shadowOf(explorador).getResultIntent().getStringExtra("nombre_archivo"));
        // The copy lands at 11.mp3, one past 10 even though 10.mp3 sorts before 9.mp3 by name.
        // 10.mp3 still holding its single byte shows it was not overwritten.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(audios, "11.mp3").toPath()));
        assertArrayEquals(new byte[]{10}, Files.readAllBytes(new File(audios, "10.mp3").toPath()));
        app.porProyectoNull();
        // Reloading from disk shows that the new audio track was saved with the project.
        assertTrue(app.cargaProyecto("importa"));
        assertEquals(3, app.proyecto.dameNumeroPistasAudio());
    }
}
