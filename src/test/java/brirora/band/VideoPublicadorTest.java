/*
 * Requests a video of a one-take project from the export menu of the tracks screen, once with no
 * video encoder on the platform and once with fake H.264 and AAC encoders registered in
 * Robolectric. The H.264 fake counts near-white luma bytes in each frame it receives. That list is
 * used to check that a sounding note is drawn and a silent moment is not. Once the end dialog
 * offers to view the video, it must open the player on a non-empty video.mp4. Frames are drawn
 * with native graphics so pixel values are real.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** El video del proyecto pedido desde el menu de exportar de pistas, con y sin codificador en la plataforma. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPublicadorTest {

    /**
     * Portrait frame size used both for the encoder's format and its frame buffer size.
     */
    private static final int ANCHO = 1080, ALTO = 1920;
    private MyApplication app;
    private Tracks tracks;

    @Before
    public void proyectoConUnaToma() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.creaProyecto("video");
        app.ponValoresProyecto(false, 120, 4, 4, 0);
        app.inicializaBass();                           // como al abrir un instrumento
        app.cargaFuenteToques(1, 0, true);
        // nota 60 de 0 a 0,4 s, silencio, nota 64 de 1,3 a 1,7 s
        app.iniciaArchivoMidi();
        app.tocaNota(1, 36);
        Thread.sleep(400);
        app.paraNota(1, 36);
        Thread.sleep(900);
        app.tocaNota(1, 40);
        Thread.sleep(400);
        app.paraNota(1, 40);
        // Saves the take, then waits up to 5 s for a marker task queued after the save on the
        // application executor.
        app.grabaArchivoMidi();
        CountDownLatch hecho = new CountDownLatch(1);
        app.ejecutaTask(hecho::countDown);
        assertTrue(hecho.await(5, TimeUnit.SECONDS));
        // Built after the take is saved, so the screen loads a project that already has it.
        tracks = Robolectric.buildActivity(Tracks.class).setup().get();
    }

    @Test
    public void sinCodificadorAvisaDeQueNoSePuede() {
        pideVideo();
        assertEquals(tracks.getString(R.string.video_no_soportado), ShadowToast.getTextOfLatestToast());
        // Without an H.264 encoder, the request ends in a toast, and the static exporting flag
        // must not stay set.
        assertFalse(VideoPublicador.exporting);
    }

    @Test
    public void conCodificadorPintaLasNotasYAbreElMp4() throws Exception {
        // un codificador H.264 como el de un telefono: guarda cuantos pixeles blancos trae cada fotograma
        final List<Integer> blancos = new ArrayList<>();
        // The format advertised as the encoder's capability: AVC, with maximum width and height
        // 1920 so a 1080 × 1920 portrait frame fits.
        MediaFormat capacidad = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ANCHO, ALTO);
        capacidad.setInteger("max-width", 1920);
        capacidad.setInteger("max-height", 1920);
        MediaCodecInfo.CodecProfileLevel nivel = new MediaCodecInfo.CodecProfileLevel();
        nivel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        nivel.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // Registers the encoder info in the codec list, so a lookup by MIME type and capabilities
        // finds avc.prueba. It offers semi-planar YUV 4:2:0 input at High profile, level 5.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.prueba").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(capacidad)
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{nivel}).build()).build());
        // The input buffer holds one YUV 4:2:0 frame, 1080 × 1920 × 3 / 2 bytes: the luma plane
        // plus half as much chroma.
        ShadowMediaCodec.addEncoder("avc.prueba", new ShadowMediaCodec.CodecConfig(ANCHO * ALTO * 3 / 2, 16, (entrada, salida) -> {
            // Input shorter than the luma plane (such as an end-of-stream buffer) is not counted
            // as a frame.
            if (entrada.remaining() < ANCHO * ALTO) return;
            int n = 0;
            // Counts luma bytes of 230 or more in the first ANCHO × ALTO bytes, the luma plane, as
            // white pixels.
            for (int i = 0; i < ANCHO * ALTO; i++) if ((entrada.get(i) & 0xff) >= 230) n++;
            blancos.add(n);
            // Each frame yields a 4-byte output so the muxer has something to write.
            salida.put(ByteBuffer.wrap(new byte[]{0, 0, 0, 1}));
        }));
        // The AAC fake copies input to output unchanged, enough for the audio track of the file.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (e, s) -> s.put(e)));

        pideVideo();
        // Polls for up to 120 s for a dialog offering to view the video. Then frames 6 and 24 are
        // compared; the comment ties them to 0.2 s and 0.8 s, so the test assumes 30 frames per
        // second.
        long limite = System.currentTimeMillis() + 120000;
        View ver = null;
        while (ver == null) {
            assertTrue(System.currentTimeMillis() < limite);
            Thread.sleep(100);
            // Each check idles the looper through ultimo and searches the latest dialog for the
            // exact text.
            ver = busca(ultimo().getWindow().getDecorView(), tracks.getString(R.string.video_ver));
        }
        // 0,2 s suena la primera nota (en blanco), 0,8 s no suena ninguna
        assertTrue(blancos.get(6) - blancos.get(24) > 100);
        ((View) ver.getParent()).performClick();
        // The view button is the parent of the matched text, and clicking it starts the player.
        Intent abre = shadowOf(tracks).getNextStartedActivity();
        File mp4 = new File(abre.getStringExtra("ruta_video"));
        // The file takes its name from the project, video, and must not be empty.
        assertTrue(mp4.getName().equals("video.mp4") && mp4.length() > 0);
        // The player activity, built from the same intent, must stay open with that path.
        assertFalse(Robolectric.buildActivity(VideoReproductor.class, abre).setup().get().isFinishing());
    }

    /** Exportar, video, crear con las opciones por defecto (pistas, vertical). */
    private void pideVideo() {
        // Export option 0 is video; its options dialog is accepted with the positive button,
        // keeping the defaults.
        tracks.findViewById(R.id.exportButton).performClick();
        ((AlertDialog) ultimo()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ultimo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog ultimo() {
        // Idles before taking the latest dialog, so one opened by the last click is already shown.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View busca(View v, String texto) {
        // Depth-first search for the first TextView whose text equals texto, or null if none
        // matches.
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View encontrada = busca(((ViewGroup) v).getChildAt(i), texto);
                if (encontrada != null) return encontrada;
            }
        return null;
    }
}
