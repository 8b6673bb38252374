package brirora.band;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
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
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import brirora.clases.ConstantesYBancos;
import brirora.clases.ZonaToqueBarra;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.selectorinstrumento.ParametrosInstrumentos;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import lib.batalsoft.libmidi.LibMIDI;

/**
 * Acts as the single click listener for the top-bar buttons and every chord toggle, and receives
 * count-in and incoming MIDI note callbacks from the application object.
 */
public class Bass extends AppCompatActivity implements View.OnClickListener, MyApplication.OnCountInListener, MyApplication.OnMidiListener {

    /**
     * Request codes used with startActivityForResult and the instrument selector; onActivityResult
     * branches on exactly these three values.
     */
    private static final int ID_CREAR_PISTA_GRABANDO_BAJO = 17;
    private static final int ID_MULTITRACKS_BAJO = 27;
    private static final int ID_VENTANA_INSTRUMENTOS_BAJO = 358;

    ImageView fretboardView;//mastil completo
    /**
     * Cached neck bitmap, reused while the left-handed and scale-mode bits stored in
     * lastBackgroundMode stay the same and the bitmap has not been recycled.
     */
    private BitmapDrawable fretboardDrawable;//imagen del mastil ya generada
    FrameLayout neckContainer;//mastil

    //botones arriba
    ToggleButton zurdoToggle;//modo zurdo
    /**
     * onCreate sets only one of tomaMode and trackIndicator, chosen by ModoToma.activo, so code
     * that uses tomaMode must check it for null.
     */
    ModoToma tomaMode;// si esta activo lanza grabacion desde la pantalla home y muestra etiqueta pista
    ModoToma trackIndicator;//usa el modo toma para mostrar cual es la pista que se va a grabar pero sin lanzar grabacion
    ToggleButton chordModeToggle;//alternar modo acordes

    ControladorBanner adBanner;
    int bannerHeight;//alto en pixeles que ocupa el banner
    ImageView backgroundImage;
    boolean firstBackgroundLoad = true;

    /**
     * Frets per string; the global fret index is string * 25 + fret, and keyCells,
     * midiNoteForFret, the strum callbacks and the MIDI input mapping all rely on this layout.
     */
    static int fretsPerString = 25;
    RelativeLayout pianoLayout;
    static int totalKeys = fretsPerString * 4;//trastes totales, 25 por cuerda en un array de 100
    /**
     * Filled by computeCells: indices 0..24 are string 0, 25..49 string 1, 50..74 string 2 and
     * 75..99 string 3; entries stay null until the first layout pass, which procesaPulsacionBajo
     * checks through keyCells[0].
     */
    Cuadrado[] keyCells = new Cuadrado[totalKeys];//cuadrados para cada una de las notas (25 por cuerda) para saber si el dedo cae sobre un traste
    /**
     * One full-width rectangle per string (100 / 25 = 4 entries), used in chord mode where only
     * the string matters and the fret comes from the chosen chord.
     */
    Cuadrado[] stringCells = new Cuadrado[totalKeys / fretsPerString];//cuadrados para cada una de las cuerdas
    /**
     * Reset in onCreate and set true only at the end of computeCells; procesaPulsacionBajo returns
     * false while it is false.
     */
    Boolean layoutReady = false;


    int screenHeight;
    int neckWidth;//ancho del mastil
    int neckHeight;//alto del mastil
    int cachedHeight;//ultimo alto calculado
    float keyWidth;//ancho de cada traste
    ImageView stringImage0, stringImage1, stringImage2, stringImage3;//imagen de las cuerdas
    ImageView[] stringImages = new ImageView[4];//array que contiene las imagenes de las cuerdas
    VistaCuerdas stringsView;
    VistaMarcadores markersView;
    int cellOffsetX;//offset por si quedan espacios entre las cuerdas
    int cellOffsetY;
    boolean firstLayout = true;
    boolean leftHanded = false;//modo zurdo
    /**
     * Holds the mode that ModeLoader is applying and goes back to 0 640 ms after the mode runnable
     * has run on the UI thread.
     */
    int pendingAction = 0;//0 ninguna
    ToggleButton recordToggle;
    /**
     * Starts at -1 so the first updateNeckImage call always renders a bitmap, since real mode
     * values are only 0..3.
     */
    private int lastBackgroundMode = -1;
    int screenWidth;
    int realWidth;
    int realHeight;
    /**
     * All four are loaded from the same animation resource in onCreate.
     */
    Animation fretAnimation1, fretAnimation2, fretAnimation3, fretAnimation4;//para animar las cuerdas
    NavegadorMastil neckNavigator;//navegador barras marron y azul
    Button instrumentButton;//botones de la parte de arriba
    Button multitracksButton;
    Button backButton;
    //fx metronomo
    ToggleButton metronomeToggle;
    ToggleButton fxToggle;//switch para efectos
    Button zoomButton;
    Button baseNoteButton;//acordes centrales mi,fa...
    ToggleButton slideToggle;
    FrameLayout topButtonBar;//barra superior donde estan los botones
    /**
     * Both flags are cleared on every onResume and onPause; recording decides whether the record
     * toggle starts or stops a take and whether back and onPause must close it.
     */
    Boolean recording = false; //Indica que se esta realizando una grabacion
    Boolean recordingFlag = false;
    float minBendFactor = 0.35f;
    /**
     * Saved under modoBajo; compared against chordModeValue (2) in most places and against the
     * literal 2 in updateNavigator and the zurdo branch of onClick.
     */
    int playMode = 0;//0 modo escala 2 modo acordes

    /**
     * Saved under modoSlideBajo; in scale mode inSlideZone returns its negation, so with slide off
     * every scale-mode touch counts as a slide-zone touch and can bend.
     */
    boolean slideEnabled = false;//true si tenemos el modo slide activo por defecto y estirar el segundo modo

    //acordes
    RasgueoBotones strumButtons; // llamada a la clase dentro del constructor
    LinearLayout chordPanel, chordColumnRight, chordColumnLeft; // panel
    /**
     * chordButtons has this many slots, buildChordPanel fills chordButtonTotal of them and onClick
     * loops over chordSlots, so the two counts (both 10) must stay equal.
     */
    static int chordSlots = 10;
    ToggleButton[] chordButtons = new ToggleButton[chordSlots]; // acordes principales
    /**
     * Indexed by string, holding the fret to play or -1 for a muted string; starts as six zeros in
     * onCreate until chordFretsFor replaces it.
     */
    int[] currentChordFrets; // array de 6 posiciones para traste

    int selectedChord = 0; // acorde por defecto
    final int chordModeValue = 2; // modo acorde
    final int scaleModeValue = 0; // modo escala
    int chordButtonTotal = 10;
    /**
     * Root step 0..11 picked in the base-note dialog and saved as acorde_base; multiplied by 3 to
     * index both chordNames and the chord table.
     */
    int chordBase = 0; // base para cargar el array offset

    /**
     * 36 names after buildChordNames: twelve roots, each followed by its minor and diminished
     * form.
     */
    String[] chordNames; // array para almacenar nombre de los acordes


    //Conexión a MIDI y audio
    MyApplication app;
    MyAnimationController entranceAnimator;

    Boolean isPremium = false;//indica si el usuario es premium

    //dedos
    int[] pressedFrets = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};//traste que se esta pulsando en cada voz

    //Varios hilos
    Handler handler = new Handler();

    /**
     * Maps each tracked pointer id to its ActiveTouch; the array is raw, so every read is cast
     * back to ActiveTouch.
     */
    private final android.util.SparseArray activePointers = new SparseArray<>();
    /**
     * Per-finger state. fret is a global index (string * 25 + fret) or -1 when the finger rests on
     * a string without a resolved fret; string is -1 for a chord-mode touch that landed off every
     * string.
     */
    private static class ActiveTouch{
        int fret; // guarda el traste que se esta pisando
        /**
         * Vertical origin for bend measurement; reset when a finger strikes a new fret, and set to
         * NaN when a finger inherits bend control so the next move restarts measurement from
         * there.
         */
        float startY;
        int string; // guarda la cuerda que se esta pulsando
        boolean canBend = true; // dice si este toque controla el pitch de la cuerda
        boolean notePlaying = true; // guarda estado de la nota, encendida o apagada para el legato
        boolean fromSlideZone; // toque empezado en la zona de slide

        ActiveTouch(int fret, float startY, int string, boolean fromSlideZone) {
            this.fret = fret;
            this.startY = startY;
            this.string = string;
            this.fromSlideZone = fromSlideZone;
        }
    }

    //PITCH BEND
    EstadoMastil neckState = new EstadoMastil(4);
    int neckLengthPx = 0;   // alto del mastil en pixeles; se completa en positionInstruments()

    int stringCount = 4;//numero de cuerdas del bajo

    FrameLayout topBar;
    SombraMastil shadowView;//imagen sombra del mastil
    MyHSV scrollView;

    /**
     * One Runnable instance is reused, so every postHideBars call posts the same object to the
     * handler.
     */
    private Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemBars();
        }
    };
    float neckScale = 1.0f;
    private boolean barsHidden = false; // true tras pasar la ventana a pantalla completa

    // pinta las imagenes y las cuerdas
    void initGraphics(boolean needSetPositions){
        // Rebuilds every child of pianoLayout from scratch, so zoom, chord-mode and left-handed
        // changes all pass through here; the draw order follows add order: shadow, neck image,
        // strings view, markers view, then the four string ImageViews used as hit zones.
        ClaseUtilidad.Logg("llamada a inicializa graficos");
        pianoLayout.removeAllViews();
        fretboardView = null;
        stringImage0 = null;
        stringImage1 = null;
        stringImage2 = null;
        stringImage3 = null;


        //pintar imagenes del mastil
        pianoLayout.setClipChildren( false );
        pianoLayout.setClipToPadding( false );//evita que las imagenes se recorten en los bordes de la pantalla o scroll

        // creacion del objeto sombra y lo pone en pantalla
        shadowView = new SombraMastil(this);
        RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pianoLayout.addView(shadowView, shadowParams);

        RelativeLayout.LayoutParams fretboardparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fretboardView = new ImageView(this);
        fretboardView.setAdjustViewBounds( true );//si setadjust es true mantiene las proporciones de la imagen
        fretboardView.setScaleType( ImageView.ScaleType.FIT_XY );//estira la imagen de arriba a abajo y de izquierda a derecha
        pianoLayout.addView(fretboardView, fretboardparams);//anyade mastil
        pianoLayout.setGravity( Gravity.CENTER_VERTICAL );//pone el grid al centro vertical

        // Loads the background and scale-mode neck bitmap; it acts only when fretboardView and
        // backgroundImage are non-null, so it has to run after fretboardView is created above.
        cargaImagenesSoloEscalas();

        //pitch  y vistas
        stringsView = new VistaCuerdas(this);
        stringsView.ponEstado(neckState);
        stringsView.ponTipo(1);
        stringsView.ponValorModoAcordes(chordModeValue);
        stringsView.ponTextosZonas(
                getResources().getString(R.string.fretboard_strum_slide),
                getResources().getString(R.string.fretboard_pitch_bend));
        pianoLayout.addView(stringsView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        markersView = new VistaMarcadores(this);
        markersView.ponEstado(neckState);
        markersView.ponVistaCuerdas(stringsView);
        markersView.ponTipo(1);
        markersView.ponValorModoAcordes(chordModeValue);
        pianoLayout.addView(markersView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));


        //pinta las cuerdas
        stringImage0 = new ImageView(this);
        stringImage1 = new ImageView(this);
        stringImage2 = new ImageView(this);
        stringImage3 = new ImageView(this);

        stringImages[0] = stringImage0;
        stringImages[1] = stringImage1;
        stringImages[2] = stringImage2;
        stringImages[3] = stringImage3;



        RelativeLayout.LayoutParams rs0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rs0L = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rs1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rs1L = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rs2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rs2L = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        rs0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pianoLayout.addView( stringImage0, rs0 );
        rs1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pianoLayout.addView( stringImage1, rs1 );
        rs2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pianoLayout.addView( stringImage2, rs2 );
        RelativeLayout.LayoutParams rs3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pianoLayout.addView( stringImage3, rs3 );
        pianoLayout.requestLayout();

        //llama al calculo de imagenes y otros solo despues de haber colocado todo
        pianoLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pianoLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                // Only the first build from onCreate passes true and resizes the top-bar buttons;
                // zoom, mode and hand changes pass false.
                if (needSetPositions){
                    situaBotones();
                }
                positionInstruments(needSetPositions);

            }
        } );
    }

    /**
     * Builds keyCells and stringCells from the current bounds of the four string views and the
     * neck width, then marks the layout ready so touches are accepted.
     */
    void computeCells(boolean forceRecompute) {

        neckWidth = pianoLayout.getWidth();
        neckHeight = pianoLayout.getHeight();

        // Example: a 3036 px wide neck gives 121.44 px per fret here, while the rectangles below
        // use the integer neckWidth / 25, which is 121.
        keyWidth = neckWidth*1.0f/(fretsPerString);

        cachedHeight = neckHeight;
        cellOffsetX = 0;
        cellOffsetY = 0;

        // The left-handed flag is re-read from preferences, so the saved value overrides the field
        // at this point.
        SharedPreferences preferences = getSharedPreferences("Preferencias", 0);
        leftHanded = preferences.getBoolean("modoZurdoBajo",false);
        // totalKeys/4 is 25, one pass per fret; each pass fills that fret on all four strings at
        // offsets 0, 25, 50 and 75.
        for (int i = 0; i < totalKeys/4; i++) {
            // Right-handed rectangles start at the string view's left edge plus the fret's share
            // of the neck width from damePorentHorTrastes; every rectangle is a fixed neckWidth/25
            // wide whatever the spacing of the frets.
            if (!leftHanded){
                keyCells[i] = new Cuadrado((int) (stringImage0.getLeft() + neckWidth*ClaseUtilidad.damePorentHorTrastes(i)),
                        stringImage0.getTop(),
                        neckWidth/fretsPerString,
                        stringImage0.getHeight(), 0);
                keyCells[totalKeys/4+i] = new Cuadrado((int) (stringImage1.getLeft() + neckWidth*ClaseUtilidad.damePorentHorTrastes(i)),
                        stringImage1.getTop(),
                        neckWidth/fretsPerString,
                        stringImage1.getHeight(), 0);
                keyCells[totalKeys/4*2+i] = new Cuadrado((int) (stringImage2.getLeft() + neckWidth*ClaseUtilidad.damePorentHorTrastes(i)),
                        stringImage2.getTop(),
                        neckWidth/fretsPerString,
                        stringImage2.getHeight(), 0);
                keyCells[totalKeys/4*3+i] = new Cuadrado((int) (stringImage3.getLeft() + neckWidth*ClaseUtilidad.damePorentHorTrastes(i)),
                        stringImage3.getTop(),
                        neckWidth/fretsPerString,
                        stringImage3.getHeight(), 0);
            }
            else{
                // Left-handed rectangles are mirrored: the left edge is neckWidth * (1 - share of
                // fret i+1), measured from the right end of the neck instead of from the string
                // view's left edge.
                keyCells[i] = new Cuadrado((int) (neckWidth * (1.0f - ClaseUtilidad.damePorentHorTrastes(i+1))),
                        stringImage0.getTop(),
                        neckWidth/fretsPerString,
                        stringImage0.getHeight(), 0);
                keyCells[totalKeys/4+i] = new Cuadrado((int) (neckWidth * (1.0f - ClaseUtilidad.damePorentHorTrastes(i+1))),
                        stringImage1.getTop(),
                        neckWidth/fretsPerString,
                        stringImage1.getHeight(), 0);
                keyCells[totalKeys/4*2+i] = new Cuadrado((int) (neckWidth * (1.0f - ClaseUtilidad.damePorentHorTrastes(i+1))),
                        stringImage2.getTop(),
                        neckWidth/fretsPerString,
                        stringImage2.getHeight(), 0);
                keyCells[totalKeys/4*3+i] = new Cuadrado((int) (neckWidth * (1.0f - ClaseUtilidad.damePorentHorTrastes(i+1))),
                        stringImage3.getTop(),
                        neckWidth/fretsPerString,
                        stringImage3.getHeight(), 0);
            }
        }
        // String rectangles span the whole layout width and ignore frets.
        stringCells[0] = new Cuadrado(0, stringImage0.getTop(), pianoLayout.getWidth(), stringImage0.getHeight(), 0);
        stringCells[1] = new Cuadrado(0, stringImage1.getTop(), pianoLayout.getWidth(), stringImage1.getHeight(), 0);
        stringCells[2] = new Cuadrado(0, stringImage2.getTop(), pianoLayout.getWidth(), stringImage2.getHeight(), 0);
        stringCells[3] = new Cuadrado(0, stringImage3.getTop(), pianoLayout.getWidth(), stringImage3.getHeight(), 0);

        // Showing the chord panel also recomputes currentChordFrets for the selected chord.
        if ( playMode == chordModeValue ) showChordPanel();
        layoutReady = true;
    }

    // traste de cada cuerda para el acorde elegido segun la nota base
    int[] chordFretsFor(int chordIndex) {
        // Each base step moves three entries, which is one root in the major, minor and diminished
        // triples that chordNames also uses. The index wraps once it reaches semitonos_por_escala *
        // 3.
        int idx = chordBase * 3 + ClaseUtilidadGuitarra.offset_acordes[chordIndex];
        // A single subtraction wraps the index; updateChordLabels indexes chordNames the same way,
        // so its 36 entries must equal semitonos_por_escala * 3.
        if (idx >= ClaseUtilidadGuitarra.semitonos_por_escala * 3)
            idx -= ClaseUtilidadGuitarra.semitonos_por_escala * 3;
        return ClaseUtilidadGuitarra.dameAcorde(idx);
    }

    /**
     * Starts a fresh thread on each call, so two quick calls can overlap; ModeLoader keeps only a
     * weak reference to the activity.
     */
    void loadModeAsync(int mode, boolean skipLoad) {
        Thread modeLoader = new Thread( new ModeLoader( this, mode, skipLoad ) );
        modeLoader.start();
    }



    /**
     * Background job that switches the sound engine to a mode and then posts the UI part of the
     * switch back through the activity's handler.
     */
    private static class ModeLoader implements Runnable {

        /**
         * Weak so the thread does not keep a finished activity alive; the reference is re-read and
         * checked at each stage.
         */
        private final WeakReference<Bass> activityRef;
        private final int requestedMode;
        private final boolean skipIfCurrentMode;

        ModeLoader(Bass activity, int mode, boolean sameModeIsOk) {
            this.activityRef = new WeakReference<>(activity);
            this.requestedMode = mode;
            this.skipIfCurrentMode = sameModeIsOk;
        }

        @Override
        public void run() {
            Bass activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            // With skipIfCurrentMode, nothing happens when the engine is already in the requested
            // mode; onCreate and cambiaModo both pass false, so the mode is always reloaded.
            if (skipIfCurrentMode && activity.app.dameModo() == requestedMode) return;

            // Channel mode and sound loading are skipped when the application has no midi object,
            // yet pendingAction and midiReady still run.
            if (activity.app.midi != null) {
                activity.app.setSoundChannelMode(requestedMode);
                activity.app.loadSoundTask();
            }

            activity.pendingAction = requestedMode;
            activity.app.midiReady();
            // The mode runnable and view refresh touch views, so they go through the handler to
            // the UI thread, and each stage re-checks that the activity is still alive.
            activity.handler.post(
                    () -> {
                        Bass currentActivity = activityRef.get();
                        if (currentActivity == null || currentActivity.isFinishing()) return;
                        new BassModoRunnable(new BassModo(requestedMode, currentActivity, Boolean.TRUE)).run();
                        currentActivity.stringsView.ponRefrescoInterno(240);
                        // pendingAction stays set for 640 ms after the mode runnable has run, then
                        // returns to 0 if the activity still exists.
                        currentActivity.stringsView.postDelayed(
                                () -> {
                                    Bass refreshedActivity = activityRef.get();
                                    if (refreshedActivity == null || refreshedActivity.isFinishing()) return;
                                    refreshedActivity.pendingAction = 0;
                                },
                                640);
                    });
        }
    }


    /**
     * Creates the chord panel with two vertical columns of toggles plus the strum column, adds
     * both hidden to neckContainer; their sizes are applied later in positionInstruments.
     */
    void buildChordPanel() {
        chordPanel = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chordPanel.setLayoutParams(layoutParams);
        chordPanel.setOrientation(LinearLayout.HORIZONTAL);

        chordColumnRight = new LinearLayout(this);
        chordColumnRight.setOrientation( LinearLayout.VERTICAL );
        chordColumnLeft = new LinearLayout(this);
        chordColumnLeft.setOrientation( LinearLayout.VERTICAL );


        // PARAMETROS BOTONES acordes
        ViewGroup.LayoutParams layoutParamsAcordes = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Buttons 0..4 go into chordColumnLeft and 5..9 into chordColumnRight, but
        // chordColumnRight is added to the horizontal panel first, so it comes first in the row.
        for (int i = 0; i < chordButtonTotal; i++){
            chordButtons[i] = new ToggleButton(this);
            chordButtons[i].setOnClickListener( this );

            chordButtons[i].setLayoutParams( layoutParamsAcordes );
            chordButtons[i].setAllCaps( false );
            chordButtons[i].setTextOn( "" );
            chordButtons[i].setTextOff( "" );
            chordButtons[i].setBackground(ContextCompat.getDrawable( Bass.this, R.drawable.bg_acorde_cielo));
            chordButtons[i].setTextColor( ContextCompat.getColorStateList( Bass.this, R.color.texto_acorde_cielo ) );
            chordButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            Typeface montSerratBold = ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold);
            chordButtons[i].setTypeface(montSerratBold);

            if( i < chordButtonTotal /2) chordColumnLeft.addView( chordButtons[i] );
            else chordColumnRight.addView( chordButtons[i] );
        }

        chordPanel.addView( chordColumnRight );
        chordPanel.addView( chordColumnLeft );
        neckContainer.addView( chordPanel );
        chordPanel.setVisibility( View.GONE );



        //crea objeto rasgueo

        strumButtons = new RasgueoBotones( this, app, 3, stringCount, false, new RasgueoBotones.Mastil() {
        	@Override public void ilumina( int sc, boolean on ) {
                if ( on ) neckState.enciendeTraste( sc );
                else neckState.apagaTraste( sc );
                refrescaMastil();
        	}
        	@Override public int indiceEnAcorde( int cu ) {
        		int [] act = currentChordFrets;
        		// Returns -1 when there is no chord, the string is out of range or the chord mutes
        		// that string.
        		if ( act == null || cu < 0 || cu >= act.length ) return -1;
        		int tr = act[cu];
        		if ( tr == -1 ) return -1;
        		// Example: string 2 with chord fret 3 gives 2 * 25 + 3 = 53.
        		return ( cu * fretsPerString ) + tr;
        	}
        	@Override
        	public int notaMidiExterna( int indTeclaRueda ) {
        		return midiNoteForFret( indTeclaRueda );
        	}
        });
        neckContainer.addView( strumButtons.columna );
        strumButtons.columna.setVisibility( View.GONE );
    }

    /**
     * Each root takes three consecutive slots (major, minor, diminished), starting with the notaMi
     * root, so a name index is root * 3 + quality; chordFretsFor relies on the same order.
     */
    void buildChordNames(){
        String mi = getResources().getString( R.string.notaMi );
        String fa = getResources().getString( R.string.notaFa );
        String sol = getResources().getString( R.string.notaSol );
        String la = getResources().getString( R.string.notaLa );
        String si = getResources().getString( R.string.notaSi );
        String dooo = getResources().getString( R.string.notaDo );
        String re = getResources().getString( R.string.notaRe );
        String sostFa = getResources().getString( R.string.notaSostFa );
        String sostSol = getResources().getString( R.string.notaSostSol );
        String sostLa = getResources().getString( R.string.notaSostLa );
        String sostDo = getResources().getString( R.string.notaSostDo );
        String sostRe = getResources().getString( R.string.notaSostRe );

        String menor = getResources().getString( R.string.acorde_menor );
        String dism = getResources().getString( R.string.acorde_dism );
        chordNames = new String[] {
                mi, mi + menor, mi + dism,
                fa, fa + menor, fa + dism,
                sostFa, sostFa + menor, sostFa + dism,
                sol, sol + menor, sol + dism,
                sostSol, sostSol + menor, sostSol + dism,
                la, la + menor, la + dism,
                sostLa, sostLa + menor, sostLa + dism,
                si, si + menor, si + dism,
                dooo, dooo + menor, dooo + dism,
                sostDo, sostDo + menor, sostDo + dism,
                re, re + menor, re + dism,
                sostRe, sostRe + menor, sostRe + dism
        };
    }

    /**
     * Chord-mode visibility pair; showChordPanel also refreshes currentChordFrets, so chordBase
     * and selectedChord must be set before it runs.
     */
    void hideChordPanel() {
        chordPanel.setVisibility( View.GONE );
        if ( strumButtons != null ) strumButtons.muestra( false );
    }
    void showChordPanel() {
        chordPanel.setVisibility(View.VISIBLE);
        if ( strumButtons != null ) strumButtons.muestra( true );
        currentChordFrets = chordFretsFor( selectedChord );
    }


    /**
     * Label index is offset_acordes[i] + base * 3, wrapped once exactly as in chordFretsFor, so
     * each button's text and the frets it plays come from the same index.
     */
    void updateChordLabels(int base) {
        int off = base * 3;
        for (int i = 0; i < chordButtonTotal; ++i) {
            int nameIdx = ClaseUtilidadGuitarra.offset_acordes[i] + off;
            if (nameIdx >= ClaseUtilidadGuitarra.semitonos_por_escala * 3) nameIdx -= ClaseUtilidadGuitarra.semitonos_por_escala * 3;
            chordButtons[i].setText( chordNames[nameIdx] );
        }
    }


    void hideBars() {
        hideSystemBars();
    }

    /**
     * A delay of 0 still defers hiding until the handler's next turn, after the current callback
     * has returned.
     */
    void postHideBars() {
        handler.postDelayed( hideBarsRunnable, 0 );
    }

    // actualiza medidas, posicion y visibilidad del navegador del mastil
    void updateNavigator() {
        // In chord mode the navigator is hidden and gets no new measurements; otherwise it
        // receives the content and viewport widths and the scroll position, and shows only when
        // haceFalta() says so.
        if (neckNavigator != null && scrollView != null && pianoLayout != null) {
            if (playMode == 2) {
                neckNavigator.setVisibility(View.INVISIBLE);
                return;
            }
            neckNavigator.ponMedidas(pianoLayout.getWidth(), scrollView.getWidth());
            neckNavigator.ponPosicion(scrollView.getScrollX());
            neckNavigator.setVisibility(neckNavigator.haceFalta() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Limita el bend segun distancia libre a la cuerda vecina
    private float limitBend(int s, float bendPx) {
        // Shrinks a drawn bend so the displaced string does not run into its neighbour; touch
        // string s maps to view index stringCount - 1 - s, and a positive bend checks the next
        // view index, a negative one the previous.
        if (bendPx == 0 || neckLengthPx <= 0) return bendPx;

        float[] y = VistaCuerdas.damePorcentajes(1);
        int dispIdx = stringCount - 1 - s;
        int vecino = bendPx > 0 ? dispIdx + 1 : dispIdx - 1;

        // Outermost strings with no neighbour in the bend direction keep the full bend.
        if (dispIdx < 0 || dispIdx >= y.length) return bendPx;
        if (vecino < 0 || vecino >= y.length) return bendPx;

        float hActual = VistaCuerdas.grosorRelativo(1, dispIdx);
        float hVecina = VistaCuerdas.grosorRelativo(1, vecino);
        float distRel = Math.abs(y[vecino] - y[dispIdx]);
        // Required gap in neck-height fractions is the mean of both relative thicknesses times
        // 1.175 plus 0.012; libre turns what remains of the string spacing into pixels.
        float margenPx = (hActual + hVecina) / 2f * 1.175f + 0.012f;
        float libre = (distRel - margenPx) / 1.05f * neckLengthPx;

        float tope = getNeckSpan() * 0.75f;
        // When libre is zero or less, or at least the cap, the bend is returned unchanged;
        // otherwise it is scaled by libre / tope. Example: tope 60 px and libre 30 px halve a 40
        // px bend to 20 px.
        if (libre <= 0 || libre >= tope) return bendPx;

        return bendPx * (libre / tope);
    }

    // Calcula y envía el bend de una cuerda a partir del delta vertical del dedo
    private void bendString(ActiveTouch t, float x, float y) {
        // Turns vertical travel since startY into a MIDI pitch-bend value and a drawn offset for
        // t's string.
        float deltaY = y - t.startY;
        float span = getNeckSpan();               // tramo util del mastil en pixeles

        // zona muerta: pequenos deslizamientos no curvan la nota
        float dz = span * 0.15f;
        // Inside the dead zone of 15% of the span the pitch returns to the centre value 64 and the
        // drawn offset to 0.
        if (Math.abs(deltaY) <= dz) {
            sendPitchBend(t.string, 64);
            neckState.ponBend(t.string, 0, x);
            refrescaMastil();
            return;
        }

        // Travel beyond the dead zone is moved toward zero by dz and scaled by 0.45. Example: span
        // 100 px and deltaY 55 px give dz 15 and adj (55 - 15) * 0.45 = 18.
        float adj = deltaY > 0 ? deltaY - dz : deltaY + dz;
        adj *= 0.45f;
        float limite = span * 0.75f;
        // Clamp to ±75% of the span, except that string 0 may go at most +25% and the last string
        // at most -15% on the negative side.
        float lim = Math.max(
                t.string == stringCount - 1 ? -span * 0.15f : -limite,
                Math.min(t.string == 0 ? span * 0.25f : limite, adj));
        // Only the magnitude is used, so both directions raise the pitch: lim 18 with limite 75
        // gives 18 / 75 * 63 + 64 = 79.12, truncated to 79.
        int midiVal = (int) (Math.abs(lim) / limite * 63.0f + 64);
        sendPitchBend(t.string, midiVal);
        // The drawn offset keeps its sign and is further reduced by limitBend, while the MIDI
        // value comes from the unreduced lim.
        neckState.ponBend(t.string, limitBend(t.string, lim), x);
        refrescaMastil();
    }

    // Muestra un dialogo con un SeekBar de 0.5 a 1.0 para ajustar el zoom del mastil
    private void showZoomDialog() {
        // Progress 0..10 maps linearly to zoom 0.5..1.0 in steps of 0.05; a saved zoom of 0.75
        // opens the bar at (0.75 - 0.5) * 10 / 0.5 = 5.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.set_zoom_level));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        SeekBar zoomBar = new SeekBar(this);
        layout.addView(zoomBar);

        builder.setView(layout);

        SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
        float zoomActual = preferencias.getFloat("nivelZoomBajo", 1.0f);
        int initialProgress = (int) ((zoomActual - 0.5f) * 10.0f / 0.5f);

        zoomBar.setMax(10);
        zoomBar.setProgress(initialProgress);
        zoomBar.setKeyProgressIncrement(1);

        // The positive button only closes the dialog; the zoom is saved and applied as soon as the
        // user lets go of the bar.
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // ignoramos drags parciales
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Example: progress 7 gives 7 / 10 * 0.5 + 0.5 = 0.85, which is saved under
                // nivelZoomBajo and read again by positionInstruments.
                float selectedZoom = ((float) seekBar.getProgress()) / 10.0f * 0.5f + 0.5f;
                SharedPreferences.Editor edit = preferencias.edit();
                edit.putFloat("nivelZoomBajo", selectedZoom);
                edit.apply();

                // Reconstruir mastil y botones con el zoom nuevo
                entranceAnimator.setVisible(true, 0L);
                initGraphics(false);
                // initGraphics loads the scale-mode neck image, so chord mode needs
                // refreshBackground to swap in the chord-mode image and reset the scroll.
                if (playMode == chordModeValue)
                    refreshBackground(false);
            }
        });

        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void cargaFuenteToques(){
        // Resets the octave and loads the saved bass pack from pack_guardado_bajo (default 0),
        // with the same first argument 3 that every engine call in this activity passes; runs
        // inside the onResume task.
        app.inicializaOctava(0);
        SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
        int packGuardado = preferencias.getInt("pack_guardado_bajo", 0);
        app.cargaFuenteToques(3, packGuardado,false);
    }

    // genera (o reutiliza) la imagen del mastil segun modo zurdo y modo escalas
    private void updateNeckImage(boolean scaleMode) {
        // mode packs two bits, 1 for left-handed and 2 for scale mode, giving 0..3; left-handed
        // chord mode is 1. The bitmap is rendered only when that value changes or the cache is
        // missing or recycled.
        if (fretboardView != null) {
            int mode = (leftHanded ? 1 : 0) | (scaleMode ? 2 : 0);
            try {
                BitmapDrawable drawable = fretboardDrawable;
                if (drawable == null || drawable.getBitmap().isRecycled() || lastBackgroundMode != mode) {
                    fretboardDrawable = new BitmapDrawable(getResources(),
                            BandRenderer.renderForLayout(BandRenderer.defaultLayout, leftHanded, scaleMode));
                    lastBackgroundMode = mode;
                }
                fretboardView.setImageDrawable(fretboardDrawable);
            } catch (OutOfMemoryError e) {
                ClaseUtilidad.Logg("ponMastil: sin memoria para el mastil");
                return;
            }
            if (shadowView != null) {
                shadowView.tomaSiluetaDe(fretboardDrawable);
            }
        }
    }

    /**
     * Linear hit test. With detectarTraste false it returns the first fret rectangle 0..99
     * containing the point, with true the string index 0..3, and -1 when nothing matches; callers
     * check that the rectangles exist first.
     */
    public int dameTeclaEvento(int x, int y, boolean detectarTraste) {
        if (!detectarTraste) {
            for (int i = 0; i < totalKeys; i++) {
                if (keyCells[i].puntoDentroCuadrado(x, y)) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < stringCount; i++) {
                if (stringCells[i].puntoDentroCuadrado(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // indice global traste + cuerda en modo escala, traste del acorde en modo acordes
    public int dameTeclaEventoResuelta(int x, int y, int cuerdaKnown) {
        // Chord mode ignores x: the string comes from cuerdaKnown or a hit test, and its fret from
        // currentChordFrets, giving -1 for a muted string.
        if ( playMode == chordModeValue ) {
        	if ( currentChordFrets == null ) return -1;
        	int cu = cuerdaKnown;
        	if ( cu < 0 ) cu = dameTeclaEvento( x, y, true );
        	if ( cu < 0 || cu >= currentChordFrets.length ) return -1;
        	int tr = currentChordFrets[cu];
        	if ( tr == -1 ) return -1;
        	return ( cu * fretsPerString ) + tr;
        }
        // A known string limits the search to its 25 rectangles and tests only x, with strict
        // edges, so a finger near a bent string still resolves to a fret on it. Example: string 1
        // scans indices 25..49.
        if ( cuerdaKnown >= 0 ) {
        	int limite_inferior = cuerdaKnown * fretsPerString;
        	int limite_superior = limite_inferior + fretsPerString;
        	for ( int i = limite_inferior; i < limite_superior; i++ ) {
        		Cuadrado cuadrado = keyCells[i];
        		if ( cuadrado == null ) continue;
        		int bordeIzquierdo = cuadrado.a;
        		if ( x > bordeIzquierdo && x < ( bordeIzquierdo + cuadrado.c ) ) return i;
        	}
        	return -1;
        }
        return dameTeclaEvento( x, y, false );
    }


    /**
     * In chord mode the slide zone is the outer quarter of the screen: x at or beyond 75% of
     * screenWidth, or at most 25% when left-handed; on a 2000 px wide screen that is x ≥ 1500 for
     * right-handed play.
     */
    private boolean inSlideZone(float xAbsolute) {
        if ( playMode != chordModeValue )
            return !slideEnabled;

        return leftHanded ? xAbsolute <= screenWidth * 0.25f
                : xAbsolute >= screenWidth * 0.75f;
    }

    @Override
    public void onClick(View v) {
        // Every click first runs the chord loop: a chord button becomes selected and the rest are
        // unchecked; any other view only unchecks them all, and the selected chord is re-checked
        // just below.
        for ( int i = 0; i < chordSlots; ++i ) {
            ToggleButton b = chordButtons[i];
            if ( v == b ) {
                b.setChecked( true );
                selectedChord = i;
                currentChordFrets = chordFretsFor( i );
                ClaseUtilidad.Logg( "notas acorde " + Arrays.toString(currentChordFrets ) );
                compruebaVisibilidadAcorde();
            } else b.setChecked( false );
        }
        chordButtons[ selectedChord ].setChecked( true );
        // Labels are set again after the setChecked calls because a ToggleButton replaces its text
        // with its on or off text, here empty, whenever its checked state is set.
        updateChordLabels( chordBase );
        if (v==slideToggle){
            // The slide setting is saved at once and a toast names the mode now active.
            slideEnabled = slideToggle.isChecked();
            SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
            preferencias.edit().putBoolean("modoSlideBajo", slideEnabled).apply();
            Toast.makeText( getApplicationContext(), slideEnabled ? R.string.modo_slide_activado : R.string.modo_estirar_activado, Toast.LENGTH_SHORT ).show();

        }
        else if (v == chordModeToggle) {
            // Switching mode saves modoBajo, reloads the engine mode in the background through
            // cambiaModo, then rebuilds the views without resizing the top bar.
            if (chordModeToggle.isChecked()) playMode = 2;
            else playMode = 0;

            SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
            SharedPreferences.Editor edit = preferencias.edit();
            edit.putInt("modoBajo", playMode);
            edit.apply();
            entranceAnimator.setVisible(true, 0L);
            cambiaModo(playMode,false);//acordes
            initGraphics(false);

        }
        else if (v == baseNoteButton) {
            String mi = getResources().getString( R.string.notaMi );
            String fa = getResources().getString( R.string.notaFa );
            String sostFa = getResources().getString( R.string.notaSostFa );
            String sol = getResources().getString( R.string.notaSol );
            String sostSol = getResources().getString( R.string.notaSostSol );
            String la = getResources().getString( R.string.notaLa );
            String sostLa = getResources().getString( R.string.notaSostLa );
            String si = getResources().getString( R.string.notaSi );
            String dooo = getResources().getString( R.string.notaDo );
            String sostDo = getResources().getString( R.string.notaSostDo );
            String re = getResources().getString( R.string.notaRe );
            String sostRe = getResources().getString( R.string.notaSostRe );

            String sep = " - ";
            String menor = "m";

            // tonalidad mayor - relativa menor
            String[] opciones = new String[] {
                    mi + sep + sostDo + menor, fa + sep + re + menor, sostFa + sep + sostRe + menor,
                    sol + sep + mi + menor, sostSol + sep + fa + menor, la + sep + sostFa + menor,
                    sostLa + sep + sol + menor, si + sep + sostSol + menor, dooo + sep + la + menor,
                    sostDo + sep + sostLa + menor, re + sep + si + menor, sostRe + sep + dooo + menor
            };
            // The dialog index 0..11 becomes chordBase, so the opciones entries must follow the
            // same root order as chordNames.
            int sel = this.chordBase;
            AlertDialog.Builder b = new AlertDialog.Builder( this, R.style.DialogoConRadioButtonsBlancos );
            b.setTitle( R.string.acorde_select );
            b.setSingleChoiceItems( opciones, sel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // Choosing an option closes the dialog, relabels the buttons, recomputes the
                    // frets of the current chord, passes them to stringsView and saves
                    // acorde_base.
                    dlg.dismiss();
                    chordBase = which;
                    updateChordLabels(chordBase);
                    currentChordFrets = chordFretsFor(selectedChord);
                    compruebaVisibilidadAcorde();

                    SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("acorde_base", chordBase);
                    editor.apply();
                }
            });

            ConstantesYBancos.muestraDialogoGlass(b);

        }
        else if (v == recordToggle) {
            // With a loaded project the take starts on the app's task runner, and the neck dims to
            // half opacity while a count-in runs until onCountInFinished restores it; without a
            // project the create-project screen opens and reports back under
            // ID_CREAR_PISTA_GRABANDO_BAJO.
            if (!recording) {
                if (app.isProyectoCargado()) {
                    if (app.hayCountIn()){
                        pianoLayout.setAlpha(0.5f);
                    }

                    app.ejecutaTask(
                            new Runnable(){
                                public void run() {
                                    app.iniciaArchivoMidi();//coloca el app en modo grabacion
                                    if (fxToggle.isChecked()){
                                        app.aplicaEfectosNoTracks();
                                    }
                            }}
                    );

                    recording = true;
                    startBlink(recordToggle);

                } else {
                    Intent intent = new Intent(this, CrearProyecto.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    startActivityForResult(intent, ID_CREAR_PISTA_GRABANDO_BAJO);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
            }
            else if (recording) {
                // Stopping halts playback through the task runner; a take with recorded keys is
                // written and the multitracks button appears, while an empty take is closed with a
                // no-sound toast.
                recording = false;
                recordToggle.setChecked(false);
                app.ejecutaTask(
                        new Runnable(){
                            public void run() {
                                app.paraStreamReproduccion();
                            }
                        }
                );
                if (app.dimeNumeroTeclasGrabadas() != 0) {
                    app.grabaArchivoMidi();
                    multitracksButton.setVisibility(View.VISIBLE);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                    app.cierraTomaVacia();
                    toast.show();
                }
                pianoLayout.setAlpha(1);
                clearViewAnimation(recordToggle);//para el blink
                if (tomaMode != null) tomaMode.vuelveATracks();
            }

        }
        else  if (v == backButton) {
            // Any running take is finished before leaving: a take with keys is saved, an empty one
            // is closed with a toast.
            if (recording) {//para grabacion si se pulso atras
                recording = false;
                recordToggle.setChecked(false);
                if (app.dimeNumeroTeclasGrabadas() != 0) {
                    app.grabaArchivoMidi();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                    app.cierraTomaVacia();
                    toast.show();
                    recordToggle.setChecked(false);
                }
            }
            finish();
            overridePendingTransition(0, 0);

        }
        else if (v == instrumentButton) {
            // The instrument cannot be changed during a recording; a toast is shown instead.
            if (recording){
                avisaNoCambiarMientrasRec();
                return;
            }
            SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
            isPremium = preferencias.getBoolean("isPremium", false);

            //Ventana personalizada:
            ParametrosInstrumentos parametrosInstrumentos = new ParametrosInstrumentos();
            parametrosInstrumentos.setCodigoRewarded(ConstantesYBancos.rewardedID);
            parametrosInstrumentos.setClavePack("pack_guardado_bajo");
            parametrosInstrumentos.setClaveDialogoPersonalizado(ConstantesYBancos.claveDialogoPersonalizado);
            parametrosInstrumentos.setEsVIP(isPremium);
            parametrosInstrumentos.setPortrait(Boolean.FALSE);
            parametrosInstrumentos.setMostrarCategoriaPrincipal(false);
            SelectorInstrumento selector = new SelectorInstrumento(Bass.this, parametrosInstrumentos);
            selector.addCategoria(0, R.string.all_instruments, true, -1);
            selector.addCategoria(1, R.string.all_instruments, false, 0);
            CatalogoInstrumentos.llenaSelector(selector, this, 3);
            selector.muestraPantallaInstrumentos(ID_VENTANA_INSTRUMENTOS_BAJO, 5);
        }
        else if (v == metronomeToggle) {
            // The metronome choice is saved under metronomo_suena and passed straight to the
            // application.
            SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
            SharedPreferences.Editor edit = preferencias.edit();
            edit.putBoolean("metronomo_suena", metronomeToggle.isChecked());

            app.ponSiMetronomoSuena(metronomeToggle.isChecked());
            edit.apply();
        }
        else if (v == fxToggle) {

            // Toggling FX changes both touch and non-track effects plus the project's mute flag
            // and then saves the project, all through the app's task runner.
            app.ejecutaTask(
                    new Runnable(){
                        public void run() {
                            if (!fxToggle.isChecked()){
                                app.quitaEfectosToque();
                                app.quitaEfectosNoTracks();

                                app.setMuteaFXEnInstrumentos(true);
                                app.guardaProyectoDesdeApp();
                            }
                            else{
                                app.aplicaEfectosToque();
                                app.aplicaEfectosNoTracks();
                                app.setMuteaFXEnInstrumentos(false);
                                app.guardaProyectoDesdeApp();
                            }
                        }
                    }
            );
        }
        else if (v == multitracksButton) {

            // When this screen was opened from the tracks screen (extra desde_tracks), finishing
            // returns there; otherwise Tracks opens for a result after an interstitial preload,
            // and that ad is offered when the result comes back.
            if (!recording){

                Boolean desdeTracks = getIntent().getBooleanExtra("desde_tracks",false);
                if (desdeTracks){
                    finish();
                }
                else {
                    if (app.isProyectoCargado()) {
                        final Intent intent = new Intent(this, Tracks.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        GestorAnuncios.get().intersticial().precargaSiNecesario();
                        startActivityForResult(intent, ID_MULTITRACKS_BAJO);
                    } else {
                        ClaseUtilidad.Logg("no hay proyecto cargado");
                    }
                }
            }
            else{
                final Toast toast = Toast.makeText(this, R.string.wait_stop_recording, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else if (v == zurdoToggle) { //cambia a modo zurdo y recoloca el mastil

            // Flips and saves the left-handed flag, rebuilds the views, scrolls to the right end
            // when left-handed and to 0 otherwise, then refreshBackground reloads the neck image
            // for the new orientation.
            leftHanded = !leftHanded;
            SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
            SharedPreferences.Editor edit = preferencias.edit();

            edit.putBoolean("modoZurdoBajo", leftHanded);
            edit.apply();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initGraphics( false );
                    if (playMode == 2){
                        compruebaVisibilidadAcorde();
                    }
                    if (leftHanded){
                        scrollView.setScrollX( pianoLayout.getWidth() );
                    }
                    else{
                        scrollView.setScrollX( 0 );
                    }
                    refreshBackground(true);

                }
            });

        }


    }

    public void compruebaVisibilidadAcorde() {
        // Passes the current chord frets to the strings view so it can mark them; does nothing
        // before initGraphics creates the view.
        if ( stringsView != null ) stringsView.ponNotasAcordeActual( currentChordFrets );
    }

    public void cambiaModo(int modo,boolean mostrarAnimacionLegato) {
        // Clears the per-voice fret record, sets playMode and reloads the engine mode in the
        // background; values other than 0 and 2 change nothing.
        switch(modo) {
            case 0: // Escala
                ponUltimosInstrumentosMenos1();
                playMode = 0;
                loadModeAsync(0,false);
                break;
            case 2: // Acordes
                ClaseUtilidad.Logg("cambiamodo acordes");
                ponUltimosInstrumentosMenos1();
                playMode = 2;
                loadModeAsync(2,false);
                break;
        }
    }

    private float getNeckSpan() {
        // Usable span in pixels is the neck height times the gap between the first two string
        // fractions, for example 80 px for a 400 px neck if those fractions were 0.2 and 0.4; it
        // is 0 until positionInstruments sets neckLengthPx.
        float[] y = VistaCuerdas.damePorcentajes(1);
        return neckLengthPx * (y[1] - y[0]);
    }
    // Envia el pitch bend de la cuerda al sintetizador y a la salida MIDI
    private void sendPitchBend(int s, int midiValue) {
        // The engine bends string s on channel 0, while the MIDI output sends one bend on channel
        // 0 whichever string moved; 64 is the centre value used for every reset.
        int ch = 0;
        app.cambiaPitchCanal(s, ch, midiValue);
        LibMIDI m = LibMIDI.getInstance();
        m.sendOutputMidiPitchBend(ch, midiValue);
    }

    // cuerda con bend cuya posicion desplazada queda mas cerca de y, o -1
    private int nearestBentString(float y) {
        // Only fingers that own their string's bend and whose string is displaced count; the
        // threshold starts at half the span and shrinks to each closer distance, so the nearest
        // displaced string wins.
        float thresh = getNeckSpan() * 0.5f;
        int nearest = -1;
        for (int i = 0; i < activePointers.size(); i++) {
            ActiveTouch t = (ActiveTouch) activePointers.valueAt(i);
            int s = t.string;
            if (s < 0 || !t.canBend) continue;
            float bend = neckState.bendObjetivo[s];
            if (bend == 0) continue;
            float virtY = stringCenterY(s) + bend;
            float d = Math.abs(y - virtY);
            if (d < thresh) {
                thresh = d;
                nearest = t.string;
            }
        }
        return nearest;
    }

    ///y central cuerda string
    private float stringCenterY(int string) {
        // Returns top + height / 2.75 of the string rectangle, which positionInstruments made
        // equal to the string's fraction of the neck height; missing or out-of-range strings
        // return -100000, far from any touch.
        if (string >= 0 && string < stringCells.length && stringCells[string] != null)
            return stringCells[string].b + stringCells[string].d / 2.75f;
        return -100000;
    }

    private boolean hasProject() {
        // True whenever app is set; resetBends uses it to skip pitch resets without an application
        // object.
        return (app != null);
    }

    // nota MIDI de salida: cada cuerda empieza 5 semitonos por encima de la anterior, desde 40
    private int midiNoteForFret(int fretIdx) {
        int trasteBase = fretIdx % fretsPerString;
        // Example: index 30 is string 1, fret 5, giving 5 + 45 = 50; indices of 100 or more return
        // 0.
        switch (fretIdx / fretsPerString) {
            case 0:
                return trasteBase + 40;
            case 1:
                return trasteBase + 45;
            case 2:
                return trasteBase + 50;
            case 3:
                return trasteBase + 55;
            default:
                return 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The count-in listener is registered while the screen is visible.
        app.setCountInListener( this );
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Cleared only if it still points here, so a registration made by another screen meanwhile
        // survives.
        if ( app.getCountInListener() == this ) app.setCountInListener( null );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // screenWidth and screenHeight are the full display size including system bar areas;
        // inSlideZone, the strings view and the chord button widths use them.
        app = (MyApplication) getApplicationContext();
        app.ponDecodificandoDatos(false);
        hideBars();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics( dm );
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guitar);
        layoutReady = false;

        postHideBars();

        SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
        isPremium = preferencias.getBoolean("isPremium", false);
        leftHanded = preferencias.getBoolean("modoZurdoBajo", false);
        playMode = preferencias.getInt("modoBajo",0);


        topBar = findViewById(R.id.barrasuperior);
        adBanner = GestorAnuncios.get().nuevoBanner();
        bannerHeight = adBanner.alturaPx(this);
        // Non-premium users get the top bar sized to the banner height and the banner attached
        // after a delay on the UI thread; the attach is skipped if the activity is already
        // finishing or destroyed.
        if (!isPremium) {

            ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
            layoutParams.height= bannerHeight;
            topBar.setLayoutParams(layoutParams);

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing() || isDestroyed()) return;
                            if (adBanner==null){adBanner = GestorAnuncios.get().nuevoBanner();}
                            adBanner.attach(topBar, Bass.this, getResources().getString(R.string.id_admob_guitar_gp));

                        }

                    });
                }
            }, ConstantesYBancos.milisegundosCargarBanner);
        }
        else{
            topBar.setVisibility(View.GONE);
        }
        FrameLayout FrameLayout1 = findViewById( R.id.FrameLayout1 );
        entranceAnimator = new AnimationHelper.Builder( this, FrameLayout1 )
                .animaEntrada( false ).build();
        entranceAnimator.setVisible( true, 0L );
        scrollView = ( MyHSV ) findViewById( R.id.scrollPianoGrande );

        // Scrolling redraws the strings view and moves the navigator marker, while the navigator's
        // own listener scrolls the neck the other way.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View vv, int sx, int sy, int oldsx, int oldsy) {
				if ( stringsView != null ) stringsView.invalidate();
				if ( neckNavigator != null ) neckNavigator.ponPosicion( sx );
			}
		});



        pianoLayout = findViewById(R.id.piano_solo);

        // All neck touches go to procesaPulsacionBajo, whose return value decides whether the
        // gesture is consumed.
        pianoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return procesaPulsacionBajo(v, event);
            }
        });

        recordToggle = findViewById(R.id.recordDrum);
        recordToggle.setOnClickListener(this);

        backButton = findViewById(R.id.backhome);
        backButton.setOnClickListener(this);


        instrumentButton = findViewById(R.id.changeguitarpack);
        instrumentButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.logo_bass_small, getTheme()));
        instrumentButton.setOnClickListener(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        backgroundImage = (ImageView) findViewById(R.id.fondoDetrasGuitarra);

        topButtonBar = findViewById(R.id.botonera_superior);

        fretAnimation1 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        fretAnimation2 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        fretAnimation3 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        fretAnimation4 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);

        neckNavigator = findViewById(R.id.navegadorMastil);
        neckNavigator.ponColorAcento(ContextCompat.getColor(this, R.color.color_accent));
        neckNavigator.ponEsBajo(true);
        neckNavigator.ponOyente(new NavegadorMastil.AlMover(){
			@Override public void mueveA( int scrollX ) {
				scrollView.scrollTo( scrollX, 0 );
			}
		});

        metronomeToggle=findViewById(R.id.metronomeButton);
        metronomeToggle.setOnClickListener(this);

        zoomButton=findViewById(R.id.zoomButton);
        zoomButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {showZoomDialog();}
		});

        zurdoToggle=findViewById(R.id.zurdoButton);
        zurdoToggle.setOnClickListener(this);

        multitracksButton = findViewById(R.id.multitracksButton);
        multitracksButton.setOnClickListener(this);
        // Multitracks, FX and metronome buttons are hidden without a loaded project or when their
        // feature was never enabled; FX shows the project's mute flag inverted.
        if (!app.isProyectoCargado()){//sin proyecto no se muestra multitracks
            multitracksButton.setVisibility(View.GONE);

        }

        fxToggle=findViewById(R.id.toggleFX);
        fxToggle.setOnClickListener(this);
        if (!app.seHaActivadoAlgunaVezFx()){
            fxToggle.setVisibility(View.GONE);
        }
        if (app.isProyectoCargado()){
            fxToggle.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
        }

        if (!app.isProyectoCargado() ){
            metronomeToggle.setVisibility(View.GONE);
        }
        else{
            if (!app.proyecto.isMetronomoActivo()){
                metronomeToggle.setVisibility(View.GONE);
            }
            else{
                metronomeToggle.setChecked( app.dimeSiMetronomoSuena());
            }
        }

        chordModeToggle = findViewById(R.id.acordesButton);
        chordModeToggle.setOnClickListener(this);

        slideToggle = findViewById(R.id.slideButton);
        slideToggle.setOnClickListener(this);
        slideEnabled = preferencias.getBoolean("modoSlideBajo",false);//false por defecto
        slideToggle.setChecked(slideEnabled);

        baseNoteButton = findViewById(R.id.notaBase);
        baseNoteButton.setOnClickListener(this);
        neckContainer = findViewById( R.id.mastil );

        //para movimiento rasgueo
        currentChordFrets = new int[6];

        // Defaults are base 3 and chord 5; the base is restored from preferences but the selected
        // chord is always 5 at start.
        chordBase = preferencias.getInt("acorde_base",3);
        selectedChord = 5;

        // chordPanel must exist before initGraphics, whose layout pass sizes it in
        // positionInstruments, and computeCells may show it in chord mode.
        buildChordPanel();
        buildChordNames();
        initGraphics(true);

        // The saved mode is loaded in the background; the chord toggle only mirrors it.
        loadModeAsync(playMode,false);
        if (playMode == 2){
            chordModeToggle.setChecked(true);
        }
        if (ModoToma.activo(this)){
            tomaMode = new ModoToma(this);
            tomaMode.preparaPantalla(pianoLayout);
        }else{
            trackIndicator = ModoToma.indicadorSuelto(this, R.color.color_track_bajo);
        }

    }




    //para el blink
    private void startBlink(View blink) {
        // Infinite reversing fade between full opacity and valorFlasheoMinimo, 500 ms each way;
        // clearViewAnimation stops it when the take ends.
        Animation blinkAlpha = new AlphaAnimation(1.0F, ConstantesYBancos.valorFlasheoMinimo);
        blinkAlpha.setDuration(500);
        blinkAlpha.setInterpolator(new LinearInterpolator());
        blinkAlpha.setRepeatCount(Animation.INFINITE);
        blinkAlpha.setRepeatMode(Animation.REVERSE);
        blink.startAnimation(blinkAlpha);
    }

    private void clearViewAnimation(View view) {
        view.clearAnimation();
    }

    public void ponImagenTeclaPresionada(int teclaPresionada) {
        // Indices of 100 or more return early; negative ones are rejected by animaCuerdaYTraste's
        // own range check.
        if (teclaPresionada >= totalKeys) return;
        int string = teclaPresionada / fretsPerString;

        animaCuerdaYTraste(teclaPresionada);
    }



    public void ponUltimosInstrumentosMenos1() {
        for (int i = 0; i < pressedFrets.length; i++) {
            pressedFrets[i] = -1;
        }
    }




    public void avisaNoCambiarMientrasRec(){
        Toast.makeText( getApplicationContext(),R.string.wait_stop_recording,Toast.LENGTH_SHORT).show();
    }


    public void cargaImagenesSoloEscalas() {
        ClaseUtilidad.Logg("inicia fondo pantalla");
        // Skipped when the neck or background view is missing; the work is queued through
        // runOnUiThread, which runs it at once when already on the UI thread.
        if ((fretboardView != null) && (backgroundImage != null)) {

            SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
            leftHanded = preferencias.getBoolean("modoZurdoBajo",false);
            ClaseUtilidad.Logg("continua fondo pantalla");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        backgroundImage.setImageResource( R.drawable.fondo_electrica );
                    } catch (OutOfMemoryError e) {
                        // Sin memoria: el fondo queda vacío
                        ClaseUtilidad.Logg("cargaImagenesSoloEscalas: sin memoria para el fondo");
                    }
                    updateNeckImage(true);
                    firstBackgroundLoad = false;

                }
            });
        }
    }

    void refreshBackground(final Boolean force) {
        SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);

        // Scale mode reuses cargaImagenesSoloEscalas; chord mode sets the same background, scrolls
        // to the start for the current hand and loads the chord-mode neck image.
        if (playMode != chordModeValue){
            cargaImagenesSoloEscalas();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundImage.setImageResource( R.drawable.fondo_electrica );
                    if(!leftHanded){
                        scrollView.setScrollX( 0 );
                    }
                    else{
                        scrollView.setScrollX( pianoLayout.getWidth() ) ;
                    }
                    updateNeckImage(false);
                    firstBackgroundLoad = false;
                    ClaseUtilidad.Logg("primera carga es false ");
                }
            });

        }
    }

    // coloca mastil, cuerdas, panel de acordes y vistas segun el zoom guardado
    void positionInstruments(boolean needSetPositions) {
        // Everything is sized from the background height times the saved zoom. Example: a 400 px
        // background at zoom 0.75 gives a 300 px neck and (int)(7.5915494 * 300) = 2277 px width.
        ClaseUtilidad.Logg("situaInstrumentos");
        SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        realWidth = size.x;
        realHeight = size.y;

        float backgroundHeight = backgroundImage.getHeight();
        float zoom = preferencias.getFloat("nivelZoomBajo", 1.0f);
        RelativeLayout.LayoutParams fretboardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int neckH = (int) (backgroundHeight * zoom);
        fretboardParams.height = neckH;
        float neckHf = neckH;
        int neckW = (int) (7.5915494f * neckHf);// proporcion ancho/alto de la imagen del mastil
        fretboardParams.width = neckW;
        fretboardParams.setMargins(0, 0, 0, 0);
        fretboardView.setLayoutParams(fretboardParams);
        // neckLengthPx must be set before getNeckSpan is used for the bend cap just below and for
        // all later bend thresholds.
        neckLengthPx = neckH;
        if (shadowView != null) {
            RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();
            shadowParams.height = neckH;
            shadowParams.width = neckW;
            shadowParams.setMargins(0, 0, 0, 0);
            shadowView.setLayoutParams(shadowParams);
            shadowView.ponCaida(0.038f * neckHf);
            shadowView.tomaSiluetaDe(fretboardView.getDrawable());
        }
        // The drawn bend cap is 1.5 times the 75%-of-span clamp used in bendString.
        neckState.ponLimiteBend(getNeckSpan() * 0.75f * 1.5f);
        fretboardView.requestLayout();

        //panel de acordes en media pantalla
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(realWidth / 2, neckH);
        panelParams.gravity = Gravity.CENTER_VERTICAL;
        if (!leftHanded) {
            panelParams.setMargins(0, 0, 0, 0);
        } else {
            panelParams.setMargins(realWidth / 2, 0, 0, 0);
        }
        chordPanel.setLayoutParams(panelParams);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        chordColumnRight.setLayoutParams(columnParams);
        chordColumnLeft.setLayoutParams(columnParams);
        chordColumnRight.setGravity(Gravity.CENTER_HORIZONTAL);
        chordColumnLeft.setGravity(Gravity.CENTER_HORIZONTAL);
        chordPanel.requestLayout();
        for (int i = 0; i < chordButtons.length; i++) {
            // Each chord button is a sixth of screenWidth times zoom, with vertical padding set to
            // the negative of its margin; text size is realHeight / 22 times zoom, so 1080 px at
            // zoom 1 gives about 49 px.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (screenWidth / 6.0f * zoom), 0, 1.0f);
            int margin = (int) (0.015f * neckHf);
            buttonParams.setMargins(0, margin, 0, margin);
            chordButtons[i].setLayoutParams(buttonParams);
            int padding = margin * -1;
            chordButtons[i].setPadding(0, padding, 0, padding);
            chordButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, realHeight / 22.0f * zoom);
            chordButtons[i].setAlpha(1.0f);
        }
        if (strumButtons != null) {
            // The strum column gets the same width, height, margin and text size as the chord
            // buttons, plus the hand setting.
            strumButtons.situa(realWidth, (int) (screenWidth / 6.0f * zoom), neckH, leftHanded, (int) (0.015f * neckHf), realHeight / 22.0f * zoom);
        }

        //zonas de toque de cada cuerda
        float top = 0;
        // Each string zone spans 0.9 times the gap between two adjacent string fractions, placed
        // so that top + height / 2.75 lands on the string's own fraction; stringImage3 sits at
        // fraction 0, stringImage2 at 1, stringImage1 at 2 and stringImage0 at 3.
        RelativeLayout.LayoutParams string3Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        string3Params.width = neckW;
        int string3Height = string3Params.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(1)
                - ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(0)) * neckHf * 0.9f);
        string3Params.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(0) * neckHf + top - string3Height / 2.75f), 0, 0);
        stringImage3.setLayoutParams(string3Params);

        RelativeLayout.LayoutParams string2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        string2Params.width = neckW;
        int string2Height = string2Params.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(2)
                - ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(1)) * neckHf * 0.9f);
        string2Params.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(1) * neckHf + top - string2Height / 2.75f), 0, 0);
        stringImage2.setLayoutParams(string2Params);

        RelativeLayout.LayoutParams string1Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        string1Params.width = neckW;
        int string1Height = string1Params.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(3)
                - ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(2)) * neckHf * 0.9f);
        string1Params.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(2) * neckHf + top - string1Height / 2.75f), 0, 0);
        stringImage1.setLayoutParams(string1Params);

        RelativeLayout.LayoutParams string0Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        string0Params.width = neckW;
        // The last zone is not scaled by 0.9 and runs from fraction 3 to the bottom of the neck.
        int string0Height = string0Params.height = (int) ((1.0f - ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(3)) * neckHf);
        string0Params.setMargins(0, (int) (top + neckHf * ClaseUtilidad.damePorcentajeVerticalCuerdasBajo(3) - string0Height / 2.75f), 0, 0);
        stringImage0.setLayoutParams(string0Params);

        pianoLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Both overlays match the neck image size so their drawing lines up with the bitmap.
        RelativeLayout.LayoutParams stringsParams = new RelativeLayout.LayoutParams(neckW, neckH);
        stringsParams.setMargins(0, 0, 0, 0);
        stringsView.setLayoutParams(stringsParams);
        stringsView.ponScrollGuitarra(scrollView);
        stringsView.ponAnchoPantalla(screenWidth);
        stringsView.ponModoZurdo(leftHanded);
        stringsView.ponModo(playMode);

        RelativeLayout.LayoutParams markersParams = new RelativeLayout.LayoutParams(neckW, neckH);
        markersParams.setMargins(0, 0, 0, 0);
        markersView.setLayoutParams(markersParams);
        markersView.ponModoZurdo(leftHanded);
        markersView.ponModo(playMode);
        pianoLayout.requestLayout();

        // Hit cells depend on the final bounds of the string views, so they are rebuilt only after
        // this next layout pass.
        stringImage0.getViewTreeObserver().addOnGlobalLayoutListener(new BassLayoutListener(this, needSetPositions));
    }

    // tras colocar las cuerdas recalcula las zonas de toque
    private static class CellsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Holds a strong reference to the activity until the listener removes itself.
         */
        private final Bass activity;
        private final boolean needSetPositions;

        CellsLayoutListener(Bass activity, boolean needSetPositions) {
            this.activity = activity;
            this.needSetPositions = needSetPositions;
        }

        @Override
        public void onGlobalLayout() {
            // Removes itself first so it runs once, then rebuilds the hit cells, updates the
            // navigator and hides the entrance cover shown during the rebuild.
            activity.stringImage0.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            activity.computeCells(needSetPositions);
            activity.updateNavigator();
            activity.entranceAnimator.setVisible(false, 0L);
        }
    }

    // ajusta tamanos y margenes de los botones de la barra superior
    public void situaBotones() {
        // Every top-bar icon becomes a square of factorIconoBarra times the bar height with a 10%
        // left margin; a 100 px bar and a factor of 0.8 give 80 px icons and 10 px margins.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        realWidth = size.x;
        realHeight = size.y;
        int barHeight = topButtonBar.getHeight();
        float factorIconoBarra = ClaseUtilidad.factorIconoBarra(this);
        ZonaToqueBarra.aplica(topButtonBar);

        ViewGroup.LayoutParams recordParams = recordToggle.getLayoutParams();
        float barHeightF = barHeight;
        float iconSizeF = factorIconoBarra * barHeightF;
        int iconSize = (int) iconSizeF;
        recordParams.height = iconSize;
        recordParams.width = iconSize;
        int margin = (int) (barHeightF * 0.1f);
        ((ViewGroup.MarginLayoutParams) recordParams).setMargins(margin, 0, 0, 0);
        recordToggle.setLayoutParams(recordParams);

        ViewGroup.LayoutParams instrumentParams = instrumentButton.getLayoutParams();
        instrumentParams.height = iconSize;
        instrumentParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) instrumentParams).setMargins(margin, 0, 0, 0);
        instrumentButton.setLayoutParams(instrumentParams);

        ViewGroup.LayoutParams multitracksParams = multitracksButton.getLayoutParams();
        multitracksParams.height = iconSize;
        multitracksParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) multitracksParams).setMargins(margin, 0, 0, 0);
        multitracksButton.setLayoutParams(multitracksParams);

        ViewGroup.LayoutParams zurdoParams = zurdoToggle.getLayoutParams();
        zurdoParams.height = iconSize;
        zurdoParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) zurdoParams).setMargins(margin, 0, 0, 0);
        zurdoToggle.setLayoutParams(zurdoParams);

        ViewGroup.LayoutParams navigatorParams = neckNavigator.getLayoutParams();
        // The navigator takes 34% of the real width (680 px on a 2000 px screen) and 74% of the
        // icon height; evitaSolapeMiniatura then keeps it clear of the two button groups using 18%
        // of the width.
        navigatorParams.width = (int) (realWidth * 0.34f);
        navigatorParams.height = (int) (iconSizeF * 0.74f);
        ((ViewGroup.MarginLayoutParams) navigatorParams).setMargins(0, 0, 0, 0);
        neckNavigator.setLayoutParams(navigatorParams);
        ClaseUtilidad.evitaSolapeMiniatura(neckNavigator, (int) (realWidth * 0.18f),
                findViewById(R.id.grupoIzquierdaBarra),
                findViewById(R.id.grupoDerechaBarra));

        ViewGroup.LayoutParams zoomParams = zoomButton.getLayoutParams();
        zoomParams.height = iconSize;
        zoomParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) zoomParams).setMargins(margin, 0, 0, 0);
        zoomButton.setLayoutParams(zoomParams);

        ViewGroup.LayoutParams baseNoteParams = baseNoteButton.getLayoutParams();
        baseNoteParams.height = iconSize;
        baseNoteParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) baseNoteParams).setMargins(0, 0, 0, 0);
        // The base-note button gets no margins, and the back button below is the only one with a
        // right margin too.
        baseNoteButton.setLayoutParams(baseNoteParams);

        ViewGroup.LayoutParams slideParams = slideToggle.getLayoutParams();
        slideParams.height = iconSize;
        slideParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) slideParams).setMargins(margin, 0, 0, 0);
        slideToggle.setLayoutParams(slideParams);

        ViewGroup.LayoutParams chordModeParams = chordModeToggle.getLayoutParams();
        chordModeParams.height = iconSize;
        chordModeParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) chordModeParams).setMargins(margin, 0, 0, 0);
        chordModeToggle.setLayoutParams(chordModeParams);

        ViewGroup.LayoutParams fxParams = fxToggle.getLayoutParams();
        fxParams.height = iconSize;
        fxParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) fxParams).setMargins(margin, 0, 0, 0);
        fxToggle.setLayoutParams(fxParams);

        ViewGroup.LayoutParams metronomeParams = metronomeToggle.getLayoutParams();
        metronomeParams.height = iconSize;
        metronomeParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) metronomeParams).setMargins(margin, 0, 0, 0);
        metronomeToggle.setLayoutParams(metronomeParams);

        ViewGroup.LayoutParams backParams = backButton.getLayoutParams();
        backParams.height = iconSize;
        backParams.width = iconSize;
        ((ViewGroup.MarginLayoutParams) backParams).setMargins(margin, 0, margin, 0);
        backButton.setLayoutParams(backParams);
        firstLayout = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        GestorAnuncios.get().setEligiendoArchivos( false );

        app.setOnMidiListener(this);
        // Engine start, sound pack loading and track effects run in that order on the app's task
        // runner; the engine is started only when it is not already running.
        app.ejecutaTask(
                new Runnable(){
                    public void run() {
                        if (!app.isBassStarted()) {
                            app.inicializaBass();
                        }
                        cargaFuenteToques();
                        if (app.proyecto!=null){
                            if (!app.proyecto.isMuteaFXEnInstrumentos()){
                                app.aplicaEfectosTracks();
                            }
                            else{
                                app.quitaEfectosTracks();
                            }
                        }
                        ClaseUtilidad.Logg("terminado resume");
                    }
                }
        );


        if (!isPremium) {
            if (adBanner!=null){
                adBanner.resume();
            }
        }
        // Recording state is reset on each resume; with ModoToma active a new take may start at
        // once through the record toggle.
        recording = recordingFlag = false;
        recordToggle.setChecked(false);
        //ModoToma: si esta activo, arranca la grabacion de este instrumento
        if (tomaMode != null) tomaMode.arrancaGrabacionSiToca(recordToggle);

    }

    //nota recibida por MIDI: ilumina la cuerda y el traste correspondientes
    @Override
    public void onNoteOn(int ts, int vol) {

        // Maps an incoming MIDI note to a fret index; notes 40..139 pass. Traces: 42 gives 2, 47
        // gives 27, 52 stays 52, 60 gives 80, and animaCuerdaYTraste drops results of 100 or more.
        int off = ts - 40;
        if (off > 99 || off < 0 ) return;
        int ch = ts;
        if (off >= 0 && off < 5) ch = off;
        else if (off >= 5 && off < 10) ch = ts - 20;
        else if (off < 10 || off >= 15) ch = ts + 20;
        final int key = ch;
        // The highlight is applied on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                animaCuerdaYTraste(key);
            }
        });

    }

    public void animaCuerdaAcorde(int tm) {
        // Lights string tm at its chord fret, using fret 0 when there is no chord or the chord
        // mutes that string; string 1 with chord fret 2 lights index 27.
        if ( tm < 0 || tm >= stringCount ) return;
        int fr = 0;
        int [] act = currentChordFrets;
        if ( act != null ) {
        	int d = act[tm];
        	if ( d != -1 ) fr = d;
        }
        int tri = tm * fretsPerString + fr;
        animaCuerdaYTraste( tri );
    }

    public void animaCuerdaYTraste(int tri) {
        // Clears the string's previous playback highlight, lights the new fret and resets its
        // drawn bend, passing -2 instead of -1 as the x value when zonaBendReproduccion is set for
        // that string.
        if ( tri < 0 || tri >= totalKeys ) return;
        int tm = tri / fretsPerString;
        neckState.apagaCuerdaReproduccion( tm );
        neckState.enciendeTrasteReproduccion( tri );
        float bend = neckState.zonaBendReproduccion[tm] ? -2 : -1;
        neckState.ponBend( tm, 0, bend );
        refrescaMastil();
    }

    @Override
    public void onNoteOff(int ts) {
    }

    @Override
    public void onCountInFinished() {
        pianoLayout.setAlpha( 1.0f );
    }

    @Override
    protected void onPause(){
        // Bends are centred and strum notes cut before the engine is shut down on the task runner;
        // a running take is saved or discarded exactly as on stop.
        resetBends();
        if ( strumButtons != null ) {
            strumButtons.corta();
            strumButtons.anotaUso();
        }
        if (recording) {
            recording = false;
            recordToggle.setChecked(false);
            if (app.dimeNumeroTeclasGrabadas() != 0) {
                app.grabaArchivoMidi();
            } else {
                ///si no se pulsaron teclas no graba
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                app.cierraTomaVacia();
                toast.show();
            }

        }
        // The MIDI listener is dropped before the engine is destroyed, so no note callbacks arrive
        // while paused.
        app.setOnMidiListener(null);
        app.ejecutaTask(
                new Runnable(){
                    public void run() {
                        app.destruyeBass();
                    }
                }
        );

        SharedPreferences guardarEstado = getSharedPreferences("PreferenciasBass", 0);
        SharedPreferences.Editor editor = guardarEstado.edit();


        editor.commit();

        recording = false;
        recordingFlag = false;

        if (adBanner!=null){
            adBanner.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The banner is released and the count-in listener cleared only if it still points here.
        if (adBanner != null) {
            adBanner.destroy();
        }
        if ( app.getCountInListener() == this ) app.setCountInListener( null );
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again whenever the window regains focus.
        if (hasFocus) postHideBars();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys re-post the hide and still reach the default handling, so the volume changes
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            postHideBars();

        return super.onKeyDown(keyCode, event);
    }

    private void hideSystemBars() {
        // Edge-to-edge layout is switched on once; the hide call repeats each time since bars
        // revealed by a swipe are only shown transiently.
        if (!barsHidden) {
            barsHidden = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        wic.hide(WindowInsetsCompat.Type.systemBars());
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    //resultados de crear proyecto, multitracks y selector de instrumentos
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == ID_VENTANA_INSTRUMENTOS_BAJO) {
            // -1 is Activity.RESULT_OK; a VIP tap or the custom-dialog flag closes this screen and
            // passes the flag on to its caller.
            if ( resultCode != -1 ) return;
            if ( data.getBooleanExtra( "pulsado_vip", false ) ) {
                Intent devolver = new Intent();
                devolver.putExtra( "pulsado_vip", true );
                setResult( -1, devolver );
                finish();
                overridePendingTransition( 0, 0 );
                return;
            }
            if ( data.getBooleanExtra( ConstantesYBancos.claveDialogoPersonalizado, false ) ) {
                Intent devolver = new Intent();
                devolver.putExtra( "claveDialogoPersonalizado", true );
                setResult( -1, devolver );
                finish();
                overridePendingTransition( 0, 0 );
            }
        }
        else if ((requestCode == ID_CREAR_PISTA_GRABANDO_BAJO)){
            // data is null-checked here; after a project is created, the metronome button appears
            // if the new project uses one.
            if (data!=null){
                Boolean vip = data.getBooleanExtra("pulsado_vip",false);
                if (vip){
                    Intent devolver = new Intent();
                    devolver.putExtra( "pulsado_vip", true );
                    setResult( -1, devolver );
                    finish();
                    overridePendingTransition( 0, 0 );
                    return;

                }
            }

            if (app.isProyectoCargado() && app.proyecto.isMetronomoActivo()) {
                metronomeToggle.setVisibility(View.VISIBLE);
                SharedPreferences preferencias = getSharedPreferences("Preferencias", 0);
                boolean metronomeActivo = preferencias.getBoolean("metronomo_suena",true);
                metronomeToggle.setChecked( metronomeActivo);
            }
        }
        else if ((requestCode == ID_MULTITRACKS_BAJO)){
            // An interstitial is offered on return from multitracks, and another is preloaded when
            // none was shown; FX visibility and state are then resynced from the project.
            if (GestorAnuncios.get().intersticial().muestraSiProcede( this ) == ResultadoIntersticial.SIN_ANUNCIO) {
                GestorAnuncios.get().intersticial().precargaSiNecesario();
            }

            if (!app.seHaActivadoAlgunaVezFx()){
                fxToggle.setVisibility(View.GONE);
            }
            else {
                fxToggle.setVisibility(View.VISIBLE);
            }
            if (app.isProyectoCargado()) {
                fxToggle.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
            }
        }

    }

    public boolean procesaPulsacionBajo(View vista, MotionEvent event) {
        // Events are ignored until computeCells sets layoutReady; chord mode needs only
        // stringCells, scale mode needs keyCells.
        if (!layoutReady) return false;

        int action = event.getActionMasked();
        int pi = event.getActionIndex();

        if ( playMode == chordModeValue ) {
        	if ( stringCells[0] == null ) return true;
        } else if ( keyCells[0] == null ) {
        	return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pidc = event.getPointerId( pi );
                float dx = event.getX( pi );
                float dy = event.getY( pi );
                // dx is in the scrolled neck's coordinates, so subtracting the scroll gives the
                // on-screen x that inSlideZone tests.
                float xAbsolute = dx - scrollView.getScrollX();
                boolean fromSlide = inSlideZone( xAbsolute );

                // si el dedo cae sobre una cuerda desplazada por un bend se asocia a esa cuerda
                int closeString = nearestBentString( dy );
                int fi = dameTeclaEventoResuelta( (int) dx, (int) dy, closeString );

                // No fret resolved: in chord mode a finger on a string is tracked with fret -1 for
                // strumming, and a finger off every string is tracked with string -1 unless it
                // began in the slide zone; in scale mode the touch is not handled.
                if ( fi == -1 ) {
                    int si = playMode == chordModeValue ? dameTeclaEvento( (int) dx, (int) dy, true ) : -1;
                    if ( si == -1 ) {
                        if ( playMode == chordModeValue && !fromSlide ) {
                            activePointers.put( pidc, new ActiveTouch( -1, dy, -1, false ) );
                            return true;
                        }
                        return false;
                    }
                    activePointers.put( pidc, new ActiveTouch( -1, dy, si, fromSlide ) );
                    return true;
                }

                // Scans other fingers on the same string: sPressedBefore is set if any exists, and
                // formerActive is the one on the highest fret.
                int sOccupied = fi / fretsPerString;
                ActiveTouch formerActive = null;
                boolean sPressedBefore = false;
                for ( int k = 0; k < activePointers.size(); k++ ) {
                	ActiveTouch vt = (ActiveTouch) activePointers.valueAt( k );
                	if ( vt.string != sOccupied ) continue;
                	if ( vt.fret != -1 && ( formerActive == null || vt.fret > formerActive.fret ) ) formerActive = vt;
                	sPressedBefore = true;
                }
                ActiveTouch touch = new ActiveTouch( fi, dy, sOccupied, fromSlide );

                // si la cuerda ya estaba tocada, este toque no controla el bend salvo con legato
                touch.canBend = !sPressedBefore;

                // Legato on an already held string: a finger at or below the highest held fret
                // only lights its fret silently; a higher fret sounds and takes the bend control
                // when the string is not bent.
                if (sPressedBefore && app.legatoCuerdasActivo()) {
                	if ( formerActive != null && fi <= formerActive.fret ) {
                		touch.canBend = false;
                		touch.notePlaying = false;
                		activePointers.put( pidc, touch );
                		neckState.enciendeTraste( fi );
                		refrescaMastil();
                		return true;
                	}
                	if ( neckState.bendObjetivo[sOccupied] == 0 ) {
                		// el nuevo toque pasa a controlar el bend de la cuerda
                		for ( int k = 0; k < activePointers.size(); k++ )
                			if ( ((ActiveTouch)activePointers.valueAt(k)).string == sOccupied )
                				((ActiveTouch)activePointers.valueAt(k)).canBend = false;
                		touch.canBend = true;
                	} else touch.canBend = false;
                }
                activePointers.put(pidc, touch);

                boolean smooth = sPressedBefore && app.legatoCuerdasActivo();
                // With legato, notes still sounding on the same string are stopped on both engine
                // and MIDI before the new fret is re-attacked.
                if ( smooth ) {
                	// con legato se apagan las notas que sonaban en la misma cuerda
                	for ( int k = 0; k < activePointers.size(); k++ ) {
                		ActiveTouch vv = (ActiveTouch) activePointers.valueAt( k );
                		if ( vv != touch && vv.string == sOccupied && vv.notePlaying && vv.fret != -1 ) {
                			app.paraNotaCuerda( 3, vv.fret, sOccupied );
                			LibMIDI.getInstance().sendOutputMidiNoteOff( midiNoteForFret( vv.fret ) );
                			vv.notePlaying = false;
                		}
                	}
                }
                neckState.enciendeTraste( fi );
                // The engine gets velocity 100 for a legato re-attack, 127 for a slide-zone touch
                // and 126 otherwise; the MIDI output always sends 127.
                if ( smooth ) app.tocaNotaCuerdaReatacando( 3, fi, sOccupied, 100 );
                else app.tocaNotaCuerda( 3, fi, sOccupied, fromSlide ? 127 : 126 );
                LibMIDI.getInstance().sendOutputMidiNoteOn( midiNoteForFret( fi ), 127 );
                // New bends start at 0 at the finger's x; a finger joining a held string keeps
                // that string's current bend, and keeps its x too unless it owns the bend.
                neckState.ponBend( sOccupied, sPressedBefore ? neckState.bendObjetivo[sOccupied] : 0, sPressedBefore && !touch.canBend ? neckState.bendXs[sOccupied] : dx );
                refrescaMastil();
                return true;
            }
          case MotionEvent.ACTION_MOVE: {
        	   // Every tracked pointer is re-resolved on each move; a finger that started in the
        	   // slide zone is locked to its original string, so only its x picks the fret.
        	   for ( int k = 0; k < event.getPointerCount(); k++ ) {
        		   int pidc3 = event.getPointerId( k );
        		   ActiveTouch old = (ActiveTouch) activePointers.get( pidc3 );
        		   if ( old == null ) continue;
        		   float dx3 = event.getX( k );
        		   float dy3 = event.getY( k );
        		   int dxc = ( int ) dx3;
        		   int dyc = ( int ) dy3;
        		   // un toque empezado en la zona de slide queda atado a su cuerda
        		   int originalString = old.fromSlideZone ? old.string : -1;
        		   int fi3 = dameTeclaEventoResuelta( dxc, dyc, originalString );
        		   // con legato y nota sonando, cerca de la cuerda original se resuelve sobre ella
        		   if ( app.legatoCuerdasActivo() && old.fret != -1 && old.notePlaying ) {
        			   // If the fret is on the same string, or the finger is more than 75% of the
        			   // span from the original string's centre, fi3 stands or falls back to the
        			   // held fret; a nearby finger over another string or over no fret is
        			   // re-resolved on the original string.
        			   boolean otherString = fi3 != -1 && fi3 / fretsPerString != old.string;
        			   if ( ( fi3 != -1 && !otherString ) ||
        					   !( Math.abs( dy3 - stringCenterY( old.string ) ) < getNeckSpan() * 0.75f ) ) {
        				   if ( fi3 == -1 ) fi3 = old.fret;
        			   } else {
        				   fi3 = dameTeclaEventoResuelta( dxc, dyc, old.string );
        				   if ( fi3 == -1 ) fi3 = old.fret;
        			   }
        		   }
        		   // Silent finger: the fret mark follows it along its string, or clears, without
        		   // any sound.
        		   if ( fi3 != old.fret && !old.notePlaying && ( fi3 == -1 || fi3 / fretsPerString == old.string ) ) {
        			   // nota sin sonar: solo se mueve la marca del traste
        			   int previous = old.fret;

        			   if ( previous != -1 ) neckState.apagaTraste( previous );
        			   if ( fi3 != -1 ) neckState.enciendeTraste( fi3 );

        			   old.fret = fi3;
        			   refrescaMastil();
        			   continue;
        		   }
        		   // Legato slide while the engine reports the string silent: the note stops, the
        		   // mark moves and the finger turns silent instead of sounding the new fret.
        		   if ( fi3 != old.fret && old.notePlaying && old.fret != -1 && fi3 != -1 && fi3 / fretsPerString == old.string && app.legatoCuerdasActivo() && !app.cuerdaSuena( old.string ) ) {
        			   app.paraNotaCuerda( 3, old.fret, old.string );
        			   LibMIDI.getInstance().sendOutputMidiNoteOff( midiNoteForFret( old.fret ) );
        			   neckState.apagaTraste( old.fret );
        			   neckState.enciendeTraste( fi3 );
        			   old.fret = fi3;
        			   old.notePlaying = false;
        			   refrescaMastil();
        			   continue;
        		   }
        		   // Fret changed with sound: a legato move on the same string slides from the old
        		   // fret, starting the new note before stopping the old; otherwise the old note
        		   // stops, its bend is centred and the new note is struck fresh.
        		   if ( fi3 != old.fret ) {
        			   old.notePlaying = true;
        			   int slideOldFret = -1;
        			   if ( old.fret != -1 && fi3 != -1 && app.legatoCuerdasActivo() && fi3 / fretsPerString == old.string ) {
        				   slideOldFret = old.fret;
        				   neckState.apagaTraste( slideOldFret );
        			   } else if ( old.fret != -1 ) {
        				   neckState.apagaTraste( old.fret );
        				   app.paraNotaCuerda( 3, old.fret, old.string );
        				   LibMIDI.getInstance().sendOutputMidiNoteOff( midiNoteForFret( old.fret ) );
        				   sendPitchBend( old.string, 64 );
        				   neckState.ponBend( old.string, 0, dx3 );
        			   }
        			   if ( fi3 != -1 ) {
        				   int newString = fi3 / fretsPerString;
        				   neckState.enciendeTraste( fi3 );
        				   if ( slideOldFret != -1 ) app.deslizaNotaCuerda( 3, slideOldFret, fi3, newString, old.fromSlideZone ? 127 : 126 );
        				   else app.tocaNotaCuerda( 3, fi3, newString, old.fromSlideZone ? 127 : 126 );
        				   LibMIDI.getInstance().sendOutputMidiNoteOn( midiNoteForFret( fi3 ), 127 );
        				   if ( slideOldFret != -1 ) {
        					   app.paraNotaCuerda( 3, slideOldFret, old.string );
        					   LibMIDI.getInstance().sendOutputMidiNoteOff( midiNoteForFret( slideOldFret ) );
        				   }
        				   old.fret = fi3;
        				   old.string = newString;
        				   // A legato slide keeps the string's current bend; a freshly struck note
        				   // resets the bend and restarts startY.
        				   if ( slideOldFret != -1 ) {
        					   float bnd = neckState.bendObjetivo[old.string];
        					   neckState.ponBend( old.string, bnd, old.canBend ? dx3 : neckState.bendXs[old.string] );
        				   } else {
        					   old.startY = dy3;
        					   neckState.ponBend( old.string, 0, dx3 );
        				   }
        			   } else {
        				   // Moving off every fret keeps the finger tracked with fret -1 on its
        				   // last string.
        				   old.fret = -1;
        				   old.startY = dy3;
        			   }
        			   refrescaMastil();
        		   } else if ( old.fromSlideZone && old.canBend ) {
        			   if ( Float.isNaN( old.startY ) ) old.startY = dy3;
        			   bendString( old, dx3, dy3 );
        		   }
        	   }
        	   return true;
          }
            case MotionEvent.ACTION_POINTER_UP:{
            	int pidc2 = event.getPointerId( pi );
            	// One finger lifted while others stay down; releasePointer decides what happens to
            	// the rest of its string.
            	releasePointer( pidc2 );
            	return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // All fingers up or gesture cancelled: each tracked finger is released, every
                // string is silenced and its bend centred, and false is returned.
                while (activePointers.size() > 0) {
                    releasePointer(activePointers.keyAt(0));
                }
                if ( strumButtons != null ) strumButtons.corta();
                app.paraTodasNotasCuerdas( stringCount );
                for ( int s = 0; s < stringCount; s++ ) {
                    sendPitchBend( s, 64 );
                    neckState.ponBend( s, 0, neckState.bendXs[s] );
                }
                for ( int i = 0; i < pressedFrets.length; i++ ) pressedFrets[i] = -1;
                refrescaMastil();
                return false;
            default:
                return true;
        }
    }


    private void resetBends(){
        // Without an application object only the views are redrawn.
        if ( !hasProject() ) {refrescaMastil(); return;}
        for (int s = 0; s < stringCount; s++) {
            sendPitchBend(s, 64); //pitch reset
            neckState.ponBend(s, 0, neckState.bendXs[s]);
        }
        refrescaMastil();
    }


    private void releasePointer(int pid) {
        // Unknown pointer ids, such as touches the down handler did not track, are ignored.
        ActiveTouch t = (ActiveTouch) activePointers.get( pid );
        if ( t == null ) return;

        // el dedo restante con el traste mas agudo de la misma cuerda toma el relevo
        ActiveTouch survivor = null;
        // The remaining finger on the same string with the highest fret becomes the survivor; it
        // inherits bend control only if the released finger had it, with startY NaN so the next
        // move measures afresh.
        for ( int k = 0; k < activePointers.size(); k ++ ) {
        	ActiveTouch v = (ActiveTouch) activePointers.valueAt( k );
        	if ( activePointers.keyAt( k ) != pid && v.string == t.string && ( survivor == null || v.fret > survivor.fret ) ) survivor = v;
        }
        if ( survivor != null && t.canBend ) {
        	survivor.canBend = true;
        	survivor.startY = Float.NaN;
        }
        // The bend is centred when the released finger owned it or was alone on its string.
        if ( t.string >= 0 && ( survivor == null || t.canBend ) ) {
            sendPitchBend( t.string, 64 ); //pitch reset
            neckState.ponBend( t.string, 0, neckState.bendXs[t.string] );
        }
        // Legato pull-off: if the released finger was sounding, the survivor was silent and the
        // string still sounds, the survivor's fret is struck at velocity 100.
        if ( survivor != null && t.notePlaying && !survivor.notePlaying && survivor.fret != -1 && app.legatoCuerdasActivo() && app.cuerdaSuena( t.string ) ) {
            app.tocaNotaCuerda( 3, survivor.fret, survivor.string, 100 );
            LibMIDI.getInstance().sendOutputMidiNoteOn( midiNoteForFret( survivor.fret ), 127 );
            survivor.notePlaying = true;
        }
        // The released fret is always unlit, but its note is stopped only if it was still
        // sounding.
        if ( t.fret != -1 ) {
        	neckState.apagaTraste( t.fret );
        	if ( t.notePlaying ) {
        	app.paraNotaCuerda( 3, t.fret, t.string );
        	LibMIDI.getInstance().sendOutputMidiNoteOff( midiNoteForFret( t.fret ) );
        	}
        }
        activePointers.remove( pid );
        refrescaMastil();
    }

    public void refrescaMastil() {
        // Null checks allow calls before initGraphics has created the overlay views.
        if ( stringsView != null ) stringsView.invalidate();
        if ( markersView != null ) markersView.invalidate();
    }

}
