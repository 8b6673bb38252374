/*
 * Creates three empty audio files in a project folder under the app's external files directory.
 * Checks that they list in numeric order, that the next number is one past the largest, and that
 * the track-count check matches three.
 */
package brirora.clases;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FicherosAudioTest {

    @Test
    public void losAudiosVanPorNumeroYElSiguienteEsElMayorMasUno() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File carpeta = new File(ctx.getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno + "/demo");
        carpeta.mkdirs();
        // createNewFile gives zero-byte files; only the names matter here.
        for (String n : new String[]{"10.mp3", "9.mp3", "2.mp3"}) new File(carpeta, n).createNewFile();

        // The files are sorted by number, not by name: 2, 9, 10.
        File[] audios = Ficheros.dameArchivosAudioProyecto("demo", ctx);
        assertEquals("2.mp3", audios[0].getName());
        assertEquals("9.mp3", audios[1].getName());
        assertEquals("10.mp3", audios[2].getName());
        // por nombre "9.mp3" va detrás de "10.mp3": aun así el siguiente es 11
        assertEquals(11, ClaseUtilidad.siguienteNumeroAudio(new File[]{new File("10.mp3"), new File("9.mp3")}));
        assertEquals(0, ClaseUtilidad.siguienteNumeroAudio(new File[0]));
        assertEquals(true, Ficheros.compruebaSiCoincidenNumeroPistasAudio("demo", ctx, 3));
    }
}
