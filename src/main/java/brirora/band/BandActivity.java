/*
 * Runs the app's home screen: it builds the top button bar and six instrument tiles, opens the
 * instrument, project and settings screens with numbered request codes, and handles their results
 * in onActivityResult by loading projects, opening the Premium poster or trying an interstitial.
 * onCreate fixes the startup order: counters and server settings on a background task, then an
 * audio check that can end the activity early, then timers at retardoInicio - 500, retardoInicio
 * and retardoInicio + 500 ms. Those timers decide the start offer, unlock taps through
 * interfazLista and show the tutorials or the news notice. Ad timings and network order are
 * fetched at most once per intervaloDescargaHoras, stored in the shared "Preferencias" file and
 * read back in onResume. Projects opened from outside arrive as ACTION_VIEW intents and are
 * imported on a worker thread, and a one-time migration moves legacy external project data into
 * app storage.
 */
package brirora.band;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.afiliados.Afiliados;
import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.ControlVoto;
import brirora.clases.ZonaToqueBarra;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.bannervip.MuestraCartelVip;
import brirora.lib.iap.GestorCompras;
import brirora.lib.iap.OfertaCompra;
import brirora.lib.iap.callbacks.OnResultadoCompra;
import brirora.lib.notificaciones.NotificacionEvento;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.novedades.Novedades;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.lib.social.PideSeguir;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;
import brirora.projectsbackup.ProjectImporter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lib.batalsoft.libmidi.BleMidiBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BandActivity extends BleMidiBaseActivity implements View.OnClickListener, View.OnTouchListener  {

    /**
     * Milliseconds without ads, shared by every instance because the field is static. It starts at
     * 100,000 (100 s), procesaRespuestaServidor replaces it with the server value, and onResume
     * reads it back from preferences with a default of 85,000 when the key is missing.
     */
    static long tiempoSinAnuncios = 1000*100;
    /**
     * Final ad gap, 60,000 ms until replaced. When the preference is absent, onResume falls back
     * to 30,000 and the server-response path falls back to 45,000.
     */
    static long tiempoSinAnunciosFinal = 1000*60;
    /**
     * Initial ad gap, 25,000 ms until replaced. When the preference is absent, onResume falls back
     * to 35,000 and the server-response path falls back to 18,000.
     */
    static long tiempoSinAnunciosInicial = 1000*25;

    /**
     * Key that identifies the news notice to Novedades.con in construyeNovedades.
     */
    public static final String ID_NOVEDADES = "novedades_estilos_261203";
    public static final String ID_NOVEDADES_TRACKS = "novedades_grabar_pianoroll_audio";
    private FirebaseAnalytics analytics;

    /**
     * Application object, cast in onCreate. It loads projects, drives the audio engine through
     * bassDisponible, pausaBass and destruyeBass, and provides ejecutaTask, which this class uses
     * for work kept off the UI thread; callers post back with runOnUiThread when they need views.
     */
    MyApplication aplicacion;
    private MyAnimationController controladorAnimacion;

    NotificacionHelper notificaciones;

    FrameLayout botonBateria,botonBajo,botonGuitarra,botonPiano,botonVoz,botonTracks;
    TextView etiquetaProyecto;
    ImageView btnNuevo,btnAbrir,btnMenu,btnPremium;
    LinearLayout barraBotones;
    /**
     * Banner height in pixels from banner.alturaPx. It is applied to barraSuperior at startup for
     * non-premium users and again when the entitlement listener reports Premium revoked.
     */
    int alturaBannerPx;
    FrameLayout barraSuperior;
    ControladorBanner banner;
    /**
     * Result of Gson parsing the server's "mensaje" node; its dame* accessors supply the strings
     * that procesaRespuestaServidor turns into numbers and network indices.
     */
    JSONParametros parametrosServidor;
    /**
     * Pack selections. onResume reads them from pack_bateria, pack_bajo, pack_guitarra and
     * pack_piano, and onPause writes them back under the same keys, so this class only carries
     * them between the two.
     */
    int packBateria,packGuitarra,packBajo,packPiano;
    /**
     * Splash length in ms that anchors the startup timers. With 2,100 the start-offer test fires
     * at 1,600 ms, the splash end and tap unlock at 2,100 ms, and the tutorial or news check at
     * 2,600 ms.
     */
    long retardoInicio=2100;
    Boolean primeraEjecucion=true;
    boolean imagenDecodificada=false;
    boolean clickEnCross=false;
    /**
     * Server flags for the home and final ads, stored as anuncio_inicial_nuevo and anuncio_final
     * and reloaded from there.
     */
    int anuncioInicial=0, anuncioFinal=0;

    String nombreImagenCross="cross.png";

    /**
     * Image and store URLs from the server, kept in preferences as direccionImagen and
     * direccionAplicacionGP and reread in onResume with an empty default.
     */
    String urlImagenCross,urlGooglePlay;

    /**
     * Network indices used for the first two slots when pos0/pos1 or pos5/pos6 are missing from
     * preferences.
     */
    int posicionDefectoA = 0, posicionDefectoB = 2;

    /**
     * Ordered network indices for the initial slot: five entries, where -1 marks an empty
     * position. They are filled from preferences pos0 to pos4, which procesaRespuestaServidor
     * writes from the server's first three network names.
     */
    int[] posRedesInicial = {posicionDefectoA,posicionDefectoB,-1,-1,-1};
    /**
     * Same layout as posRedesInicial but for the final slot, filled from pos5 to pos9.
     */
    int[] posRedesFinal = {posicionDefectoA,posicionDefectoB,-1,-1,-1};

    /**
     * Gate checked first in onClick. It stays false until a splash timer callback sets it to true,
     * so taps during the logo animation do nothing. onCreate sets it to false again after
     * scheduling, which still happens before any timer can fire.
     */
    Boolean interfazLista=false;

    /**
     * Launch count as read from preferences before this launch is added, so it is 0 on the very
     * first run. It gates notification setup on API 33 and higher and the first-launch rewarded
     * flag.
     */
    int ejecuciones=0;
    Boolean microActivo;
    /**
     * Built during activity construction on the main thread, so posted Runnables such as
     * ocultaBarras run on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Every Timer created through nuevoTimer, kept so onDestroy can cancel them all.
     */
    private final List<Timer> temporizadores = new ArrayList<>();

    /**
     * Each java.util.Timer owns a background thread. Registering it here is what lets onDestroy
     * cancel startup tasks that are still pending, so their runOnUiThread callbacks do not run
     * after the activity is gone.
     */
    private Timer nuevoTimer() {
        Timer t = new Timer();
        temporizadores.add(t);
        return t;
    }

    /**
     * Epoch milliseconds of the last server download that returned estado "1". With
     * intervaloDescargaHoras set to 1, pideDatosServidor asks the server at most once per hour.
     */
    long ultimaDescargaServidor=0;
    int intervaloDescargaHoras=1;

    /**
     * Boxed flag; muestraCartelVip compares it with Boolean.TRUE.equals, while other code unboxes
     * it directly.
     */
    Boolean premium=false;
    /**
     * Startup hand-off between two timers. The test timer sets it to 2 on its own thread when the
     * app is in front and more than 25,000 ms have passed since the last interruption; the splash
     * callback reads it and resets it to 0 after scheduling the offer check.
     */
    int estadoTutorial=0;
    Boolean vipMostrado=false;

    /**
     * Starts at 4; recolocaBotones lowers it to 3 for premium users and for store 2 builds.
     */
    int limiteBotones=4;
    /**
     * Becomes true when the audio engine check in onCreate fails. onCreate then returns before
     * building the bar, banner, timers or purchase listeners, and onPause, onResume and
     * cargaBanner return early so they never touch those objects.
     */
    private boolean sinAudio=false;

    int contador=0;
    /**
     * Set only in onCreate for an ACTION_VIEW launch. It blocks the start-up Premium offer and is
     * passed to construyeNovedades as the busy flag; onNewIntent does not change it.
     */
    boolean abiertoDesdeArchivo=false;
    /**
     * Request 1125; in onActivityResult only the pulsado_vip extra from Settings is acted on, by
     * opening the Premium poster.
     */
    private void abrirAjustes() {
        Intent intent = new Intent(this, Settings.class);
        startActivityForResult(intent, 1125);
    }

    /**
     * Shows the withdrawn-Premium notice and acknowledges it at once with confirmaAvisoRetirada.
     * It returns true only when the notice was shown, and the splash callback uses that to skip
     * the Premium offer. The lifecycle check matters because the caller is a Timer callback that
     * can fire after the activity has finished.
     */
    private boolean procesaAvisoRetirada() {
        if (isFinishing() || isDestroyed()) return false;
        if (!GestorCompras.get().hayAvisoDeRetirada()) return false;
        ConstantesYBancos.muestraAvisoPremiumRetirado(this);
        GestorCompras.get().confirmaAvisoRetirada();
        return true;
    }

    /** Obtiene el nombre legible del archivo (p. ej. "proyecto.pbs") a partir de su Uri. */
    private String dameNombreArchivo(Uri uri) {
        String nombre = null;
        // For content Uris the provider's DISPLAY_NAME column is read from the first row. A null
        // cursor, an empty result or any exception, such as a missing column, leaves nombre null
        // and drops to the path fallback.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    nombre = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) { /* se cae al fallback por path */ }
        }
        // Fallback to the last path segment: a Uri whose path is /storage/x/song.pbs gives
        // song.pbs, and a path with no slash is returned whole.
        if (nombre == null) {
            nombre = uri.getPath();
            int cut = nombre.lastIndexOf('/');
            if (cut != -1) {
                nombre = nombre.substring(cut + 1);
            }
        }
        return nombre;
    }

    private void importaProyecto(Uri uri) {
        String nombre = dameNombreArchivo(uri);
        if (nombre == null) nombre = "unknown";

        // Extensión en minúsculas para comparación robusta
        String extension = "";
        // dot > 0 ignores a leading dot. The extension keeps its dot and is lowercased, so
        // Demo.PBS gives .pbs.
        int dot = nombre.lastIndexOf('.');
        if (dot > 0) {
            extension = nombre.substring(dot).toLowerCase();
        }

        // MIME como segundo criterio.
        String mime = null;
        try {
            // getType can return null or throw; either way mime stays null and only the extension
            // decides.
            mime = getContentResolver().getType(uri);
        } catch (Exception ignored) {}
        Log.d("ESTUDIO", "importar proyecto: nombre=" + nombre + " mime=" + mime + " uri=" + uri);

        // ¿Es un proyecto de Band Live Rock?
        boolean esProyecto = extension.equals(".pbs") || "application/vnd.bandliverock.pbs".equals(mime);

        // Names with no extension are passed to ProjectImporter anyway and left for it to accept
        // or reject. Any other extension stops here with a toast that names it, for example .zip.
        if (!esProyecto && !extension.isEmpty()) {
            // Extensión desconocida → aviso y salida. Sin extensión se intenta importar igualmente.
            Toast.makeText(this, getString(R.string.error_file_type_not_supported, extension), Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, R.string.importing_project, Toast.LENGTH_SHORT).show();
        final String nombreBase = nombre; // Copia final para usar dentro del hilo

        // The import runs on a plain Thread so copying and unpacking stay off the UI thread. Every
        // UI effect is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The imported project name drops the last extension and adds _imported: Demo.pbs
                // becomes Demo_imported and demo becomes demo_imported. The same name is then
                // loaded and shown.
                try {
                    // Nombre del proyecto importado.
                    final String nombreImportado = (nombreBase.contains(".")
                            ? nombreBase.substring(0, nombreBase.lastIndexOf('.')) : nombreBase) + "_imported";

                    File internalDir = getFilesDir();
                    // Audio goes to the app-specific external directory when versionMayor30 is
                    // true and to the shared external storage root otherwise, in both cases
                    // followed by ConstantesYBancos.pathAudioExterno. mkdirs also creates any
                    // missing parent folders.
                    File externalDir = ClaseUtilidad.versionMayor30()
                            ? new File(getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno)
                            : new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno);

                    if (!externalDir.exists()) externalDir.mkdirs();

                    // The importer gets the application context, project files go under
                    // getFilesDir and audio under externalDir; its boolean result picks which UI
                    // branch runs.
                    boolean ok = ProjectImporter.importarDesdeUri(
                            getApplicationContext(), uri, internalDir, externalDir
                    );

                    if (ok) {
                        // On success the project is loaded under its new name and made current,
                        // and the Tracks editor opens with startActivity, so no result comes back
                        // to onActivityResult.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.project_imported_success, Toast.LENGTH_SHORT).show();
                                aplicacion.cargaProyecto(nombreImportado);
                                try {
                                    // A failure to set the name is only logged, and the editor
                                    // still opens.
                                    aplicacion.setNombreProyecto(nombreImportado);
                                } catch (Exception e) {
                                    ClaseUtilidad.Logg("Error setNombre: " + e.getMessage());
                                }

                                // Ir al editor directamente con el proyecto importado.
                                Intent intent = new Intent(BandActivity.this, Tracks.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure, ultimaImportadaEsPosterior separates a project made
                                // by a later app version, which gets a dialog, from every other
                                // failure, which gets a short toast.
                                if (ProjectImporter.ultimaImportadaEsPosterior()) {
                                    ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(BandActivity.this)
                                            .setMessage(R.string.proyecto_version_posterior)
                                            .setPositiveButton(R.string.ok, null));
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.error_import_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions inside the worker are printed and logged only, so in that case
                    // the user sees no message after the "importing" toast.
                    e.printStackTrace();
                    ClaseUtilidad.Logg("Excepcion importando: " + e.getMessage());
                }
            }

        }).start();
    }
    /**
     * Called from onCreate's background task. It reloads premium from isPremium, creates the
     * helper tied to this activity class, requests notification permission, sets the sound, and
     * registers ten repeatable events. Each event's third constructor argument is passed to
     * NotificacionEvento as written.
     */
    private void inicializaNotificaciones() {
        // Obtenemos si el usuario es premium desde SharedPreferences
        SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // This overwrites premium from preferences, including on store 2 builds where onCreate has
        // already saved isPremium as true.
        premium = preferencias.getBoolean("isPremium", false);

        // Inicializar notificaciones
        notificaciones = new NotificacionHelper(this, BandActivity.class);
        notificaciones.solicitarPermisosNotificaciones(this);
        notificaciones.setPremium(premium);
        notificaciones.setSound(R.raw.notif_banda);

        // Registro del clic en una notificación
        if (getIntent().hasExtra("notification_title")) {
            String notificationTitle = getIntent().getStringExtra("notification_title");
            ClaseUtilidad.Logg("se ha pinchado en notificacion");
            Bundle params = new Bundle();
            params.putString("notification_title", notificationTitle);
            params.putInt("android_version", Build.VERSION.SDK_INT);
            FirebaseAnalytics.getInstance(this).logEvent("notificacion_clicada", params);
        }

        NotificacionEvento notificacionEvento0 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_01_notificacion_band),
                        getResources().getString(R.string.descripcion_01_notificacion_band),
                        10)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento1 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_02_notificacion_band),
                        getResources().getString(R.string.descripcion_02_notificacion_band),
                        6)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento2 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_03_notificacion_band),
                        getResources().getString(R.string.descripcion_03_notificacion_band),
                        7)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento3 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_04_notificacion_band),
                        getResources().getString(R.string.descripcion_04_notificacion_band),
                        8)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento4 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_05_notificacion_band),
                        getResources().getString(R.string.descripcion_05_notificacion_band),
                        8)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento5 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_06_notificacion_band),
                        getResources().getString(R.string.descripcion_06_notificacion_band),
                        6)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento6 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_07_notificacion_band),
                        getResources().getString(R.string.descripcion_07_notificacion_band),
                        4)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento7 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_08_notificacion_band),
                        getResources().getString(R.string.descripcion_08_notificacion_band),
                        8)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento8 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_09_notificacion_band),
                        getResources().getString(R.string.descripcion_09_notificacion_band),
                        6)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        NotificacionEvento notificacionEvento9 =
                new NotificacionEvento(
                        getResources().getString(R.string.titulo_10_notificacion_band),
                        getResources().getString(R.string.descripcion_10_notificacion_band),
                        6)
                        .setIconoDentroNotificacion(R.drawable.iconotificacion)
                        .setRepetible(true);

        // Events are registered in list order, from notificacionEvento0 to notificacionEvento9.
        for (NotificacionEvento evento: Arrays.asList(
                notificacionEvento0,
                notificacionEvento1,
                notificacionEvento2,
                notificacionEvento3,
                notificacionEvento4,
                notificacionEvento5,
                notificacionEvento6,
                notificacionEvento7,
                notificacionEvento8,
                notificacionEvento9
        )) {
            notificaciones.agregarEventoNotificacion(evento);
        }
    }


    /**
     * ¿Está la app en primer plano?
     */
    private boolean estaAppEnPrimerPlano(Context context) {
        // Looks for this package's process at IMPORTANCE_FOREGROUND, and treats a null process
        // list as not in front. Timer callbacks and ad paths call it so offers and interstitials
        // are skipped once the user has left.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procesos = am.getRunningAppProcesses();
        if (procesos == null) return false;

        String nombrePaquete = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo proceso : procesos) {
            if (proceso.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && proceso.processName.equals(nombrePaquete)) {
                return true;
            }
        }
        return false;
    }

    /** Construye el aviso de novedades de esta versión. */
    private Novedades construyeNovedades(boolean abiertoDesdeArchivo) {
        // Builds the notice without showing it. onCreate either asks toca() whether it is due or
        // calls muestraSiProcede to present it. ocupado receives whether a project was opened from
        // outside.
        return Novedades.con(this, ID_NOVEDADES)
                .titulo(R.string.whats_new_title)
                .fila(R.drawable.ic_import_project, R.string.whats_new_estilos_title, R.string.whats_new_estilos_text)
                .fila(R.drawable.ic_bateria_pads, R.string.whats_new_pads_title, R.string.whats_new_pads_text)
                .fila(R.drawable.logo_guitar_small, R.string.whats_new_aspecto_title, R.string.whats_new_aspecto_text)
                .ocupado(abiertoDesdeArchivo);
    }

    /**
     * Oculta las barras del sistema. WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
     * solo se aplica la primera vez.
     * */
    private boolean barrasConfiguradas = false;
    private void ocultaBarrasSistema() {
        if (!barrasConfiguradas) {
            barrasConfiguradas = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        // Each call builds a new controller and hides the status and navigation bars. With
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE a swipe shows them briefly, and
        // onWindowFocusChanged and the volume keys call this again.
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    /**
     * Copies in 1,024-byte chunks until read reports the end of the stream, and overwrites newFile
     * if it already exists. The nested finally blocks close the output before the input, and still
     * close the input if opening the output throws. The migration deletes a source only after this
     * returns without an exception.
     */
    public static void copyFile(File originalFile, File newFile) throws IOException {
        InputStream inputStream = new FileInputStream(originalFile);
        try {
            OutputStream outputStream = new FileOutputStream(newFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }
    /**
     * Aplica a un botón de instrumento el borde de tarjeta y su sombra.
     */
    private void aplicaFondoBoton(FrameLayout boton) {
        // Null tiles are skipped; the foreground drawable draws the border on top of the tile's
        // content.
        if (boton == null) return;
        // Foreground del frame = el borde sutil.
        boton.setForeground(ResourcesCompat.getDrawable(
                getResources(), R.drawable.borde_tarjeta_inicio, getTheme()));
        // Sombras blancas tenues y elevación.
        if (Build.VERSION.SDK_INT >= 28) {
            // The outline shadow colour setters need API 28. 0x4D is about 30% and 0x33 about 20%
            // opaque white, and the 3 dp elevation is 9 px at density 3.0.
            boton.setOutlineSpotShadowColor(0x4DFFFFFF);
            boton.setOutlineAmbientShadowColor(0x33FFFFFF);
            boton.setElevation(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics()));
        }
    }

    /**
     * Runs on a background task started by pideDatosServidor's listener. Only estado "1" changes
     * anything; "2" and any other value leave the fields and preferences as they are. A missing
     * estado or mensaje throws JSONException before anything is written, and the catch only prints
     * it.
     */
    private void procesaRespuestaServidor(JSONObject respuesta) {
        try {
            String estado = respuesta.getString("estado");
            switch (estado) {
                case "1":
                    /*Contenido parseado en un nodo*/
                    JSONObject unNode = respuesta.getJSONObject("mensaje");
                    /*Cada uno de los elementos se parsea y se apunta a los parametros definidos para los mismos*/
                    parametrosServidor = gson.fromJson(unNode.toString(), JSONParametros.class);

                    SharedPreferences preferencias = this.getSharedPreferences("Preferencias", this.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferencias.edit();
                    // The three ad gaps go into preferences and into the static fields, and are
                    // then handed to AdExperiment.applyServerTimes in the order regular, final,
                    // initial.
                    editor.putLong("t_sin_anuncios", Long.valueOf(parametrosServidor.dameTiempoSinAnuncios()));
                    editor.putLong("t_sin_anuncios_final", Long.valueOf(parametrosServidor.dameTiempoSinAnunciosFinal()));
                    editor.putLong("t_sin_anuncios_inicial", Long.valueOf(parametrosServidor.dameTiempoSinAnunciosInicial()));
                    tiempoSinAnunciosInicial = Long.valueOf(parametrosServidor.dameTiempoSinAnunciosInicial());
                    tiempoSinAnuncios = Long.valueOf(parametrosServidor.dameTiempoSinAnuncios());
                    tiempoSinAnunciosFinal = Long.valueOf(parametrosServidor.dameTiempoSinAnunciosFinal());
                    AdExperiment.applyServerTimes(getApplicationContext(),
                            tiempoSinAnuncios, tiempoSinAnunciosFinal, tiempoSinAnunciosInicial);

                    ClaseUtilidad.Logg("respuesta servidor " + parametrosServidor.dameTiempoSinAnuncios());
                    /*Posiciones de redes*/
                    String primeraRed = parametrosServidor.damePrimeraRed();
                    // Network names map to fixed indices: the three names tested give 0, 2 and 1
                    // in the order they are tested, and any other value gives -1, an empty slot.
                    // The first three server names fill pos0 to pos2, and pos3 and pos4 are always
                    // cleared to -1.
                    if (primeraRed.compareTo("ADMOB") == 0)
                        editor.putInt("pos0", 0);
                    else if (primeraRed.compareTo("FBAN") == 0)
                        editor.putInt("pos0", 2);
                    else if (primeraRed.compareTo("UNITY") == 0)
                        editor.putInt("pos0", 1);
                    else
                        editor.putInt("pos0", -1);

                    String segundaRed = parametrosServidor.dameSegundaRed();
                    if (segundaRed.compareTo("ADMOB") == 0)
                        editor.putInt("pos1", 0);
                    else if (segundaRed.compareTo("FBAN") == 0)
                        editor.putInt("pos1", 2);
                    else if (segundaRed.compareTo("UNITY") == 0)
                        editor.putInt("pos1", 1);
                    else
                        editor.putInt("pos1", -1);

                    String terceraRed = parametrosServidor.dameTerceraRed();
                    if (terceraRed.compareTo("ADMOB") == 0)
                        editor.putInt("pos2", 0);
                    else if (terceraRed.compareTo("FBAN") == 0)
                        editor.putInt("pos2", 2);
                    else if (terceraRed.compareTo("UNITY") == 0)
                        editor.putInt("pos2", 1);
                    else
                        editor.putInt("pos2", -1);

                    editor.putInt("pos3", -1);
                    editor.putInt("pos4", -1);

                    //FINAL

                    String primeraRedFinal = parametrosServidor.damePrimeraRedFinal();
                    // The same mapping for the final slot writes pos5 to pos7; pos8 and pos9 are
                    // always set to -1.
                    if (primeraRedFinal.compareTo("ADMOB") == 0)
                        editor.putInt("pos5", 0);
                    else if (primeraRedFinal.compareTo("FBAN") == 0)
                        editor.putInt("pos5", 2);
                    else if (primeraRedFinal.compareTo("UNITY") == 0)
                        editor.putInt("pos5", 1);
                    else
                        editor.putInt("pos5", -1);
                    String segundaRedFinal = parametrosServidor.dameSegundaRedFinal();
                    if (segundaRedFinal.compareTo("ADMOB") == 0)
                        editor.putInt("pos6", 0);
                    else if (segundaRedFinal.compareTo("FBAN") == 0)
                        editor.putInt("pos6", 2);
                    else if (segundaRedFinal.compareTo("UNITY") == 0)
                        editor.putInt("pos6", 1);
                    else
                        editor.putInt("pos6", -1);
                    String terceraRedFinal = parametrosServidor.dameTerceraRedFinal();
                    if (terceraRedFinal.compareTo("ADMOB") == 0)
                        editor.putInt("pos7", 0);
                    else if (terceraRedFinal.compareTo("FBAN") == 0)
                        editor.putInt("pos7", 2);
                    else if (terceraRedFinal.compareTo("UNITY") == 0)
                        editor.putInt("pos7", 1);
                    else
                        editor.putInt("pos7", -1);

                    editor.putInt("pos8", -1);
                    editor.putInt("pos9", -1);

                    /*
                     * tiempo ultima descarga del servidor
                     */
                    editor.putLong("t_ultima_descarga_servidor", System.currentTimeMillis());

                    // The assignment inside putInt sets the field and the preference in one step;
                    // anuncioFinal is handled the same way on the next statement.
                    editor.putInt("anuncio_inicial_nuevo", anuncioInicial = Integer.valueOf(parametrosServidor.dameSiAnuncioHome()));

                    editor.putInt("anuncio_final", anuncioFinal = Integer.valueOf(parametrosServidor.dameSiAnuncioFinal()));

                    urlImagenCross = parametrosServidor.dameUrlImagenCross();
                    urlGooglePlay = parametrosServidor.dameUrlCrossGP();

                    /*Guardado en memoria para invocaciones futuras*/
                    editor.putString("direccionImagen", urlImagenCross);
                    editor.putString("direccionAplicacionGP", urlGooglePlay);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // immediately, so the reads below already see the values just put.
                    editor.apply();

                    // Afiliados desde el JSON del servidor
                    Afiliados.guardaListaServidor(this, unNode.optJSONArray("afiliados"));
                    // Reading back from preferences keeps the fields in the same form onResume
                    // loads them; for example, posRedesInicial[0] takes the index just stored in
                    // pos0.
                    preferencias = this.getSharedPreferences("Preferencias", this.MODE_PRIVATE);
                    tiempoSinAnuncios = preferencias.getLong("t_sin_anuncios", 1000 * 100);
                    tiempoSinAnunciosFinal = preferencias.getLong("t_sin_anuncios_final", (long) (1000 * 45));
                    tiempoSinAnunciosInicial = preferencias.getLong("t_sin_anuncios_inicial", (long) (1000 * 18));

                    posRedesInicial[0] = preferencias.getInt("pos0", posicionDefectoA);
                    posRedesInicial[1] = preferencias.getInt("pos1", posicionDefectoB);
                    posRedesInicial[2] = preferencias.getInt("pos2", -1);
                    posRedesInicial[3] = preferencias.getInt("pos3", -1);
                    posRedesInicial[4] = preferencias.getInt("pos4", -1);

                    posRedesFinal[0] = preferencias.getInt("pos5", posicionDefectoA);
                    posRedesFinal[1] = preferencias.getInt("pos6", posicionDefectoB);
                    posRedesFinal[2] = preferencias.getInt("pos7", -1);
                    posRedesFinal[3] = preferencias.getInt("pos8", -1);
                    posRedesFinal[4] = preferencias.getInt("pos9", -1);

                    anuncioInicial = preferencias.getInt("anuncio_inicial_nuevo", 0);
                    anuncioFinal = preferencias.getInt("anuncio_final", 0);
                    break;
                case "2":
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * One Gson instance shared by procesaRespuestaServidor; as a field initializer it exists
     * before onCreate runs.
     */
    Gson gson = new Gson();
    private void redondeaVista(View vista, int radioDp) {
        // The radius is converted from dp to pixels once, so 12 dp at density 3.0 gives 36 px. The
        // outline reads the view's width and height each time it is queried, so the rounding
        // follows later size changes.
        final float radio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radioDp, getResources().getDisplayMetrics());
        vista.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radio);
            }
        });
        // Clipping to the outline makes the background and children respect the rounded corners.
        vista.setClipToOutline(true);
    }

    public void PonTiempoUltimoAnuncio() {
        // Stamps the ad clock's last-ad time; muestraSiProcedeInterstitial calls it when an own
        // promotion took the place of an interstitial.
        GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
    }

    void cargaBanner() {
        // Does nothing for premium users or when audio is unavailable. It also returns if
        // barraSuperior was never found. The banner is created only if onCreate did not already
        // create one, then attached to the top bar with the ad unit id from resources. It runs
        // when ad initialization finishes and when Premium is revoked.
        if (premium || sinAudio) return;

        if (barraSuperior == null) return;
        if (banner == null) banner = GestorAnuncios.get().nuevoBanner();
        banner.attach(barraSuperior, this, getResources().getString(R.string.id_admob_main_gp));
    }

    void configuraBarra() {
        // Builds the top bar in code. The order of addView sets the order on screen from the left:
        // menu, new, open, then Premium for non-premium users only, then a weight-1 spacer that
        // takes the spare width and pushes the project label to the right edge. Sizes are set
        // later by recolocaBotones from the listeners registered at the end.
        btnNuevo = new ImageView(this);
        btnAbrir = new ImageView(this);
        btnMenu = new ImageView(this);
        // btnPremium stays null for premium users; recolocaBotones and the entitlement listener
        // check for null before touching it.
        if (!premium) btnPremium = new ImageView(this);

        btnMenu.setOnClickListener(this);
        btnMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ui_boton_menu_glass, this.getTheme()));
        barraBotones.addView(btnMenu);
        btnNuevo.setOnClickListener(this);
        btnNuevo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btnnew_glass, this.getTheme()));
        barraBotones.addView(btnNuevo);
        btnAbrir.setOnClickListener(this);
        btnAbrir.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btnopen_glass, this.getTheme()));
        barraBotones.addView(btnAbrir);
        if (!premium) {
            btnPremium.setOnClickListener(this);
            btnPremium.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ui_blr_premium_glass, this.getTheme()));
            barraBotones.addView(btnPremium);
        }
        // Separador que empuja la etiqueta hacia la derecha (los botones quedan a la izquierda).
        View sep = new View(this);
        barraBotones.addView(sep, new LinearLayout.LayoutParams(0, 1, 1f));

        // Etiqueta del proyecto actual.
        etiquetaProyecto = new TextView(this);
        etiquetaProyecto.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_chip_proyecto, this.getTheme()));
        etiquetaProyecto.setTextColor(0xD9FFFFFF);   // blanco translúcido
        etiquetaProyecto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        etiquetaProyecto.setSingleLine(true);
        etiquetaProyecto.setEllipsize(TextUtils.TruncateAt.END);
        etiquetaProyecto.setMaxWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics()));
        etiquetaProyecto.setGravity(Gravity.CENTER);
        try {
            etiquetaProyecto.setTypeface(ResourcesCompat.getFont(this, lib.batalsoft.libmidi.R.font.montserrat_medium));
        } catch (Exception ignored) { /* sin fuente: mantiene la tipografía por defecto */ }
        // Horizontal and vertical padding of 14 dp and 7 dp, which is 42 px and 21 px at density
        // 3.0.
        int subPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        int vPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        etiquetaProyecto.setPadding(subPad, vPad, subPad, vPad);
        etiquetaProyecto.setOnClickListener(new View.OnClickListener() {
            // A tap on the label forwards to btnAbrir, so it opens the project list and is held
            // back by the same interfazLista gate.
            @Override public void onClick(View v) { btnAbrir.performClick(); }   // toda la zona de la pill abre el selector
        });
        LinearLayout.LayoutParams lpEtiqueta = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEtiqueta.gravity = Gravity.CENTER_VERTICAL;
        barraBotones.addView(etiquetaProyecto, lpEtiqueta);

        // The casts require these layout ids to be FrameLayouts; every tile gets 12 dp rounded
        // corners, the card border and both listeners.
        botonBateria = (FrameLayout) findViewById(R.id.btDrums);
        botonBajo = (FrameLayout) findViewById(R.id.btBass);
        botonGuitarra = (FrameLayout) findViewById(R.id.btGuitar);
        botonPiano = (FrameLayout) findViewById(R.id.btPiano);
        botonVoz = (FrameLayout) findViewById(R.id.btVoz);
        botonTracks = (FrameLayout) findViewById(R.id.btTracks);
        redondeaVista(findViewById(R.id.btDrums), 12);
        redondeaVista(findViewById(R.id.btBass), 12);
        redondeaVista(findViewById(R.id.btGuitar), 12);
        redondeaVista(findViewById(R.id.btPiano), 12);
        redondeaVista(findViewById(R.id.btVoz), 12);
        redondeaVista(findViewById(R.id.btTracks), 12);
        FrameLayout[] botonesInstrumento = {
                botonBateria, botonBajo, botonGuitarra, botonPiano, botonVoz, botonTracks
        };
        for (FrameLayout b : botonesInstrumento) {
            aplicaFondoBoton(b);
        }
        botonBateria.setOnClickListener(this);
        botonBajo.setOnClickListener(this);
        botonGuitarra.setOnClickListener(this);
        botonPiano.setOnClickListener(this);
        botonVoz.setOnClickListener(this);
        botonTracks.setOnClickListener(this);
        // Micro-interacción: scale 0.96 + alpha en pulsación.
        botonBateria.setOnTouchListener(this);
        botonBajo.setOnTouchListener(this);
        botonGuitarra.setOnTouchListener(this);
        botonPiano.setOnTouchListener(this);
        botonVoz.setOnTouchListener(this);
        botonTracks.setOnTouchListener(this);

        // By the time the voice tile is first laid out the bar height is known, so the buttons are
        // sized once and the listener removes itself so it does not run on every later layout
        // pass.
        botonVoz.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                botonVoz.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                recolocaBotones();
            }
        });

        // La altura de la barra solo se conoce tras el layout: se recolocan los botones
        // cada vez que cambia.
        barraBotones.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a positive height that differs from the previous one triggers resizing: 0
                // to 120 px does, 120 to 120 px does not, so margin changes made by
                // recolocaBotones that leave the height unchanged do not trigger it again.
                int alto = bottom - top;
                if (alto > 0 && alto != oldBottom - oldTop) {
                    // Post para no mover vistas dentro del propio callback de layout.
                    v.post(new Runnable() {
                        @Override public void run() { recolocaBotones(); }
                    });
                }
            }
        });
    }

    void ocultaBarrasAlInicio() {
        // Called from onCreate before super.onCreate and setContentView; setDecorFitsSystemWindows
        // runs only on this first call.
        ocultaBarrasSistema();
    }

    /**
     * Muestra la oferta Premium.
     *
     * @return true si se mostró la oferta.
     */
    boolean muestraOfertaVip() {
        // The startup offer and the ad fallback both call this; it opens the poster with desdeMenu
        // false.
        return muestraCartelVip(false);
    }

    // Arranca los anuncios tras el consentimiento, o muestra antes las opciones de privacidad.
    public void compruebaConsentimiento(boolean verificarVip) {
        // Premium users skip consent and ad startup entirely. With verificarVip true the privacy
        // options are shown first, and the method calls itself with false once they close, which
        // then starts ads.
        if (premium) return;

        if (verificarVip) {
            // Muestra el diálogo de opciones y, tras cerrarlo, vuelve a comprobar el consentimiento.
            GestorAnuncios.get().mostrarOpcionesPrivacidad(this, () -> {
                compruebaConsentimiento(false);
            });
        } else {
            // Al terminar arranca() se inicializan los anuncios y se carga el banner.
            Runnable alBloquear = () -> {
                if (isFinishing() || isDestroyed() || premium) return;
                aplicacion.inicializaAnuncios(() -> cargaBanner());
            };
            GestorAnuncios.get().arranca(this, alBloquear);
        }
    }
    /**
     * Muestra el cartel Premium. Si hay una oferta activa, el cartel muestra sus datos.
     *
     * Cuenta como promoción propia en el reloj de anuncios.
     *
     * @param desdeMenu true si lo abre el usuario
     * @return true si se mostró el cartel (siempre, salvo que ya sea usuario premium)
     */
    boolean muestraCartelVip(boolean desdeMenu) {
        // Boolean.TRUE.equals also returns false, and so shows the poster, if the boxed premium
        // were null.
        if (Boolean.TRUE.equals(premium)) return false;

        if (ConstantesYBancos.tienda == 1) {
            // In store 1 the purchase manager is started if needed, because the poster reads price
            // and offer from it.
            if (!GestorCompras.get().estaListo()) GestorCompras.get().arranca();   // el cartel va a consultar precio+oferta
            MuestraCartelVip dialogoCarteles = new MuestraCartelVip();

            // Precio normal; si hay una oferta activa se sustituye por sus datos.
            String precioMostrado = GestorCompras.get().precio();
            // An active offer passes its full price, percentage, end time in ms and campaign to
            // the poster, and replaces the shown price with the offer price; without an offer the
            // regular price is shown.
            OfertaCompra ofertaCompleta = GestorCompras.get().ofertaActiva();
            if (ofertaCompleta!=null){
                dialogoCarteles.oferta(
                        ofertaCompleta.getPrecioCompleto(),
                        ofertaCompleta.getPorcentaje(),
                        ofertaCompleta.getFinMillis(),
                        ofertaCompleta.getCampana());

                precioMostrado= ofertaCompleta.getPrecio();
            } //terminado if es oferta activa

            // Request 1123 comes back to onActivityResult, where RESULT_OK starts the purchase;
            // desdeMenu is forwarded as given.
            dialogoCarteles.openVipforResult(
                    this,1123,new int[]{2},precioMostrado,false, desdeMenu);

        } else {
            // Otras tiendas: siempre cartel normal.
            MuestraCartelVip dialogoCarteles = new MuestraCartelVip();
            // Other stores open the same poster with an empty price string.
            dialogoCarteles.openVipforResult(
                    this,1123,new int[]{2},"",false, desdeMenu);
        }

        // Both store paths mark an own promotion on the ad clock right after opening the poster.
        GestorAnuncios.get().reloj().marcaPromoPropia();

        return true;
    }

    public boolean dimeSiHayProyectos(){
        // Scans the app's internal files for a name ending in .prj and stops at the first match; a
        // null or empty list means no projects. The migration uses this to skip the move when
        // nothing was ever saved.
        String[] listaFicheros = fileList();
        if (listaFicheros==null) return false;
        boolean hayProyectos=false;
        for (int i=0;i<listaFicheros.length;i++){
            if (listaFicheros[i].endsWith(".prj")) {
                hayProyectos=true;
                break;
            }
        }
        return (hayProyectos);
    }

    /**
     * Precarga el intersticial si el usuario no es premium.
     */
    void precargaIntersticialSiNecesario() {
        // Both the instrument screens and the ad fallback call this; premium users never preload.
        if (premium) return;
        GestorAnuncios.get().intersticial().precargaSiNecesario();
    }

    void ocultaBarrasDiferido() {
        // Posting with zero delay runs the hide after the current focus callback has returned.
        handler.postDelayed(ocultaBarras, 0);
    }

    /**
     * Sizes the bar buttons as squares from the bar's current height times
     * ClaseUtilidad.factorIconoBarra, so it must run after layout. For example, a product of 80 px
     * gives the menu a 44 px left margin (0.55 of the size) and new, open and Premium 12 px each
     * (0.15 of the size).
     */
    void recolocaBotones() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        if (premium) limiteBotones=3;

        if (ConstantesYBancos.tienda == 2) limiteBotones=3;

        int tamBoton = (int) (barraBotones.getHeight() * ClaseUtilidad.factorIconoBarra(this));

        ZonaToqueBarra.aplica(barraBotones);

        int margenIzquierdaMenu = (int) (0.15f * tamBoton);
        int margenIzquierdaOtros = (int) (tamBoton * 0.55f);

        // The casts hold because these buttons were added to barraBotones, a LinearLayout, without
        // explicit params, so they carry LinearLayout.LayoutParams.
        LinearLayout.LayoutParams parametros = (LinearLayout.LayoutParams) btnMenu.getLayoutParams();
        parametros.height = tamBoton;
        parametros.width = tamBoton;
        parametros.setMargins(margenIzquierdaOtros, 0, 0, 0);
        btnMenu.setLayoutParams(parametros);

        parametros = (LinearLayout.LayoutParams) btnNuevo.getLayoutParams();
        parametros.height = tamBoton;
        parametros.width = tamBoton;
        parametros.setMargins(margenIzquierdaMenu, 0, 0, 0);
        btnNuevo.setLayoutParams(parametros);

        parametros = (LinearLayout.LayoutParams) btnAbrir.getLayoutParams();
        parametros.height = tamBoton;
        parametros.width = tamBoton;
        parametros.setMargins(margenIzquierdaMenu, 0, 0, 0);
        btnAbrir.setLayoutParams(parametros);

        // For a premium user an existing Premium button is hidden, which covers an upgrade after
        // the bar was built.
        if (!premium && this.btnPremium != null) {
            parametros = (LinearLayout.LayoutParams) this.btnPremium.getLayoutParams();
            parametros.height = tamBoton;
            parametros.width = tamBoton;
            parametros.setMargins(margenIzquierdaMenu, 0, 0, 0);
            this.btnPremium.setLayoutParams(parametros);
        } else {
            if (this.btnPremium != null)
                this.btnPremium.setVisibility(View.GONE);
        }

        // La etiqueta del proyecto va a la derecha con el mismo margen lateral que el primer botón.
        if (this.etiquetaProyecto != null && this.etiquetaProyecto.getLayoutParams() instanceof LinearLayout.MarginLayoutParams) {
            // The label's right margin equals the menu's left margin, 44 px in the example above,
            // so both ends of the bar have the same inset.
            LinearLayout.MarginLayoutParams ep = (LinearLayout.MarginLayoutParams) this.etiquetaProyecto.getLayoutParams();
            ep.setMargins(0, 0, margenIzquierdaOtros, 0);
            this.etiquetaProyecto.setLayoutParams(ep);
        }
    }

    /**
     * Registered in onCreate as the back callback in place of default back handling. It clears the
     * loaded project through porProyectoNull and finishes, so onDestroy sees isFinishing true and
     * also releases the audio engine.
     */
    public void logicaBackPressed() {

        // Pantalla principal: el back cierra la app.
        aplicacion.porProyectoNull();
        finish();

    }

    /**
     * One-time move of project data from the legacy external folder pathBand into the app-specific
     * external directory of the same name. With no internal .prj files it only sets
     * trasladado_datos_android_treinta and returns. The flag is also set at the end when some
     * copies failed, so the move is not attempted again. onCreate runs it on a background task
     * while that flag is false.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void movemosSiPrecisoDatosMenores30() {
        if (!dimeSiHayProyectos()) {
            /*Como no hay proyectos no hay que trasladar nada*/
            SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencias.edit();
            editor.putBoolean("trasladado_datos_android_treinta", true);
            editor.apply();
            return;
        }
        File destino = getExternalFilesDir(ConstantesYBancos.pathBand);
        File esteFichero = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathBand);
        File[] listaProyectos = esteFichero.listFiles();


        // The walk goes two levels deep: top-level folders and files, then their subfolders and
        // files, then the files inside those subfolders. Each source is deleted only when copyFile
        // returns normally, so a failed copy leaves its source in place.
        if (listaProyectos != null) {
            for (int i = 0; i < listaProyectos.length; i++) {
                if (listaProyectos[i].isDirectory()) {
                    File nuevaCarpetaPrincipal = new File(destino.getAbsolutePath() + "/" + listaProyectos[i].getName());
                    if (!nuevaCarpetaPrincipal.exists()) nuevaCarpetaPrincipal.mkdir();
                    File[] subficheros = listaProyectos[i].listFiles();
                    if (subficheros != null) {
                        for (int g = 0; g < subficheros.length; g++) {
                            if (subficheros[g].isDirectory()) {
                                File nuevaCarpetaSecundaria = new File(destino.getAbsolutePath() + "/" + listaProyectos[i].getName() + "/" + subficheros[g].getName());
                                if (!nuevaCarpetaSecundaria.exists()) nuevaCarpetaSecundaria.mkdir();
                                File[] archivos = subficheros[g].listFiles();
                                if (archivos != null) {
                                    for (int z = 0; z < archivos.length; z++) {
                                        File archivoDestino = new File(destino.getAbsolutePath() + "/" + listaProyectos[i].getName() + "/" + subficheros[g].getName() + "/" + archivos[z].getName());
                                        try {
                                            copyFile(archivos[z], archivoDestino);
                                            archivos[z].delete();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // File.delete removes a folder only when it is empty, so a folder
                                // that still holds files that failed to copy stays where it was.
                                subficheros[g].delete();
                            } else {
                                File archivoDestino = new File(destino.getAbsolutePath() + "/" + listaProyectos[i].getName() + "/" + subficheros[g].getName());
                                try {
                                    copyFile(subficheros[g], archivoDestino);
                                    subficheros[g].delete();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    listaProyectos[i].delete();
                } else {
                    File archivoDestino = new File(destino.getAbsolutePath() + "/" + listaProyectos[i].getName());
                    try {
                        copyFile(listaProyectos[i], archivoDestino);
                        listaProyectos[i].delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The legacy root is removed only if everything under it has gone.
        esteFichero.delete();


        SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putBoolean("trasladado_datos_android_treinta", true);
        editor.apply();
    }

    /**
     * Called after returning from the project list, Tracks or an instrument. It skips premium
     * users and an app in the background. When no interstitial showed, it tries in turn a rating
     * request, the follow prompt if it is due, then the Premium offer, stopping at the first one
     * shown because of short-circuit evaluation. If one showed, the last-ad time is stamped; a
     * preload follows in either case. Exceptions are logged and reported as non-fatal.
     */
    public void muestraSiProcedeInterstitial() {
        if (premium) return;

        try {
            if (!estaAppEnPrimerPlano(this)) {
                return;
            }
            ResultadoIntersticial resultadoIntersticial= GestorAnuncios.get().intersticial().muestraSiProcede(this);
            // Si no se mostró intersticial, se prueba con pedir voto, pedir seguir o la oferta Premium.
            if (resultadoIntersticial == ResultadoIntersticial.SIN_ANUNCIO) {
                boolean promoMostrada = ControlVoto.pideVoto(false,this, this);
                if (!promoMostrada && PideSeguir.toca(this)) {
                    // When the user picks a network, the callback sets eligiendoArchivos on the ad
                    // manager and logs a siguenos_ event with the network name.
                    promoMostrada = PideSeguir.muestra(this, red -> {
                        GestorAnuncios.get().setEligiendoArchivos(true);
                        FirebaseAnalytics.getInstance(this).logEvent("siguenos_" + red, null);
                    });
                }
                if (promoMostrada || muestraOfertaVip()) {
                    PonTiempoUltimoAnuncio();
                }
                precargaIntersticialSiNecesario();
            }

        } catch (Exception e) {
            ClaseUtilidad.Logg("error en muestrasiprocede "+e.toString());
            ClaseUtilidad.reportaNoFatal("muestraSiProcedeInterstitial", e);
        }
    }

    public void muestraSiProcedeTipInicial() {
        // Four-step tour keyed "tutorial": drums, new project, open projects and the Tracks tile.
        // onCreate checks this key with hasFired to choose between this tour, the MIDI tip and the
        // news notice, and the splash callback checks it before the offer.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150); // Duracion de retardo en intro al inicio sin nada

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial");
        sequence.setConfig(config);

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                        .setTarget(botonBateria)
                        .setShapePadding(10)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                        .setTitleText(getResources().getString(R.string.showcase_start_to_play))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                        .setTarget(btnNuevo)
                        .setShapePadding(10)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                        .setTitleText(getResources().getString(R.string.showcase_new_project))
                        .setContentText(getResources().getString(R.string.showcase_new_project_content))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                        .setTarget(btnAbrir)
                        .setShapePadding(10)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_next))
                        .setTitleText(getResources().getString(R.string.showcase_manage_projects))
                        .setContentText(getResources().getString(R.string.showcase_manage_projects_content))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()
        );
        // Último elemento del tutorial: el mezclador multipista.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                .setSkipText(getResources().getString(brirora.lib.showcase.R.string.showcase_skip))
                .setTarget(botonTracks)
                .setShapePadding(15)
                .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_finish))
                .setTitleText(getResources().getString(R.string.showcase_tracks))
                .setContentText(getResources().getString(R.string.showcase_tracks_content))
                .withRectangleShape()
                .setDismissOnTouch(true)
                .build()
        );

        sequence.start();
      }
    public void muestraSiProcedeTipMIDI(){
        // Single-step tip keyed "tutorial_midi". It targets a newly created View that is not part
        // of the layout and has only a finish button.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150); // Duracion de retardo en intro al inicio sin nada
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_midi");
        sequence.setConfig(config);
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(new View(this))
                        .setShapePadding(25)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_finish))
                        .setTitleText(getResources().getString(R.string.showcase_now_you_can_connect_midi))
                        .setContentText(getResources().getString(R.string.showcase_midi_descripcion))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()
        );
        sequence.start();
    }

    /**
     * One shared Runnable, so both the focus path and the volume-key path post the same instance.
     */
    private Runnable ocultaBarras = new Runnable() {
        @Override
        public void run() {
            ocultaBarrasSistema();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case matches a request code passed to startActivityForResult: 11 project list, 629
        // Tracks, 1123 Premium poster, 1124 instrument and recorder screens, 1125 settings, 1127
        // project creation.
        switch (requestCode) {
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK from the list carries the file name in nombre_archivo, and
                    // cargaProyecto's boolean picks the loaded or corrupt toast. The interstitial
                    // check runs whatever the result was.
                    String dato = data.getStringExtra("nombre_archivo");
                    Log.d("AAA", "cargado el archivo " + dato);
                    if (aplicacion.cargaProyecto(dato))
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.proyecto_cargado), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.proyecto_corrupto), Toast.LENGTH_SHORT).show();
                }
                muestraSiProcedeInterstitial();
                break;

            case 629:
                // -1 is the value of Activity.RESULT_OK. From Tracks it leads to the toast asking
                // the user to create a project first, and no ad is tried.
                if (resultCode == -1) {
                    Toast.makeText(getApplicationContext(), R.string.crea_proyecto_primero, Toast.LENGTH_LONG).show();
                    return;
                }
                ClaseUtilidad.Logg("se deberia mostrar intersticial");
                muestraSiProcedeInterstitial();
                break;

            case 1123:
                // El usuario aceptó la oferta del cartel Premium → compra en la tienda correspondiente.
                if (resultCode == Activity.RESULT_OK) {
                    // Store 1 buys through GestorCompras and the confirmed entitlement arrives
                    // later through setOnEstadoDerechos; other stores open a store page Uri
                    // instead.
                    if (ConstantesYBancos.tienda == 1) {
                        GestorCompras.get().compraPremium(this); // la compra confirmada llega por setOnEstadoDerechos
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN"));
                        startActivity(i);
                    }
                }
                break;
            case 1124:
                // Only a non-OK return from an instrument tries an interstitial. RESULT_OK carries
                // either the VIP tap or the privacy request, checked in that order, and otherwise
                // ends with nothing shown.
                if (resultCode == Activity.RESULT_OK) {
                    // Se pulsó el botón VIP dentro del instrumento: mostramos el cartel.
                    boolean pulsadoVip = data.getBooleanExtra("pulsado_vip", false);
                    if (pulsadoVip) {
                        muestraCartelVip(true);
                        return;
                    } //fin de si se ha pulsado vip
                    boolean personalizadosAhora = data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false);
                    if (personalizadosAhora){
                        compruebaConsentimiento(true);
                        return;
                    } //fin de muestra dialogo privacidad

                    // Sin VIP ni privacidad: nada más que hacer.
                } else {
                    ClaseUtilidad.Logg("se deberia mostrar intersticial");

                    muestraSiProcedeInterstitial();
                }
                break;
            case 1127:
                // data is checked for null before reading pulsado_vip, and a VIP tap returns
                // before the success toast.
                if (data != null && data.getBooleanExtra("pulsado_vip", false)) {
                    muestraCartelVip(true);
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.proyecto_creado), Toast.LENGTH_SHORT).show();
                }
                // Tras un proyecto nuevo no se muestra intersticial.
                break;
            case 1125:
                // La pantalla de Ajustes pide abrir el cartel vip.
                if (data != null && data.getBooleanExtra("pulsado_vip", false)) {
                    muestraCartelVip(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBleMidiConnected(final String nombreDispositivo) {
        // Posted with runOnUiThread so the toast is built on the UI thread whichever thread
        // reports the connection; the failure and disconnect callbacks below do the same.
        runOnUiThread(() -> Toast.makeText(this, getString(R.string.bluetooth_connected_to, nombreDispositivo), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onBleMidiConnectionFailed(final String motivo) {
        runOnUiThread(() -> Toast.makeText(this, getString(R.string.bluetooth_failed_reason, motivo),
                Toast.LENGTH_LONG).show());
    }

    @Override
    public void onBleMidiDisconnected(final String nombreDispositivo) {
        runOnUiThread(() -> Toast.makeText(this,
                getString(R.string.bluetooth_disconnected) + ": " + nombreDispositivo,
                Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onClick(View view) {
        // Every tap is ignored until interfazLista becomes true at the end of the splash. Premium
        // is checked first. Instrument and Tracks screens preload an interstitial before opening,
        // so one may be ready when onActivityResult considers it on their return.
        if (interfazLista) {
            if (view == btnPremium) {
                muestraCartelVip(true);
                return;
            }
            if (view == btnMenu) {
                abrirAjustes();
            } else if (view == btnAbrir) {
                precargaIntersticiales();
                Intent resultados = new Intent(this, FragmentoSesiones.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(resultados, 11);
                resultados.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } else if (view == btnNuevo) {
                Intent creaProyecto = new Intent(this, CrearProyecto.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(creaProyecto, 1127);
                creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } else if (view == botonTracks) {
                // Acceso al mezclador multipista (Tracks); al volver, onActivityResult (629) valora el anuncio.
                Intent mezclador = new Intent(BandActivity.this, Tracks.class);
                precargaIntersticiales();
                mezclador.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(mezclador, 629);
            } else if (view == botonBateria) {
                Intent creaProyecto = new Intent(this, Drum.class);
                precargaIntersticiales();
                creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(creaProyecto, 1124);
            } else if (view == botonBajo) {
                Intent creaProyecto = new Intent(this, Bass.class);
                precargaIntersticiales();
                creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(creaProyecto, 1124);
            } else if (view == botonGuitarra) {
                Intent creaProyecto = new Intent(this, Guitar.class);
                precargaIntersticiales();
                creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(creaProyecto, 1124);
            } else if (view == botonPiano) {
                precargaIntersticiales();
                Intent creaProyecto = new Intent(this, Piano.class);
                creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(creaProyecto, 1124);
            } else if (view == botonVoz) {
                // On the branch where versionMayor33 is false, both the storage-write and
                // microphone permissions are required and are requested together with code 133.
                // With no rationale due it asks straight away; otherwise a dialog explains first
                // and only Yes sends the request.
                if (!ClaseUtilidad.versionMayor33()) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.RECORD_AUDIO)) {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.RECORD_AUDIO},
                                    133);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(R.string.explica_permisos));
                            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(
                                            BandActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.RECORD_AUDIO},
                                            133);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Toast.makeText(getApplicationContext(), R.string.explica_permisos, Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            });
                            ConstantesYBancos.muestraDialogoGlass(builder);
                        }
                    } else {
                        // With the permissions in place, microActivo is saved as true, an
                        // interstitial is preloaded and the recorder opens with request 1124, the
                        // same as the other instruments.
                        SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferencias.edit();
                        editor.putBoolean("microActivo", true);
                        editor.apply();
                        precargaIntersticiales();
                        Intent creaProyecto = new Intent(this, Microfono.class);
                        creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(creaProyecto, 1124);
                    }
                } else {
                    // Android 13 (API 33) y superior: solo se pide micro.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.RECORD_AUDIO)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getResources().getString(R.string.explica_permiso_mic));
                            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(
                                            BandActivity.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            146);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Toast.makeText(getApplicationContext(), R.string.explica_permiso_mic, Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            });
                            ConstantesYBancos.muestraDialogoGlass(builder);
                        } else {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    146);
                        }
                    } else {
                        SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferencias.edit();
                        editor.putBoolean("microActivo", true);
                        editor.apply();
                        precargaIntersticiales();
                        Intent creaProyecto = new Intent(this, Microfono.class);
                        creaProyecto.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(creaProyecto, 1124);
                    }
                }
            }
        }
    }
    /**
     * Startup order matters. Preference reads and the background task start before super.onCreate
     * and setContentView, and anything that touches views comes after them. If the audio engine is
     * unavailable, the method returns early and skips the timers, the bar and the purchase
     * listeners.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        aplicacion = ((MyApplication) getApplicationContext());

        // Only on a fresh start, not when recreated from saved state, is
        // VideoPublicador.limpiaPrivadosAlAbrir run with the application context.
        if (savedInstanceState==null) VideoPublicador.limpiaPrivadosAlAbrir(getApplicationContext());

        ocultaBarrasAlInicio();

        SharedPreferences preferencias = this.getSharedPreferences("Preferencias", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        ultimaDescargaServidor = preferencias.getLong("t_ultima_descarga_servidor", 0);
        ejecuciones = preferencias.getInt("ejecuciones",0);
        // On the first launch (ejecuciones 0) mostramosInstrumentosRewarded is set, and near the
        // end of onCreate it is copied into ConstantesYBancos.
        if (ejecuciones==0) {
            editor.putBoolean("mostramosInstrumentosRewarded",true);
            editor.apply();
        }
        // pideDatosServidor limits itself to one request per interval. Consent is posted to the UI
        // thread because it can show dialogs and load the banner. On API 33 and higher,
        // notification setup, including its permission request, waits until ejecuciones exceeds 3,
        // that is from the fifth launch on, since the count read here leaves out the current one.
        aplicacion.ejecutaTask(new Runnable() {
            @Override
            public void run () {
                pideDatosServidor();
                // Analytics is only set up for store 1.
                if (ConstantesYBancos.tienda == 1) analytics = FirebaseAnalytics.getInstance(BandActivity.this);
                // Consentimiento y arranque de anuncios en el hilo de UI; el banner se carga al terminar.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        compruebaConsentimiento(false);
                    }
                });

                ClaseUtilidad.Logg("numero de ejecuciones es "+ ejecuciones);

                // Notificaciones: en Android 13+ (POST_NOTIFICATIONS) solo tras varias ejecuciones.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ejecuciones>3) {
                        inicializaNotificaciones();
                    }
                } else {
                    inicializaNotificaciones();
                }

            }
        });

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                logicaBackPressed();
            }
        };

        // Attached with this activity as lifecycle owner, so the callback is only active while the
        // activity is alive.
        getOnBackPressedDispatcher().addCallback(this, callback);
        // Store 2 builds treat every user as premium and save isPremium as true; the later
        // isPremium read is skipped for that store, so this value stays.
        if (ConstantesYBancos.tienda==2) {
            premium=true;
            editor.putBoolean("isPremium",premium);
            editor.apply();
        } //si es compilacion de tienda amazon
        // The counter is saved as the value read plus one, so 3 becomes 4 and the next launch
        // counts this one.
        editor.putInt("ejecuciones", ejecuciones+1);
        editor.apply();
        ClaseUtilidad.Logg("NUMERO EJECUCIONES "+ejecuciones);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Sin audio: se avisa al usuario y se cierra la actividad. Si no se puede mostrar el
        // diálogo, se cae a un Toast.
        boolean audioOk=aplicacion.bassDisponible();
        // Crashlytics gets a sin_audio key on every start, so crash reports show whether audio was
        // missing.
        FirebaseCrashlytics.getInstance().setCustomKey("sin_audio", !audioOk);

        // Without audio, a dialog that cannot be cancelled finishes the activity on OK and
        // onCreate returns. If showing it throws, a long toast and an immediate finish follow
        // instead.
        if (!audioOk) {
            sinAudio = true;
            if (!isFinishing() && !isDestroyed()) {
                try {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.error_audio_no_disponible)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (d, w) -> finish())
                            .show();
                    return;
                } catch (Exception e) {
                    // No se pudo mostrar el diálogo: seguimos con el Toast + finish() de más abajo.
                    ClaseUtilidad.Logg("BandActivity: no se pudo mostrar el aviso de sin-audio: " + e);
                }
            }
            Toast.makeText(getApplicationContext(), R.string.error_audio_no_disponible, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Animación del logo.
        controladorAnimacion = AnimationHelper.inflateAndCreateController(this, (ViewGroup) findViewById(R.id.FrameLayout1));
        controladorAnimacion.setVisible(true, 0);

        // Importación directa al abrir/compartir un .pbs desde fuera de la app.
        Intent intent = getIntent();
        // A launch to view a file sets the flag that blocks the start offer and marks the news as
        // busy, and starts the import right away.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            abiertoDesdeArchivo = true;
            importaProyecto(intent.getData());
        }

        // Store 2 keeps the premium value it just forced; every other store takes isPremium from
        // preferences.
        if (ConstantesYBancos.tienda!=2) premium = preferencias.getBoolean("isPremium", false);
        primeraEjecucion = preferencias.getBoolean("primeraEjecucion", true);

        barraSuperior = (FrameLayout) findViewById(R.id.barrasuperior);
        // A banner is created here even for premium users so alturaPx can be measured; cargaBanner
        // reuses this instance later.
        banner = GestorAnuncios.get().nuevoBanner();
        alturaBannerPx = banner.alturaPx(this);
        // Non-premium: the top bar reserves the banner height before any ad loads.
        if (!premium) {
            ViewGroup.LayoutParams parametrosLayoutBarra = barraSuperior.getLayoutParams();
            parametrosLayoutBarra.height = alturaBannerPx;
            barraSuperior.setLayoutParams(parametrosLayoutBarra);

            // At retardoInicio (2,100 ms) the logo fades over 800 ms, taps are unlocked and the
            // withdrawal notice may show. If the test timer set estadoTutorial to 2, no notice
            // appeared and both tutorials have fired, the Premium offer is considered 750 ms
            // later, and estadoTutorial goes back to 0.
            Timer timerSplash = nuevoTimer();
            timerSplash.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controladorAnimacion.setVisible(false, 800);
                                    interfazLista = true;
                                    boolean avisoMostrado = procesaAvisoRetirada();
                                    // Con los tutoriales ya vistos, se valora la oferta Premium al inicio.
                                    if (estadoTutorial == 2 && !avisoMostrado && new MaterialShowcaseSequence(BandActivity.this, "tutorial").hasFired() && new MaterialShowcaseSequence(BandActivity.this, "tutorial_midi").hasFired()) {
                                        Timer inicioNovedades = nuevoTimer();
                                        inicioNovedades.schedule(
                                                new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Si tocan novedades o se abrió un proyecto externo, no se muestra la oferta.
                                                                boolean mostradoNovedades = construyeNovedades(abiertoDesdeArchivo).toca();
                                                                // The offer needs no external file, no news due, the
                                                                // app in front and more than 25,000 ms since the
                                                                // last interruption on the ad clock; these are
                                                                // checked again here because they can change during
                                                                // the 750 ms wait.
                                                                if (!abiertoDesdeArchivo && !mostradoNovedades && estaAppEnPrimerPlano(BandActivity.this) && GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() > 25000) {
                                                                    muestraOfertaVip();
                                                                }
                                                            }
                                                        });
                                                    }
                                                },
                                                750
                                        );
                                        estadoTutorial = 0;
                                    }
                                }
                            });
                        }
                    },
                    retardoInicio
            );
            // Medio segundo antes: decide si al inicio se puede valorar la oferta.
            Timer timerTestInicio = nuevoTimer();
            // Fires 500 ms earlier, at 1,600 ms, on the Timer thread, so estadoTutorial is already
            // set when the splash callback reads it. It also reloads anuncioInicial with a default
            // of 1, and an exception during the check leaves estadoTutorial as it was.
            timerTestInicio.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (!premium) {
                                SharedPreferences preferencia = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                                anuncioInicial = preferencia.getInt("anuncio_inicial_nuevo", 1);
                                try {
                                    if (estaAppEnPrimerPlano(BandActivity.this)
                                            && GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() > 25000) {
                                        estadoTutorial = 2;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    },
                    retardoInicio - 500
            );
        }
        else{
            // Premium: the banner bar is hidden and only the splash timer runs, with no offer
            // logic.
            barraSuperior.setVisibility(View.GONE);
            Timer timer = nuevoTimer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    controladorAnimacion.setVisible(false, 800);
                                    interfazLista = true;
                                    procesaAvisoRetirada();
                                }
                            });
                        }
                    },
                    retardoInicio
            );       //duracion de la animacion
        }

        // Tutoriales y novedades tras la animación inicial.
        Timer inicioActividad = nuevoTimer();
        // At retardoInicio + 500 (2,600 ms) one of three things is shown: the first tutorial if it
        // has not fired, otherwise the MIDI tip, otherwise the news notice. The news busy flag
        // comes from the current intent, which onNewIntent updates with setIntent.
        inicioActividad.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Timer inicioTips = nuevoTimer();
                                inicioTips.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Primero el tutorial inicial, luego el de MIDI y después las novedades.
                                                        if (!new MaterialShowcaseSequence(BandActivity.this, "tutorial").hasFired()) {
                                                            muestraSiProcedeTipInicial();
                                                        } else if (!new MaterialShowcaseSequence(BandActivity.this, "tutorial_midi").hasFired()) {
                                                            muestraSiProcedeTipMIDI();
                                                        } else {
                                                            // Con un proyecto externo abierto, las novedades no interrumpen.
                                                            Intent intentEntrada = getIntent();
                                                            boolean conProyecto = intentEntrada != null
                                                                    && Intent.ACTION_VIEW.equals(intentEntrada.getAction())
                                                                    && intentEntrada.getData() != null;
                                                            Novedades novedades = construyeNovedades(conProyecto);
                                                            // The presenter wraps the news view in a dialog and
                                                            // reports it shown only when muestraDialogoGlass
                                                            // returned a dialog; a shown notice is marked on the
                                                            // ad clock as an own promotion.
                                                            boolean mostrado = novedades.muestraSiProcede(new Novedades.Presentador() {
                                                                @Override public boolean muestra(View vista) {
                                                                    AlertDialog.Builder b = new AlertDialog.Builder(BandActivity.this);
                                                                    b.setView(vista);
                                                                    b.setPositiveButton(R.string.ok, null);
                                                                    boolean mostradoDialogo = ConstantesYBancos.muestraDialogoGlass(b) != null;
                                                                    return mostradoDialogo;
                                                                }
                                                            });
                                                            if (mostrado) { GestorAnuncios.get().reloj().marcaPromoPropia(); }
                                                        }
                                                    }
                                                });
                                            }
                                        },
                                        0
                                );
                            }
                        });
                    }
                },
                retardoInicio + 500
        );

        interfazLista = false;
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        barraBotones = (LinearLayout) findViewById(R.id.barra_botones);
        configuraBarra();

        // Each launch clears primeraEjecucion and resets anuncios_mostrados to 0.
        editor.putBoolean("primeraEjecucion", false);
        editor.putInt("anuncios_mostrados", 0);
        editor.apply();
        // The legacy data move runs on the background task only once versionMayor30 is true and
        // the saved flag is still false.
        if (ClaseUtilidad.versionMayor30()){
            aplicacion.ejecutaTask(new Runnable() {
                @Override
                public void run() {
                    // Traslado único de los proyectos desde el almacenamiento externo antiguo.
                    if (!preferencias.getBoolean("trasladado_datos_android_treinta",false)) {
                        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
                            movemosSiPrecisoDatosMenores30();
                        }
                    }
                }
            });
        }
        ConstantesYBancos.mostramosInstrumentosRewarded=preferencias.getBoolean("mostramosInstrumentosRewarded",false);

        // Cambios en el estado de derechos premium.
        GestorCompras.get().setOnEstadoDerechos((origen, conDerechos) -> {
            // Revoked: premium goes false, the banner bar gets its height back, becomes visible
            // and loads a banner. Exceptions while touching the views are swallowed, so the ad
            // manager is still told in either case.
            if (!conDerechos) {
                premium = false;
                // Restaura la barra del banner a su altura y carga el banner.
                try {
                    alturaBannerPx = banner.alturaPx(this);
                    ViewGroup.LayoutParams lp = barraSuperior.getLayoutParams();
                    lp.height = alturaBannerPx;
                    barraSuperior.setLayoutParams(lp);
                    barraSuperior.setVisibility(View.VISIBLE);
                    cargaBanner();
                } catch (Exception ignored) {}
                // Premium revocado: vuelven los anuncios.
                GestorAnuncios.get().notificaPremiumRevocado();
            } else {
                // Granted: the banner bar and the Premium button are hidden and the ad manager is
                // told the purchase went through.
                premium = true;
                // Premium: se ocultan el banner y el botón premium.
                try {
                    barraSuperior.setVisibility(View.GONE);
                    if (btnPremium != null) btnPremium.setVisibility(View.GONE);
                } catch (Exception ignored) {}
                // Compra confirmada: se apagan los anuncios.
                GestorAnuncios.get().notificaPremiumComprado();
            }
        });

        // Fallo de compra: salvo en los códigos 1 y 7, se registra y se avisa al usuario.
        GestorCompras.get().setOnResultadoCompra(new OnResultadoCompra() {
            @Override public void onCompletada(String endAt) {}
            @Override public void onCancelada() {}
            @Override public void onPendiente(String msg) { }
            @Override public void onError(int code, int band, String msg) {
                // Error codes other than 1 and 7 are logged with their band and message, and the
                // no-response notice is shown; the completed, cancelled and pending callbacks do
                // nothing here.
                if (code != 1 && code != 7) {
                    ClaseUtilidad.Logg("compra: error " + code + "/" + band + " " + msg);
                    ConstantesYBancos.muestraAvisoCompraSinRespuesta(BandActivity.this);
                }
            }
        });
        // Engancha los listeners de compras al ciclo de vida de la actividad.
        GestorCompras.get().ataListenersA(this);
    } //fin de funcion on create

    @Override
    protected void onDestroy() {
        // Only a real finish, not a recreation, releases the audio engine on the background task.
        // The banner is destroyed and every Timer cancelled, which drops startup callbacks still
        // pending.
        if (isFinishing()) {
            aplicacion.ejecutaTask(new Runnable() {
                @Override
                public void run() {
                    aplicacion.destruyeBass();
                }
            });
        }
        if (banner!=null) banner.destroy();
        for (Timer t : temporizadores) t.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys hide the system bars again 500 ms later; the event still goes to super, so
        // the volume changes as usual.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Ocultar barras de navegación
            handler.postDelayed(ocultaBarras,500);

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets later getIntent calls, such as the news busy check, see the new intent. A
        // new ACTION_VIEW imports right away but, unlike onCreate, leaves abiertoDesdeArchivo
        // unchanged.
        setIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            importaProyecto(intent.getData());
        }
    }

    @Override
    protected void onPause() {
        // Without audio onCreate stopped early, so only super runs.
        if (sinAudio){
            super.onPause();
            return;
        }
        // The audio engine is paused on the background task, which super.onPause does not wait
        // for.
        aplicacion.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                aplicacion.pausaBass();
            }
        });
        SharedPreferences preferencias = this.getSharedPreferences("Preferencias", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("pack_bateria",packBateria);
        editor.putInt("pack_guitarra",packGuitarra);
        editor.putInt("pack_bajo",packBajo);
        editor.putInt("pack_piano",packPiano);
        editor.apply();
        // Actualizar último uso al pausar la app
        if (notificaciones != null) {
            notificaciones.actualizarUltimoUso();

            // Inicializar comprobación de intervalos
            notificaciones.inicializaComprobacionIntervalos();
        }
        if (banner!=null) banner.pause();
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // For code 133, grantResults[0] covers only the first permission, so both are checked
        // again before the recorder opens. The recorder is opened with startActivity, not with
        // request 1124, so its return does not reach onActivityResult.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 133: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferencias.edit();
                        editor.putBoolean("microActivo", true);
                        editor.apply();
                        Intent ventanaGrabacion = new Intent(this, Microfono.class);
                        startActivity(ventanaGrabacion);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.explica_permisos,
                                Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(getApplicationContext(), R.string.explica_permisos,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Code 134 only logs when the permission was granted.
            case 134: {
                // Comprobamos si ha aceptado el permiso
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("AAA","permiso concedido de export mp3");
                }
                return;
            }
            case 146: {
                // Solo se pide RECORD_AUDIO (Android 13+).
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 146 covers RECORD_AUDIO alone; on a grant it saves microActivo and
                    // opens the recorder the same way as code 133.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferencias.edit();
                        editor.putBoolean("microActivo", true);
                        editor.apply();
                        Intent ventanaGrabacion = new Intent(this, Microfono.class);
                        startActivity(ventanaGrabacion);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.explica_permiso_mic, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.explica_permiso_mic, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when audio is unavailable. Otherwise it resets the file-choosing flag, resumes
        // the banner, refreshes entitlements and reloads ad settings and other state from
        // preferences; the defaults here differ from the field initializers, for example 85,000 ms
        // for t_sin_anuncios.
        if (!sinAudio) {
            AdExperiment.prepareAds(this);
            // Refresca derechos premium.
            GestorCompras.get().refresca();
            GestorAnuncios.get().setEligiendoArchivos(false);
            if (banner!=null) banner.resume();
            aplicacion.ponDecodificandoDatos(false);
            // Actualizar último uso al resumir la app
            if (notificaciones != null) {
                notificaciones.actualizarUltimoUso();

                // Inicializar comprobación de intervalos
                notificaciones.inicializaComprobacionIntervalos();
            }
            SharedPreferences preferencias = this.getSharedPreferences("Preferencias", this.MODE_PRIVATE);
            //----anuncios
            tiempoSinAnuncios = preferencias.getLong("t_sin_anuncios",1000*85);
            tiempoSinAnunciosFinal = preferencias.getLong("t_sin_anuncios_final",(long)(1000*30));
            tiempoSinAnunciosInicial = preferencias.getLong("t_sin_anuncios_inicial",(long)(1000*35));
            posRedesInicial[0] = preferencias.getInt("pos0",posicionDefectoA);
            posRedesInicial[1] = preferencias.getInt("pos1",posicionDefectoB);
            posRedesInicial[2] = preferencias.getInt("pos2",-1);
            posRedesInicial[3] = preferencias.getInt("pos3",-1);
            posRedesInicial[4] = preferencias.getInt("pos4",-1);
            //------FINAL
            posRedesFinal[0] = preferencias.getInt("pos5",posicionDefectoA);
            posRedesFinal[1] = preferencias.getInt("pos6",posicionDefectoB);
            posRedesFinal[2] = preferencias.getInt("pos7",-1);
            posRedesFinal[3] = preferencias.getInt("pos8",-1);
            posRedesFinal[4] = preferencias.getInt("pos9",-1);

            anuncioInicial = preferencias.getInt("anuncio_inicial_nuevo",0);
            urlImagenCross = preferencias.getString("direccionImagen","");
            urlGooglePlay = preferencias.getString("direccionAplicacionGP","");
            imagenDecodificada = preferencias.getBoolean("decodificadaImagen",false);
            clickEnCross = preferencias.getBoolean("clickEnCross",false);
            packBateria = preferencias.getInt("pack_bateria",0);
            packBajo = preferencias.getInt("pack_bajo",0);
            packGuitarra = preferencias.getInt("pack_guitarra",0);
            packPiano = preferencias.getInt("pack_piano",0);
            microActivo = preferencias.getBoolean("microActivo",false);
            ultimaDescargaServidor = preferencias.getLong("t_ultima_descarga_servidor",0);

            // Etiqueta del proyecto actual (tenue cuando no hay ninguno cargado). Se refresca al
            // volver a esta pantalla, p. ej. tras crear o abrir un proyecto.
            if (etiquetaProyecto != null) {
                // The label shows the loaded project's name at full opacity, or the no-project
                // text at 70% opacity; it is refreshed each time the screen comes back, for
                // example after creating or opening a project.
                if (aplicacion != null && aplicacion.isProyectoCargado() && aplicacion.getNombreProyecto() != null) {
                    etiquetaProyecto.setText(getString(R.string.project_loaded_name, aplicacion.getNombreProyecto()));
                    etiquetaProyecto.setAlpha(1f);
                } else {
                    etiquetaProyecto.setText(R.string.no_project_loaded);
                    etiquetaProyecto.setAlpha(0.7f);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press scales the tile to 96% and dims it to 90% over 100 ms, and release or cancel
        // restores both. Returning true takes the whole gesture, so the click comes only from
        // performClick on ACTION_UP; a cancel, for example when a parent intercepts, restores the
        // look without clicking.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(100).start();
                v.setAlpha(0.9f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                v.setAlpha(1.0f);
                if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();   // respeta la accesibilidad
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again each time the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) ocultaBarrasDiferido();
    }

    public void pideDatosServidor() {
        // Obtenemos la preferencia de la última descarga si existe.
        SharedPreferences preferencias = this.getSharedPreferences("Preferencias", this.MODE_PRIVATE);
        // Called from onCreate's background task. It skips the request while less than
        // intervaloDescargaHoras hours have passed since t_ultima_descarga_servidor, which only
        // estado "1" updates: 30 minutes later, 1,800,000 < 3,600,000 ms, so it returns.
        ultimaDescargaServidor = preferencias.getLong("t_ultima_descarga_servidor",0);
        // Obtenemos el momento actual en milisegundos
        long tiempoActual = System.currentTimeMillis();
        // Condición para la no iniciación de la descarga
        long milisegundosEntreDescargas = intervaloDescargaHoras*1000*60*60;
        // The interval is multiplied in int arithmetic and widened to long on assignment: 1 hour
        // gives 3,600,000 ms.
        if (tiempoActual - ultimaDescargaServidor < milisegundosEntreDescargas) {
            // No ha pasado suficiente tiempo desde la última descarga.
            return;
        }
        JSONObject jsonBody = new JSONObject();
        JSONObject[] capturada = new JSONObject[1];
        // GET with an empty JSON body. Volley delivers the response on the main thread, so
        // alRecibir hands processing to ejecutaTask.
        JsonObjectRequest stringRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://www.apps-config.example/apps_config/json/band.json",
                jsonBody,
                new Response.Listener<JSONObject>() {
                    public void alRecibir(final JSONObject respuesta) {
                                aplicacion.ejecutaTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        procesaRespuestaServidor(respuesta);
                                    }
                                });

                        capturada[0] = respuesta;
                    }
                        @Override
                        public void onResponse(final JSONObject respuesta) {
                            alRecibir(respuesta);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are ignored and leave the download timestamp unchanged, so the
                        // next call tries again.
                        try {
                            NetworkResponse networkResponse = error.networkResponse;
                        } catch (Exception e) {
                        }
                    }
                }
        )
                               {
                                   @Override
                                   public String getBodyContentType() {
                                       return "application/json; charset=utf-8" + getParamsEncoding();
                                   } //funcion que retorna el contenido del tipo de dato enviado

                                   /**
                                    * Passing some request headers
                                    ***/
                                   @Override
                                   public Map getHeaders() {
                                       HashMap headers = new HashMap();
                                       headers.put("Content-Type", "application/json; charset=utf-8");

                                       headers.put("Accept", "application/json");
                                       return headers;
                                   } //funcion que retorna las cabeceras http
                               };
               // 30,000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also
               // waits up to 30 s; caching is off, so each request goes to the network.
               stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
               stringRequest.setShouldCache(false);

               // The request joins the queue held by VolleySingleton for this context.
               VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
    public void precargaIntersticiales() {
        // Wrapper used before opening instrument, project and Tracks screens; it logs the preload
        // after asking for it.
        precargaIntersticialSiNecesario();
        ClaseUtilidad.Logg("BBB se carga intersti");
    }

} //fin de la clase
