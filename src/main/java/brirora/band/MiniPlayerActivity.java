/*
 * Previews one audio or MIDI file taken from the launching Intent's data Uri: it plays the file,
 * draws its waveform, lets the user seek, mute and try effects, and can turn the file into a new
 * project. onResume initializes BASS on a background task and, while no stream is loaded,
 * copyUriToCache copies the Uri into the cache, then loadAudioFile builds the playback stream and
 * its Efectos while loadWaveform scans a second decode stream for levels. The effect dialogs store
 * their settings in app.proyecto, which the first load swaps for a temporary project, and apply
 * them through app.efectosTracks. onPause frees the stream and BASS, so the next onResume reloads
 * everything from the Uri. createProjectFromPreview copies the preview's effect settings into a
 * freshly created project and opens it.
 */
package brirora.band;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Efectos;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Screen state lives in fields shared between the UI thread, app.ejecutaTask background work and
 * raw threads, and each handler rechecks bassStream before touching the player.
 */
public class MiniPlayerActivity extends Activity {

    /**
     * Holds the waveform view and the playhead cursor. Touches on it seek, and its width maps
     * playback time to an x position.
     */
    private RelativeLayout visualizerContainer;
    private TextView fileNameView, currentTimeView, totalTimeView;

    private ImageView playPauseButton, backButton, volumeButton;
    private ImageView goStartButton, fxButton;
    private Button createProjectButton;

    /**
     * Read from the "Preferencias" preferences in onCreate. When true no banner is requested, and
     * it is passed on to the MIDI import.
     */
    private boolean isPremium = false;
    /**
     * BASS handle of the playback stream. 0 means nothing is loaded, and the controls, the effects
     * grid, freeStream and onResume all test for that.
     */
    private int bassStream = 0;
    /**
     * Whether playback is running as far as the UI is concerned. The playhead runnable stops
     * rescheduling itself as soon as this is false.
     */
    private boolean playing = false;
    /**
     * Toggled by the volume button, which sets the channel volume to 0 or 1 and dims the icon to
     * match.
     */
    private boolean muted = false;

    /**
     * Cursor moved along x by startPlayheadUpdates, by the go-to-start button and by touch seeks.
     */
    private android.view.View playheadView;
    private WaveformView waveformView;

    private MyApplication app;

    /**
     * Main-looper handler that runs the playhead runnable roughly every 16 ms.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable playheadRunnable;
    /**
     * Length of the loaded stream in seconds, set by loadAudioFile and used to turn positions into
     * ratios. The nonzero start value keeps seconds / duration defined before any load.
     */
    private double duration = 1.0;

    /**
     * Kept so onResume can copy and load the file again after onPause has freed the stream.
     */
    private Uri fileUri;
    /**
     * fileExtension includes the dot and is lowercased, or is empty. It picks the MIDI or audio
     * path and names both the cache copy and the final project file.
     */
    private String fileName, fileExtension;
    /**
     * Cache copy named "preview" plus the extension. Playback, waveform and project creation all
     * read this copy rather than the Uri, and onDestroy deletes it.
     */
    private File previewFile;

    /**
     * Effects bound to the current stream. The same object is stored in app.efectosTracks, which
     * the dialogs use.
     */
    private Efectos efectos;
    /**
     * Set on the first successful load, so later reloads keep the temporary project and the effect
     * settings already in it instead of replacing it.
     */
    private boolean proyectoTempCreado = false;
    private boolean pauseGuardA = false;
    private boolean pauseGuardB = false;
    private boolean pauseGuardC = false;
    private FirebaseAnalytics analytics;

    FrameLayout barraSuperior;
    ControladorBanner controladorBanner;
    /**
     * Banner height in pixels, applied to the top bar before the banner is shown.
     */
    private int pxAlturaBanner = 0;

    /**
     * Builds the screen but loads no audio; loading waits for onResume. Without a data Uri the
     * activity finishes right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (MyApplication) getApplicationContext();

        // The premium flag is read before anything else so showBannerWhenReady can return early
        // for premium users.
        SharedPreferences prefs1 = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        isPremium = prefs1.getBoolean("isPremium", false);

        super.onCreate(savedInstanceState);

        enterImmersiveMode();
        setContentView(R.layout.activity_miniplayer);
        // The analytics instance is obtained on a background task, and the banner work then
        // returns to the UI thread. Until this finishes, logOpenEvent logs nothing because
        // analytics is still null.
        app.ejecutaTask(() -> {
            analytics = FirebaseAnalytics.getInstance(MiniPlayerActivity.this);
            runOnUiThread(()->{
                showBannerWhenReady();
            });
        });


        // Init View
        fileNameView = findViewById(R.id.tvFileName);
        currentTimeView = findViewById(R.id.tvCurrentTime);
        totalTimeView = findViewById(R.id.tvTotalTime);
        playPauseButton = findViewById(R.id.btnPlayPause);
        createProjectButton = findViewById(R.id.btnCreateProject);
        barraSuperior = findViewById(R.id.barrasuperior);
        visualizerContainer = findViewById(R.id.visualizerContainer);
        playheadView = findViewById(R.id.cursorPlayhead);

        // Inicializar Botones Laterales
        backButton = findViewById(R.id.btnBack);
        goStartButton = findViewById(R.id.btnGoStart);
        volumeButton = findViewById(R.id.btnVolume);
        fxButton = findViewById(R.id.btnFx);

        // --- LÓGICA DE TAMAÑOS (Dinámica) ---
        layoutControls();

        // Botón atrás
        backButton.setOnClickListener(v -> finish());

        // Botón Efectos (Abre el Grid)
        fxButton.setOnClickListener(v -> showEffectsGrid());

        // Stays hidden until a stream loads successfully, so no project can be created from a file
        // that failed to open.
        createProjectButton.setVisibility(View.INVISIBLE);


        // Color verde de tu app
        int colorTrackVoz = ContextCompat.getColor(this, R.color.color_track_voz);

        // Configurar el fondo manualmente (Borde verde + Relleno oscuro)
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(android.graphics.Color.parseColor("#222222")); // Fondo oscuro difuminado
        shape.setStroke(3, colorTrackVoz); // Borde grueso con el color verde
        shape.setCornerRadius(16f); // Bordes redondeados
        visualizerContainer.setBackground(shape);

        // Agregamos padding para que la onda no pegue al borde
        visualizerContainer.setPadding(4, 4, 4, 4);

        // Added at index 0, so it is drawn beneath the container's other children, such as the
        // playhead cursor.
        waveformView = new WaveformView(this, colorTrackVoz);
        visualizerContainer.addView(waveformView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        Intent i = getIntent();
        if (i != null && i.getData() != null) {
            fileUri = i.getData();
            // Falls back to "audio_importado" when neither the content provider nor the Uri path
            // gives a name.
            String nombre = getDisplayName(fileUri);
            fileName = nombre != null ? nombre : "audio_importado";

            int dot = fileName.lastIndexOf('.');
            // Only a dot after the first character counts. "Song.Final.MP3" gives ".mp3", while
            // "notes" and ".hidden" give an empty extension, which then never matches the MIDI
            // checks.
            fileExtension = dot > 0 ? fileName.substring(dot).toLowerCase() : "";
            fileNameView.setText(fileName);
        } else {
            finish();
        }

        // The listener is attached even while the button is invisible; the button only becomes
        // clickable once loadAudioFile shows it.
        createProjectButton.setOnClickListener(v -> showProjectNameDialog());
    }

    /**
     * The first time reverb is opened, it is marked as used and the project is saved. The offered
     * choices are indices 0 to 5, matching the stored reverb type, with 0 meaning disabled.
     */
    private void showReverbDialog() {
        if (!app.proyecto.isActivadoAlgunaVezReverb()) {
            app.proyecto.setActivadoAlgunaVezReverb(true);
            app.guardaProyectoDesdeApp();
        }

        final String[] opciones = new String[]{getString(R.string.reverb_disabled), getString(R.string.reverb_small_room), getString(R.string.reverb_medium_room),
                getString(R.string.reverb_large_room), getString(R.string.reverb_church), getString(R.string.reverb_cathedral)};

        int seleccion = app.proyecto.getTipoReverb();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogoConRadioButtonsBlancos);

        builder.setSingleChoiceItems(opciones, seleccion,(dialog, which)->{

            // The current reverb is removed before the chosen one is applied, so at most one
            // reverb sits on the stream. The choice is then saved and the dialog closes.
            app.efectosTracks.quitaEfectoReverb();
            app.efectosTracks.ponReverb(which);

            app.proyecto.setTipoReverb(which);
            app.guardaProyectoDesdeApp();

            dialog.dismiss();
            });

        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    /**
     * Makes a view square at sizePx. Horizontal margins are set only when the parent is a
     * LinearLayout. Callers pass 0 and set their own one-sided margins afterwards.
     */
    private void setSquareSize(View view, int sizePx, int marginPx) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = sizePx;
        params.height = sizePx;

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(marginPx, 0, marginPx, 0);
        }
        view.setLayoutParams(params);
        view.requestLayout();
    }

    private void showBannerWhenReady() {
        if (isPremium) return;

        // The start-up callback can arrive later, so it checks again that the activity is alive
        // and still not premium before showing the banner.
        GestorAnuncios.get().arranca(MiniPlayerActivity.this, () -> {
            // Re-chequeo (por si pasó algo mientras tanto)
            if (isFinishing() || isDestroyed() || isPremium) return;

            showBanner();
        });
    }

    /**
     * Runs on every successful load. The listeners read the bassStream field when clicked, so they
     * always act on whichever stream is current.
     */
    private void setupPlayerControls() {
        playPauseButton.setOnClickListener(v -> {
            if (!playing) {
                playing = true;
                // Passing false resumes from the current position instead of restarting. A new
                // playhead loop starts with each play.
                BASS.BASS_ChannelPlay(bassStream, false);
                playPauseButton.setImageResource(R.drawable.pause);
                startPlayheadUpdates();
            } else {
                // Pausing needs no handler cleanup, because the playhead runnable stops
                // rescheduling once playing is false.
                playing = false;
                BASS.BASS_ChannelPause(bassStream);
                playPauseButton.setImageResource(R.drawable.selectorplay);
            }
        });


        // Rewinds to the start and resets the cursor and the time label without changing whether
        // playback is running.
        goStartButton.setOnClickListener(v -> {
            BASS.BASS_ChannelSetPosition(bassStream, 0, 0);
            playheadView.setX(0);
            currentTimeView.setText("00:00");
        });

        volumeButton.setOnClickListener(v -> {
            if (bassStream != 0) {
                muted = !muted;

                // Volume goes to 0 when muted and back to full volume otherwise. The icon alpha of
                // 0.4 shows the muted state.
                BASS.BASS_ChannelSetAttribute(bassStream, BASS.BASS_ATTRIB_VOL, muted ? 0f : 1.0f);

                volumeButton.setAlpha(muted ? 0.4f : 1.0f);
            }
        });

        // Every touch event seeks, down and move alike, so dragging scrubs through the track. The
        // touch ratio is clamped to 0..1. For example, x=150 on a 600 px container with a 200 s
        // track gives 0.25, which is 50 s and shows "00:50".
        visualizerContainer.setOnTouchListener((v, event) -> {
            if (bassStream != 0) {
                float clickRatio = event.getX() / v.getWidth();
                if (clickRatio < 0) clickRatio = 0;
                if (clickRatio > 1) clickRatio = 1;

                // CONVERSIÓN SEGURA: Segundos -> Bytes
                double segundosExactos = clickRatio * duration;
                // The target time is turned into a byte offset by BASS for this stream, because
                // the position is set in byte mode.
                long nuevaPosicionBytes = BASS.BASS_ChannelSeconds2Bytes(bassStream, segundosExactos);

                // Saltar
                BASS.BASS_ChannelSetPosition(bassStream, nuevaPosicionBytes, BASS.BASS_POS_BYTE);

                // Mover UI
                playheadView.setX(event.getX());

                // Tiempo
                currentTimeView.setText(formatTime(segundosExactos));
            }
            // Consuming the event keeps the move and up events coming to this listener.
            return true;
        });
    }


    // Copia un File a otro
    private void copyFile(File src, File dst) throws java.io.IOException {
        // Streams the whole source into the destination in 8 KiB chunks. The destination is
        // created or overwritten, and both streams close even when an IOException is thrown.
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        }
    }

    /**
     * Carries the equalizer, reverb, delay, compressor and chorus settings and their "used before"
     * flags from one project to another. It does nothing when either project is null.
     */
    private void copyProjectSettings(Proyecto origen, Proyecto destino) {
        if (origen == null || destino == null) return;

        // EQUALIZADOR
        destino.setActivadoAlgunaVezEQ(origen.isActivadoAlgunaVezEQ());
        destino.setBandasEq(origen.getBandasEq());

        // REVERB
        destino.setActivadoAlgunaVezReverb(origen.isActivadoAlgunaVezReverb());
        destino.setTipoReverb(origen.getTipoReverb());

        // DELAY
        destino.setActivadoAlgunaVezDelay(origen.isActivadoAlgunaVezDelay());
        destino.setDelayActivo(origen.isDelayActivo());
        destino.setDelayMix(origen.getDelayMix());
        destino.setDelayFeedback(origen.getDelayFeedback());
        destino.setDelayDelay(origen.getDelayDelay());

        // COMPRESOR
        destino.setActivadoAlgunaVezCompress(origen.isActivadoAlgunaVezCompress());
        destino.setCompressActivo(origen.isCompressActivo());
        destino.setCompressGain(origen.getCompressGain());
        destino.setCompresThreshold(origen.getCompresThreshold());
        destino.setCompressRatio(origen.getCompressRatio());
        destino.setCompressAttack(origen.getCompressAttack());
        destino.setCompressRelease(origen.getCompressRelease());

        // CHORUS
        destino.setActivadoAlgunaVezChorus(origen.isActivadoAlgunaVezChorus());
        destino.setChorusActivo(origen.isChorusActivo());
        destino.setChorusDryMix(origen.getChorusDryMix());
        destino.setChorusWetMix(origen.getChorusWetMix());
        destino.setChorusFeedback(origen.getChorusFeedback());
        destino.setChorusMinDelay(origen.getChorusMinDelay());
        destino.setChorusMaxDelay(origen.getChorusMaxDelay());
        destino.setChorusRate(origen.getChorusRate());
    }

    /**
     * Frees the playback stream, then the soundfonts, then BASS itself. Because BASS is shut down,
     * the next onResume has to call initBass again before any stream exists.
     */
    private void freeStream() {
        if (bassStream != 0) {
            BASS.BASS_StreamFree(bassStream);
            bassStream = 0;
        }
        app.liberaSoundfonts();
        BASS.BASS_Free();
    }

    /**
     * Runs the project creation on a background task and returns to the UI thread only for toasts
     * and navigation. An active preview is paused first through the button, so the icon and the
     * playing flag stay in step.
     */
    private void createProjectFromPreview(String nombreProyecto) {
        if (playing) playPauseButton.performClick();
        app.ejecutaTask(()->{
            // Keeps the temporary preview project, because creaProyecto replaces app.proyecto and
            // its effect settings would otherwise be lost.
            Proyecto originalVirtual = app.proyecto;
            app.creaProyecto(nombreProyecto);
            app.ponValoresProyecto(false, 120, 4, 4, 0);
            copyProjectSettings(originalVirtual, app.proyecto);

            // MIDI files go through ArregloMidi and the cached preview copy. Every other extension
            // is copied as an audio file into the project's folder.
            if (fileExtension.equals(".mid") || fileExtension.equals(".midi")){

                ArregloMidi arregloMidi1 = new ArregloMidi(MiniPlayerActivity.this, "", app.proyecto, false);
                Proyecto proy = arregloMidi1.anadeArchivoMidi(previewFile.getAbsolutePath(), isPremium, nombreProyecto);

                // A null result shows a toast and stops: no name is set, nothing is saved and the
                // screen stays open.
                if (proy == null){
                    runOnUiThread(()->{
                        Toast.makeText(MiniPlayerActivity.this, R.string.cannot_add_midi_to_projects_with_instruments, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                app.proyecto= proy;
                app.proyecto.setProyectoImportadoMIDI(true);
                // The project kept is the one anadeArchivoMidi returns, so it gets the preview's effects too.
                copyProjectSettings(originalVirtual, app.proyecto);

            }else{

                File folder;
                // The project's audio folder sits under the app's external files directory on
                // newer Android versions and under shared external storage otherwise, each
                // followed by ConstantesYBancos.pathAudioExterno and the project name.
                if (ClaseUtilidad.versionMayor30()) {
                    folder = new File(getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno + "/" + nombreProyecto);
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno + "/" + nombreProyecto);
                }
                if (!folder.exists()) folder.mkdirs();
                // The copied audio is named "0" plus the original extension, for example "0.mp3".
                File archivoFinal = new File(folder, "0" + fileExtension);

                // If the copy fails, an error toast is shown and the task ends without saving or
                // leaving the screen.
                try {
                    copyFile(previewFile, archivoFinal);
                } catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(MiniPlayerActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show());
                    return;
                }

                app.proyecto.agregaPistaAudio(0, 100, 1.0f, false, false, true);

            }


            // Both branches come here, so the name is set and the project saved only after the
            // file or MIDI data was added.
            app.setNombreProyecto(nombreProyecto);
            app.guardaProyectoDesdeApp();

            // Home and Tracks are launched together on a cleared task, which leaves Tracks on top
            // with Home behind it.
            runOnUiThread(() -> {
                Toast.makeText(MiniPlayerActivity.this, R.string.proyecto_creado, Toast.LENGTH_SHORT).show();

                Intent intentHome = new Intent(MiniPlayerActivity.this, BandActivity.class);
                // Limpiamos la pila para que el usuario no pueda volver con "Atrás" a la importación
                intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Intent intentTracks = new Intent(MiniPlayerActivity.this, Tracks.class);

                // Lanzamos la secuencia: Primero Home, Segundo Proyecto
                startActivities(new Intent[]{intentHome, intentTracks});

                // Cerramos esta pantalla de importación
                finish();
            });

        });
    }

    // Visualizador
    private void loadWaveform(String pathAudio) {
        // Runs on its own thread with a second, decode-only mono stream, so scanning levels never
        // moves the playback position. MIDI files get no samples, so their waveform stays blank.
        new Thread(() -> {
            List<Float> samples = new ArrayList<>();
            if ((fileExtension.equals(".mid") || fileExtension.equals(".midi"))) {
                return;
            }

            // 0 means BASS could not open the file; the waveform then stays empty.
            int stream = BASS.BASS_StreamCreateFile(pathAudio, 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_MONO);

            if (stream == 0) return;

            float[] levelBuffer = new float[1];
            // Each level reading covers 1/60 s and moves the decode position forward by that much.
            // A 3-minute file therefore yields about 180 × 60 = 10800 samples.
            float interval = 1f / 60f;

            // The loop ends when BASS returns false, which happens once the decoder has no more
            // data.
            while (BASS.BASS_ChannelGetLevelEx(stream, levelBuffer, interval, BASS.BASS_LEVEL_MONO)) {
                samples.add(levelBuffer[0]);
            }

            BASS.BASS_StreamFree(stream);
            // The sample list is handed to the view on the UI thread, because a view may only be
            // invalidated there.
            runOnUiThread(() -> {
                if (waveformView != null) waveformView.setSamples(samples);
            });
        }).start();
    }

    // Clase interna para dibujar ONDAS SIMÉTRICAS (Espejo)
    private class WaveformView extends View {
        /**
         * Mono levels from loadWaveform, one per 1/60 s. A null or empty list draws nothing.
         */
        private List<Float> samples;
        private Paint paint;
        private Path path;

        /**
         * Fills one closed path in the given color, so the waveform is drawn as a solid shape
         * rather than a line.
         */
        public WaveformView(Context context, int color) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color); // Usar el color pasado

            paint.setStyle(Paint.Style.FILL);

            path = new Path();
        }

        /**
         * Replaces the whole sample list and redraws it.
         */
        public void setSamples(List<Float> s) {
            this.samples = s;
            invalidate();
        }

        /**
         * Draws a shape that is mirrored about the vertical middle. The top edge runs left to
         * right and the bottom edge returns right to left, and closing the path joins the two.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (samples == null || samples.isEmpty()) return;

            int w = getWidth();
            float h = getHeight() / 2f;
            // Spreads the samples evenly across the width. For example, 10800 samples on 600 px
            // gives about 0.056 px per sample, so many samples share one pixel column.
            float step = (float) w / samples.size();

            path.reset();
            path.moveTo(0, h);

            // --- BORDE SUPERIOR ---
            for (int i = 0; i < samples.size(); i++) {
                // Each level is boosted 1.5 times and capped at 1, then scaled to 95% of half the
                // height. For example, a level of 0.5 becomes 0.75, and with h=100 that is 71.25
                // px, giving y=28.75 on top and y=171.25 on the bottom.
                float val = samples.get(i);
                float boost = 1.5f;
                val = val * boost;
                if (val > 1f) val = 1f;

                float currentHeight = val * h * 0.95f;
                float y = h - currentHeight;
                float x = i * step;
                path.lineTo(x, y);
            }

            // --- BORDE INFERIOR (Espejo) ---
            for (int i = samples.size() - 1; i >= 0; i--) {
                float val = samples.get(i);
                float boost = 1.5f;
                val = val * boost;
                if (val > 1f) val = 1f;

                float currentHeight = val * h * 0.95f;
                float y = h + currentHeight;
                float x = i * step;
                path.lineTo(x, y);
            }

            // Closing the path joins the last bottom point back to the starting midline point at
            // x=0.
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Truncates to whole seconds and does not wrap minutes into hours: 125.7 gives "02:05" and
     * 3725 gives "62:05". Locale.US keeps the digits ASCII.
     */
    private String formatTime(double seconds) {
        int min = (int) (seconds / 60);
        int sec = (int) (seconds % 60);
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    /**
     * Uses the provider's DISPLAY_NAME for content Uris and falls back to the last segment of the
     * Uri path. Query errors are swallowed, so the fallback then applies. It returns null only
     * when both sources give nothing.
     */
    private String getDisplayName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception ignored) {

            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) result = result.substring(cut + 1);

            }
        }
        return result;
    }

    private void initBass() {
        BASS.BASS_SetConfig(27, 4);
        BASS.BASS_SetConfig(53, 4);

        // Opens the default output device at 48000 Hz. On failure it returns before starting
        // output and loading the FLAC plugin.
        if (!BASS.BASS_Init(-1, 48000, 0)) {
            return;
        }

        BASS.BASS_Start();
        BASS.BASS_PluginLoad("libbassflac.so", 0);
        BASS_FX.BASS_FX_GetVersion();
    }


    /**
     * The top bar is resized to the banner's height first, so the layout does not jump when the
     * banner appears after ConstantesYBancos.milisegundosCargarBanner milliseconds. For premium
     * users the bar is removed instead.
     */
    private void showBanner() {
        controladorBanner = GestorAnuncios.get().nuevoBanner();
        pxAlturaBanner = controladorBanner.alturaPx(this);

        if (!isPremium){
            ViewGroup.LayoutParams lp = barraSuperior.getLayoutParams();
            lp.height = pxAlturaBanner;
            barraSuperior.setLayoutParams(lp);

            new Timer().schedule(new ShowBannerTask(this), ConstantesYBancos.milisegundosCargarBanner);
        }else{
            barraSuperior.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on the UI thread after the cache copy. Any previous stream is freed first, so only one
     * playback stream exists at a time.
     */
    private void loadAudioFile(File file) {
        if (bassStream != 0) BASS.BASS_StreamFree(bassStream);

        bassStream = BASS.BASS_StreamCreateFile(file.getAbsolutePath(), 0, 0, 0);

        if (bassStream != 0) {
            // The first load replaces app.proyecto with a throwaway project so the effect dialogs
            // have somewhere to store settings. onDestroy deletes the .prj by this exact name, so
            // both literals must stay equal.
            boolean recarga = proyectoTempCreado;
            if (!recarga) {
                proyectoTempCreado = true;
                app.proyecto= new Proyecto("Temp_MiniPlayer_Virtual");
                app.setNombreProyecto("Temp_MiniPlayer_Virtual");
                app.guardaProyectoDesdeApp();
            }

            // A new Efectos is bound to each new stream. On a reload it reapplies every setting
            // stored in the temporary project. A first load starts with no effects.
            efectos = new Efectos(bassStream);
            app.efectosTracks=efectos;
            if (recarga && app.proyecto != null) efectos.ponTodosEfectos(app.proyecto);

            // The length is read in bytes and converted to seconds, which drives the total-time
            // label and every playhead and seek ratio.
            long len = BASS.BASS_ChannelGetLength(bassStream, BASS.BASS_POS_BYTE);
            duration = BASS.BASS_ChannelBytes2Seconds(bassStream, len);
            totalTimeView.setText(formatTime(duration));

            setupPlayerControls();

            // Autoplay goes through the play button. This starts playback because playing is false
            // after a fresh start and after onPause.
            runOnUiThread(() -> {
                createProjectButton.setVisibility(View.VISIBLE);
                playPauseButton.performClick(); // Intentar reproducir
            });
            // Analytics Exito para cualquier extensión válida
            logOpenEvent(fileExtension, true);
        } else {
            // A failed load hides the create button and shows the incompatible-format toast. The
            // failure is also logged to analytics.
            runOnUiThread(() -> {
                createProjectButton.setVisibility(View.INVISIBLE);
                String errorTexto = getString(R.string.formato_incompatible);
                Toast.makeText(this, errorTexto, Toast.LENGTH_SHORT).show();
            });
            // Analytics Error para cualquier extensión
            logOpenEvent(fileExtension, false);
        }
    }

    private void enterImmersiveMode() {
        applyImmersiveMode();
    }

    /**
     * The first time chorus is opened it gets default values and the project is saved. Dry, wet
     * and feedback are stored as floats and shown on integer sliders.
     */
    private void showChorusDialog() {
        if (!app.proyecto.isActivadoAlgunaVezChorus()) {
            app.proyecto.setActivadoAlgunaVezChorus(true);
            app.proyecto.setChorusDryMix(0.9f);
            app.proyecto.setChorusWetMix(0.5f);
            app.proyecto.setChorusFeedback(0.5f);
            app.proyecto.setChorusMinDelay(1);
            app.proyecto.setChorusMaxDelay(400);
            app.proyecto.setChorusRate(10);
            app.guardaProyectoDesdeApp();
        }

        String titulo = getString(R.string.chorus);

        String[] nombres = {
                getString(R.string.chorus_drymix),
                getString(R.string.chorus_wetmix),
                getString(R.string.chorus_feedback),
                getString(R.string.chorus_mindelay),
                getString(R.string.chorus_maxdelay),
                getString(R.string.chorus_rate)
        };

        String[] unidades = {"%", "%", "%", "ms", "ms", "Hz"};

        // Slider ranges: dry and wet run 0..40, which stands for -2..2 in steps of 0.1. Feedback
        // runs 0..20 for -1..1. The two delays and the rate use their raw values up to 100, 500
        // and 500.
        int[] escalas = {40, 40, 20, 100, 500, 500};
        int[] pasos = {1, 1, 1, 1, 1, 1};

        // Turns stored values into slider positions. For example, a wet mix of 0.5 gives (0.5 + 2)
        // × 10 = 25, and a feedback of 0.5 gives 15.
        int[] actuales = new int[]{
                (int) ((app.proyecto.getChorusDryMix() + 2f) * 10f),
                (int) ((app.proyecto.getChorusWetMix() + 2f) * 10f),
                (int) ((app.proyecto.getChorusFeedback() + 1f) * 10f),
                (int) (app.proyecto.getChorusMinDelay()),
                (int) (app.proyecto.getChorusMaxDelay()),
                (int) (app.proyecto.getChorusRate())
        };

        showEffectsDialog(titulo, nombres, unidades, escalas, pasos, app.proyecto.isChorusActivo(), actuales, (activado, valores) -> {
            app.proyecto.setChorusActivo(activado);

            // The reverse of the mapping above: 25 / 10 - 2 gives 0.5 again. The labels for these
            // rows show the raw slider number, so a wet mix of 0.5 reads "25%".
            float newDry = (valores[0] / 10f) - 2f;
            float newWet = (valores[1] / 10f) - 2f;
            float newFb = (valores[2] / 10f) - 1f;

            app.proyecto.setChorusDryMix(newDry);
            app.proyecto.setChorusWetMix(newWet);
            app.proyecto.setChorusFeedback(newFb);
            app.proyecto.setChorusMinDelay(valores[3]);
            app.proyecto.setChorusMaxDelay(valores[4]);
            app.proyecto.setChorusRate(valores[5]);

            if (activado) {
                app.efectosTracks.ponChorus(newDry, newWet, newFb, valores[3], valores[4], valores[5]);
            } else {
                app.efectosTracks.quitaChorus();
            }
            app.guardaProyectoDesdeApp();
        });
    }

    /**
     * The first time the compressor is opened it gets default values and the project is saved.
     * Ratio, attack and release use two-segment slider scales, fine at the low end and coarse
     * above it.
     */
    private void showCompressorDialog() {
        if (!app.proyecto.isActivadoAlgunaVezCompress()) {
            app.proyecto.setActivadoAlgunaVezCompress(true);
            app.proyecto.setCompressGain(0);
            app.proyecto.setCompresThreshold(-15);
            app.proyecto.setCompressRatio(3f);
            app.proyecto.setCompressAttack(10f);
            app.proyecto.setCompressRelease(200f);
            app.guardaProyectoDesdeApp();
        }

        String titulo = getString(R.string.compressor);

        String[] nombres = {
                getString(R.string.comp_gain),
                getString(R.string.comp_threshold),
                getString(R.string.comp_ratio),
                getString(R.string.comp_attack),
                getString(R.string.comp_release)
        };

        String[] unidades = {"dB", "dB", ":1", "ms", "ms"};

        int[] escalas = {100, 60, 75, 85, 67};
        int[] pasos = {1, 1, 1, 1, 1};

        // Gain maps -50..50 dB onto 0..100 and threshold maps -60..0 dB onto 0..60. Ratio, attack
        // and release are mapped back onto their sliders with the inverse of the formulas below.
        float ratio = app.proyecto.getCompressRatio();
        float attack = app.proyecto.getCompressAttack();
        float release = app.proyecto.getCompressRelease();
        // For the defaults, a ratio of 3 gives slider 10, an attack of 10 ms gives 19, and a
        // release of 200 ms gives (200 - 100) / 50 + 19 = 21. Each of these maps back to the same
        // value below.
        int[] actuales = new int[]{
                (int) (app.proyecto.getCompressGain() + 50),
                (int) (app.proyecto.getCompresThreshold() + 60),
                ratio <= 10f ? Math.round((ratio - 1f) / 0.2f) : Math.round(ratio + 35f),
                attack <= 20f ? Math.round(attack / 0.5f - 1f) : Math.round((attack - 20f) / 5f + 39f),
                release <= 100f ? Math.round(release / 5f - 1f) : Math.round((release - 100f) / 50f + 19f)
        };

        showEffectsDialog(titulo, nombres, unidades, escalas, pasos, app.proyecto.isCompressActivo(), actuales, (activado, valores) -> {
            app.proyecto.setCompressActivo(activado);

            app.proyecto.setCompressGain(valores[0] - 50);
            app.proyecto.setCompresThreshold(valores[1] - 60);

            // Ratio slider 0..45 maps to 1 + 0.2p, which is 1.0 to 10.0. Above 45 it maps to p -
            // 35, so the top of 75 gives 40:1.
            float newRatio = valores[2];
            if (newRatio <= 45) {
                newRatio = (1f + (newRatio * 0.2f));
            } else {
                newRatio = newRatio - 35f;
            }

            // Attack slider 0..39 maps to (1 + p) × 0.5, which is 0.5 to 20 ms. Above 39 it maps
            // to 20 + (p - 39) × 5, so the top of 85 gives 250 ms.
            float newAttack = (valores[3]);
            if (newAttack <= 39) {
                newAttack = (1f + newAttack) * 0.5f;
            } else {
                newAttack = 20 + ((newAttack - 39) * 5);
            }

            // Release slider 0..19 maps to (1 + p) × 5, which is 5 to 100 ms. Above 19 it maps to
            // 100 + (p - 19) × 50, so the top of 67 gives 2500 ms.
            float newRelease = valores[4];
            if (newRelease <= 19) {
                newRelease = (1 + newRelease) * 5;
            } else {
                newRelease = 100 + ((newRelease - 19) * 50);
            }

            app.proyecto.setCompressRatio(newRatio);
            app.proyecto.setCompressAttack(newAttack);
            app.proyecto.setCompressRelease(newRelease);

            // The gain and threshold sent to the effect use the same offsets as the stored values:
            // slider 50 is 0 dB gain, and slider 45 is a -15 dB threshold.
            if (activado) {
                app.efectosTracks.ponCompress((valores[0] - 50), (valores[1] - 60), newRatio, newAttack, newRelease);
            } else {
                app.efectosTracks.quitaCompress();
            }
            app.guardaProyectoDesdeApp();
        });
    }

    /**
     * Six bands stored from -10 to 10 dB are shown on 0..20 sliders with an offset of 10. The
     * equalizer dialog has no on/off checkbox, so every slider move is applied at once.
     */
    private void showEqualizerDialog() {

        if (!app.proyecto.isActivadoAlgunaVezEQ()) {
            app.proyecto.setActivadoAlgunaVezEQ(true);

            int[] bandas = {0, 0, 0, 0, 0, 0};
            app.proyecto.setBandasEq(bandas);

            app.guardaProyectoDesdeApp();
        }

        String titulo = getString(R.string.equalization);
        String[] nombres = {"63Hz", "150Hz", "400Hz", "1kHz", "2.4kHz", "15kHz"};
        String[] unidades = {"dB", "dB", "dB", "dB", "dB", "dB"};

        int[] escalas = {20, 20, 20, 20, 20, 20};
        int[] pasos = {1, 1, 1, 1, 1, 1};

        // Missing band data falls back to all zeros. For example, a stored band of -3 dB puts its
        // slider at 13.
        int[] actuales = (app.proyecto == null || app.proyecto.getBandasEq() == null) ? new int[]{0, 0, 0, 0, 0, 0} : app.proyecto.getBandasEq();

        int[] actualesAux = new int[]{actuales[0] + 10, actuales[1] + 10, actuales[2] + 10, actuales[3] + 10, actuales[4] + 10, actuales[5] + 10};

        showEffectsDialog(titulo, nombres, unidades, escalas, pasos, true, actualesAux, (activado, valores) -> {

            // Every change rebuilds the whole equalizer and sets all six bands again, not only the
            // band that moved.
            int[] bandas = new int[]{valores[0] - 10, valores[1] - 10, valores[2] - 10, valores[3] - 10, valores[4] - 10, valores[5] - 10};
            app.proyecto.setBandasEq(bandas);
            app.guardaProyectoDesdeApp();

            app.efectosTracks.inicializaEcualizacion();
            for (int x = 0; x < 6; x++) {
                app.efectosTracks.cambiaEcualizacion(x, bandas[x]);
            }
        });
    }

    /**
     * Builds the slider dialog in code, one row per name. The label formula for each row is chosen
     * by comparing the title with the compressor, equalization and delay strings, so callers must
     * pass those exact resource strings as titles.
     */
    private void showEffectsDialog(String titulo, String[] nombres, String[] unidades, int[] escalas, int[] pasos, boolean activadoInicial, int[] valoresIniciales, final OnValuesChangedListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ScrollView scrollView = new ScrollView(this);

        LinearLayout contenido = new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setPadding(40, 20, 40, 20);

        // 1. Título
        TextView tituloView = new TextView(this);
        tituloView.setText(titulo);
        tituloView.setTextColor(android.graphics.Color.WHITE);
        tituloView.setTextSize(20);
        tituloView.setPadding(0, 0, 0, 20);
        contenido.addView(tituloView);

        // Checkbox
        CheckBox switchActivo = null;
        // Only the equalization dialog goes without the checkbox. Without it, every slider move
        // notifies the listener with the active flag set to true.
        if (!titulo.equals(getString(R.string.equalization))) {
            switchActivo = new CheckBox(this);
            switchActivo.setText(titulo);
            switchActivo.setTextColor(android.graphics.Color.WHITE);
            switchActivo.setChecked(activadoInicial);
            contenido.addView(switchActivo);
        }

        SeekBar[] seekBars = new SeekBar[nombres.length];
        // One array holds the current value of every row and is shared by all the slider listeners
        // and the checkbox. The callback therefore always receives the full set of values, not
        // just the one that moved.
        int[] valoresActuales = new int[nombres.length];
        final CheckBox finalSwitch = switchActivo;

        // Bucle para crear Sliders
        for (int i = 0; i < nombres.length; i++) {
            final int index = i;

            // Contenedor horizontal
            LinearLayout fila = new LinearLayout(this);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setPadding(0, 15, 0, 15);

            // 1. Nombre (Izquierda - Gris Claro)
            TextView nombreView = new TextView(this);
            nombreView.setText(nombres[i]);
            nombreView.setTextColor(android.graphics.Color.LTGRAY);
            nombreView.setWidth(200);

            // 2. Valor (Derecha - Blanco Brillante)
            TextView valorView = new TextView(this);
            valorView.setTextColor(android.graphics.Color.WHITE);
            valorView.setWidth(150);
            valorView.setPadding(20, 0, 0, 0);

            // 3. SeekBar
            SeekBar seekbar = new SeekBar(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            seekbar.setLayoutParams(params);
            seekbar.setMax(escalas[i]);
            // The initial progress is set before the change listener is attached, so opening the
            // dialog does not fire the callback.
            seekbar.setProgress(valoresIniciales[i]);

            valoresActuales[i] = valoresIniciales[i];

            String unidad = unidades[i];

            boolean esCompresion = titulo.equals(getString(R.string.compressor));
            boolean esEq = titulo.equals(getString(R.string.equalization));
            // Only the third row of the delay dialog shows milliseconds, converted from the slider
            // position by Efectos.msDelay.
            boolean esDelayTiempo = (titulo.equals(getString(R.string.delay_sin_ms))) && index == 2;

            if (esCompresion) {

                if (i == 0) valorView.setText((valoresIniciales[0] - 50) + unidad);
                if (i == 1) valorView.setText((valoresIniciales[1] - 60) + unidad);
                if (i == 2) {

                    Object ratioValor;
                    if (valoresIniciales[2] <= 45) {
                        ratioValor = (String.format(Locale.US, "%.1f", (1f + (valoresIniciales[2] * 0.2f))));
                    } else {
                        ratioValor = valoresIniciales[2] - 35;
                    }
                    valorView.setText(ratioValor + unidad);
                }
                if (i == 3) {

                    Object AttackValor;
                    if (valoresIniciales[3] <= 39) {
                        AttackValor = (String.format(Locale.US, "%.1f", ((1 + (valoresIniciales[3])) * 0.5f)));
                    } else {
                        AttackValor = 20 + ((valoresIniciales[3] - 39) * 5);
                    }
                    valorView.setText(AttackValor + unidad);
                }

                if (i == 4) {

                    Object ReleaseValor;
                    if (valoresIniciales[4] <= 19) {
                        ReleaseValor = (String.format(Locale.US, "%.1f", ((1 + valoresIniciales[4]) * 5f)));
                    } else {
                        ReleaseValor = 100 + ((valoresIniciales[4] - 19) * 50);
                    }
                    valorView.setText(ReleaseValor + unidad);
                }

            } else if (esEq) {
                valorView.setText((valoresIniciales[i] - 10) + unidad);
            } else if (esDelayTiempo) {
                valorView.setText(Efectos.msDelay(valoresIniciales[i]) + unidad);
            } else {
                // The default label is the slider position times its step. For example, delay mix
                // at position 3 with step 10 reads "30%".
                valorView.setText((seekbar.getProgress() * pasos[i]) + unidad);
            }

            final int[] valoresFinales = valoresActuales;

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // The shared array is updated even while the checkbox is off, so checking it
                    // later applies the latest positions.
                    valoresFinales[index] = p;
                    if (esCompresion) {
                        if (index == 0) valorView.setText((p - 50) + unidad);
                        if (index == 1) valorView.setText((p - 60) + unidad);
                        if (index == 2)
                            valorView.setText((p <= 45 ? (String.format(Locale.US, "%.1f", (1f + (p * 0.2f)))) : (p - 35)) + unidad);
                        if (index == 3)
                            valorView.setText((p <= 39 ? (String.format(Locale.US, "%.1f", (1f + p) * 0.5f)) : (20 + (p - 39) * 5)) + unidad);
                        if (index == 4)
                            valorView.setText((p <= 19 ? (String.format(Locale.US, "%.1f", (1f + p) * 5f)) : (100 + (p - 19) * 50)) + unidad);

                    } else if (esEq) {
                        valorView.setText((p - 10) + unidad);
                    } else if (esDelayTiempo) {
                        valorView.setText(Efectos.msDelay(p) + unidad);
                    } else {
                        valorView.setText((p * pasos[index]) + unidad);
                    }

                    // With the checkbox present but unchecked, slider moves only update the
                    // labels. The effect is left untouched until the box is checked.
                    if (finalSwitch == null || finalSwitch.isChecked()) {
                        listener.onValuesChanged(true, valoresFinales);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });

            seekBars[index] = seekbar;
            fila.addView(nombreView);
            fila.addView(seekbar);
            fila.addView(valorView);
            contenido.addView(fila);
        }

        // Notifica también al presionar el Checkbox
        if (finalSwitch != null) {
            final int[] finalVals = valoresActuales;
            // Checking the box applies the current values, and unchecking it lets each caller
            // remove its effect.
            finalSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                listener.onValuesChanged(isChecked, finalVals);
            });
        }

        scrollView.addView(contenido);
        builder.setView(scrollView);

        // OK only closes the dialog; every change was already applied as the sliders moved.
        builder.setPositiveButton(R.string.ok, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private interface OnValuesChangedListener {
        void onValuesChanged(boolean isActive, int[] values);
    }

    /**
     * Asks for a project name, suggesting one built from the file name. A name is accepted only if
     * it is not blank and no .prj file of that name exists in internal storage.
     */
    private void showProjectNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.typenewname);

        final EditText input = new EditText(this);

        // Obtenemos el nombre base del archivo seleccionado
        String nombreSugerido = fileName;
        // The text from the last dot on is removed, and then every character outside letters,
        // digits, underscore and hyphen is dropped. For example, "My Song (live).mp3" becomes
        // "MySonglive".
        if (nombreSugerido != null && nombreSugerido.contains(".")) {
            // Eliminamos la extensión del archivo (.mp3, .wav, etc)
            nombreSugerido = nombreSugerido.substring(0, nombreSugerido.lastIndexOf('.'));
        }

        // Filtramos caracteres prohibidos por el sistema
        if (nombreSugerido != null) {
            nombreSugerido = nombreSugerido.replaceAll("[^a-zA-Z0-9_-]", "");
        }

        // Si el nombre queda vacío tras filtrar, usamos uno genérico
        if (nombreSugerido == null || nombreSugerido.isEmpty()) {
            nombreSugerido = "Imported_Project";
        }

        input.setText(nombreSugerido);
        input.setSelectAllOnFocus(true); // Pre-seleccionado para edición rápida
        input.setGravity(Gravity.CENTER);

        // Each inserted chunk must consist only of allowed characters, or the whole chunk is
        // rejected. Typing "a" is kept, but pasting "a b" inserts nothing. An empty source lets
        // deletions through.
        input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            if (source.equals("") || source.toString().matches("[a-zA-Z0-9_-]+")) {
                return source;
            }
            return "";
        }});

        builder.setView(input);

        // Navegación Exclusiva: Solo se dispara en el OK
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Only the OK button starts project creation. Both rejection toasts return without
            // creating anything.
            String nombreNuevo = input.getText().toString().trim();

            if (nombreNuevo.isEmpty()) {
                Toast.makeText(this, R.string.error_project_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // Validación de existencia de archivo .prj en internal storage
            File prjFile = new File(getFilesDir(), nombreNuevo + ".prj");
            if (prjFile.exists()) {
                Toast.makeText(this, R.string.error_project_name_exists, Toast.LENGTH_SHORT).show();
                return;
            }

            // Creación del proyecto y navegación
            createProjectFromPreview(nombreNuevo);
        });

        // El botón Cancelar solo cierra el diálogo
        builder.setNegativeButton(R.string.cancelButtonText, null);

        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    // Método para mostrar el Grid
    private void showEffectsGrid() {
        // Effect dialogs need app.efectosTracks bound to a live stream, so the grid does not open
        // before a load or after onPause has freed the stream.
        if (bassStream == 0) return; // Seguridad

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_fx_grid, null);
        builder.setView(view);
        // The dialog is created before the buttons are wired, so each click handler can dismiss it
        // before opening its own effect dialog.
        AlertDialog dialog = builder.create();

        // Fondo transparente para ver los bordes redondeados
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Conectar botones con los métodos de cada efecto

        // 1. Ecualizador
        view.findViewById(R.id.btnEQ).setOnClickListener(v -> {
            dialog.dismiss();
            showEqualizerDialog();
        });

        // 2. Delay
        view.findViewById(R.id.btnDelay).setOnClickListener(v -> {
            dialog.dismiss();
            showDelayDialog();
        });

        // 3. Compresor
        view.findViewById(R.id.btnCompressor).setOnClickListener(v -> {
            dialog.dismiss();
            showCompressorDialog();
        });

        // 4. Chorus
        view.findViewById(R.id.btnChorus).setOnClickListener(v -> {
            dialog.dismiss();
            showChorusDialog();
        });

        // 5. Reverb
        view.findViewById(R.id.btnReverb).setOnClickListener(v -> {
            dialog.dismiss();
            showReverbDialog();
        });

        dialog.show();
    }

    /**
     * The first time delay is opened it gets defaults of 30% mix, 30% feedback and 250 ms, and the
     * project is saved.
     */
    private void showDelayDialog() {
        if (!app.proyecto.isActivadoAlgunaVezDelay()) {
            app.proyecto.setActivadoAlgunaVezDelay(true);
            app.proyecto.setDelayMix(30);
            app.proyecto.setDelayFeedback(30);
            app.proyecto.setDelayDelay(250);
            app.guardaProyectoDesdeApp();
        }

        String titulo = getString(R.string.delay_sin_ms);

        String[] nombres = {getString(R.string.mix), getString(R.string.feedback), getString(R.string.delay_sin_ms)};
        String[] unidades = {"%", "%", "ms"};
        int[] escalas = {10, 10, 100};
        int[] pasos = {10, 10, 1};

        // Mix and feedback are stored as 0..100 and shown on 0..10 sliders in steps of 10; for
        // example, 30 becomes 3. The delay time is mapped onto a 0..100 slider by
        // Efectos.progresoDelay, which pairs with msDelay on the way back.
        int[] actuales = new int[]{app.proyecto.getDelayMix() / 10, app.proyecto.getDelayFeedback() / 10, Efectos.progresoDelay(app.proyecto.getDelayDelay())};

        showEffectsDialog(titulo, nombres, unidades, escalas, pasos, app.proyecto.isDelayActivo(), actuales, (activado, valores) -> {

            app.proyecto.setDelayActivo(activado);
            // Slider positions are stored as tens, so position 3 saves 30. The value is sent in
            // the same units to ponDelay when the effect is on.
            app.proyecto.setDelayMix(valores[0] * 10);
            app.proyecto.setDelayFeedback(valores[1] * 10);
            app.proyecto.setDelayDelay(Efectos.msDelay(valores[2]));

            if (activado) {
                app.efectosTracks.ponDelay(valores[0] * 10, valores[1] * 10, Efectos.msDelay(valores[2]));
            } else {
                app.efectosTracks.quitaDelay();
            }
            app.guardaProyectoDesdeApp();
        });
    }

    /**
     * Edge-to-edge layout is switched on only once, but the system bars are hidden on every call.
     * A swipe shows them only briefly before they hide again.
     */
    private void applyImmersiveMode() {
        if (!decorConfigured) {
            decorConfigured = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Guards the one-time setDecorFitsSystemWindows call in applyImmersiveMode.
     */
    private boolean decorConfigured = false;

    /**
     * Hides the bars again whenever the window gets focus back, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterImmersiveMode();
        }
    }

    /**
     * Copies the Uri's bytes into the cache on a new thread, then loads both playback and the
     * waveform from that copy on the UI thread. Any failure, including a null stream from the
     * resolver, ends in the catch with an error toast and leaves nothing loaded.
     */
    private void copyUriToCache(Uri uri) {
        new Thread(() -> {
            try {
                previewFile = new File(getCacheDir(), "preview" + fileExtension);
                // Any earlier preview copy is deleted first, so a reload starts from a fresh copy
                // of the Uri.
                if (previewFile.exists()) previewFile.delete();

                try (InputStream in = getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(previewFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                    out.close();
                    in.close();
                }

                runOnUiThread(() -> {
                    loadAudioFile(previewFile);
                    loadWaveform(previewFile.getAbsolutePath());
                });

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MiniPlayerActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The cache copy and the temporary project file are both removed. The .prj name matches
        // the literal used in loadAudioFile.
        if (previewFile != null && previewFile.exists()) {
            previewFile.delete();
        }

        if (controladorBanner != null)
            controladorBanner.destroy();

        File fileTemp = new File(getFilesDir(), "Temp_MiniPlayer_Virtual.prj");
        if (fileTemp.exists()) fileTemp.delete();

        super.onDestroy();
    }

    /**
     * Stops the playhead loop and releases the stream and BASS on a background task, so onResume
     * rebuilds them from the Uri. Resetting playing lets the autoplay click after the reload start
     * playback.
     */
    @Override
    protected void onPause() {
        super.onPause();

        GestorAnuncios.get().setEligiendoArchivos(false);

        if (controladorBanner != null){
            controladorBanner.pause();
        }

        // Si hay un guard activo no se libera el stream
        if (!pauseGuardA && !pauseGuardB && !pauseGuardC) {
            if (playing) {
                playing = false;
                runOnUiThread(() -> playPauseButton.setImageResource(R.drawable.selectorplay));
            }

            if (handler != null && playheadRunnable != null) {
                handler.removeCallbacks(playheadRunnable);
            }
            app.ejecutaTask(() -> {
                freeStream();
            });
        }

        pauseGuardA = false;
        pauseGuardB = false;
        pauseGuardC = false;
    }

    /**
     * Sends one "miniplayer_opened" event with the extension, or "unknown" when it is empty, and a
     * success or error status. Nothing is sent while analytics is still null, and exceptions are
     * only logged.
     */
    private void logOpenEvent(String extension, boolean success) {
        try {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                String ext = (extension == null || extension.isEmpty()) ? "unknown" : extension;
                bundle.putString("file_extension", ext);
                bundle.putString("status", success ? "success" : "error");
                analytics.logEvent("miniplayer_opened", bundle);
            }
        } catch (Exception e) {
            ClaseUtilidad.Logg("Error en analytics: " + e.toString());
        }
    }

    /**
     * BASS is initialized again on a background task. With no stream loaded, the file is copied
     * and loaded, and that reload path in loadAudioFile reapplies the project's effects. With a
     * stream already present, only the effects are reapplied.
     */
    @Override
    protected void onResume() {
        super.onResume();

        enterImmersiveMode();

        GestorAnuncios.get().setEligiendoArchivos(false);

        if (controladorBanner != null){
            controladorBanner.resume();
        }

        app.ejecutaTask(()->{
            initBass();

            // The field is read once, so both checks below see the same value even if another
            // thread changes it meanwhile.
            int stream = bassStream;
            // Sin stream cargado: copiar el archivo y cargarlo
            if (stream == 0) {
                if (fileUri != null) {
                    copyUriToCache(fileUri);
                    return;
                }
            }

            // Stream ya cargado: reaplicar los efectos del proyecto
            if (stream != 0 && app.proyecto != null) {
                if (efectos != null) {
                    efectos.ponTodosEfectos(app.proyecto);
                }
            }
        });

    }

    // Animador
    private void startPlayheadUpdates() {
        // Updates the cursor and the time about every 16 ms while playing. When the channel stops
        // at the end, it rewinds to 0, restores the play icon and stops rescheduling.
        playheadRunnable = new Runnable() {
            @Override
            public void run() {
                if (playing && bassStream != 0) {

                    if (BASS.BASS_ChannelIsActive(bassStream) == BASS.BASS_ACTIVE_STOPPED) {
                        playing = false;
                        playPauseButton.setImageResource(R.drawable.selectorplay);
                        BASS.BASS_ChannelSetPosition(bassStream, 0, BASS.BASS_POS_BYTE);
                        playheadView.setX(0);
                        currentTimeView.setText("00:00");
                        return;
                    }

                    long posBytes = BASS.BASS_ChannelGetPosition(bassStream, BASS.BASS_POS_BYTE);
                    double seconds = BASS.BASS_ChannelBytes2Seconds(bassStream, posBytes);

                    // The cursor x is the time ratio times the container width. For example, 50 s
                    // of a 200 s track on an 800 px container puts it at x=200.
                    float progreso = (float) (seconds / duration);
                    float xPos = progreso * visualizerContainer.getWidth();

                    playheadView.setX(xPos);
                    currentTimeView.setText(formatTime(seconds));
                    handler.postDelayed(this, 16);
                }
            }
        };
        handler.post(playheadRunnable);
    }

    /**
     * Sizing waits for a posted runnable, because the bar's height and width are only known after
     * layout. At zero height it leaves the sizes from the XML layout unchanged.
     */
    private void layoutControls() {
        // Usamos un truco: esperar a que el layout se dibuje para tener medidas precisas
        findViewById(R.id.linearHorizontalSuperior).post(() -> {

            int pantallaAlturaGlobal = findViewById(R.id.linearHorizontalSuperior).getHeight();

            if (pantallaAlturaGlobal == 0) return; // Protección

            // 1. Calcular tamaño ideal del botón según altura
            boolean esVertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // Factor: En vertical 50% de la altura, en horizontal 75%
            float factorAltura = esVertical ? 0.5f : 0.75f;
            // The button size starts at 50% of the bar height in portrait and 75% in landscape,
            // then shrinks below until the row fits.
            int pxTamanoBton = (int) (pantallaAlturaGlobal * factorAltura);

// 2. Bucle para ENCOGER el botón y que ENTRE EN EL ANCHO
            boolean cabe = false;
            // Each pass estimates the row width as eight button sizes plus two margins and two
            // paddings. For example, a 100 px button with margin 10 and padding 5 needs 830 px. On
            // an 800 px bar it shrinks to 95 px, which needs 786 px and fits. The loop also stops
            // once the size is 10 px or less.
            while (!cabe && pxTamanoBton > 10) {
                // Calcular relaciones según orientación
                int tRelleno = (int) (pxTamanoBton * (esVertical ? 0.05f : 0.15f));
                int paddingMargen = (int) (pxTamanoBton * (esVertical ? 0.10f : 0.20f));

                // Calcular el ancho total que ocuparía este diseño
                int gappercent = pxTamanoBton + paddingMargen;

                gappercent += (pxTamanoBton * 3) + (pxTamanoBton * 2) + ((tRelleno) * 2);

                gappercent += (pxTamanoBton * 2) + paddingMargen;

                if (gappercent <= findViewById(R.id.linearHorizontalSuperior).getWidth()) {
                    cabe = true; // ¡Entra!
                } else {
                    // No entra. Encogemos 5% y reintentamos.
                    pxTamanoBton = (int) (pxTamanoBton * 0.95f);
                }
            }
            // --- APLICAR CON LOS VALORES FINALES ---
            int pTamanno = (int) (esVertical
                    ? pxTamanoBton * 0.05f
                    : pxTamanoBton * 0.15f);

            int pxMarg = (int) ((esVertical
                    ? pxTamanoBton * 0.1f
                    : pxTamanoBton * 0.2f));


            // The back button gets only a left margin and the volume button only a right margin.
            // This keeps the outer gaps without adding space between the groups.
            setSquareSize(backButton, pxTamanoBton, 0);
            if (backButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) backButton.getLayoutParams()).setMargins(pxMarg, 0, 0, 0);
            }

            setSquareSize(volumeButton, pxTamanoBton, 0);
            if (volumeButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) volumeButton.getLayoutParams()).setMargins(0, 0, pxMarg, 0);
            }

            LinearLayout grupoCentro = findViewById(R.id.grupoCentro);

            if (grupoCentro != null) {
                grupoCentro.setPadding((int) pTamanno, 0, (int) pTamanno, 0);

                // Todos iguales al botón final
                setSquareSize(goStartButton, pxTamanoBton, 0);
                setSquareSize(playPauseButton, pxTamanoBton, 0);
                setSquareSize(fxButton, pxTamanoBton, 0);

                // The children at positions 1 and 3 of the center group are set to half the button
                // width. For a 95 px button that is 47 px.
                View ps1 = grupoCentro.getChildAt(1);
                if (ps1 != null) {
                    ViewGroup.LayoutParams p1 = ps1.getLayoutParams();
                    p1.width = (int) (pxTamanoBton / 2);
                    ps1.setLayoutParams(p1);
                }

                View ps2 = grupoCentro.getChildAt(3);
                if (ps2 != null) {
                    ViewGroup.LayoutParams p2 = ps2.getLayoutParams();
                    p2.width = (int) (pxTamanoBton / 2);
                    ps2.setLayoutParams(p2);
                }
            }
        });
    }

}
