/*
 * Drives the video feature from an activity. muestraOpciones asks for style, orientation and
 * quality, and startExport checks encoder support and space, starts the audio mix and launches
 * ExportTask on a new thread. showResultDialog later offers share targets, saving to the gallery
 * and playback. The static exporting flag blocks a second export while one runs, and cancelled,
 * error, progressDialog and handler are shared with the export thread, which does all UI work
 * through the main-looper handler. Videos live in a private folder and are deleted by age, and
 * sharing copies a caption to the clipboard and sends the file through a content URI.
 */
package brirora.band;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Ficheros;
import brirora.lib.anuncios.GestorAnuncios;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOn;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Crea un video de la mezcla del proyecto y lo comparte en las redes o lo guarda en la galeria.
 */
public class VideoPublicador {

    // Redes para compartir: nombre y paquetes posibles
    private static final String[][] shareTargets = {
            {"TikTok", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill"},
            {"Reels", "com.instagram.android"},
            {"Shorts", "com.google.android.youtube"},
            {"Facebook", "com.facebook.katana"},
            {"WhatsApp", "com.whatsapp", "com.whatsapp.w4b"},
    };

    // Redes a las que no se les añade el enlace de la tienda (el texto queda en el portapapeles)
    private static boolean isTikTokOrInstagram(String pkg) {
        // A null package, as passed for the generic More option, never matches.
        if (pkg == null) return false;
        // Checks each entry of the first share row, then the single package of the second row.
        for (String p : shareTargets[0]) {
            if (p.equals(pkg)) return true;
        }
        return pkg.equals("com.instagram.android");
    }

    // Prefijos de las apps que se quitan del selector de "Más"
    private static final String[] allowedPrefixes = {"com.bandlab.", "br.com.example.", "com.gamestar.", "com.ntrack.", "com.extreamsd.", "com.imageline."};

    /**
     * Indexed by the slider position, so its length sets the slider maximum; qualityLabels must
     * keep the same length.
     */
    static final float[] qualityFactors = {0.04f, 0.07f, 0.13f}; // bits por píxel y fotograma
    private static final int[] qualityLabels = {R.string.video_calidad_baja, R.string.video_calidad_media, R.string.video_calidad_alta};

    public static final int ESTILO_PISTAS = 0;
    public static final int ESTILO_VISUALIZADOR = 1;

    /**
     * Static so it holds across publisher instances; set on the main thread in startExport and
     * cleared by the export thread, hence volatile.
     */
    static volatile boolean exporting;

    /**
     * Copies until read returns 0 or less; the callers close both streams with try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        int r;
        while ((r = in.read(b)) > 0) {
            out.write(b, 0, r);
        }
    }

    // Enlace a la tienda con la red de origen en el referrer
    private static String buildStoreUrl(String redNorm) {
        // redNorm goes unescaped into the already encoded referrer, so callers pass only lowercase
        // network names or fixed words.
        return "https://play.google.com/store/apps/details?id=brirora.band.live.rock"
                + "&referrer=utm_source%3D" + redNorm
                + "%26utm_medium%3Dvideo_compartido%26utm_campaign%3Dpublicar_video";
    }

    final Activity activity;
    final MyApplication app;
    /**
     * Created in showProgressDialog and used only on the main thread; the export thread reaches it
     * through posted runnables.
     */
    ProgressDialog progressDialog;
    /**
     * Lets worker threads post toasts, progress updates and the finish action onto the main
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised by the progress dialog's cancel button and polled by ExportTask and ProgressCallback.
     */
    volatile boolean cancelled;
    /**
     * Written by TrackLoader and ExportTask, and read when building the failure analytics and the
     * Crashlytics report.
     */
    volatile Throwable error;

    // Videos privados del usuario, no se ven en la galeria
    private static File privateVideoDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so an internal
        // videos folder is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return dir != null ? dir : new File(context.getFilesDir(), "videos");
    }

    // Espacio libre menor entre la carpeta del audio y la del video
    private static long freeSpace(File audioDir, File salida) {
        // A missing directory counts as unlimited, so the other one decides; 300 MB and 2 GB free
        // give 300 MB.
        long a = audioDir != null ? audioDir.getUsableSpace() : Long.MAX_VALUE;
        long s = salida.getParentFile() != null ? salida.getParentFile().getUsableSpace() : Long.MAX_VALUE;
        return Math.min(a, s);
    }

    // Borra los videos privados mas viejos que maxAgeMs
    static void deleteOldVideos(Context context, long maxAgeMs) {
        try {
            File dir = privateVideoDir(context);
            File[] files = dir.listFiles();
            if (files == null) return;
            long ahora = System.currentTimeMillis();
            for (File f : files) {
                // Only top-level .mp4 files are removed, aged by last modification; with an hour
                // limit, a video modified 61 minutes ago is deleted.
                if (f.isFile() && f.getName().endsWith(".mp4") && (ahora - f.lastModified()) > maxAgeMs) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("video: limpiar los videos privados", e);
        }
    }

    public VideoPublicador(Activity activity) {
        this.activity = activity;
        app = (MyApplication) activity.getApplication();
    }

    /**
     * Shows the export options dialog, or only a toast when an export is already running or the
     * project has no sound.
     */
    public void muestraOpciones(String projectName) {
        if (exporting) {
            Toast.makeText(activity.getApplicationContext(), R.string.video_creando, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasSound(activity.getApplicationContext(), projectName)) {
            Toast.makeText(activity.getApplicationContext(), R.string.video_proyecto_vacio, Toast.LENGTH_LONG).show();
            logEvent2(activity, "video_vacio", new Bundle());
            return;
        }
        // Saved choices preselect the previous style, orientation and quality; the stored quality
        // is clamped to 0–2 so an out-of-range value cannot reach the slider.
        final SharedPreferences prefs = activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int side = (int) (22 * d);
        panel.setPadding(side, (int) (4 * d), side, 0);
        final RadioGroup styleGroup = addRadioGroup(panel, R.string.video_estilo,
                new int[]{R.string.video_estilo_pistas, R.string.video_estilo_visualizador},
                prefs.getInt("video_estilo", ESTILO_PISTAS));
        final RadioGroup formatoGroup = addRadioGroup(panel, R.string.video_formato,
                new int[]{R.string.video_vertical, R.string.video_horizontal},
                prefs.getBoolean("video_vertical", true) ? 0 : 1);
        final SeekBar qualitySeek = createQualitySlider(panel, Math.max(0, Math.min(qualityFactors.length - 1, prefs.getInt("video_calidad", 1))));
        final ScrollView scroll = ConstantesYBancos.desplazableGlass(activity, panel);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(createTitle(activity.getString(R.string.publicar_video) + ": " + projectName));
        builder.setView(scroll);
        builder.setPositiveButton(R.string.video_crear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button order matches the style constants: index 1 is the visualizer, and
                // anything else, including no selection, is the track style.
                boolean visualizador = selectedIndex(styleGroup) == 1;
                int estilo = visualizador ? ESTILO_VISUALIZADOR : ESTILO_PISTAS;
                // Anything but the second button counts as vertical, including no selection.
                boolean vertical = selectedIndex(formatoGroup) != 1;
                int calidad = qualitySeek.getProgress();
                prefs.edit().putInt("video_estilo", estilo).putBoolean("video_vertical", vertical).putInt("video_calidad", calidad).apply();
                startExport(projectName, estilo, vertical, calidad);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    // Megas aproximados de un minuto de video segun la calidad
    static int estimateMegas(int calidad) {
        // Bits per second of a 1920×1080, 30 fps picture at the chosen bits per pixel, plus
        // 192000, divided by 8 for bytes and multiplied by 60 seconds. For the middle level: (0.07
        // × 62,208,000 + 192,000) / 8 × 60 = 34,099,200 bytes, shown as 34.
        double bytes = (qualityFactors[calidad] * 1920.0 * 1080.0 * 30.0 + 192000.0) / 8.0 * 60.0;
        return (int) Math.round(bytes / 1_000_000.0);
    }

    /**
     * Adds a label, a slider with one step per quality level starting at estimado, and a text line
     * showing the level name and the estimated megabytes per minute, kept in sync as the slider
     * moves.
     */
    private SeekBar createQualitySlider(LinearLayout panel, int estimado) {
        float d = activity.getResources().getDisplayMetrics().density;
        TextView label = new TextView(activity);
        label.setText(R.string.video_calidad);
        label.setTextColor(0xB3FFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setPadding(0, (int) (10 * d), 0, (int) (2 * d));
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, lib.batalsoft.libmidi.R.font.montserrat_medium);
            label.setTypeface(typeface);
        } catch (Exception e) {
        }
        panel.addView(label);
        final SeekBar seek = new SeekBar(activity);
        seek.setMax(qualityFactors.length - 1);
        seek.setProgress(estimado);
        panel.addView(seek, new LinearLayout.LayoutParams(-1, -2));
        final TextView estimate = new TextView(activity);
        estimate.setTextColor(0xFFFFFFFF);
        estimate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        estimate.setPadding(0, (int) (2 * d), 0, (int) (6 * d));
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, lib.batalsoft.libmidi.R.font.montserrat_medium);
            estimate.setTypeface(typeface);
        } catch (Exception e) {
        }
        panel.addView(estimate);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                estimate.setText(activity.getString(R.string.video_megas_minuto,
                        activity.getString(qualityLabels[progress]), estimateMegas(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        seek.setOnSeekBarChangeListener(listener);
        // Called once by hand so the estimate line is filled before the user touches the slider.
        listener.onProgressChanged(seek, estimado, false);
        return seek;
    }

    /**
     * Builds a titled vertical radio group with one button per string resource and checks the
     * button at index checked; an index outside the range leaves no button checked.
     */
    private RadioGroup addRadioGroup(LinearLayout panel, int titleRes, int[] itemRes, int checked) {
        float d = activity.getResources().getDisplayMetrics().density;
        TextView title = new TextView(activity);
        title.setText(titleRes);
        title.setTextColor(0xB3FFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setPadding(0, (int) (10 * d), 0, (int) (2 * d));
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, lib.batalsoft.libmidi.R.font.montserrat_medium);
            title.setTypeface(typeface);
        } catch (Exception e) {
        }
        panel.addView(title);
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < itemRes.length; i++) {
            RadioButton button = new RadioButton(activity);
            // RadioGroup keeps only one button checked by tracking view ids, so each button needs
            // a unique one.
            button.setId(View.generateViewId());
            button.setText(itemRes[i]);
            button.setTextColor(0xFFFFFFFF);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            try {
                Typeface typeface = ResourcesCompat.getFont(activity, lib.batalsoft.libmidi.R.font.montserrat_medium);
                button.setTypeface(typeface);
            } catch (Exception e) {
            }
            group.addView(button);
            if (i == checked) button.setChecked(true);
        }
        panel.addView(group);
        return group;
    }

    // Indice del boton marcado (0 si no hay ninguno)
    private static int selectedIndex(RadioGroup group) {
        // Assumes every child is a RadioButton, as addRadioGroup builds them.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).isChecked()) return i;
        }
        return 0;
    }

    /**
     * Fixes the frame to 1080×1920 for vertical or 1920×1080 for horizontal at 30 fps. An
     * unsupported size returns before any shared state changes; the later space failure has to
     * undo the flag and the keep-screen-on it has already set.
     */
    private void startExport(final String projectName, final int estilo, final boolean vertical, final int calidad) {
        final int w = vertical ? 1080 : 1920, h = vertical ? 1920 : 1080, fps = 30;
        final VideoCodificador encoder = new VideoCodificador(w, h, fps);
        encoder.ponBitsPorPixel(qualityFactors[calidad]);
        // Removes private videos older than an hour before a new one is made.
        deleteOldVideos(activity.getApplicationContext(), DateUtils.HOUR_IN_MILLIS);
        if (!encoder.eligeTamano()) {
            Toast.makeText(activity.getApplicationContext(), R.string.video_no_soportado, Toast.LENGTH_LONG).show();
            return;
        }
        // Reset before the thread starts, so a cancel or error left from an earlier export does
        // not carry into this one.
        exporting = true;
        cancelled = false;
        error = null;
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        final File wav = new File(dir, "video_mezcla.wav");
        // Removes a leftover mix so ExportTask's existence check only sees the file written by
        // this export.
        wav.delete();
        // Si ya habia un wav del proyecto en Musica (para las estadisticas)
        final boolean wavPrevio = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), projectName + ".wav").exists();
        final File videoFile = outputFile(projectName, vertical);
        // Both the mix folder and the video folder must have 50 MiB free; ExportTask checks the
        // real need once the WAV size is known.
        long libre = freeSpace(dir, videoFile);
        if (libre < 50L * 1024 * 1024) { // 50 megas de margen
            exporting = false;
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(activity.getApplicationContext(), R.string.video_sin_espacio, Toast.LENGTH_LONG).show();
            Bundle straz = new Bundle();
            straz.putString("paso", "espacio");
            // Measured again here only to report its size band.
            straz.putString("espacio", sizeLabel(freeSpace(dir, videoFile)));
            logEvent2(activity, "video_fallo", straz);
            return;
        }
        // Order matters: the dialog must exist before ExportTask posts progress, and the counter
        // is reset to 0 before the mix starts so the polling loop cannot stop early on a value of
        // 100 left from before.
        showProgressDialog();
        app.cargaProyecto(projectName);
        app.ponProgreso(0);
        // Starts mixing the project into the WAV; ExportTask follows it through the application's
        // progress counter.
        app.comprimeAudio(projectName, 3, wav.getAbsolutePath());
        final long tCrea = System.currentTimeMillis();
        new Thread(new ExportTask(this, wav, encoder, videoFile, estilo, w, h, vertical, calidad, tCrea, wavPrevio)).start();
    }

    /**
     * Names the video after the project, adding _horizontal for landscape so the two orientations
     * get different files.
     */
    private File outputFile(String projectName, boolean vertical) {
        String forma = vertical ? "" : "_horizontal";
        String name = projectName + forma + ".mp4";
        File dir = privateVideoDir(activity.getApplicationContext());
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Lets background threads show a short toast by posting it to the main thread.
     */
    final void showToast(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or outside touches, so the Cancel button is the only
     * way out; that button sets cancelled, which the export thread picks up.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(activity, R.style.mytheme);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_sidebar_glass_todo_redondeado);
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.video_mezclando));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancelButtonText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                    }
                });
        progressDialog.show();
    }

    /**
     * Progress values come from worker threads and are applied on the main thread; updates are
     * dropped while no dialog exists.
     */
    final void postProgress(final int value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(value);
                }
            }
        });
    }

    /**
     * Analytics failures are swallowed so logging never interrupts the export or sharing flow.
     */
    static void logEvent2(Context context, String name, Bundle params) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(name, params);
        } catch (Exception e) {

        }
    }

    // Quita las rutas del mensaje antes de mandarlo; como mucho 100 caracteres
    static String errorSummary(Throwable e) {
        if (e == null) return "ninguno";
        // Each run that starts with a slash and goes up to whitespace or a colon becomes an
        // ellipsis, so "open failed: /storage/x/a.wav: ENOSPC" becomes "open failed: …: ENOSPC".
        String msg = e.getMessage() == null ? "" : e.getMessage().replaceAll("/[^\\s:]+", "…");
        String s = e.getClass().getSimpleName() + (msg.isEmpty() ? "" : ": " + msg);
        // Cut to 100 characters, the most Firebase Analytics accepts in a parameter value.
        return s.length() > 100 ? s.substring(0, 100) : s;
    }

    // Mira si el proyecto tiene algun sonido: audio grabado o notas MIDI
    static boolean hasSound(Context context, String projectName) {
        try {
            File[] files = Ficheros.dameArchivosAudioProyecto(projectName, context);
            if (files != null) {
                for (File f : files) {
                    if (f.length() > 1024) return true;
                }
            }
            File projectFile = new File(context.getFilesDir(), projectName + ".mid");
            if (!projectFile.exists()) return false;
            MidiFile midi = new MidiFile(projectFile);
            for (MidiTrack track : midi.getTracks()) {
                for (MidiEvent ev : track.getEvents()) {
                    if (ev instanceof NoteOn) {
                        NoteOn n = ((NoteOn) ev);
                        if (n.getVelocity() > 0 && n.getNoteValue() > 0) return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            ClaseUtilidad.reportaNoFatal("video: no se pudo mirar si el proyecto tiene sonido", t);
            return true;  // ante la duda, deja pasar
        }
    }

    // Rango del espacio libre para las estadisticas
    static String sizeLabel(long bytes) {
        // Negative means the size could not be read; otherwise whole megabytes are bucketed, so
        // 700 MiB gives 500MB-2GB.
        if (bytes < 0) return "desconocido";
        long mb = bytes / (1024 * 1024);
        if (mb < 100) return "<100MB";
        if (mb < 500) return "100-500MB";
        if (mb < 2048) return "500MB-2GB";
        return ">2GB";
    }


    /**
     * Returns a raw list of option views: one cell per share target whose app is installed and
     * whose icon loads, then save to gallery and More. Each share cell keeps the installed package
     * found for its network.
     */
    List buildOptions(final File videoFile) {
        PackageManager pm = activity.getPackageManager();
        List options = new ArrayList();

        for (final String[] red : shareTargets) {
            final String pkg = firstInstalled(pm, red);
            if (pkg == null) continue;
            Drawable icon;
            try {
                icon = pm.getApplicationIcon(pkg);
            } catch (Exception e) {
                continue;
            }
            // Lowercased network name, used in the store referrer and as the red analytics
            // parameter.
            final String redNorm = red[0].toLowerCase(Locale.ROOT);
            options.add(createOption(icon, red[0], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(videoFile, pkg, redNorm);
                }
            }));
        }
        options.add(createOption(ResourcesCompat.getDrawable(activity.getResources(), android.R.drawable.ic_menu_save, null), activity.getString(R.string.video_guardar_galeria), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToGallery(videoFile);
            }
        }));
        options.add(createOption(ResourcesCompat.getDrawable(activity.getResources(), android.R.drawable.ic_menu_share, null), activity.getString(R.string.video_mas), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(videoFile, null, "mas");
            }
        }));
        return options;
    }

    /**
     * Looks only at the second share row.
     */
    boolean isInstagramInstalled() {
        return firstInstalled(activity.getPackageManager(), shareTargets[1]) != null;
    }

    // Primer paquete instalado de la red (el indice 0 es el nombre)
    private static String firstInstalled(PackageManager pm, String[] pkgs) {
        // Starts at 1 because index 0 holds the display name; the first package the package
        // manager knows wins, and null means none is installed.
        for (int i = 1; i < pkgs.length; i++) {
            try {
                pm.getPackageInfo(pkgs[i], 0);
                return pkgs[i];
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Copies the caption, then sends the video. With a target package it launches that app
     * directly and falls back to the system chooser if no activity in it takes the intent; with
     * null it opens the chooser. The caption gets a store link unless isTikTokOrInstagram matches
     * the package.
     */
    private void share(File videoFile, String targetPackage, String redNorm) {
        String texto = activity.getString(R.string.video_texto_compartir);
        if (!isTikTokOrInstagram(targetPackage)) {
            texto += "\n" + buildStoreUrl(targetPackage == null ? "compartir" : redNorm);
        }
        final Bundle params = new Bundle();
        params.putString("red", redNorm);
        // Records whether sharing started from the player screen or from the export result dialog.
        params.putString("desde", activity instanceof VideoReproductor ? "reproductor" : "ventana");
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Clipboard failures are ignored so the share still goes ahead.
                clipboard.setPrimaryClip(ClipData.newPlainText("Band Live Rock", texto));
                Toast.makeText(activity.getApplicationContext(), R.string.video_texto_copiado, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {
        }
        try {
            // The authority must match the app's FileProvider declaration and the file must be in
            // a folder it exposes; otherwise getUriForFile throws and the error toast is shown.
            Uri uri = FileProvider.getUriForFile(activity, "brirora.band.live.rock.provider", videoFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, texto);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before leaving the app and set again by the stop observer while the user is in
            // the other app.
            GestorAnuncios.get().setEligiendoArchivos(true);
            registerStopObserver();
            if (targetPackage != null) {
                // Explicit grant to the target package, on top of the read flag carried by the
                // intent.
                activity.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setPackage(targetPackage);
                try {
                    activity.startActivity(intent);
                    params.putString("abierta", "si");
                    logEvent2(activity, "video_publicar", params);
                    return;
                } catch (ActivityNotFoundException e) {
                    // Clearing the package turns the same intent into one the chooser can offer to
                    // every app.
                    intent.setPackage(null);
                    params.putString("abierta", "no");
                }
            }
            // Logged once per share: abierta is no when the direct launch failed and absent for
            // the More option.
            logEvent2(activity, "video_publicar", params);
            activity.startActivity(createChooser(intent, activity.getString(R.string.video_compartir), redNorm));
        } catch (Exception e) {
            ClaseUtilidad.Logg("video: no se pudo compartir: " + e);
            Toast.makeText(activity.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    // Selector sin las apps de los prefijos; la app elegida se avisa a VideoEleccion
    private Intent createChooser(Intent shareIntent, String title, final String redNorm) {
        // Excludes every activity that can handle the share and whose package starts with one of
        // allowedPrefixes; a lookup failure leaves the list empty.
        ArrayList exclude = new ArrayList();
        try {
            List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
            for (ResolveInfo info : apps) {
                String pkg = info.activityInfo.packageName;
                for (String prefix : allowedPrefixes) {
                    if (pkg.startsWith(prefix)) {
                        exclude.add(new ComponentName(pkg, info.activityInfo.name));
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // The broadcast sent when the user picks an app goes to VideoEleccion with the network
        // name.
        Intent senderIntent = new Intent(activity, VideoEleccion.class).putExtra("red", redNorm);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later require an explicit mutability flag, and mutable lets the system
        // add the chosen component to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        Intent chooser = Intent.createChooser(shareIntent, title, PendingIntent.getBroadcast(activity, 0, senderIntent, flags).getIntentSender());
        // EXTRA_EXCLUDE_COMPONENTS expects a Parcelable array of ComponentName.
        if (!exclude.isEmpty()) chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, (Parcelable[]) exclude.toArray(new Parcelable[0]));
        return chooser;
    }

    /**
     * Copies the private video into the public Movies/Band folder on a new thread and reports the
     * outcome as a toast and an analytics event.
     */
    void saveToGallery(final File videoFile) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int msg;
                try {
                    if (!videoFile.exists()) throw new FileNotFoundException(videoFile.getName());
                    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    // Needs the video's size plus 50 MiB free in the public Movies folder.
                    if (music.getUsableSpace() < videoFile.length() + 50L * 1024 * 1024) {
                        msg = R.string.video_sin_espacio;
                    } else {
                        String nombre = videoFile.getName();
                        // Android 10 and later write through MediaStore; older versions copy into
                        // the folder directly and then ask the media scanner to index the file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, nombre);
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Band");
                            // The entry stays pending, hidden from other apps, until the copy ends
                            // and IS_PENDING is set back to 0.
                            values.put(MediaStore.Video.Media.IS_PENDING, 1);
                            ContentResolver resolver = context.getContentResolver();
                            Uri item = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            if (item == null) throw new IOException("MediaStore no crea el video");
                            try (FileInputStream in = new FileInputStream(videoFile); OutputStream out = resolver.openOutputStream(item)) {
                                if (out == null) throw new IOException("MediaStore no deja escribir");
                                copy(in, out);
                            } catch (IOException e) {
                                // A failed copy deletes the half-written entry before the error is
                                // rethrown.
                                resolver.delete(item, null, null);
                                throw e;
                            }
                            values.clear();
                            values.put(MediaStore.Video.Media.IS_PENDING, 0);
                            resolver.update(item, values, null, null);
                        } else {
                            File outDir = new File(music, "Band");
                            outDir.mkdirs();
                            File outFile = new File(outDir, nombre);
                            try (FileInputStream in = new FileInputStream(videoFile); FileOutputStream out = new FileOutputStream(outFile)) {
                                copy(in, out);
                            }
                            MediaScannerConnection.scanFile(context, new String[]{outFile.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                        }
                        msg = R.string.video_guardado;
                    }
                } catch (Exception e) {
                    ClaseUtilidad.reportaNoFatal("video: guardar en la galeria", e);
                    msg = R.string.video_no_guardado;
                }
                final Bundle params = new Bundle();
                // The toast resource also encodes the outcome: saved, out of space, or any
                // failure.
                params.putString("resultado", msg == R.string.video_guardado ? "bien" : msg == R.string.video_sin_espacio ? "espacio" : "fallo");
                logEvent2(context, "video_guardado", params);
                final int toast = msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private View createTitle(String text) {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setText(text);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);
        int side = (int) (20 * d);
        title.setPadding(side, (int) (18 * d), side, (int) (12 * d));
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, brirora.lib.social.R.font.montserrat_bold);
            title.setTypeface(typeface);
        } catch (Exception e) {
        }
        holder.addView(title, new LinearLayout.LayoutParams(-1, -2));

        View line = new View(activity);
        line.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, (int) d);
        lp.setMargins(side, 0, side, (int) (4 * d));
        holder.addView(line, lp);
        return holder;
    }

    // Muestra el video listo con las redes donde publicarlo
    final void showResultDialog(final File videoFile) {
        // No dialog is shown when the activity is already finishing.
        if (activity.isFinishing()) return;
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout dialogContent = new LinearLayout(activity);
        dialogContent.setOrientation(LinearLayout.VERTICAL);
        int side = (int) (22 * d);
        dialogContent.setPadding(side, (int) (4 * d), side, (int) (4 * d));
        TextView info = new TextView(activity);
        // Rounded decimal megabytes, never shown below 1; 34,099,200 bytes shows as 34.
        int megas = (int) Math.max(1, Math.round(videoFile.length() / 1_000_000.0));
        info.setText(activity.getString(R.string.video_listo_mb, megas) + "\n" + activity.getString(R.string.video_se_borra_solo));
        info.setTextColor(0xB3FFFFFF);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        dialogContent.addView(info);
        TextView header = new TextView(activity);
        header.setText(R.string.video_publicar_en);
        header.setTextColor(0xFFFFFFFF);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        header.setPadding(0, (int) (14 * d), 0, (int) (6 * d));
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, lib.batalsoft.libmidi.R.font.montserrat_medium);
            header.setTypeface(typeface);
        } catch (Exception e) {
        }
        dialogContent.addView(header);
        // The play option is added after the share, save and More cells, so it is always the last
        // cell.
        List options = buildOptions(videoFile);
        final boolean instagram = isInstagramInstalled();
        options.add(createOption(ResourcesCompat.getDrawable(activity.getResources(), android.R.drawable.ic_media_play, null), activity.getString(R.string.video_ver), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent2(activity, "video_ver", new Bundle());
                activity.startActivity(new Intent(activity, VideoReproductor.class).putExtra("ruta_video", videoFile.getAbsolutePath()));
            }
        }));
        LinearLayout row = null;
        // Three options per row, with a new row at index 0, 3, 6 and so on; options always holds
        // at least save, More and play, so row is set before the first addView.
        for (int i = 0; i < options.size(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                dialogContent.addView(row);
            }
            row.addView((View) options.get(i), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Rellena la ultima fila hasta tres huecos
        for (int size = options.size(); size % 3 != 0; size++) {
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
        if (instagram) {
            TextView tip = new TextView(activity);
            tip.setText(R.string.video_instagram_reintento);
            tip.setTextColor(0x99FFFFFF);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tip.setPadding(0, (int) (8 * d), 0, 0);
            dialogContent.addView(tip);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(createTitle(activity.getString(R.string.publicar_video)));
        builder.setView(ConstantesYBancos.desplazableGlass(activity, dialogContent));
        builder.setNegativeButton(R.string.ok, null);
        // Only the OK button closes the dialog.
        builder.setCancelable(false);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    // Observador del proceso mientras se comparte el video
    private static DefaultLifecycleObserver stopObserver;

    // Al irse a la app elegida (hasta 10 minutos) marca que se estan eligiendo archivos; se quita al volver
    private static void registerStopObserver() {
        // Keeps a single observer, removing the previous one first. It watches the whole process,
        // so onStop fires when the app goes to the background.
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        if (stopObserver != null) lifecycle.removeObserver(stopObserver);
        long limite = System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS;
        DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
            private boolean goneToBackground;

            @Override
            public void onStop(LifecycleOwner owner) {
                goneToBackground = true;
                // Within the ten-minute window, each stop sets the flag again.
                if (System.currentTimeMillis() < limite) {
                    GestorAnuncios.get().setEligiendoArchivos(true);
                }
            }

            @Override
            public void onStart(LifecycleOwner owner) {
                // addObserver replays onStart at once while the app is in the foreground, and this
                // flag ignores that call; the first real return after a stop removes the observer.
                if (goneToBackground) {
                    lifecycle.removeObserver(this);
                    // Clears the static field only if it still points at this observer, so a newer
                    // one registered meanwhile is kept.
                    if (stopObserver == this) stopObserver = null;
                }
            }
        };
        stopObserver = observer;
        lifecycle.addObserver(observer);
    }

    // Borra en segundo plano los videos privados de mas de un dia
    public static void limpiaPrivadosAlAbrir(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The one-day limit here is looser than the one-hour cleanup done before each new
                // export.
                deleteOldVideos(context, 24 * DateUtils.HOUR_IN_MILLIS);
            }
        }).start();
    }

    /**
     * Builds one clickable grid cell: a 44 dp icon above a small label, with the theme's
     * borderless ripple as background.
     */
    private View createOption(Drawable icon, String label, View.OnClickListener onClick) {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (8 * d);
        cell.setPadding(0, pad, 0, pad);
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        cell.setBackgroundResource(tv.resourceId);
        cell.setClickable(true);
        cell.setOnClickListener(onClick);
        ImageView mini = new ImageView(activity);
        mini.setImageDrawable(icon);
        cell.addView(mini, new LinearLayout.LayoutParams((int) (44 * d), (int) (44 * d)));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, (int) (4 * d), 0, 0);
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, lib.batalsoft.libmidi.R.font.montserrat_medium);
            text.setTypeface(typeface);
        } catch (Exception e) {
        }
        cell.addView(text);
        return cell;
    }
}
