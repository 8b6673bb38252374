/*
 * Plays the video file whose path arrives in the "ruta_video" intent extra, with a row of share
 * options from VideoPublicador below it; a missing extra or a file that no longer exists shows an
 * error toast and closes the screen.
 */
package brirora.band;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import brirora.band.live.rock.R;

import java.io.File;

/** Muestra el video recien creado (ruta_video) y las redes donde compartirlo. */
public class VideoReproductor extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ruta = getIntent().getStringExtra("ruta_video");
        // A missing extra gives a null file, so the single check below handles both cases.
        File video = ruta != null ? new File(ruta) : null;
        // los videos privados se borran solos pasado un tiempo
        if (video == null || !video.exists()) {
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not end onCreate, so without this return the layout would be built for
            // a missing file.
            return;
        }
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        VideoView vista = new VideoView(this);
        // Width -1 (match parent), height 0 with weight 1: the video takes all the height left
        // over after the options row.
        raiz.addView(vista, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout opciones = new LinearLayout(this);
        for (Object opcion : new VideoPublicador(this).buildOptions(video)) {
            // Each option is cast to View and gets width 0, wrap-content height (-2) and weight 1,
            // so all options share the row equally.
            opciones.addView((View) opcion, new LinearLayout.LayoutParams(0, -2, 1));
        }
        raiz.addView(opciones);
        setContentView(raiz);
        vista.setMediaController(new MediaController(this));
        vista.setVideoPath(video.getAbsolutePath());
        vista.start();
    }
}
