/*
 * Plays an 85-key on-screen piano, or a chord grid in its place, and records takes through the
 * application object. Every note and pitch-wheel value is also sent to MIDI output through
 * LibMIDI, with key index plus 24 as the MIDI note. onCreate reads SharedPreferences
 * "Preferencias" and wires the views; buildKeys adds the key views, and layoutKeys positions them
 * after a layout pass. After a second pass, createKeySquares builds the hit rectangles and sets
 * haResizeado, which touch and chord input wait for. Touches on the keyboard layout are hit-tested
 * against those rectangles, and the key held by each pointer id is kept in teclas_tocadas_dedos so
 * that moves and lifts stop the right note.
 */
package brirora.band;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ClaseUtilidadGuitarra;
import brirora.clases.ClaseUtilidadPiano;
import brirora.clases.ConstantesYBancos;
import brirora.clases.ZonaToqueBarra;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.selectorinstrumento.ParametrosInstrumentos;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import lib.batalsoft.libmidi.LibMIDI;

/**
 * Registers itself as the click listener for every toolbar button and as the application's
 * count-in and MIDI listener. The MIDI listener is set in onResume and cleared in onPause; the
 * count-in listener is set in onStart and cleared in onStop or onDestroy.
 */
public class Piano extends AppCompatActivity implements View.OnClickListener, MyApplication.OnCountInListener, MyApplication.OnMidiListener {

    /**
     * Request codes that tell onActivityResult which launched screen is returning: project
     * creation, the tracks screen, or the instrument selector.
     */
    private static final int REQUEST_CREAR_PROYECTO = 17;
    private static final int REQUEST_TRACKS = 27;
    private static final int REQUEST_INSTRUMENTO = 358;

    public MyApplication app;
    /**
     * Hit rectangles, one per key, at the same index as teclas. The array is null until
     * createKeySquares runs, and procesaPulsacionPianoGrande ignores touches while it is null.
     */
    Cuadrado[] miCuadrado;
    /**
     * Set true only in the final layout callback inside layoutKeys. Touches on the keyboard and
     * chord taps are ignored until then, so nothing plays against unmeasured keys.
     */
    Boolean haResizeado = false;
    RelativeLayout PianoGrande;
    /**
     * Set in onPause and cleared in onResume.
     */
    boolean paused = false;
    /**
     * Label views for the keys. In C-only mode there are 8 of them, one per C; in all-keys mode
     * there is one per white key. layoutKeys indexes them by a C counter or by a white-key counter
     * to match.
     */
    TextView[] ponNombresTeclas;
    Boolean recording = false;

    /**
     * Key image views indexed 0..84 from the lowest C. The MIDI note sent out is index + 24, so
     * index 0 sends 24 and index 84 sends 108.
     */
    ImageView[] teclas;
    /**
     * Chord grid. A tap at row fila and column columna becomes chord index fila * gridColumns +
     * columna, which is passed to tocaAcordeMain or paraAcordeMain.
     */
    RejillaAcordes pita;
    /**
     * Container for the chord grid, laid over fullKeysFrame and sized to fill it in layoutKeys. It
     * is visible only while keyboardMode is modeChordsOnly.
     */
    LinearLayout ventanaAcordes;

    Boolean playing = false;

    ToggleButton botonaGrabadora;
    Button botonAtras, botonPiano;

    FrameLayout ventanaBotones, ventanaBotonesLeft;
    ToggleButton metronomo;
    ToggleButton toggleFX;

    Button zoomButton;
    ToggleButton soloAcordes;
    Button soloAcordes_notaBase;
    Button solotracks;
    ControladorBanner banner;
    FrameLayout barra;
    /**
     * Non-null only when ModoToma.activo is true at creation. It may start recording on resume and
     * sends the user back to tracks when a recording stops. takeIndicator is created only when
     * takeMode is not.
     */
    private ModoToma takeMode;
    private ModoToma takeIndicator;
    // secuencias de imagenes para animar el paso de tecla suelta a pulsada
    static final int[] whiteKeyDrawables = {
            R.drawable.tecla_blanca_grande,
            R.drawable.tecla_blanca_grande_paso1,
            R.drawable.tecla_blanca_grande_paso2,
            R.drawable.tecla_blanca_grande_paso3,
            R.drawable.tecla_blanca_grande_pres
    };
    /**
     * Five frames per key colour, ordered from released to pressed. findKeyColorGroup matches only
     * the first and last frame, so the middle frames are only shown during an animation.
     */
    static final int[] blackKeyDrawables = {
            R.drawable.tecla_negra_grande,
            R.drawable.tecla_negra_grande_paso1,
            R.drawable.tecla_negra_grande_paso2,
            R.drawable.tecla_negra_grande_paso3,
            R.drawable.tecla_negra_grande_pres
    };
    /**
     * Last drawable resource requested for each key view. setKeyImage uses the previous value to
     * choose an animation group, and the end listener uses it to check that no newer request has
     * arrived. Values are read back with an Integer cast.
     */
    private final HashMap keyResourceMap = new HashMap<>();
    /**
     * Animator currently running for each key view. A new image request for the same key removes
     * and cancels it before starting another.
     */
    private final HashMap keyAnimators = new HashMap<>();
    /**
     * Created on first use by startPitchBend. bendRunnable is the current glide step, kept so that
     * stopBend can remove it.
     */
    private Handler handler;
    private Runnable bendRunnable;

    Boolean isPremium = false;
    int bannerHeightPx;
    FrameLayout fullKeysFrame;
    String[] notas_acordes;
    /**
     * Fixed key count. It sizes teclas, miCuadrado and teclas_tocadas_dedos, and it bounds every
     * key loop.
     */
    final int numero_teclas = 85;
    final int numero_teclas_primera_vez = 50;
    final int minimo_teclas_pantalla = 8;
    /**
     * Default for the "numeroTeclas" preference, which is the number of white-key widths that fit
     * in the screen width. With 12, each white key is one twelfth of the real screen width.
     */
    private int zoomFactor = 12;

    /**
     * Index of the sound pack, re-read from "pack_guardado_piano" in onResume and in
     * cargaFuenteToques.
     */
    private static int currentPackIndex = 1;

    MyHSV scrollPianoGrande_b;
    MyAnimationController animController;
    /**
     * True until situaBotones has run once. Later key rebuilds, such as a zoom change, skip
     * resizing the toolbar buttons.
     */
    boolean necesarioBotones = true;

    NavegadorTeclado subirNavegadorTeclado;
    /**
     * Key under each pointer id, or -1. It is indexed by MotionEvent pointer id, not pointer
     * index, so a finger keeps its slot while other fingers go down and up.
     */
    int[] teclas_tocadas_dedos;
    int keyboardMode = 0;     // 0 = teclado, 2 = solo acordes
    float pitchBend = 0.5f;   // 0..1, 0.5 = sin desafinar
    private final int modeNormal = 0;
    private final int modeChordsOnly = 2;
    /**
     * Number of chord names given to the grid. gridColumns is the row width used to turn a chord
     * index back into a row and a column.
     */
    int numAcordes_tabla = 8;
    int gridColumns = 8;
    int chordRows = 8;
    /**
     * Chosen base key, 0..11, as listed in the base-note dialog. updateChordLabels shifts chord
     * names by three entries per step. It defaults to 3 when the preference is missing.
     */
    int acorde_base = 0;
    private FrameLayout fondoRueda;
    private ImageView superficiePitch;
    int[] fromToEnviosMIDI = new int[3];
    Boolean letrasPiano = false;

    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread. hideBarsRunnable is reposted after volume keys and focus changes.
     */
    private Handler uiHandler = new Handler();
    private Runnable hideBarsRunnable = new Runnable() {

        @Override
        public void run() {
            hideSystemBars();
        }
    };
    /**
     * Guards setDecorFitsSystemWindows so that it runs once, while hiding the bars is repeated on
     * every call.
     */
    private boolean barsHidden = false;


    // ***********************LIFECYCLE**********************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hides the system bars before the content is set. postHideBars repeats this once the
        // layout exists.
        ponEnemersion();
        app = (MyApplication) this.getApplicationContext();
        app.ponDecodificandoDatos(false);
        super.onCreate(savedInstanceState);
        // All persistent settings for this screen live in the private "Preferencias" file, which
        // is also written by the zoom dialog, the mode toggle, the base-note dialog and the
        // metronome button.
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        isPremium = prefs.getBoolean("isPremium", false);
        acorde_base = prefs.getInt("acorde_base", 3);
        letrasPiano = prefs.getBoolean("letrasPianoActivas", true);
        haResizeado = false;
        // Every findViewById below depends on this layout being inflated first.
        setContentView(R.layout.piano);

        postHideBars();
        barra = (FrameLayout) findViewById(R.id.barra_superior_piano);
        // The banner object is created before the premium check so that its pixel height can
        // reserve the top bar. The ad is then attached later without the keyboard shifting.
        banner = GestorAnuncios.get().nuevoBanner();
        bannerHeightPx = banner.alturaPx(this);
        if (!isPremium) {
            ViewGroup.LayoutParams lp = barra.getLayoutParams();
            lp.height = bannerHeightPx;
            barra.setLayoutParams(lp);
            // The Timer fires on its own thread after ConstantesYBancos.milisegundosCargarBanner
            // milliseconds. The work therefore hops to the UI thread and first checks that the
            // activity has not been finished or destroyed in the meantime.
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing() || isDestroyed()) return;
                            // Recreates the banner if the field has been cleared, so that attach
                            // always has an object.
                            if (banner == null) banner = GestorAnuncios.get().nuevoBanner();
                            banner.attach(barra, Piano.this, getResources().getString(R.string.id_admob_piano_gp));
                        }
                    });
                }
            }, ConstantesYBancos.milisegundosCargarBanner);
        } else {
            barra.setVisibility(View.GONE);
        }
        // 0 shows the keyboard and 2 shows the chord grid; the value is written by the soloAcordes
        // click handler.
        keyboardMode = prefs.getInt("modoPiano", 0);

        FrameLayout loadingView = (FrameLayout) findViewById(R.id.FrameLayout1);
        // The loading overlay is shown at once with no delay. layoutKeys hides it after the keys
        // and hit rectangles are ready.
        animController = new AnimationHelper.Builder(this, loadingView)
                .animaEntrada(false)
                .build();
        animController.setVisible(true, 0L);
        ventanaBotones = (FrameLayout) findViewById(R.id.botonera_superior);
        // Volume keys then adjust the music stream that the notes play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        botonaGrabadora = (ToggleButton) findViewById(R.id.recordDrum);
        botonaGrabadora.setOnClickListener(this);
        botonAtras = (Button) findViewById(R.id.backhome);
        botonAtras.setOnClickListener(this);
        botonPiano = (Button) findViewById(R.id.changepianopack);
        botonPiano.setOnClickListener(this);
        PianoGrande = (RelativeLayout) findViewById(R.id.piano_solo);
        // One listener covers the whole keyboard layout rather than each key view. Keys are found
        // by testing the touch point against miCuadrado.
        PianoGrande.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionPianoGrande(v, event);
            }
        });

        fullKeysFrame = (FrameLayout) findViewById(R.id.frameCompletoPiano);

        zoomButton = (Button) findViewById(R.id.zoomButton);
        zoomButton.setOnClickListener(this);
        solotracks = (Button) findViewById(R.id.multitracksButton);
        solotracks.setOnClickListener(this);
        // si no hay proyecto cargado, ocultamos este boton
        if (!app.isProyectoCargado()) solotracks.setVisibility(View.GONE);
        scrollPianoGrande_b = (MyHSV) findViewById(R.id.scrollPianoGrande_b);
        // The navigator and the horizontal scroll view follow each other. Dragging the navigator
        // scrolls the keyboard, and scrolling the keyboard moves the navigator through the
        // listener below. ponSemitonos receives the 85-key count.
        subirNavegadorTeclado = (NavegadorTeclado) findViewById(R.id.navegadorTeclado);
        subirNavegadorTeclado.ponColorAcento(ContextCompat.getColor(this, R.color.color_accent));
        subirNavegadorTeclado.ponSemitonos(numero_teclas);
        subirNavegadorTeclado.ponOyente(new NavegadorTeclado.AlMover() {

            @Override
            public void mueveA(int posicion) {
                scrollPianoGrande_b.scrollTo(posicion, 0);
            }
        });
        scrollPianoGrande_b.setOnScrollChangeListener(new View.OnScrollChangeListener() {

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                subirNavegadorTeclado.ponPosicion(scrollX);
            }
        });
        // tecla que esta tocando cada dedo (-1 = ninguna)
        teclas_tocadas_dedos = new int[numero_teclas];
        // Every pointer slot starts at -1 so that a lift or move with no remembered key stops
        // nothing.
        for (int i = 0; i < numero_teclas; i++) {
            teclas_tocadas_dedos[i] = -1;
        }
        soloAcordes = (ToggleButton) findViewById(R.id.acordesButton);
        soloAcordes.setOnClickListener(this);
        // Wheel views are bound before the mode is applied so that updateWheelVisibility can
        // already hide the wheel in chord mode.
        bindWheelViews();
        soloAcordes_notaBase = (Button) findViewById(R.id.notaBase);
        soloAcordes_notaBase.setOnClickListener(this);
        metronomo = (ToggleButton) findViewById(R.id.metronomeButton);
        metronomo.setOnClickListener(this);
        toggleFX = (ToggleButton) findViewById(R.id.toggleFX);
        toggleFX.setOnClickListener(this);
        // The FX toggle stays hidden until the application reports that effects were turned on at
        // some point. When a project is loaded, checked means effects are not muted for
        // instruments.
        if (!app.seHaActivadoAlgunaVezFx()) {
            toggleFX.setVisibility(View.GONE);
        }
        if (app.isProyectoCargado()) {
            toggleFX.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
        }
        // The metronome button is shown only for a loaded project with the metronome active. Its
        // checked state comes from the application.
        if (app.isProyectoCargado()) {
            if (!app.proyecto.isMetronomoActivo()) {
                metronomo.setVisibility(View.GONE);
            } else {
                boolean sonido_grabado = app.dimeSiMetronomoSuena();
                metronomo.setChecked(sonido_grabado);
            }
        } else metronomo.setVisibility(View.GONE);
        // inicializamos acordes
        fillChordNames();
        // fillChordNames must run before buildChordBar, because buildChordBar calls
        // updateChordLabels, which reads notas_acordes. buildKeys comes after, because its layout
        // pass resizes ventanaAcordes, which buildChordBar creates.
        buildChordBar();
        fillChordNames();
        buildKeys();
        // Applies the saved mode. The keyboard mode hides the grid and its base-note button; chord
        // mode hides the navigator and the zoom button and shows the toggle as checked.
        if (keyboardMode != modeChordsOnly) {
            ClaseUtilidad.Logg("Modo SOLO y debería quitarse el contenedor");
            ventanaAcordes.setVisibility(View.GONE);
            soloAcordes_notaBase.setVisibility(View.GONE);
        } else {
            subirNavegadorTeclado.setVisibility(View.INVISIBLE);
            zoomButton.setVisibility(View.GONE);
            soloAcordes.setChecked(true);
        }
        // In take mode the screen is prepared for the take and onCreate returns early, so
        // takeIndicator stays null.
        if (ModoToma.activo(this)) {
            takeMode = new ModoToma(this);
            takeMode.preparaPantalla(PianoGrande, ventanaAcordes);
            return;
        }
        takeIndicator = ModoToma.indicadorSuelto(this, R.color.color_track_piano);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREAR_PROYECTO) {
            // A VIP choice made during project creation is passed on to this screen's caller, and
            // the activity closes without a transition.
            if (data != null && data.getBooleanExtra("pulsado_vip", false)) {
                Intent resultado = new Intent();
                resultado.putExtra("pulsado_vip", true);
                setResult(RESULT_OK, resultado);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            // After a project was created here, the metronome button appears if that project has
            // the metronome on. Its state is read from the "metronomo_suena" preference.
            if (app.isProyectoCargado() && app.proyecto.isMetronomoActivo()) {
                metronomo.setVisibility(View.VISIBLE);
                boolean suena = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("metronomo_suena", true);
                metronomo.setChecked(suena);
            }
        } else if (requestCode == REQUEST_TRACKS) {
            // On return from tracks, an interstitial may be shown. If none was shown, one is
            // preloaded. The FX button is then refreshed, because the tracks screen can change the
            // effect state.
            if (GestorAnuncios.get().intersticial().muestraSiProcede(this) == ResultadoIntersticial.SIN_ANUNCIO) {
                GestorAnuncios.get().intersticial().precargaSiNecesario();
            }
            if (!app.seHaActivadoAlgunaVezFx()) {
                toggleFX.setVisibility(View.GONE);
            } else {
                toggleFX.setVisibility(View.VISIBLE);
            }
            if (app.isProyectoCargado()) {
                toggleFX.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
            }
        } else if (requestCode == REQUEST_INSTRUMENTO && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("pulsado_vip", false)) {
                Intent resultado = new Intent();
                resultado.putExtra("pulsado_vip", true);
                setResult(RESULT_OK, resultado);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            // The incoming extra is read with ConstantesYBancos.claveDialogoPersonalizado, and the
            // outgoing one uses the literal key "claveDialogoPersonalizado".
            if (data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false)) {
                Intent resultado = new Intent();
                resultado.putExtra("claveDialogoPersonalizado", true);
                setResult(RESULT_OK, resultado);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GestorAnuncios.get().setEligiendoArchivos(false);
        app.setOnMidiListener(Piano.this);
        // Runs on the application's task runner: it starts the engine if needed, loads the saved
        // pack through cargaFuenteToques, and then applies or removes track effects according to
        // the project's mute flag.
        app.ejecutaTask(new Runnable() {

            @Override
            public void run() {
                if (!app.isBassStarted()) app.inicializaBass();
                cargaFuenteToques();
                // aplicamos efectos si hay que hacerlo
                if (app.proyecto != null) {
                    if (!app.proyecto.isMuteaFXEnInstrumentos()) {
                        app.aplicaEfectosTracks();
                    } else {
                        app.quitaEfectosTracks();
                    }
                }
                ClaseUtilidad.Logg("terminado resume");
            }
        });
        // Only non-premium users have a banner to resume.
        if (!isPremium) if (banner != null) banner.resume();
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // getInt throws ClassCastException when the key holds a value of another type, so the pack
        // index falls back to 0 in that case.
        try {
            currentPackIndex = prefs.getInt("pack_guardado_piano", 0);
        } catch (Exception e) {
            currentPackIndex = 0;
        }
        // Any recording was already closed in onPause, so the screen always resumes stopped, with
        // the record button unchecked.
        recording = false;
        playing = false;
        paused = false;
        botonaGrabadora.setChecked(false);
        // In take mode, recording may start again automatically on the record button.
        if (takeMode != null) takeMode.arrancaGrabacionSiToca(botonaGrabadora);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) postHideBars();   // vuelve a ocultar las barras tras los dialogos
    }

    @Override
    protected void onPause() {
        resetPitch();
        if (pita != null) pita.sueltaTodo();
        // An active recording is closed on pause. It is saved as a MIDI file if any notes were
        // recorded; otherwise the empty take is closed and the no-sound toast is shown.
        if (recording) {
            recording = false;
            botonaGrabadora.setChecked(false);
            int notas = app.dimeNumeroTeclasGrabadas();
            if (notas != 0) {
                app.grabaArchivoMidi();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                app.cierraTomaVacia();
                toast.show();
            }
        }
        paused = true;
        // Stops external MIDI notes from reaching the key images while the screen is not in the
        // foreground.
        app.setOnMidiListener(null);
        // Engine teardown goes through the same task runner as set-up in onResume, so the two stay
        // ordered.
        app.ejecutaTask(new Runnable() {

            @Override
            public void run() {
                app.destruyeBass();
            }
        });
        playing = recording = false;
        // The banner is paused regardless of premium, since it exists in both cases.
        if (banner != null) banner.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The count-in listener is cleared only if it still points to this activity, so a listener
        // registered by another screen in the meantime is kept.
        if (banner != null) banner.destroy();
        if (app.getCountInListener() == this) app.setCountInListener(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and cleared in onStop, so the count-in callback reaches only the
        // visible screen.
        app.setCountInListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (app.getCountInListener() == this) app.setCountInListener(null);
    }

    /**
     * Restores full opacity after the count-in. The record button set 0.5 alpha on both the
     * keyboard and the chord panel when a count-in was pending.
     */
    @Override
    public void onCountInFinished() {
        // termino la cuenta previa: quitamos la transparencia
        PianoGrande.setAlpha(1f);
        ventanaAcordes.setAlpha(1f);
    }

    @Override
    public void onNoteOn(int nota, int velocidad) {
        // Maps a MIDI note back to a key index. For example, note 60 becomes index 36. Notes below
        // 24 or at 109 and above fall outside teclas and are ignored. The image change is posted
        // to the UI thread.
        final int indice = nota - 24;
        if (indice >= 0 && indice < teclas.length) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ponImagenTeclaPresionada(indice);
                }
            });
        }
    }

    @Override
    public void onNoteOff(int nota) {
        // Same mapping as onNoteOn, restoring the released image through a short reverse
        // animation.
        final int indice = nota - 24;
        if (indice >= 0 && indice < teclas.length) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ponImagenTeclaNormal(indice);
                }
            });
        }
    }

    // ===== rueda de pitch =====
    private static final long PITCH_RETURN_MS = 8;

    /**
     * Removes the pending glide step. It does nothing before the first bend, when the handler or
     * the runnable is still null.
     */
    private void stopBend() {
        if (handler != null && bendRunnable != null) handler.removeCallbacks(bendRunnable);
    }

    // lleva pitchBend poco a poco desde "desde" hasta "hasta", enviandolo en cada paso
    void startPitchBend(float desde, float hasta) {
        // Only one glide may run at a time, so the previous one is cancelled before pitchBend is
        // moved to the start value.
        stopBend();
        final float from = desde;
        final float to = hasta;
        pitchBend = desde;
        // The runnable reposts itself through the bendRunnable field so that stopBend can cancel
        // it. The direction test also covers gliding down: from 1.0 to 0.5, each step adds -0.06
        // until the value falls to 0.5 or below.
        bendRunnable = new Runnable() {

            @Override
            public void run() {
                // Each tick moves 12% of the whole span every 8 ms and sends the value before
                // stepping; the last tick sends the exact target. From 0.5 to 1.0 it sends 0.50,
                // 0.56 ... 0.98 (nine values) and then 1.0.
                boolean subiendo = from < to;
                if ((subiendo && pitchBend < to) || (!subiendo && pitchBend > to)) {
                    sendPitchBend(pitchBend);
                    pitchBend += (to - from) * 0.12f;
                    handler.postDelayed(bendRunnable, PITCH_RETURN_MS);
                } else {
                    pitchBend = to;
                    sendPitchBend(to);
                    stopBend();
                }
            }
        };
        // The first step is posted at once, and later steps follow every PITCH_RETURN_MS
        // milliseconds.
        if (handler == null) handler = new Handler();
        handler.post(bendRunnable);
    }

    // rueda (0-1) a pitch bend MIDI (0-127)
    private void sendPitchBend(float v) {
        // Rounds 0..1 onto 0..127, so 0.5 sends 64 (the centre) and 1.0 sends 127.
        int valor = Math.round(v * 127.0F);
        // The same value goes to the application's channel 0 pitch and to LibMIDI output channel
        // 0, so the internal sound and external devices bend together.
        app.cambiaPitchCanal(0, 0, valor);
        LibMIDI.getInstance().sendOutputMidiPitchBend(0, valor);
    }

    /**
     * Jumps straight to the centre without a glide: the surface is centred and value 64 is sent.
     * Used on pause and when chord mode hides the wheel.
     */
    private void resetPitch() {
        stopBend();
        pitchBend = 0.5f;
        positionWheelSurface(0.5f);
        sendPitchBend(0.5f);
    }

    // desplaza la superficie de la rueda segun el valor (0.5 = centro)
    private void positionWheelSurface(float valor) {
        // Moves the wheel surface image, which bindWheelViews makes twice as tall as its
        // background. For example, with a background height of 320 and a surface of 640, 0.5 gives
        // y = -160, 1.0 gives -282.5 and 0.0 gives -37.5, so higher values move the surface up. It
        // returns early while either view is missing or not yet measured.
        View fondo = fondoRueda;
        if (fondo == null || superficiePitch == null) return;
        float altoFondo = fondo.getHeight();
        if (altoFondo <= 0.0F) return;
        float altoSuperficie = superficiePitch.getHeight();
        float limitado = Math.max(0.0F, Math.min(1.0F, valor));
        superficiePitch.setY(-(altoSuperficie - altoFondo) / 2.0F
                - (limitado - 0.5F) * 2.0F * (altoFondo / 2.0F - 59.0F * altoFondo / 320.0F / 2.0F - 0.025F * altoFondo));
    }

    /**
     * The wheel views are optional in the layout. Without fondoRueda, no sizing or touch handling
     * is set up.
     */
    private void bindWheelViews() {
        ventanaBotonesLeft = (FrameLayout) findViewById(R.id.ventanaBotonesLeft);
        fondoRueda = (FrameLayout) findViewById(R.id.fondoRueda);
        superficiePitch = (ImageView) findViewById(R.id.superficieRueda);
        if (fondoRueda == null) return;
        // Posted so that it runs after the left panel has been laid out and has real dimensions.
        ventanaBotonesLeft.post(new Runnable() {

            @Override
            public void run() {
                // la rueda tiene proporcion 64x320 y no pasa del 85% del alto disponible
                int aw = ventanaBotonesLeft.getWidth();
                // For example, a 200 x 600 panel first gives w = 120 and h = 600. Since 600
                // exceeds 85% of 600 (510), h becomes 510 and w becomes 102, and the surface is
                // sized 102 x 1020.
                int ah = ventanaBotonesLeft.getHeight();
                if (aw <= 0 || ah <= 0) return;
                int w = (int) (aw * 0.60f);
                int h = (int) (w * 320f / 64f);
                if (h > ah * 0.85f) {
                    h = (int) (ah * 0.85f);
                    w = (int) (h * 64f / 320f);
                }
                // el fondo con esa medida y la superficie al doble de alto
                ViewGroup.LayoutParams flp = fondoRueda.getLayoutParams();
                flp.width = w;
                flp.height = h;
                fondoRueda.setLayoutParams(flp);
                ViewGroup.LayoutParams slp = superficiePitch.getLayoutParams();
                slp.width = w;
                slp.height = h * 2;
                superficiePitch.setLayoutParams(slp);
                // Posted again so that the surface is centred only after its new height has been
                // applied.
                superficiePitch.post(new Runnable() {

                    @Override
                    public void run() {
                        positionWheelSurface(0.5f);
                    }
                });
            }
        });
        // Touch on the wheel background. Its height maps onto 0..1 from bottom to top, and the
        // surface image follows the finger.
        fondoRueda.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // en modo solo acordes la rueda no actua
                if (keyboardMode == modeChordsOnly) return false;
                // For example, on a 400-pixel-tall wheel a touch at y = 100 gives u = 0.75, which
                // sends 95. Values are clamped because the finger can move beyond the view while
                // it is held.
                int action = e.getActionMasked();
                float u = 1f - e.getY() / v.getHeight();
                if (u < 0f) u = 0f;
                if (u > 1f) u = 1f;
                positionWheelSurface(u);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch glides from the centre to the finger instead of jumping.
                        startPitchBend(0.5f, u);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // While dragging, any running glide is cancelled and the finger position
                        // is sent directly.
                        stopBend();
                        pitchBend = u;
                        sendPitchBend(u);
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // al soltar vuelve poco a poco al centro
                        positionWheelSurface(0.5f);
                        // The glide back starts from the last finger value. The surface is already
                        // drawn at the centre.
                        startPitchBend(u, 0.5f);
                        return false;
                    default:
                        return false;
                }
            }
        });
        // Applies the wheel visibility for the mode read in onCreate.
        updateWheelVisibility();
    }

    private void updateWheelVisibility() {
        // In chord mode the wheel panel is hidden and the pitch is reset, so no chord plays bent.
        // Called again by the mode toggle.
        if (ventanaBotonesLeft == null) return;
        if (keyboardMode == modeChordsOnly) {
            ventanaBotonesLeft.setVisibility(View.INVISIBLE);
            resetPitch();
        } else {
            ventanaBotonesLeft.setVisibility(View.VISIBLE);
        }
    }

    // ============================================================================================

    private int[] findKeyColorGroup(int left, int right) {
        // Returns a frame group only when the old and new resources are the two ends of the same
        // colour: released to pressed or pressed to released. For example, tecla_blanca_grande to
        // tecla_blanca_grande_pres returns the white group. A repeated image or a mix of colours
        // returns null, so the image is set directly.
        int[][] groups = { whiteKeyDrawables, blackKeyDrawables };
        for (int g = 0; g < 2; g++) {
            int[] group = groups[g];
            int first = group[0];
            int last = group[group.length - 1];
            if ((left == first && right == last) || (left == last && right == first)) return group;
        }
        return null;
    }

    private void cargaFuenteToques() {
        // Runs on the task runner from onResume. It loads the pack stored under
        // "pack_guardado_piano", the same key the instrument selector is given in onClick.
        app.inicializaOctava(3);
        SharedPreferences preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        int opcion = preferences.getInt("pack_guardado_piano", 0);
        currentPackIndex = opcion;
        app.cargaFuenteToques(1, opcion, true);
    }

    private void startBlink(View view) {
        // Fades between full opacity and ConstantesYBancos.valorFlasheoMinimo every 500 ms,
        // reversing forever until stopBlink clears it.
        Animation animation = new AlphaAnimation(1.0F, ConstantesYBancos.valorFlasheoMinimo);
        animation.setDuration(500L);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    private void stopBlink(View view) {
        // Clearing the view's animation ends the blink and leaves the view at its normal opacity.
        view.clearAnimation();
    }

    private void showZoomDialog() {
        // Zoom is chosen on a seek bar whose progress 0..42 stands for 8..50 visible white-key
        // widths.
        AlertDialog.Builder opciones = new AlertDialog.Builder(this);
        opciones.setTitle(getResources().getString(R.string.set_zoom_level));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        SeekBar seekLevel = new SeekBar(this);
        layout.addView(seekLevel);
        opciones.setView(layout);
        SharedPreferences preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // For example, a stored value of 12 places the bar at progress 4.
        int teclas_memorizadas = preferences.getInt("numeroTeclas", zoomFactor);
        int posicionBarra = teclas_memorizadas - 8;
        ClaseUtilidad.Logg("teclas guardadas / posicion barra " + teclas_memorizadas + " / " + posicionBarra);
        seekLevel.setMax(42);
        seekLevel.setProgress(posicionBarra);
        seekLevel.setKeyProgressIncrement(1);
        // The OK button only closes the dialog; the value has already been applied when the finger
        // lifted from the bar.
        opciones.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        seekLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Applies on finger lift only, not on each progress step. buildKeys rebuilds the
            // keyboard, which also recreates the hit rectangles and scrolls back to centre.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // guardamos el numero de teclas elegido y rehacemos el teclado
                int nivelActual = seekBar.getProgress() + 8;
                ClaseUtilidad.Logg("nivelActual " + nivelActual);
                SharedPreferences.Editor preferenceEditor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                preferenceEditor.putInt("numeroTeclas", nivelActual);
                preferenceEditor.apply();
                buildKeys();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // Shown through the shared helper rather than AlertDialog.Builder.show.
        ConstantesYBancos.muestraDialogoGlass(opciones);
    }

    void ponEnemersion() {
        hideSystemBars();
    }

    private void hideSystemBars() {
        // Window insets are set up once; hiding the bars and the swipe-to-reveal behaviour are
        // applied on every call because the system can show the bars again.
        if (!barsHidden) {
            barsHidden = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        wic.hide(WindowInsetsCompat.Type.systemBars());
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    void postHideBars() {
        // A zero delay still defers the hide until the current UI work has finished, such as the
        // layout being set or a dialog closing.
        uiHandler.postDelayed(hideBarsRunnable, 0L);
    }

    /*
     Al pulsar los botones de volumen el sistema vuelve a mostrar las barras:
     las ocultamos de nuevo tras un pequeño retardo.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            uiHandler.postDelayed(hideBarsRunnable, 500L);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void avisaNoCambiarMientrasRec() {
        // Shown when the instrument pack change is refused during recording.
        Toast.makeText(getApplicationContext(), R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
    }

    void updateNavigator() {
        // May be called before the views are bound, so it returns quietly on null. In chord mode
        // the navigator is always hidden.
        if (subirNavegadorTeclado == null || scrollPianoGrande_b == null || PianoGrande == null) return;
        if (keyboardMode == modeChordsOnly) {
            subirNavegadorTeclado.setVisibility(View.INVISIBLE);
            return;
        }
        // Gives the navigator the full keyboard width and the visible scroll width, then shows it
        // only if haceFalta reports it is needed.
        subirNavegadorTeclado.ponMedidas(PianoGrande.getWidth(), scrollPianoGrande_b.getWidth());
        subirNavegadorTeclado.ponPosicion(scrollPianoGrande_b.getScrollX());
        subirNavegadorTeclado.setVisibility(subirNavegadorTeclado.haceFalta() ? View.VISIBLE : View.INVISIBLE);
    }

    // *********** TECLAS **************

    /**
     * crea las vistas de las teclas (primero blancas, luego negras encima) y las etiquetas de las notas
     */
    void buildKeys() {
        // Clears the old views first, so a rebuild after a zoom change does not stack keys. Every
        // key starts invisible until layoutKeys sizes it.
        PianoGrande.removeAllViews();
        teclas = new ImageView[numero_teclas];
        int indiceEtiqueta = 0;
        int numBlancas = 0;
        // All white keys are added before any black key. A RelativeLayout draws later children on
        // top, so the black keys cover the white edges.
        for (int i = 0; i < numero_teclas; i++) {
            if (!dimeSiTeclaNegra(i)) {
                teclas[i] = new ImageView(this);
                teclas[i].setImageResource(R.drawable.tecla_blanca_grande);
                keyResourceMap.put(teclas[i], R.drawable.tecla_blanca_grande);
                teclas[i].setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                PianoGrande.addView(teclas[i], params);
                numBlancas++;
            }
        }
        for (int i = 0; i < numero_teclas; i++) {
            if (dimeSiTeclaNegra(i)) {
                teclas[i] = new ImageView(this);
                teclas[i].setImageResource(R.drawable.tecla_negra_grande);
                keyResourceMap.put(teclas[i], R.drawable.tecla_negra_grande);
                teclas[i].setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                PianoGrande.addView(teclas[i], params);
            }
        }
        // The label mode and notation come from preferences. Labels are added after all keys so
        // they draw on top of them.
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        int modoMostrar = prefs.getInt("mostrarTeclasPiano", ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS);
        int notacion = prefs.getInt("indiceNotacion", 0);
        if (modoMostrar == ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO) {
            // C-only mode: indices 0, 12, ..., 84 are the eight Cs among the 85 keys, labelled
            // with octaves 1 to 8.
            ponNombresTeclas = new TextView[8];
            for (; indiceEtiqueta < ponNombresTeclas.length; indiceEtiqueta++) {
                ponNombresTeclas[indiceEtiqueta] = new TextView(this);
                int octava = indiceEtiqueta + 1;
                // Notation 0 and 1 both use letter names here; notation 2 uses solfège; notation 3
                // and 4 use the fixed strings shown.
                if (notacion == 0 || notacion == 1) {
                    ponNombresTeclas[indiceEtiqueta].setText("C" + octava);
                } else if (notacion == 2) {
                    ponNombresTeclas[indiceEtiqueta].setText("DO" + octava);
                } else if (notacion == 3) {
                    ponNombresTeclas[indiceEtiqueta].setText("\u30cf" + octava);
                } else if (notacion == 4) {
                    ponNombresTeclas[indiceEtiqueta].setText("\u09b8\u09be" + octava);
                }
                ponNombresTeclas[indiceEtiqueta].setTextColor(getResources().getColor(R.color.color_teclas_do));
                Typeface font = ResourcesCompat.getFont(this, lib.batalsoft.libmidi.R.font.montserrat_medium);
                ponNombresTeclas[indiceEtiqueta].setTypeface(font);
                PianoGrande.addView(ponNombresTeclas[indiceEtiqueta]);
            }
        } else if (modoMostrar == ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS) {
            // One label per white key: 85 keys hold 50 whites. Label index n gets note n % 7
            // counted from C and octave n / 7 + 1, so index 49 becomes C8.
            ponNombresTeclas = new TextView[numBlancas];
            for (; indiceEtiqueta < ponNombresTeclas.length; indiceEtiqueta++) {
                ponNombresTeclas[indiceEtiqueta] = new TextView(this);
                TextView etiqueta = ponNombresTeclas[indiceEtiqueta];
                int octava = indiceEtiqueta / 7 + 1;
                switch (indiceEtiqueta % 7) {
                    case 0:
                        if (notacion == 0 || notacion == 1) etiqueta.setText("C" + octava);
                        else if (notacion == 2) etiqueta.setText("DO" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30cf" + octava);
                        else if (notacion == 4) etiqueta.setText("\u09b8\u09be" + octava);
                        break;
                    case 1:
                        if (notacion == 0 || notacion == 1) etiqueta.setText("D" + octava);
                        else if (notacion == 2) etiqueta.setText("RE" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30cb" + octava);
                        else if (notacion == 4) etiqueta.setText("\u09b0\u09c7" + octava);
                        break;
                    case 2:
                        if (notacion == 0 || notacion == 1) etiqueta.setText("E" + octava);
                        else if (notacion == 2) etiqueta.setText("MI" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30db" + octava);
                        else if (notacion == 4) etiqueta.setText("\u0997" + octava);
                        break;
                    case 3:
                        if (notacion == 0 || notacion == 1) etiqueta.setText("F" + octava);
                        else if (notacion == 2) etiqueta.setText("FA" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30d8" + octava);
                        else if (notacion == 4) etiqueta.setText("\u09ae" + octava);
                        break;
                    case 4:
                        if (notacion == 0 || notacion == 1) etiqueta.setText("G" + octava);
                        else if (notacion == 2) etiqueta.setText("SOL" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30c8" + octava);
                        else if (notacion == 4) etiqueta.setText("\u09aa" + octava);
                        break;
                    case 5:
                        if (notacion == 0 || notacion == 1) etiqueta.setText("A" + octava);
                        else if (notacion == 2) etiqueta.setText("LA" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30a4" + octava);
                        else if (notacion == 4) etiqueta.setText("\u09a7" + octava);
                        break;
                    case 6:
                        // notacion 1 usa la H alemana
                        if (notacion == 0) etiqueta.setText("B" + octava);
                        else if (notacion == 1) etiqueta.setText("H" + octava);
                        else if (notacion == 2) etiqueta.setText("SI" + octava);
                        else if (notacion == 3) etiqueta.setText("\u30ed" + octava);
                        else if (notacion == 4) etiqueta.setText("\u09a8\u09bf" + octava);
                        break;
                    default:
                        break;
                }
                etiqueta.setTextColor(getResources().getColor(R.color.color_teclas_do));
                Typeface font = ResourcesCompat.getFont(this, lib.batalsoft.libmidi.R.font.montserrat_medium);
                etiqueta.setTypeface(font);
                PianoGrande.addView(etiqueta);
            }
        }
        // Waits for the last key view to be laid out, then removes itself so it runs once per
        // build. The toolbar is sized on the first build only.
        teclas[teclas.length - 1].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                teclas[teclas.length - 1].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutKeys();
                if (necesarioBotones) {
                    situaBotones();
                }
            }
        });
    }

    /**
     * coloca y dimensiona las teclas y sus etiquetas segun el numero de teclas visibles
     */
    void layoutKeys() {
        // keyWidth is the real screen width, including system-bar areas, divided by the
        // "numeroTeclas" preference. It does not depend on the width of the keyboard layout.
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            int width = point.x;
            // el panel de acordes ocupa todo el marco
            ViewGroup.LayoutParams lp_ventana_tabla = ventanaAcordes.getLayoutParams();
            lp_ventana_tabla.width = fullKeysFrame.getWidth();
            lp_ventana_tabla.height = fullKeysFrame.getHeight();
            ventanaAcordes.setLayoutParams(lp_ventana_tabla);
            int height = PianoGrande.getHeight();
            SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            float keyWidth = width * 1.0F / prefs.getInt("numeroTeclas", zoomFactor) * 1.0F;
            // The first multiply and division use integer arithmetic. For example, height 387
            // gives 236, times 1.07 gives 252. With a 160-pixel white key, a black key is 128
            // pixels wide.
            int heightNegras = (int) (height * 236 / 387 * 1.07F);
            int widthNegras = (int) (keyWidth * 0.8F);
            int posyEtiqueta = (int) (height * 0.8F);
            int modoMostrar = prefs.getInt("mostrarTeclasPiano", ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS);
            // giro counts the white keys already placed, so the next white key starts at giro *
            // keyWidth.
            int giro = 0;       // blancas colocadas
            int conta_do = 0;   // etiquetas de DO colocadas
            for (int i = 0; i < numero_teclas; i++) {
                RelativeLayout.LayoutParams params_pic_piano = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (!dimeSiTeclaNegra(i)) {
                    int anchoBlanca = (int) keyWidth;
                    params_pic_piano.width = anchoBlanca;
                    params_pic_piano.height = height;
                    params_pic_piano.setMargins((int) (giro * keyWidth), 0, 0, 0);
                    int skipBlancas = giro + 1;
                    // In C-only mode a label is placed under each i % 12 == 0 key. conta_do walks
                    // the eight labels in order.
                    if (modoMostrar == ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO) {
                        if (i % 12 == 0) {
                            ponNombresTeclas[conta_do].setTextSize(TypedValue.COMPLEX_UNIT_PX, keyWidth / 4.0F);
                            ponNombresTeclas[conta_do].setX((int) (skipBlancas * keyWidth - keyWidth));
                            ponNombresTeclas[conta_do].setWidth(anchoBlanca);
                            ponNombresTeclas[conta_do].setGravity(Gravity.CENTER_HORIZONTAL);
                            ponNombresTeclas[conta_do].setY(posyEtiqueta);
                            ponNombresTeclas[conta_do].setVisibility(View.VISIBLE);
                            conta_do++;
                        }
                    } else if (modoMostrar == ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS
                            && ((i % 12 == 0) || (i % 12 == 2) || (i % 12 == 4) || (i % 12 == 5) || (i % 12 == 7) || (i % 12 == 9) || (i % 12 == 11))) {
                        // The seven residues tested are exactly the white keys, so giro is both
                        // the white-key count and this key's label index, matching the order in
                        // which buildKeys created the labels. Each label is centred under its key
                        // at 80% of the height, with text a quarter of the key width.
                        ponNombresTeclas[giro].setTextSize(TypedValue.COMPLEX_UNIT_PX, keyWidth / 4.0F);
                        ponNombresTeclas[giro].setX((int) (skipBlancas * keyWidth - keyWidth));
                        ponNombresTeclas[giro].setWidth(anchoBlanca);
                        ponNombresTeclas[giro].setGravity(Gravity.CENTER_HORIZONTAL);
                        ponNombresTeclas[giro].setY(posyEtiqueta);
                        ponNombresTeclas[giro].setVisibility(View.VISIBLE);
                    }
                    giro = skipBlancas;
                } else {
                    // la negra se centra sobre el borde entre dos blancas
                    params_pic_piano.width = widthNegras;
                    params_pic_piano.height = heightNegras;
                    // For example, with keyWidth 160 and widthNegras 128, the black key after C
                    // (giro = 1) starts at 160 - 64 = 96. A top margin of -0.036 x 252, which is
                    // about -9, lifts it slightly above the whites.
                    params_pic_piano.setMargins((int) (giro * keyWidth - widthNegras / 2), (int) (heightNegras * -0.036F), 0, 0);
                }
                teclas[i].setLayoutParams(params_pic_piano);
                teclas[i].setScaleType(ImageView.ScaleType.FIT_XY);
                teclas[i].setAdjustViewBounds(false);
                teclas[i].setVisibility(View.VISIBLE);
            }
            // Hit rectangles read getX and getWidth, so they are built only after the new
            // parameters have been laid out. The last pass then centres the scroll, hides the
            // loading overlay after ClaseUtilidad.esperaSplashInstrumentos, and enables touch
            // input.
            PianoGrande.requestLayout();
            // cuando las teclas ya tienen su tamaño definitivo creamos los cuadrados de toque
            teclas[teclas.length - 1].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    teclas[teclas.length - 1].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    createKeySquares();
                    scrollCentroPiano();
                    animController.setVisible(false, ClaseUtilidad.esperaSplashInstrumentos);
                    haResizeado = true;
                }
            });
        } catch (Exception e) {
        }
    }

    void ponImagenTeclaNormal(int indice_tecla) {
        // Only the upper bound is tested here; the MIDI callbacks filter out negative indices
        // before calling. Releasing animates over 80 ms.
        if (indice_tecla >= numero_teclas) return;
        int newRes = dimeSiTeclaNegra(indice_tecla) ? R.drawable.tecla_negra_grande : R.drawable.tecla_blanca_grande;
        setKeyImage(teclas[indice_tecla], newRes, 80);
    }

    public void ponImagenTeclaPresionada(int indice_tecla) {
        // Pressing animates faster than releasing, in 55 ms, so attacks look immediate.
        if (indice_tecla >= numero_teclas) return;
        int newRes = dimeSiTeclaNegra(indice_tecla) ? R.drawable.tecla_negra_grande_pres : R.drawable.tecla_blanca_grande_pres;
        setKeyImage(teclas[indice_tecla], newRes, 55);
    }

    // cambia la imagen de la tecla; entre suelta y pulsada anima los pasos intermedios
    private void setKeyImage(ImageView key, int newRes, int durMs) {
        // The tag holds the latest requested resource for quitaTeclasRemanentes. Map put returns
        // the previous resource, which chooses whether an animation is possible.
        if (key == null) return;
        key.setTag(newRes);
        Integer viejoBoxed = (Integer) keyResourceMap.put(key, newRes);
        final Drawable dr = ResourcesCompat.getDrawable(getResources(), newRes, getTheme());
        ValueAnimator prev = (ValueAnimator) keyAnimators.remove(key);
        // Cancelling makes the old animator's end listener run. That listener only sets its final
        // image if the map still holds its target, so the new request is not overwritten.
        if (prev != null) prev.cancel();
        final int[] group = (viejoBoxed != null) ? findKeyColorGroup(viejoBoxed, newRes) : null;
        // sin imagen anterior o sin secuencia que animar: imagen directa
        if (group == null || key.getDrawable() == null) {
            key.setImageDrawable(dr);
            return;
        }
        final int lastFrame = group.length - 1;
        // Pressing plays the frames forward and releasing plays them backward. For example, a
        // release over 80 ms shows frames 4, 3, 2, 1, 0 as t falls from 1 to 0.
        final boolean forward = (newRes == group[lastFrame]);
        final ImageView view = key;
        final int target = newRes;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(durMs);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private int lastShownFrame = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float v = (Float) a.getAnimatedValue();
                // hacia pulsada recorre la secuencia hacia delante, hacia suelta al reves
                float t = forward ? v : (1f - v);
                // A drawable is loaded only when the rounded frame changes, not on every animator
                // tick.
                int idx = Math.round(t * lastFrame);
                if (idx == lastShownFrame) return;
                lastShownFrame = idx;
                view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), group[idx], getTheme()));
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator a) {
                keyAnimators.remove(view);
                // solo si la tecla no ha cambiado de estado entretanto
                Integer cur = (Integer) keyResourceMap.get(view);
                // Even after cancellation, the final image is set only if no newer image was
                // requested while this one ran.
                if (cur != null && cur == target) view.setImageDrawable(dr);
            }
        });
        keyAnimators.put(key, anim);
        anim.start();
    }

    /**
     * crea los rectangulos de toque de cada tecla segun su posicion y tamaño actuales
     */
    void createKeySquares() {
        // Rectangles are rebuilt from each key view's current position and size inside the
        // keyboard layout. Called after every key layout and again when chord mode is switched on.
        ClaseUtilidad.Logg("crea cuadrados");
        if (miCuadrado != null) {
            miCuadrado = null;
        }
        miCuadrado = new Cuadrado[numero_teclas];
        for (int i = 0; i < numero_teclas; i++) {
            miCuadrado[i] = new Cuadrado((int) teclas[i].getX(), (int) teclas[i].getY(), teclas[i].getWidth(), teclas[i].getHeight(), 0);
        }
        ClaseUtilidad.Logg("Altura cuadrados botone " + teclas[0].getY());
    }

    /**
     * @return tecla bajo el punto (las negras tienen prioridad), -1 si ninguna
     */
    public int dameTeclaEvento(int ejeX, int ejeY, boolean en_modo_posicion) {
        // Coordinates are in the keyboard layout's own space, as the touch listener receives them.
        // Black rectangles overlap the tops of the whites, so they are tested first. For example,
        // a point over the black key at index 1 is also inside white key 0, yet 1 is returned.
        // Every caller passes false for the flag.
        try {
            if (!en_modo_posicion) {
                for (int i = 0; i < numero_teclas; i++) {
                    if (dimeSiTeclaNegra(i)) if (miCuadrado[i].puntoDentroCuadrado(ejeX, ejeY)) {
                        return i;
                    }
                }
                for (int i = 0; i < numero_teclas; i++) {
                    if (!dimeSiTeclaNegra(i)) if (miCuadrado[i].puntoDentroCuadrado(ejeX, ejeY)) return i;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
        return -1;
    }

    public int dimeNumeroDedosEnTecla(MotionEvent event, int nEsta_tecla) {
        // Counts the event's pointers currently over the key, including the pointer going up or
        // down in this event. That is why callers compare against 1 or 2.
        int numero_dedos = 0;
        for (int p = 0; p < event.getPointerCount(); p++) {
            if (dameTeclaEvento((int) (event.getX(p)), (int) (event.getY(p)), false) == nEsta_tecla) {
                numero_dedos++;
            }
        }
        return numero_dedos;
    }

    public boolean dimeSiTeclaNegra(int keyIndex) {
        // Keys are numbered from C, so within each 12-key octave the sharps sit at 1, 3, 6, 8 and
        // 10. For example, index 13 reduces to 1 and is black.
        if (keyIndex >= 12) keyIndex = keyIndex % 12;
        return (keyIndex == 1 || keyIndex == 3 || keyIndex == 6 || keyIndex == 8 || keyIndex == 10);
    }

    public boolean procesaPulsacionPianoGrande(View v, MotionEvent inte) {
        ClaseUtilidad.Logg("tocado pianogrande solo");
        // Touches return false until layout and hit rectangles are ready. In chord mode they are
        // consumed but play nothing.
        if (!haResizeado || miCuadrado == null) return false;
        if (keyboardMode != 0) return true;
        int nEsta_tecla;
        int eventCode = inte.getAction() & MotionEvent.ACTION_MASK;
        int pointerIndex = inte.getActionIndex();
        if (eventCode == MotionEvent.ACTION_DOWN) {
            // A first finger on a key plays it at full velocity on the application and on MIDI,
            // and stores the key in slot 0. A first touch outside every key returns false.
            nEsta_tecla = dameTeclaEvento((int) inte.getX(pointerIndex), (int) inte.getY(pointerIndex), false);
            if (nEsta_tecla != -1) {
                app.tocaNota(1, nEsta_tecla);
                ponImagenTeclaPresionada(nEsta_tecla);
                LibMIDI.getInstance().sendOutputMidiNoteOn(nEsta_tecla + 24, 127);
                teclas_tocadas_dedos[0] = nEsta_tecla;
                return true;
            }
            return false;
        } else if (eventCode == MotionEvent.ACTION_POINTER_DOWN) {
            // An extra finger is stored under its pointer id.
            int pointerId = inte.getPointerId(pointerIndex);
            nEsta_tecla = dameTeclaEvento((int) inte.getX(pointerIndex), (int) inte.getY(pointerIndex), false);
            if (nEsta_tecla != -1) {
                // solo suena si ningun otro dedo estaba ya en la tecla
                if (dimeNumeroDedosEnTecla(inte, nEsta_tecla) < 2) {
                    // If the count is 2 or more, another finger already holds this key, so it is
                    // not triggered again.
                    app.tocaNota(1, nEsta_tecla);
                    ponImagenTeclaPresionada(nEsta_tecla);
                    LibMIDI.getInstance().sendOutputMidiNoteOn(nEsta_tecla + 24, 127);
                }
                teclas_tocadas_dedos[pointerId] = nEsta_tecla;
                return true;
            }
            return false;
        } else if (eventCode == MotionEvent.ACTION_POINTER_UP) {
            // Another finger going up: the key under the lifting finger stops only if no other
            // finger remains on it.
            int pointerId = inte.getPointerId(pointerIndex);
            nEsta_tecla = dameTeclaEvento((int) inte.getX(pointerIndex), (int) inte.getY(pointerIndex), false);
            if (nEsta_tecla != -1) {
                // solo se para si era el unico dedo en la tecla
                if (dimeNumeroDedosEnTecla(inte, nEsta_tecla) == 1) {
                    // A count of exactly 1 means only the lifting pointer is over the key.
                    app.paraNota(1, nEsta_tecla);
                    ponImagenTeclaNormal(nEsta_tecla);
                    LibMIDI.getInstance().sendOutputMidiNoteOff(nEsta_tecla + 24);
                }
                teclas_tocadas_dedos[pointerId] = -1;
                return true;
            } else {
                // el dedo se levanto fuera de las teclas: paramos la que estaba tocando
                int tecla_pointer_up = teclas_tocadas_dedos[pointerId];
                // The lifting finger is outside every key, so the key remembered for its pointer
                // id is used instead. It stops only if at most one pointer still sits on it.
                if (tecla_pointer_up != -1) {
                    if (dimeNumeroDedosEnTecla(inte, tecla_pointer_up) <= 1) {
                        app.paraNota(1, tecla_pointer_up);
                        ponImagenTeclaNormal(tecla_pointer_up);
                        LibMIDI.getInstance().sendOutputMidiNoteOff(tecla_pointer_up + 24);
                    }
                    teclas_tocadas_dedos[pointerId] = -1;
                }
            }
            return false;
        } else if (eventCode == MotionEvent.ACTION_MOVE) {
            // Every pointer is checked on each move, since a single MOVE event carries all
            // fingers.
            for (int p = 0; p < inte.getPointerCount(); p++) {
                int pointerId = inte.getPointerId(p);
                nEsta_tecla = dameTeclaEvento((int) inte.getX(p), (int) inte.getY(p), false);
                if (nEsta_tecla != -1) {
                    // el dedo ha pasado a otra tecla
                    if (nEsta_tecla != teclas_tocadas_dedos[pointerId]) {
                        // When a finger slides onto a new key, that key sounds only if this finger
                        // is alone on it. The old key stops only once no pointer is over it any
                        // more.
                        if (dimeNumeroDedosEnTecla(inte, nEsta_tecla) == 1) {
                            app.tocaNota(1, nEsta_tecla);
                            ponImagenTeclaPresionada(nEsta_tecla);
                            LibMIDI.getInstance().sendOutputMidiNoteOn(nEsta_tecla + 24, 127);
                        }
                        int anterior = teclas_tocadas_dedos[pointerId];
                        if (anterior != -1 && dimeNumeroDedosEnTecla(inte, anterior) == 0) {
                            ponImagenTeclaNormal(teclas_tocadas_dedos[pointerId]);
                            app.paraNota(1, teclas_tocadas_dedos[pointerId]);
                            LibMIDI.getInstance().sendOutputMidiNoteOff(teclas_tocadas_dedos[pointerId] + 24);
                        }
                        teclas_tocadas_dedos[pointerId] = nEsta_tecla;
                    }
                } else {
                    // el dedo ha salido de las teclas
                    int anterior = teclas_tocadas_dedos[pointerId];
                    // The finger slid off the keys, so its remembered key stops at once, even if
                    // another finger is on it.
                    if (anterior != -1) {
                        ponImagenTeclaNormal(anterior);
                        app.paraNota(1, teclas_tocadas_dedos[pointerId]);
                        LibMIDI.getInstance().sendOutputMidiNoteOff(teclas_tocadas_dedos[pointerId] + 24);
                    }
                    teclas_tocadas_dedos[pointerId] = -1;
                }
            }
            return true;
        } else if (eventCode == MotionEvent.ACTION_UP || eventCode == MotionEvent.ACTION_CANCEL) {
            // se sueltan todas las teclas que quedaran tocadas
            for (int i = 0; i < teclas_tocadas_dedos.length; i++) if (teclas_tocadas_dedos[i] != -1) {
                // Last finger up or gesture cancelled: every remembered key is stopped and each
                // slot is reset to -1.
                int tecla = teclas_tocadas_dedos[i];
                ponImagenTeclaNormal(tecla);
                app.paraNota(1, tecla);
                LibMIDI.getInstance().sendOutputMidiNoteOff(tecla + 24);
                teclas_tocadas_dedos[i] = -1;
            }
            // The key under the last finger is also set to released, then every note of instrument
            // 1 is stopped in the application, and any key still showing a pressed or intermediate
            // image is reset.
            int lastnEsta_tecla = dameTeclaEvento((int) inte.getX(pointerIndex), (int) inte.getY(pointerIndex), false);
            if (lastnEsta_tecla != -1) ponImagenTeclaNormal(lastnEsta_tecla);
            app.paraTodasNotas(1);
            quitaTeclasRemanentes();
            return false;
        }
        return true;
    }

    public boolean quitaTeclasRemanentes() {
        // Resets keys whose tag is not the released resource. Keys never touched have a null tag
        // and are skipped. It returns true if any key was reset, and returns false as soon as an
        // exception occurs.
        boolean ok = false;
        for (int i = 0; i < numero_teclas; i++) {
            try {
                if (dimeSiTeclaNegra(i)) {
                    if (teclas[i].getTag() == null) continue;
                    if ((Integer) teclas[i].getTag() == R.drawable.tecla_negra_grande) continue;
                    ponImagenTeclaNormal(i);
                    ok = true;
                } else {
                    if (teclas[i].getTag() == null) continue;
                    if ((Integer) teclas[i].getTag() == R.drawable.tecla_blanca_grande) continue;
                    ponImagenTeclaNormal(i);
                    ok = true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return ok;
    }

    public void scrollCentroPiano() {
        // The scroll offset is width x 0.01 x (50 - n). For example, with 12 visible keys on an
        // 8000-pixel keyboard it scrolls to 3040. With n = 50 it stays at 0. The navigator is then
        // updated to the new position.
        int numeroTeclas = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("numeroTeclas", zoomFactor);
        scrollPianoGrande_b.scrollTo((int) (PianoGrande.getWidth() * -0.42F / 42.0F * (numeroTeclas - 50)), 0);
        updateNavigator();
    }

    // ********************************** ACORDES **********************************

    /**
     * nombres de los acordes desde Mi: por cada nota, mayor, menor y disminuido
     */
    public void fillChordNames() {
        // 36 names, three per note in semitone order starting at Mi. Each entry index is 3 x
        // (semitones above Mi) + type, where type 0 is the plain name, 1 adds the minor suffix and
        // 2 adds the diminished suffix. For example, index 25 is Do with the minor suffix.
        String[] nombres = new String[36];
        String miN = getResources().getString(R.string.notaMi);
        String faN = getResources().getString(R.string.notaFa);
        String sosFaN = getResources().getString(R.string.notaSostFa);
        String solN = getResources().getString(R.string.notaSol);
        String sosSolN = getResources().getString(R.string.notaSostSol);
        String laN = getResources().getString(R.string.notaLa);
        String sosLaN = getResources().getString(R.string.notaSostLa);
        String siN = getResources().getString(R.string.notaSi);
        String doN = getResources().getString(R.string.notaDo);
        String sosDoN = getResources().getString(R.string.notaSostDo);
        String reN = getResources().getString(R.string.notaRe);
        String sosReN = getResources().getString(R.string.notaSostRe);
        nombres[0] = miN;
        nombres[1] = miN + getResources().getString(R.string.acorde_menor);
        nombres[2] = miN + getResources().getString(R.string.acorde_dism);
        nombres[3] = faN;
        nombres[4] = faN + getResources().getString(R.string.acorde_menor);
        nombres[5] = faN + getResources().getString(R.string.acorde_dism);
        nombres[6] = sosFaN;
        nombres[7] = sosFaN + getResources().getString(R.string.acorde_menor);
        nombres[8] = sosFaN + getResources().getString(R.string.acorde_dism);
        nombres[9] = solN;
        nombres[10] = solN + getResources().getString(R.string.acorde_menor);
        nombres[11] = solN + getResources().getString(R.string.acorde_dism);
        nombres[12] = sosSolN;
        nombres[13] = sosSolN + getResources().getString(R.string.acorde_menor);
        nombres[14] = sosSolN + getResources().getString(R.string.acorde_dism);
        nombres[15] = laN;
        nombres[16] = laN + getResources().getString(R.string.acorde_menor);
        nombres[17] = laN + getResources().getString(R.string.acorde_dism);
        nombres[18] = sosLaN;
        nombres[19] = sosLaN + getResources().getString(R.string.acorde_menor);
        nombres[20] = sosLaN + getResources().getString(R.string.acorde_dism);
        nombres[21] = siN;
        nombres[22] = siN + getResources().getString(R.string.acorde_menor);
        nombres[23] = siN + getResources().getString(R.string.acorde_dism);
        nombres[24] = doN;
        nombres[25] = doN + getResources().getString(R.string.acorde_menor);
        nombres[26] = doN + getResources().getString(R.string.acorde_dism);
        nombres[27] = sosDoN;
        nombres[28] = sosDoN + getResources().getString(R.string.acorde_menor);
        nombres[29] = sosDoN + getResources().getString(R.string.acorde_dism);
        nombres[30] = reN;
        nombres[31] = reN + getResources().getString(R.string.acorde_menor);
        nombres[32] = reN + getResources().getString(R.string.acorde_dism);
        nombres[33] = sosReN;
        nombres[34] = sosReN + getResources().getString(R.string.acorde_menor);
        nombres[35] = sosReN + getResources().getString(R.string.acorde_dism);
        notas_acordes = nombres;
    }

    void buildChordBar() {
        // The bar is built in code and added to fullKeysFrame above the keyboard. layoutKeys later
        // gives it the frame's full size.
        ventanaAcordes = new LinearLayout(this);
        ventanaAcordes.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ventanaAcordes.setOrientation(LinearLayout.HORIZONTAL);
        pita = new RejillaAcordes(this);
        pita.ponColorAcento(ContextCompat.getColor(this, R.color.color_accent));
        // A tap at row 1, column 2 with 8 columns becomes chord 10. New chords are ignored until
        // haResizeado is set, but releases always go through, so nothing stays held.
        pita.ponOyente(new RejillaAcordes.AlAcorde() {

            @Override
            public void paraAcorde(int fila, int columna) {
                paraAcordeMain(fila * gridColumns + columna);
            }

            @Override
            public void tocaAcorde(int fila, int columna) {
                if (haResizeado) {
                    tocaAcordeMain(fila * gridColumns + columna);
                }
            }
        });
        ventanaAcordes.addView(pita, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ventanaAcordes.setBackgroundColor(getResources().getColor(brirora.lib.splash.R.color.negro));
        fullKeysFrame.addView(ventanaAcordes);
        updateChordLabels(acorde_base);
    }

    // pone en la rejilla los nombres de los acordes de la tonalidad elegida
    void updateChordLabels(int notaBase) {
        if (pita == null) return;
        // The base note shifts each grid entry by three names per semitone, wrapping past
        // semitonos_por_escala x 3.
        int desplazamiento = notaBase * 3;
        String[] nombres = new String[numAcordes_tabla];
        String[] sufijos = new String[numAcordes_tabla];
        for (int i = 0; i < numAcordes_tabla; i++) {
            int indice = ClaseUtilidadPiano.offset_acordes_piano[i] + desplazamiento;
            int semitonos = ClaseUtilidadGuitarra.semitonos_por_escala;
            if (indice >= semitonos * 3) {
                indice -= semitonos * 3;
            }
            // The name shown is always the plain note, and the type moves to a separate suffix.
            // For example, an offset of 4 with base 3 gives index 13, type 1, and name entry 12
            // with the minor suffix.
            int tipo = indice % 3;
            nombres[i] = notas_acordes[indice - tipo];
            sufijos[i] = tipo == 1 ? getString(R.string.acorde_menor)
                    : tipo == 2 ? getString(R.string.acorde_dism) : "";
        }
        // Changes only the labels; the notes played come from ClaseUtilidadPiano using
        // acorde_base.
        pita.ponNombres(nombres, sufijos);
    }

    public void paraAcordeMain(int acorde) {
        // -1 means no chord. The row is acorde / columnas as an integer and the column is the
        // remainder, so chord 10 with 8 columns is row 1, column 2.
        if (acorde != -1) {
            int columnas = gridColumns;
            // The same row, column and base note as in tocaAcordeMain, so the same notes are
            // stopped that were started.
            int[] notas = ClaseUtilidadPiano.dameArrayNotasAcordes((int) (acorde / columnas * 1.0F), acorde % columnas, acorde_base);
            if (notas != null) {
                for (int i = 0; i < notas.length; i++) {
                    app.paraNota(1, notas[i]);
                    LibMIDI.getInstance().sendOutputMidiNoteOff(notas[i] + 24);
                }
            }
        }
    }

    public void tocaAcordeMain(int acorde) {
        int columnas = gridColumns;
        // Chord notes play at velocity 90 on both the application and MIDI, lower than the 127
        // used for single keys.
        int[] notas = ClaseUtilidadPiano.dameArrayNotasAcordes((int) (acorde / columnas * 1.0F), acorde % columnas, acorde_base);
        if (notas != null) {
            for (int i = 0; i < notas.length; i++) {
                app.tocaNota(1, notas[i], 90);
                LibMIDI.getInstance().sendOutputMidiNoteOn(notas[i] + 24, 90);
            }
        }
    }

    // ********************************** BOTONES **********************************

    @Override
    public void onClick(View v) {
        v.getId();
        // Record button: starting requires a loaded project. Without one, project creation opens
        // and recording does not start.
        if (v == botonaGrabadora) {
            if (!recording) {
                if (!app.isProyectoCargado()) {
                    Intent intent = new Intent(this, CrearProyecto.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, REQUEST_CREAR_PROYECTO);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    return;
                }
                if (app.hayCountIn()) {
                    // semitransparente hasta que acabe la cuenta previa
                    PianoGrande.setAlpha(0.5F);
                    // With a count-in pending, the keyboard and chord panel dim to half opacity
                    // until onCountInFinished.
                    ventanaAcordes.setAlpha(0.5F);
                }
                // The MIDI file is started on the task runner. If FX is checked, effects are
                // applied outside the tracks.
                app.ejecutaTask(new Runnable() {

                    @Override
                    public void run() {
                        app.iniciaArchivoMidi();
                        if (toggleFX.isChecked()) {
                            app.aplicaEfectosNoTracks();
                        }
                    }
                });
                // The recording flag and the blink are set at once, while the task runs in the
                // background.
                recording = true;
                startBlink(botonaGrabadora);
                return;
            }
            // Stopping: playback is stopped on the task runner, then the take is saved if it has
            // notes, which also reveals the tracks button. Otherwise it is discarded with a toast,
            // opacity is restored, the blink ends, and take mode returns to tracks.
            recording = false;
            botonaGrabadora.setChecked(false);
            app.ejecutaTask(new Runnable() {

                @Override
                public void run() {
                    app.paraStreamReproduccion();
                }
            });
            int notas = app.dimeNumeroTeclasGrabadas();
            if (notas != 0) {
                app.grabaArchivoMidi();
                solotracks.setVisibility(View.VISIBLE);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                app.cierraTomaVacia();
                toast.show();
            }
            PianoGrande.setAlpha(1f);
            ventanaAcordes.setAlpha(1f);
            stopBlink(botonaGrabadora);
            if (takeMode != null) takeMode.vuelveATracks();
        } else if (v == soloAcordes_notaBase) {
            // Twelve choices, each a major key with its relative minor. The chosen index becomes
            // acorde_base, so index 3 pairs Sol with Mi minor.
            String[] notas = new String[12];
            notas[0] = getResources().getString(R.string.notaMi) + " - " + getResources().getString(R.string.notaSostDo) + "m";
            notas[1] = getResources().getString(R.string.notaFa) + " - " + getResources().getString(R.string.notaRe) + "m";
            notas[2] = getResources().getString(R.string.notaSostFa) + " - " + getResources().getString(R.string.notaSostRe) + "m";
            notas[3] = getResources().getString(R.string.notaSol) + " - " + getResources().getString(R.string.notaMi) + "m";
            notas[4] = getResources().getString(R.string.notaSostSol) + " - " + getResources().getString(R.string.notaFa) + "m";
            notas[5] = getResources().getString(R.string.notaLa) + " - " + getResources().getString(R.string.notaSostFa) + "m";
            notas[6] = getResources().getString(R.string.notaSostLa) + " - " + getResources().getString(R.string.notaSol) + "m";
            notas[7] = getResources().getString(R.string.notaSi) + " - " + getResources().getString(R.string.notaSostSol) + "m";
            notas[8] = getResources().getString(R.string.notaDo) + " - " + getResources().getString(R.string.notaLa) + "m";
            notas[9] = getResources().getString(R.string.notaSostDo) + " - " + getResources().getString(R.string.notaSostLa) + "m";
            notas[10] = getResources().getString(R.string.notaRe) + " - " + getResources().getString(R.string.notaSi) + "m";
            notas[11] = getResources().getString(R.string.notaSostRe) + " - " + getResources().getString(R.string.notaDo) + "m";
            int which = acorde_base;
            AlertDialog.Builder builder = new AlertDialog.Builder(Piano.this, R.style.DialogoConRadioButtonsBlancos);
            builder.setTitle(R.string.acorde_select);
            builder.setSingleChoiceItems(notas, which, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The new base updates the labels at once and is saved for the next launch.
                    acorde_base = which;
                    updateChordLabels(which);
                    SharedPreferences.Editor editor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                    editor.putInt("acorde_base", acorde_base);
                    editor.apply();
                }
            });
            ConstantesYBancos.muestraDialogoGlass(builder);
        } else if (v == soloAcordes) {
            // Entering chord mode shows the grid and hides the navigator and zoom. Hit rectangles
            // are rebuilt once the grid has been laid out.
            if (soloAcordes.isChecked()) {
                keyboardMode = modeChordsOnly;
                ventanaAcordes.setVisibility(View.VISIBLE);
                soloAcordes_notaBase.setVisibility(View.VISIBLE);
                subirNavegadorTeclado.setVisibility(View.INVISIBLE);
                zoomButton.setVisibility(View.GONE);
                ViewTreeObserver vto = ventanaAcordes.getViewTreeObserver();
                ventanaAcordes.requestLayout();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        ventanaAcordes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        createKeySquares();
                    }
                });
            } else {
                // Leaving chord mode releases every held chord before the grid is hidden.
                pita.sueltaTodo();
                keyboardMode = modeNormal;
                ventanaAcordes.setVisibility(View.GONE);
                soloAcordes_notaBase.setVisibility(View.GONE);
                zoomButton.setVisibility(View.VISIBLE);
                updateNavigator();
            }
            // The wheel is hidden and reset in chord mode and shown again otherwise. The mode is
            // saved synchronously with commit.
            updateWheelVisibility();
            SharedPreferences.Editor editarConstructor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
            editarConstructor.putInt("modoPiano", keyboardMode);
            editarConstructor.commit();
        } else if (v == solotracks) {
            // The tracks button is refused during recording. When this screen was opened from
            // tracks, it simply finishes back. Otherwise it opens tracks for a loaded project and
            // preloads an interstitial for the return.
            if (!recording) {
                if (getIntent().getBooleanExtra("desde_tracks", false)) {
                    finish();
                    return;
                }
                if (app.isProyectoCargado()) {
                    Intent irTracks = new Intent(this, Tracks.class);
                    irTracks.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    GestorAnuncios.get().intersticial().precargaSiNecesario();
                    startActivityForResult(irTracks, REQUEST_TRACKS);
                    return;
                }
                ClaseUtilidad.Logg("no hay proyecto cargado");
                return;
            }
            Toast.makeText(this, R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
        } else if (v == botonAtras) {
            // Leaving while recording closes the take the same way as onPause, then the activity
            // finishes without a transition.
            if (recording) {
                recording = false;
                botonaGrabadora.setChecked(false);
                if (app.dimeNumeroTeclasGrabadas() != 0) {
                    app.grabaArchivoMidi();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                    app.cierraTomaVacia();
                    toast.show();
                    botonaGrabadora.setChecked(false);
                }
            }
            finish();
            overridePendingTransition(0, 0);
        } else if (v == botonPiano) {
            // The instrument pack cannot change during recording.
            if (recording) {
                avisaNoCambiarMientrasRec();
                return;
            }
            // Premium is re-read because it may have changed since onCreate. The selector stores
            // the chosen pack under "pack_guardado_piano", and its result returns to
            // onActivityResult as REQUEST_INSTRUMENTO.
            isPremium = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("isPremium", false);
            ParametrosInstrumentos instrumentos = new ParametrosInstrumentos();
            instrumentos.setCodigoRewarded(ConstantesYBancos.rewardedID);
            instrumentos.setClavePack("pack_guardado_piano");
            instrumentos.setClaveDialogoPersonalizado(ConstantesYBancos.claveDialogoPersonalizado);
            instrumentos.setEsVIP(isPremium);
            instrumentos.setPortrait(Boolean.FALSE);
            instrumentos.setMostrarCategoriaPrincipal(false);
            SelectorInstrumento selector = new SelectorInstrumento(this, instrumentos);
            CatalogoInstrumentos.declaraCategorias(selector, 1);
            CatalogoInstrumentos.llenaSelector(selector, this, 1);
            selector.muestraPantallaInstrumentos(REQUEST_INSTRUMENTO, 5);
        } else if (v == zoomButton) {
            showZoomDialog();
        } else if (v == metronomo) {
            // Saves "metronomo_suena", which onActivityResult reads after project creation, and
            // passes the same value to the application.
            SharedPreferences.Editor editor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
            editor.putBoolean("metronomo_suena", metronomo.isChecked());
            app.ponSiMetronomoSuena(metronomo.isChecked());
            editor.apply();
        } else if (v == toggleFX) {
            // Runs on the task runner and reads the toggle there. Unchecked removes effects and
            // marks instruments as muted; checked applies them. The project is saved in both
            // cases.
            app.ejecutaTask(new Runnable() {

                @Override
                public void run() {
                    if (!toggleFX.isChecked()) {
                        app.quitaEfectosToque();
                        app.quitaEfectosNoTracks();
                        app.setMuteaFXEnInstrumentos(true);
                        app.guardaProyectoDesdeApp();
                        return;
                    }
                    app.aplicaEfectosToque();
                    app.aplicaEfectosNoTracks();
                    app.setMuteaFXEnInstrumentos(false);
                    app.guardaProyectoDesdeApp();
                }
            });
        }
    }

    /**
     * dimensiona los botones de la barra superior segun su alto
     */
    public void situaBotones() {
        // The button size is ClaseUtilidad.factorIconoBarra times the bar height, and margins are
        // 10% of that height. For example, a 120-pixel bar with factor 0.7 gives 84-pixel buttons
        // and 12-pixel margins.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int displayWidth = point.x;
        int alturaVentanabotones = ventanaBotones.getHeight();
        int ancho_ventanabotones = ventanaBotones.getHeight();
        float dimensionBotones = ClaseUtilidad.factorIconoBarra(this);
        ZonaToqueBarra.aplica(ventanaBotones);
        float tamBotonF = dimensionBotones * alturaVentanabotones;
        int tamBoton = (int) tamBotonF;
        int margen = (int) (ancho_ventanabotones * 0.1f);

        ViewGroup.LayoutParams params_grabadora = botonaGrabadora.getLayoutParams();
        params_grabadora.height = tamBoton;
        params_grabadora.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_grabadora).setMargins(margen, 0, 0, 0);
        botonaGrabadora.setLayoutParams(params_grabadora);

        ViewGroup.LayoutParams params_botonPiano = botonPiano.getLayoutParams();
        params_botonPiano.height = tamBoton;
        params_botonPiano.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_botonPiano).setMargins(margen, 0, 0, 0);
        botonPiano.setLayoutParams(params_botonPiano);

        ViewGroup.LayoutParams params_solotracks = solotracks.getLayoutParams();
        params_solotracks.height = tamBoton;
        params_solotracks.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_solotracks).setMargins(margen, 0, 0, 0);
        solotracks.setLayoutParams(params_solotracks);

        // The navigator is 34% of the real screen width and 74% of the button size in height, then
        // adjusted so it does not overlap the left and right button groups, using 18% of the
        // screen width.
        ViewGroup.LayoutParams params_navegadorTeclado = subirNavegadorTeclado.getLayoutParams();
        params_navegadorTeclado.width = (int) (0.34F * displayWidth);
        params_navegadorTeclado.height = (int) (tamBotonF * 0.74F);
        ((ViewGroup.MarginLayoutParams) params_navegadorTeclado).setMargins(0, 0, 0, 0);
        subirNavegadorTeclado.setLayoutParams(params_navegadorTeclado);
        ClaseUtilidad.evitaSolapeMiniatura(subirNavegadorTeclado, (int) (displayWidth * 0.18F), findViewById(R.id.grupoIzquierdaBarra), findViewById(R.id.grupoDerechaBarra));

        ViewGroup.LayoutParams params_zoomButton = zoomButton.getLayoutParams();
        params_zoomButton.height = tamBoton;
        params_zoomButton.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_zoomButton).setMargins(margen, 0, 0, 0);
        zoomButton.setLayoutParams(params_zoomButton);

        ViewGroup.LayoutParams params_notaBase = soloAcordes_notaBase.getLayoutParams();
        params_notaBase.height = tamBoton;
        params_notaBase.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_notaBase).setMargins(0, 0, 0, 0);
        soloAcordes_notaBase.setLayoutParams(params_notaBase);

        ViewGroup.LayoutParams param_soloAcordes = soloAcordes.getLayoutParams();
        param_soloAcordes.height = tamBoton;
        param_soloAcordes.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) param_soloAcordes).setMargins(margen, 0, 0, 0);
        soloAcordes.setLayoutParams(param_soloAcordes);

        ViewGroup.LayoutParams param_toggleFX = toggleFX.getLayoutParams();
        param_toggleFX.height = tamBoton;
        param_toggleFX.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) param_toggleFX).setMargins(margen, 0, 0, 0);
        toggleFX.setLayoutParams(param_toggleFX);

        ViewGroup.LayoutParams params_metronomo = metronomo.getLayoutParams();
        params_metronomo.height = tamBoton;
        params_metronomo.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_metronomo).setMargins(margen, 0, 0, 0);
        metronomo.setLayoutParams(params_metronomo);

        // The back button also gets a right margin of 10% of the bar height.
        ViewGroup.LayoutParams params_botonAtras = botonAtras.getLayoutParams();
        params_botonAtras.height = tamBoton;
        params_botonAtras.width = tamBoton;
        ((ViewGroup.MarginLayoutParams) params_botonAtras).setMargins(margen, 0, (int) (alturaVentanabotones * 0.1F), 0);
        botonAtras.setLayoutParams(params_botonAtras);
        // Cleared so that only the first key layout resizes the toolbar.
        necesarioBotones = false;
    }
}
