/*
 * Runs the guitar screen: it builds a scrollable fretboard, turns touches on it into notes sent to
 * MyApplication and echoed as MIDI through LibMIDI, and handles the toolbar for recording,
 * instrument, zoom, chords, FX and left-handed layout. Each cell is a keycode, string × 25 + fret,
 * found by hit-testing the Cuadrado grids that calculaCuadrados builds from the laid-out string
 * bands, and touches are ignored until it sets listo. Every finger is tracked in puntosActivos to
 * drive legato, slides and vertical bends. EstadoMastil is the state shared with VistaCuerdas and
 * VistaMarcadores, which redraw whenever refrescaMastil invalidates them.
 */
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

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import lib.batalsoft.libmidi.LibMIDI;

public class Guitar extends AppCompatActivity implements View.OnClickListener, MyApplication.OnCountInListener, MyApplication.OnMidiListener {

    /*
       Esta clase se encarga de gestionar los elementos de control como botones, layouts, etc. La parte
       gráfica de cuerdas, trastes y marcadores la dibujan VistaCuerdas y VistaMarcadores.
     */

    int altoPantalla;
    /**
     * Real display size in pixels, read in onCreate; anchoPantalla sets the bend zones in
     * enZonaBend and the chord button width, and altoPantalla sets the height available to the
     * neck.
     */
    int anchoPantalla;

    /**
     * Frets per string: dividing a keycode by it gives the string and the remainder gives the
     * fret, e.g. keycode 77 is string 3, fret 2.
     */
    public static int numeroTrastes=25;

    /**
     * Launch counter: onResume loads the stored value and adds one, and onPause writes it back to
     * PreferenciasGuitar.
     */
    static int ejecuciones;

    MyHSV scrollMastil;

    NavegadorMastil navegadorMastil;

    ControladorBanner banner;

    LinearLayout columnaIzquierda;
    LinearLayout columnaDerecha;

    /**
     * True between starting and stopping a take; instrument changes and opening tracks are refused
     * while it is set.
     */
    Boolean grabando=false;
    Boolean grabandoAnterior=false;

    MyApplication app;

    FrameLayout contenedorBotonesSuperior;
    RelativeLayout contenedorMastil;

    ToggleButton botonMetronomo;
    ToggleButton botonFx;
    Button botonZoom;
    ToggleButton botonZurdo;
    Button botonPistas;
    ToggleButton botonAcordes;
    ToggleButton botonSlide;

    ToggleButton botonGrabar;
    Button botonVolver;
    Button botonInstrumento;
    Button botonNotaBase;

    int altoReal;
    int anchoReal;

    ImageView fondoImagen;

    static int botonesAcordeTotal =10;

    /**
     * 150 cells, the size of cuadradosTraste; cuadradosCuerda gets 150 / 25 = 6 entries, one per
     * string.
     */
    static int totalCasillas= 25*6; //es lo mismo que trastes*cuerdas

    boolean pausado=false;

    float anchoTraste;

    Animation animTraste1;
    Animation animTraste2;
    Animation animTraste3;
    Animation animTraste4;
    Animation animTraste5;
    Animation animTraste6;

    /**
     * Hit boxes indexed by keycode and filled by calculaCuadrados; entries stay null until the
     * first layout, which is why the touch handler checks index 0 before testing any of them.
     */
    Cuadrado cuadradosTraste[]=new Cuadrado[totalCasillas];
    Cuadrado cuadradosCuerda[]=new Cuadrado[totalCasillas/numeroTrastes];

    int offsetX;
    int offsetY;
    boolean listo=false;
    int altoMastil;
    int anchoMastil;
    int alturaBase;

    LinearLayout contenedorAcordes;

    RasgueoBotones rasgueo;


    /**
     * All -1 at start; ponUltimosInstrumentosMenos1 and ACTION_UP set every entry back to -1, and
     * no code in this class writes any other value.
     */
    int[] dedosAcorde=new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
            -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};

    /**
     * Fret for each of the six strings in the selected chord, -1 for a muted string; chord mode
     * plays string c at keycode c × 25 + notasAcordes[c].
     */
    int[] notasAcordes;

    /**
     * Thirty-six chord labels, three per root, looked up as root × 3 + variant.
     */
    String[] nombresAcordes;

    // Alarma con handler y runnable
    private Handler manejador=new Handler();

    ImageView imagenMastil;

    Boolean esPremium = false;

    /**
     * Shared fretboard state: lit frets, playback highlights and each string's bend offset and X
     * position; the drawing views read it whenever they are invalidated.
     */
    EstadoMastil estadoMastil = new EstadoMastil(6);
    /**
     * Neck image height in pixels, set by situaInstrumentos; espacioCuerdas scales the string
     * spacing from it, so the spacing is 0 until the first layout pass.
     */
    int alturaMastilPx = 0;

    int numeroCuerdas = 6;

    /**
     * Band views, one per string, used as geometry only: calculaCuadrados reads their top and
     * height to place the hit boxes. Index c holds imagenCuerdaN with N = c + 1.
     */
    ImageView imagenesCuerdas[] = new ImageView[6];
    ImageView imagenCuerda1;
    ImageView imagenCuerda2;
    ImageView imagenCuerda3;
    ImageView imagenCuerda4;
    ImageView imagenCuerda5;
    ImageView imagenCuerda6;

    RelativeLayout.LayoutParams paramsCuerda1;
    RelativeLayout.LayoutParams paramsCuerda2;
    RelativeLayout.LayoutParams paramsCuerda3;
    RelativeLayout.LayoutParams paramsCuerda4;
    RelativeLayout.LayoutParams paramsCuerda5;
    RelativeLayout.LayoutParams paramsCuerda6;

    private BitmapDrawable imagenMastilCache; // Caché de la imagen para no recargarla a cada rato
    private int ultimaConfigMastil = -1;     // Control para saber si cambia la configuración

    /**
     * Created only when ModoToma.activo is true in onCreate; onResume uses it to start recording
     * automatically, and stopping a take calls vuelveATracks on it.
     */
    ModoToma modoToma;
    ModoToma indicadorToma;

    /**
     * In free mode, true removes the bend zone from the whole neck; see enZonaBend.
     */
    boolean modoSlide=false;

    ToggleButton telas[] = new ToggleButton[botonesAcordeTotal];


    int indiceAcorde=0;

    int cantidadBotonesAcorde=10;

    int modoTocar=2; // 2 = modo acordes, 0 = modo libre

    /**
     * Number of chord roots; an index sum at or past 12 × 3 = 36 is wrapped back by 36.
     */
    private int numeroAcordes=12;

    /**
     * Selected key, 0..11, taken from the key dialog's position; its labels start at acordeBase ×
     * 3. It is saved as acorde_base, and onCreate defaults it to 3.
     */
    int acordeBase=0;

    VistaCuerdas vistaCuerdas;
    VistaMarcadores vistaMarcadores;

    int contador=0;

    boolean zurdo=false;

    boolean fondoPendiente=true;

    boolean primeraVezSitua=true;

    float escalaMaxima = 1.0f;
    float escalaMinima = 0.35f;

    FrameLayout contenedorInferior;

    MyAnimationController controlAnimacion;
    FrameLayout barraSuperior;
    SombraMastil sombraMastil;

    /**
     * Banner height in pixels from the ad controller; situaInstrumentos subtracts it from the
     * neck's available height.
     */
    int alturaBanner;

    // Mapa de punteros activos en el mástil: traste + dónde cayó el dedo (Y)
    private final SparseArray<PuntoToque> puntosActivos = new SparseArray<>();

    /**
     * Posted by programaOcultaBarras and onKeyDown to hide the system bars again.
     */
    private Runnable ocultarBarrasRunnable = new Runnable() {
        @Override
        public void run() {
            ocultaBarrasSistema();
        }
    };

    private boolean barrasOcultas=false;

    /**
     * Open-string MIDI pitches of standard tuning, lowest string first; notaMidi adds the fret to
     * the pitch for the keycode's string.
     */
    private static final int MIDI_CUERDA_MI2 = 40;
    private static final int MIDI_CUERDA_LA2 = 45;
    private static final int MIDI_CUERDA_RE3 = 50;
    private static final int MIDI_CUERDA_SOL3 = 55;
    private static final int MIDI_CUERDA_SI3 = 59;
    private static final int MIDI_CUERDA_MI4 = 64;

    /**
     * Preferences key for the neck zoom, which the zoom dialog stores as 0.5..1.0 in steps of
     * 0.05.
     */
    private static final String CLAVE_ZOOM = "nivelZoomGuitarra";
    private static final float ZOOM_MIN = 0.5f;

    /**
     * Lights a played cell by keycode. Keycodes at or above 150 are dropped here, and
     * animaCuerdaYTraste also rejects negative ones.
     */
    public void ponImagenTeclaPresionada(int numTecla)
    {
        if (numTecla>=totalCasillas) return;

        int numCuerda = numTecla / numeroTrastes;

        animaCuerdaYTraste(numTecla);
    }

    private void limpiaAnimacion(View v){
        v.clearAnimation();
    }

    /**
     * Runs once from onCreate: builds the ten chord toggle buttons and the strum column, both
     * hidden until chord mode; situaInstrumentos sizes them later.
     */
    void creaBotonesAcorde(){

        contenedorAcordes = new LinearLayout(this);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contenedorAcordes.setLayoutParams(params1);

        contenedorAcordes.setOrientation(LinearLayout.HORIZONTAL);

        columnaDerecha = new LinearLayout(this);
        columnaDerecha.setOrientation(LinearLayout.VERTICAL);

        columnaIzquierda = new LinearLayout(this);
        columnaIzquierda.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams params3 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Every button starts with the same shared params object until situaInstrumentos gives
        // each one its own.
        for (int i=0;i<cantidadBotonesAcorde;i++){
            telas[i]=new ToggleButton(this);
            telas[i].setOnClickListener(this);

            telas[i].setLayoutParams(params3);
            telas[i].setAllCaps(false);

            telas[i].setTextOn("");
            telas[i].setTextOff("");

            telas[i].setBackground(ContextCompat.getDrawable(this,R.drawable.bg_acorde_cielo));

            telas[i].setTextColor(ContextCompat.getColorStateList(this, R.color.texto_acorde_cielo));
            telas[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

            Typeface typeface = ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold);

            telas[i].setTypeface(typeface);

            // Buttons 0..4 go in columnaIzquierda and 5..9 in columnaDerecha; columnaDerecha is
            // added to the row first, so buttons 5..9 end up in the left-hand column on screen.
            if (i<cantidadBotonesAcorde/2) {
                columnaIzquierda.addView(telas[i]);
            }else{
                columnaDerecha.addView(telas[i]);
            }

        }

        contenedorAcordes.addView(columnaDerecha);
        contenedorAcordes.addView(columnaIzquierda);

        contenedorInferior.addView(contenedorAcordes);

        // Hidden at first; calculaCuadrados shows it through muestraBotonesAcorde when the mode is
        // chords.
        contenedorAcordes.setVisibility(View.GONE);

        // The strum helper drives the neck through this callback: it lights or dims a keycode,
        // asks which keycode a strummed string hits in the current chord, and asks for MIDI
        // pitches.
        rasgueo=new RasgueoBotones(this, app, 2, numeroCuerdas, true, new RasgueoBotones.Mastil(){
            @Override public void ilumina(int indGuitarNota, boolean enciende){
                if(enciende) estadoMastil.enciendeTraste(indGuitarNota);
                else         estadoMastil.apagaTraste(indGuitarNota);
                refrescaMastil();
            }
            // Convierte cuerda rasgada (0..numeroCuerdas-1) al keycode del mástil para dibujar el dot
            @Override public int indiceEnAcorde(int cuerda) {
                // Returns -1 before a chord is set, for a string outside the array or for a muted
                // string; otherwise string 2 with chord fret 2 gives keycode 52.
                if (notasAcordes == null || cuerda < 0 || cuerda >= notasAcordes.length) return -1;
                if (notasAcordes[cuerda] == -1) return -1;
                return cuerda * numeroTrastes + notasAcordes[cuerda];
            }

            @Override public int notaMidiExterna(int cuerda) {
                return Guitar.this.notaMidi(cuerda);
            }
        });
        // The strum column sits in the same bottom frame and is shown and hidden together with the
        // chord buttons.
        contenedorInferior.addView(rasgueo.columna);
        rasgueo.columna.setVisibility(View.GONE);
    }

    // Convierte el keycode del mástil (cuerda*25 + traste) a nota MIDI
    private int notaMidi(int indice) {
        // Worked case: keycode 77 splits into string 3 and fret 2, giving 55 + 2 = 57. Any string
        // past 5 gives 0.
        int tecla  = indice % 25;
        int cuerda = indice / 25;
        switch (cuerda) {
            case 0:
                return MIDI_CUERDA_MI2 + tecla;
            case 1:
                return MIDI_CUERDA_LA2 + tecla;
            case 2:
                return MIDI_CUERDA_RE3 + tecla;
            case 3:
                return MIDI_CUERDA_SOL3 + tecla;
            case 4:
                return MIDI_CUERDA_SI3 + tecla;
            case 5:
                return MIDI_CUERDA_MI4 + tecla;
            default: return 0;
        }
    }

    /**
     * Loads the instrument on a new thread through CargaInstrumentoGuitarra, so the UI thread is
     * not blocked; each call starts its own thread.
     */
    void cargaInstrumento(int tipo_instrumento, boolean conVentana)
    {
        Thread t = new Thread (new CargaInstrumentoGuitarra(this,tipo_instrumento,conVentana));
        t.start();
    }

    /**
     * True once onCreate has fetched the application object.
     */
    private boolean estaInicializado() {
        return app != null;
    }

    /**
     * Sends the centre value 64 to every string's channel and to the MIDI output, then clears each
     * drawn bend while keeping its X and redraws, so no string is left bent after a pause.
     */
    private void reseteaBends(){
        if (estaInicializado()) {
            for (int i = 0; i < numeroCuerdas; i++) {
                aplicaBend(i, 64);
                estadoMastil.ponBend(i, 0f, estadoMastil.bendXs[i]);
            }
        }
        refrescaMastil();
    }

    /**
     * Applies a bend to string cuerda in the app's audio and to MIDI output channel 0; 64 means no
     * bend, and doblaCuerda sends values up to 127.
     */
    private void aplicaBend(int cuerda, int valor) {
        app.cambiaPitchCanal(cuerda, 0, valor);
        LibMIDI.getInstance().sendOutputMidiPitchBend(0, valor);
    }

    // Zona de la pantalla donde el toque permite estirar la cuerda
    private boolean enZonaBend(float x) {
        // x is in screen coordinates. Free mode makes the whole neck a bend zone unless slide mode
        // is on. Chord mode uses the outer quarter of the screen: on a 2000 px wide screen that is
        // x ≥ 1500 right-handed or x ≤ 500 left-handed.
        if (modoTocar != 2) {
            return !modoSlide;
        }
        if (zurdo) {
            return x <= anchoPantalla * 0.25f;
        }
        return x >= anchoPantalla * 0.75f;
    }

    @Override
    protected void onPause() {
        // Order matters. Bends and strumming stop first, then an open take is closed, saved as
        // MIDI or discarded when empty, then MIDI input is detached and destruyeBass is queued.
        reseteaBends();
        if (rasgueo != null) {
            rasgueo.corta();
            rasgueo.anotaUso();
        }
        if (grabando.booleanValue()==true)
        {
            grabando=false;
            botonGrabar.setChecked(false);

            if (app.dimeNumeroTeclasGrabadas()!=0)
            {
                app.grabaArchivoMidi();
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(),R.string.no_sound,Toast.LENGTH_SHORT);
                app.cierraTomaVacia();
                toast.show();
            }
        }
        ClaseUtilidad.Logg("pause app");

        app.setOnMidiListener(null);

        // Queued through app.ejecutaTask, the same runner onResume uses to call inicializaBass
        // when isBassStarted is false.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                app.destruyeBass();
            }
        });


        pausado=true;

        // Stores the launch counter; commit writes synchronously, unlike the apply calls used
        // elsewhere.
        SharedPreferences prefs = getSharedPreferences("PreferenciasGuitar",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ejecuciones", ejecuciones);
        editor.commit();

        grabandoAnterior= grabando =false;

        if (banner!=null) banner.pause();
        super.onPause();
    }

	
	@Override
	protected void onDestroy(){
        if(banner!=null) banner.destroy();

        // Clears the count-in listener only if it still points here, so a newer screen that
        // registered itself is not unhooked.
        if (app.getCountInListener() == this) {
            app.setCountInListener(null);
        }
        
		super.onDestroy();
	}
	
	
	public void animaCuerdaYTraste(int indiceKeycode)
	{
        // Playback highlight for one keycode. A string shows only one played fret at a time, so
        // its previous playback fret is cleared first. The bend goes back to zero, with X set to
        // −2 when the string's zonaBendReproduccion flag is set and −1 otherwise.
        if (indiceKeycode < 0 || indiceKeycode >= totalCasillas) return;
        int cuerda = indiceKeycode / numeroTrastes;

        estadoMastil.apagaCuerdaReproduccion(cuerda);
        estadoMastil.enciendeTrasteReproduccion(indiceKeycode);
        boolean zonaBend = estadoMastil.zonaBendReproduccion[cuerda];
        estadoMastil.ponBend(cuerda, 0f, zonaBend ? -2f : -1f);
        refrescaMastil();
	}
	
	public void animaCuerdaAcorde(int numCuerda)
	{
        if (numCuerda < 0 || numCuerda >= numeroCuerdas) return;
        // A muted string, or no chord, falls back to fret 0, so the open string is highlighted;
        // string 4 with chord fret 3 lights keycode 103.
        int trasteAcorde = (notasAcordes != null && notasAcordes[numCuerda] != -1)
                ? notasAcordes[numCuerda] : 0;
        animaCuerdaYTraste(numCuerda * numeroTrastes + trasteAcorde);
	}
	
	public void avisaNoCambiarMientrasRec()
	{
		Toast toast = Toast.makeText(getApplicationContext(), R.string.wait_stop_recording, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	void ocultaBarras()
	{
		ocultaBarrasSistema();
	}

    @Override
    public void onNoteOn(int midiNote, int velocity) {
        // Maps incoming MIDI 40..139 onto the neck. Notes 40..63 use frets 0..4 of strings 0 to 4
        // (frets 0..3 on string 3), and string 5 takes everything from 64 up. For example 57 gives
        // index 17 and keycode 57 + 20 = 77, which is string 3, fret 2, whose pitch is 57 again.
        int teclaIndex = midiNote - 40;
        if (teclaIndex > 99 || teclaIndex < 0) return; // Fuera del rango de la guitarra

        // Reparte las notas entrantes entre las cuerdas del mástil
        int keycode = midiNote;
        if (teclaIndex < 5) {
            keycode = teclaIndex;
        } else if (teclaIndex < 10) {
            keycode = midiNote - 20;
        } else if (teclaIndex >= 15 && teclaIndex < 19) {
            keycode = midiNote + 20;
        } else if (teclaIndex >= 19 && teclaIndex < 24) {
            keycode = midiNote + 41;
        } else if (teclaIndex >= 24) {
            keycode = midiNote + 61;
        }

        final int tecla = keycode;
        // The highlight touches views, so it is posted to the UI thread rather than run in the
        // MIDI callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animaCuerdaYTraste(tecla);
            }
        });
    }

    @Override
    public void onNoteOff(int midiNote) {
    }


    @Override
    public void onCountInFinished() {
        // El conteo terminó, quitamos el fantasma y permitimos tocar
        contenedorMastil.setAlpha(1.0f);
    }

    /**
     * Returns early until inicializaGraficos has created the neck image. It then reloads the
     * left-handed flag and, on the UI thread, sets the background and renders the neck with a
     * forced reload. Running out of memory on the background only logs, and the neck is still
     * drawn.
     */
    public void cargaImagenesSoloEscalas()
    {
        ClaseUtilidad.Logg("inicia fondo pantalla");

        if (imagenMastil == null || fondoImagen == null) {
            return;
        }

        zurdo = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("modoZurdoGuitarra", false);

        ClaseUtilidad.Logg("continua fondo pantalla");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    fondoImagen.setImageResource(R.drawable.fondo_overdrive);
                } catch (OutOfMemoryError e) {
                    ClaseUtilidad.Logg("cargaImagenesSoloEscalas: sin memoria para el fondo");
                }

                actualizaImagenMastil( true);

                fondoPendiente = false;

            }
        });

    }

    /**
     * Renders again only when the cache is empty, its bitmap was recycled or the config number
     * changed. Left-handed with a forced reload gives 1 | 2 = 3; a later call without forcing
     * gives 1, so it renders again.
     */
    private void actualizaImagenMastil(boolean forzarRecarga) {
        if (imagenMastil == null) return;

        // Comprimimos el estado en un solo número
        // bit 0: zurdo, bit 1: valor del parámetro
        int configActual = (zurdo ? 1 : 0) | (forzarRecarga ? 2 : 0);

        try {

            if (imagenMastilCache == null ||
                    imagenMastilCache.getBitmap().isRecycled() ||
                    ultimaConfigMastil != configActual) {

                imagenMastilCache = new BitmapDrawable(getResources(),
                        BandRenderer.renderForLayout(BandRenderer.alternateLayout, zurdo, forzarRecarga));

                ultimaConfigMastil = configActual;
            }

            imagenMastil.setImageDrawable(imagenMastilCache);

        } catch (OutOfMemoryError e) {
            ClaseUtilidad.Logg("ponMastil: sin memoria para el mastil");
            return;
        }

        // The shadow copies the silhouette of the cached drawable; this is skipped when rendering
        // ran out of memory, because of the early return above.
        if (sombraMastil != null) {
            sombraMastil.tomaSiluetaDe(imagenMastilCache);
        }
    }

    /**
     * Loads the sound pack stored under pack_guardado_guitarra, 0 by default, as instrument type
     * 2; it runs inside the task that onResume queues.
     */
    private void cargaFuenteToques() {
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        int mParampackid = prefs.getInt("pack_guardado_guitarra", 0);
        app.cargaFuenteToques(2, mParampackid, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the end of the count-in while visible; onStop and onDestroy remove the
        // listener only if it is still this activity.
        app.setCountInListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // La actividad ya no es visible, dejamos de escuchar
        if (app.getCountInListener() == this) {
            app.setCountInListener(null);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog, can bring the system bars back, so hiding
        // is queued again.
        if (hasFocus) {
            programaOcultaBarras();
        }
    }

    /**
     * Pulses alpha between 1 and valorFlasheoMinimo every 500 ms, reversing each cycle with no
     * end; it lasts until limpiaAnimacion clears it when the take stops.
     */
    private void parpadea(View v) {
        Animation anim = new AlphaAnimation(1.0f, ConstantesYBancos.valorFlasheoMinimo);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);

        v.startAnimation(anim);
    }



    /**
     * Called by cambiaModo before each mode switch.
     */
    public void ponUltimosInstrumentosMenos1(){
        for (int i=0;i<dedosAcorde.length;i++){
            dedosAcorde[i]=-1;
        }
    }


    void cargaNombresAcordes(){

        // Filled once in onCreate. Index root × 3 + n, where n is 0 for the plain name, 1 with the
        // acorde_menor suffix and 2 with acorde_dism. Roots run in the order of the notaMi,
        // notaFa, notaSostFa, … notaSostRe resources.
        nombresAcordes=new String[36];

        nombresAcordes[0]=getResources().getString(R.string.notaMi);
        nombresAcordes[1]=getResources().getString(R.string.notaMi)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[2]=getResources().getString(R.string.notaMi)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[3]=getResources().getString(R.string.notaFa);
        nombresAcordes[4]=getResources().getString(R.string.notaFa)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[5]=getResources().getString(R.string.notaFa)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[6]=getResources().getString(R.string.notaSostFa);
        nombresAcordes[7]=getResources().getString(R.string.notaSostFa)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[8]=getResources().getString(R.string.notaSostFa)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[9]=getResources().getString(R.string.notaSol);
        nombresAcordes[10]=getResources().getString(R.string.notaSol)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[11]=getResources().getString(R.string.notaSol)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[12]=getResources().getString(R.string.notaSostSol);
        nombresAcordes[13]=getResources().getString(R.string.notaSostSol)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[14]=getResources().getString(R.string.notaSostSol)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[15]=getResources().getString(R.string.notaLa);
        nombresAcordes[16]=getResources().getString(R.string.notaLa)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[17]=getResources().getString(R.string.notaLa)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[18]=getResources().getString(R.string.notaSostLa);
        nombresAcordes[19]=getResources().getString(R.string.notaSostLa)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[20]=getResources().getString(R.string.notaSostLa)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[21]=getResources().getString(R.string.notaSi);
        nombresAcordes[22]=getResources().getString(R.string.notaSi)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[23]=getResources().getString(R.string.notaSi)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[24]=getResources().getString(R.string.notaDo);
        nombresAcordes[25]=getResources().getString(R.string.notaDo)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[26]=getResources().getString(R.string.notaDo)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[27]=getResources().getString(R.string.notaSostDo);
        nombresAcordes[28]=getResources().getString(R.string.notaSostDo)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[29]=getResources().getString(R.string.notaSostDo)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[30]=getResources().getString(R.string.notaRe);
        nombresAcordes[31]=getResources().getString(R.string.notaRe)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[32]=getResources().getString(R.string.notaRe)+getResources().getString(R.string.acorde_dism);

        nombresAcordes[33]=getResources().getString(R.string.notaSostRe);
        nombresAcordes[34]=getResources().getString(R.string.notaSostRe)+getResources().getString(R.string.acorde_menor);
        nombresAcordes[35]=getResources().getString(R.string.notaSostRe)+getResources().getString(R.string.acorde_dism);

    }

    /**
     * Passes the current chord frets to VistaCuerdas so it can draw the chord shape; does nothing
     * before that view exists.
     */
    public void compruebaVisibilidadAcorde(){
        if (vistaCuerdas != null) {
            vistaCuerdas.ponNotasAcordeActual(notasAcordes); // array de 6 semitonos
        }
    }

    /**
     * Shows the chord buttons and the strum column, and recomputes notasAcordes from indiceAcorde
     * and acordeBase.
     */
    void muestraBotonesAcorde(){
        contenedorAcordes.setVisibility(View.VISIBLE);
        if (rasgueo != null) rasgueo.muestra(true);
        notasAcordes = dameAcordeCuerdas(indiceAcorde);
    }

    void ocultaBotonesAcorde(){
        contenedorAcordes.setVisibility(View.GONE);
        if (rasgueo != null) rasgueo.muestra(false);
    }

    /**
     * Linear hit test that returns the first match. Over the fret boxes it returns a keycode
     * 0..149; with porCuerda set it returns a string 0..5 from the full-width string boxes. It
     * returns -1 when no box contains the point, and needs calculaCuadrados to have filled the
     * arrays.
     */
    public int dameTeclaEvento(int e, int seg, boolean porCuerda){
        if(!porCuerda){
            for(int i = 0; i < totalCasillas; i++)
                if(cuadradosTraste[i].puntoDentroCuadrado(e, seg)) return i;
        } else {
            for(int i = 0; i < numeroCuerdas; i++)
                if(cuadradosCuerda[i].puntoDentroCuadrado(e, seg)) return i;
        }
        return -1;
    }

    /**
     * Resolves a touch to a keycode for the current mode. Chord mode ignores the horizontal
     * position: it finds the string, or takes cuerdaForzada, and returns that string's chord fret.
     * For example string 1 with chord fret 3 gives 28; a muted string, or no chord yet, gives -1.
     */
    public int dameTeclaEventoResuelta(int e, int seg, int cuerdaForzada) {
        if (modoTocar == 2) {
            if (notasAcordes == null) return -1;
            int c = cuerdaForzada >= 0 ? cuerdaForzada : dameTeclaEvento(e, seg, true);
            if (c < 0 || c >= notasAcordes.length) return -1;
            if (notasAcordes[c] == -1) return -1;  // cuerda muda
            return c * numeroTrastes + notasAcordes[c];
        }
        // Modo libre
        if (cuerdaForzada >= 0) {
            // Buscar solo en las celdas de esta cuerda
            int base = cuerdaForzada * numeroTrastes;
            // With a forced string, only the horizontal coordinate e is tested against that
            // string's 25 boxes, so a finger that drifts vertically while bending still resolves
            // on its own string.
            for (int i = base; i < base + numeroTrastes; i++) {
                if (cuadradosTraste[i] != null
                        && e > cuadradosTraste[i].a
                        && e < cuadradosTraste[i].a + cuadradosTraste[i].c) {
                    return i;
                }
            }
            return -1;
        }
        // No forced string: a full two-axis hit test over all 150 boxes.
        return dameTeclaEvento(e, seg, false);
    }


    // ==================================================================
    // ESTADO DE TOQUE: traste actual + y al pulsar (para deteccion bend)
    // ==================================================================
    private static class PuntoToque {

        boolean bendLibre = true; // este dedo controla el bend de su cuerda
        boolean sonando = true;   // la nota de este dedo está sonando
        int traste; // -1 = fuera
        float posY; // Y donde el dedo toco el traste
        int cuerda; // cuerda sobre la que cae este dedo
        boolean fuerte; // el toque cayó en la zona de bend

        /**
         * A new point starts out sounding and owning its string's bend; the touch handler clears
         * either flag for an extra finger on an occupied string. traste holds a keycode, not a
         * bare fret.
         */
        PuntoToque(int t, float y, int c, boolean f) {
            traste = t;
            posY = y;
            cuerda = c;
            fuerte = f;
        }

    }

    // Al soltar un puntero: limpia su estado
    private void liberarYSuena(int pointerId) {
        // Releases one pointer and hands its string over to any finger still on it. Among the
        // other fingers on the same string, the one with the highest keycode becomes otraCuerda.
        PuntoToque p = puntosActivos.get(pointerId);
        if (p == null) return;

        // Dedo que queda en la misma cuerda con el traste más alto
        PuntoToque otraCuerda = null;
        for (int i = 0; i < puntosActivos.size(); i++) {
            PuntoToque q = puntosActivos.valueAt(i);
            if (puntosActivos.keyAt(i) != pointerId && q.cuerda == p.cuerda
                    && (otraCuerda == null || q.traste > otraCuerda.traste)) {
                otraCuerda = q;
            }
        }

        // If the released finger owned the bend, the remaining one takes it over. Its posY becomes
        // NaN, so the next move re-anchors there instead of jumping by the old offset.
        if (otraCuerda != null && p.bendLibre) {
            otraCuerda.bendLibre = true;
            otraCuerda.posY = Float.NaN;
        }

        if (p.cuerda >= 0) {
            // The bend is reset when no finger stays on the string or when the released finger
            // owned it; if a finger that did not own the bend lifts, the owner's bend is left as
            // it is.
            if (otraCuerda == null || p.bendLibre) {
                aplicaBend(p.cuerda, 64);
                estadoMastil.ponBend(p.cuerda, 0f, estadoMastil.bendXs[p.cuerda]);
            }
        }

        // Con legato, el dedo que queda vuelve a sonar si su nota no sonaba
        if (otraCuerda != null && p.sonando && !otraCuerda.sonando && otraCuerda.traste != -1
                && app.legatoCuerdasActivo() && app.cuerdaSuena(p.cuerda)) {
            // With legato on, if the released finger was sounding and the string still rings, the
            // lower fret that was only marked starts sounding at velocity 100.
            app.tocaNotaCuerda(2, otraCuerda.traste, otraCuerda.cuerda, 100);
            LibMIDI.getInstance().sendOutputMidiNoteOn(notaMidi(otraCuerda.traste), 127);
            otraCuerda.sonando = true;
        }

        // The released cell is unlit in every case, but its note is stopped only if it was
        // sounding, since marked-only notes were never started.
        if (p.traste != -1) {
            estadoMastil.apagaTraste(p.traste);
            if (p.sonando) {
                app.paraNotaCuerda(2, p.traste, p.cuerda);
                LibMIDI.getInstance().sendOutputMidiNoteOff(notaMidi(p.traste));
            }
        }

        // The key is removed last; ACTION_UP relies on this, because it keeps releasing keyAt(0)
        // until the map is empty.
        puntosActivos.remove(pointerId);
        refrescaMastil();
    }

    /**
     * Returns a string's centre line as b + d / 2 of its box. Free mode uses the first fret box,
     * falling back to the string box; chord mode uses the string box. An invalid string or a
     * missing box gives −100000, far from any touch.
     */
    private float centroYCuerda(int cuerda) {
        float cy = -100000f;
        if (cuerda >= 0 && cuerda < numeroCuerdas) {
            Cuadrado cq;
            if (modoTocar != 2) {
                cq = cuadradosTraste[cuerda * numeroTrastes] != null
                        ? cuadradosTraste[cuerda * numeroTrastes]
                        : cuadradosCuerda[cuerda];
            } else {
                cq = cuadradosCuerda[cuerda];
            }
            if (cq == null) return -100000f;
            cy = cq.b + cq.d / 2.0f;
        }
        return cy;
    }

    // Espacio vertical entre cuerdas consecutivas en píxeles
    private float espacioCuerdas() {
        // Gap between the first two string positions from VistaCuerdas, times the neck height;
        // e.g. 0.1 × 400 px = 40 px. The dead zone, the bend caps and the snap distances all scale
        // from it.
        float[] pct = VistaCuerdas.damePorcentajes(0);
        return alturaMastilPx * (pct[1] - pct[0]);
    }

    private int cuerdaMasCercana(float y) {
        // Finds the bent string whose displaced line lies nearest y, within half a string gap;
        // only fingers that own the bend on a bent string count. With a 40 px gap, a string
        // centred at 200 and bent by +15 matches a touch at y 205, since 10 < 20. Otherwise it
        // returns -1 and the touch resolves normally.
        float umbral = espacioCuerdas() * 0.5f;
        float mejorDist = umbral;
        int mejorCuerda = -1;
        for (int i = 0; i < puntosActivos.size(); i++) {
            PuntoToque p = puntosActivos.valueAt(i);
            int c = p.cuerda;
            if (c < 0 || !p.bendLibre) continue;
            float bendY = estadoMastil.bendObjetivo[c];
            if (bendY == 0f) continue;
            float dist = Math.abs(y - (centroYCuerda(c) + bendY));
            if (dist < mejorDist) {
                mejorDist = dist;
                mejorCuerda = p.cuerda;
            }
        }
        return mejorCuerda;
    }

    // ==================================================================
    // DOBLE DE CUERDA: desplazamiento vertical desde donde el dedo cayó,
    // con zona muerta y límites por cuerda.
    // ==================================================================
    private void doblaCuerda(PuntoToque p, float bendX, float y) {
        // Worked case, a middle string with a 100 px gap: the dead zone is 15, so dy 55 becomes
        // 40. Scaled by 0.45 that is 18, inside ±75, so the pitch is 18 / 75 × 63 + 64 = 79. Pulls
        // inside the dead zone return the pitch to 64.
        float dy  = y - p.posY;
        float esp = espacioCuerdas();
        float zonaMuerta = esp * 0.15f;

        if (Math.abs(dy) <= zonaMuerta) {
            aplicaBend(p.cuerda, 64);
            estadoMastil.ponBend(p.cuerda, 0f, bendX);
            refrescaMastil();
            return;
        }

        float dyEfectivo = dy > 0 ? dy - zonaMuerta : dy + zonaMuerta;
        float escala     = 0.45f;

        float bendMaxTecho = esp * 0.75f;
        boolean esPrima  = (p.cuerda == numeroCuerdas - 1);
        boolean esGruesa = (p.cuerda == 0);

        // Direction limits: the highest-index string can move only 15% of a gap toward negative y,
        // and string 0 only 25% toward positive y. The other strings get ±75%.
        float techoGrave   = esPrima  ? -esp * 0.15f :  -bendMaxTecho;
        float techoAgudo = esGruesa ?  esp * 0.25f :  bendMaxTecho;

        float bendY = dyEfectivo * escala;
        bendY = Math.max(techoGrave, Math.min(techoAgudo, bendY));

        // The pitch uses the absolute offset, so a bend in either direction raises the value from
        // 64, up to 127 at the 75% cap.
        int pitchValue = (int)(Math.abs(bendY) / bendMaxTecho * 63 + 64);
        aplicaBend(p.cuerda, pitchValue);

        estadoMastil.ponBend(p.cuerda, bendY, bendX);
        refrescaMastil();
    }



    /**
     * Touch handler for the neck container; it does nothing until listo is set. It returns true to
     * keep the gesture, and false for ACTION_UP and CANCEL, for a DOWN that lands on nothing
     * usable, and in free mode before the boxes exist.
     */
    public boolean procesaPulsacionGuitarra(View v, MotionEvent e){
        if(!listo) return false;

        int    actionMasked = e.getActionMasked();
        int    actionIndex  = e.getActionIndex();

        // Chord mode needs only the string boxes and free mode the fret boxes; index 0 being null
        // means calculaCuadrados has not run yet.
        if(modoTocar == 2){
            if(cuadradosCuerda[0]==null) { return true; }
        } else {
            if(cuadradosTraste[0]==null) return false;
        }

        switch(actionMasked){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int    pointerId = e.getPointerId(actionIndex);
                float x       = e.getX(actionIndex);
                float y       = e.getY(actionIndex);
                boolean fuerte = enZonaBend(x - scrollMastil.getScrollX()); // compensa el scroll horizontal
                int    cuerdaHint = cuerdaMasCercana(y); // -1 si no hay bends activos cerca
                // x and y are in neck content coordinates; the hint steers a touch near a bent
                // string's displaced line onto that string.
                int    tecla      = dameTeclaEventoResuelta((int) x, (int) y, cuerdaHint);

                if(tecla != -1) {
                    // tecla ÷ 25 gives the string; in chord mode tecla is already that string's
                    // chord fret.
                    int cuerda = tecla / numeroTrastes;

                    // ¿Ya hay algún dedo en esta cuerda?
                    boolean yaOcupada = false;
                    // Dedo de la cuerda con el traste más alto
                    PuntoToque ultimoDedoCuerda = null;
                    // Keycodes on one string sort the same way as their frets, so comparing them
                    // finds the highest fret; fingers with no fret (-1) mark the string as
                    // occupied but are never chosen.
                    for (int i = 0; i < puntosActivos.size(); i++) {
                        PuntoToque d = puntosActivos.valueAt(i);
                        if (d.cuerda == cuerda) {
                            if (d.traste != -1 && (ultimoDedoCuerda == null || d.traste > ultimoDedoCuerda.traste))
                                ultimoDedoCuerda = d;
                            yaOcupada = true;
                        }
                    }

                    PuntoToque nuevoPunto = new PuntoToque(tecla, y, cuerda, fuerte);
                    // A finger that joins an occupied string does not own the bend by default.
                    nuevoPunto.bendLibre = !yaOcupada;

                    // Legato rules for a second finger on a string. A fret at or below the highest
                    // one held is only lit: keycode 30 under a held 33 stays silent. A higher fret
                    // takes over the bend if the string is not bent.
                    if (yaOcupada && app.legatoCuerdasActivo()) {
                        // Traste nuevo igual o más bajo que el anterior: solo se marca, sin sonar
                        if (ultimoDedoCuerda != null && tecla <= ultimoDedoCuerda.traste) {
                            nuevoPunto.bendLibre = false;
                            nuevoPunto.sonando = false;

                            puntosActivos.put(pointerId, nuevoPunto);
                            estadoMastil.enciendeTraste(tecla);
                            refrescaMastil();
                            return true;
                        }
                        if (estadoMastil.bendObjetivo[cuerda] == 0f) {
                            // Sin bend en la cuerda: el nuevo dedo pasa a controlar el bend
                            for (int i = 0; i < puntosActivos.size(); i++) {
                                if (puntosActivos.valueAt(i).cuerda == cuerda) {
                                    puntosActivos.valueAt(i).bendLibre = false;
                                }
                            }
                            nuevoPunto.bendLibre = true;
                        } else {
                            nuevoPunto.bendLibre = false;
                        }
                    }

                    puntosActivos.put(pointerId, nuevoPunto);

                    // esSlide chooses tocaNotaCuerdaReatacando instead of tocaNotaCuerda below,
                    // after the other sounding notes on the string are stopped.
                    boolean esSlide = yaOcupada && app.legatoCuerdasActivo();

                    // Con legato se callan las notas que sonaban en esa cuerda
                    if (esSlide) {
                        for (int i = 0; i < puntosActivos.size(); i++) {
                            PuntoToque d = puntosActivos.valueAt(i);
                            if (d != nuevoPunto && d.cuerda == cuerda && d.sonando && d.traste != -1) {
                                app.paraNotaCuerda(2, d.traste, cuerda);
                                LibMIDI.getInstance().sendOutputMidiNoteOff(notaMidi(d.traste));
                                d.sonando = false;
                            }
                        }
                    }

                    estadoMastil.enciendeTraste(tecla);
                    if (esSlide) {
                        app.tocaNotaCuerdaReatacando(2, tecla, cuerda, 100);
                    } else {
                        // Velocity is 127 for a touch in the bend zone and 126 elsewhere; the MIDI
                        // echo always uses 127.
                        app.tocaNotaCuerda(2, tecla, cuerda, fuerte ? 127 : 126);
                    }
                    LibMIDI.getInstance().sendOutputMidiNoteOn(notaMidi(tecla), 127);

                    // An occupied string keeps its current bend target. X moves to this finger
                    // only if it owns the bend; otherwise the owner's X stays.
                    estadoMastil.ponBend(cuerda,
                        yaOcupada ? estadoMastil.bendObjetivo[cuerda] : 0f,
                        (yaOcupada && !nuevoPunto.bendLibre) ? estadoMastil.bendXs[cuerda] : x);

                    refrescaMastil();
                    return true;

                } else {
                    // Sin traste válido: solo en modo acordes registramos el punto
                    int cuerdaFondo = modoTocar == 2 ? dameTeclaEvento((int) x, (int) y, true) : -1;
                    // In chord mode a touch on a muted string is kept as a silent point on that
                    // string, and a touch off every string outside the bend zone is kept with
                    // string -1, so later moves can pick up a note.
                    if (cuerdaFondo != -1) {
                        PuntoToque nuevoPunto = new PuntoToque(-1, y, cuerdaFondo, fuerte);
                        puntosActivos.put(pointerId, nuevoPunto);
                        return true;
                    }
                    if (modoTocar == 2 && !fuerte) {
                        PuntoToque nuevoPunto = new PuntoToque(-1, y, -1, false);
                        puntosActivos.put(pointerId, nuevoPunto);
                        return true;
                    }
                    // Anything else is not consumed.
                    return false;
                }
            }

            case MotionEvent.ACTION_MOVE: {
                // Every tracked pointer is resolved again on each move; pointers missing from
                // puntosActivos, rejected on DOWN, are skipped.
                for(int idx = 0; idx < e.getPointerCount(); idx++) {
                    int mpid = e.getPointerId(idx);
                    PuntoToque pTocado = puntosActivos.get(mpid);
                    if(pTocado == null) continue;

                    float xMov = e.getX(idx);
                    float yMov = e.getY(idx);

                    int ix = (int) xMov, iy = (int) yMov;
                    // A finger that went down in the bend zone is pinned to its string, so
                    // vertical motion bends it instead of changing string; other fingers may cross
                    // strings.
                    int cuerdaMov = pTocado.fuerte ? pTocado.cuerda : -1;
                    int cuerdaRaw = dameTeclaEventoResuelta(ix, iy, cuerdaMov);

                    // Con legato y nota sonando, el dedo cerca de su cuerda sigue amarrado a ella
                    if (app.legatoCuerdasActivo() && pTocado.traste != -1 && pTocado.sonando) {
                        // Legato snap: a sounding finger that now resolves to nothing or to
                        // another string, but is within 0.75 of a gap from its own string's
                        // centre, is resolved again on its own string. If that also fails, it
                        // keeps its keycode.
                        boolean esBendPuesto = cuerdaRaw != -1
                                && cuerdaRaw / numeroTrastes != pTocado.cuerda;
                        if ((cuerdaRaw == -1 || esBendPuesto)
                                && Math.abs(yMov - centroYCuerda(pTocado.cuerda)) < espacioCuerdas() * 0.75f) {
                            cuerdaRaw = dameTeclaEventoResuelta(ix, iy, pTocado.cuerda);
                        }
                        if (cuerdaRaw == -1) {
                            cuerdaRaw = pTocado.traste;
                        }
                    }

                    // Four outcomes are tried in order: move the light of a silent mark, silence a
                    // note whose string has stopped ringing, change the sounding note, or bend in
                    // place.
                    int trasteAnterior = pTocado.traste;
                    if (cuerdaRaw != trasteAnterior && !pTocado.sonando
                            && (cuerdaRaw == -1 || cuerdaRaw / numeroTrastes == pTocado.cuerda)) {
                        // Nota marcada sin sonar: solo se mueve la marca
                        if (trasteAnterior != -1) estadoMastil.apagaTraste(trasteAnterior);
                        if (cuerdaRaw != -1) estadoMastil.enciendeTraste(cuerdaRaw);
                        pTocado.traste = cuerdaRaw;
                        refrescaMastil();
                    } else if (cuerdaRaw != trasteAnterior && pTocado.sonando && trasteAnterior != -1
                            && cuerdaRaw != -1 && cuerdaRaw / numeroTrastes == pTocado.cuerda
                            && app.legatoCuerdasActivo() && !app.cuerdaSuena(pTocado.cuerda)) {
                        // La cuerda ya no suena: se calla la nota y queda solo la marca
                        app.paraNotaCuerda(2, pTocado.traste, pTocado.cuerda);
                        LibMIDI.getInstance().sendOutputMidiNoteOff(notaMidi(pTocado.traste));
                        estadoMastil.apagaTraste(pTocado.traste);
                        estadoMastil.enciendeTraste(cuerdaRaw);
                        pTocado.traste = cuerdaRaw;
                        pTocado.sonando = false;
                        refrescaMastil();
                    } else if (cuerdaRaw != pTocado.traste) {
                        // Any real change of cell makes the finger sound again.
                        pTocado.sonando = true;

                        int trasteSalida;
                        // For a move along the same string with legato, the old keycode is kept in
                        // trasteSalida so the new note glides from it; any other change stops the
                        // old note and resets the bend.
                        if (pTocado.traste != -1 && cuerdaRaw != -1 && app.legatoCuerdasActivo()
                                && cuerdaRaw / numeroTrastes == pTocado.cuerda) {
                            // Slide en la misma cuerda
                            trasteSalida = pTocado.traste;
                            estadoMastil.apagaTraste(trasteSalida);
                        } else {
                            if (pTocado.traste != -1) {
                                estadoMastil.apagaTraste(pTocado.traste);
                                app.paraNotaCuerda(2, pTocado.traste, pTocado.cuerda);
                                LibMIDI.getInstance().sendOutputMidiNoteOff(notaMidi(pTocado.traste));
                                aplicaBend(pTocado.cuerda, 64);
                                estadoMastil.ponBend(pTocado.cuerda, 0f, xMov);
                            }
                            trasteSalida = -1;
                        }

                        if (cuerdaRaw != -1) {
                            int cuerdaNueva = cuerdaRaw / numeroTrastes;
                            estadoMastil.enciendeTraste(cuerdaRaw);

                            // The new note starts before the old one stops, so the slide leaves no
                            // gap.
                            if (trasteSalida != -1) {
                                app.deslizaNotaCuerda(2, trasteSalida, cuerdaRaw, cuerdaNueva, pTocado.fuerte ? 127 : 126);
                            } else {
                                app.tocaNotaCuerda(2, cuerdaRaw, cuerdaNueva, pTocado.fuerte ? 127 : 126);
                            }
                            LibMIDI.getInstance().sendOutputMidiNoteOn(notaMidi(cuerdaRaw), 127);
                            if (trasteSalida != -1) {
                                app.paraNotaCuerda(2, trasteSalida, pTocado.cuerda);
                                LibMIDI.getInstance().sendOutputMidiNoteOff(notaMidi(trasteSalida));
                            }
                            pTocado.traste = cuerdaRaw;
                            pTocado.cuerda = cuerdaNueva;

                            // After a slide the bend target is kept; after a fresh note the bend
                            // restarts at zero from the current y.
                            if (trasteSalida != -1) {
                                // Slide: el bend de la cuerda se conserva
                                float bendPrimario = estadoMastil.bendObjetivo[cuerdaNueva];
                                float bendX = pTocado.bendLibre ? xMov : estadoMastil.bendXs[cuerdaNueva];
                                estadoMastil.ponBend(cuerdaNueva, bendPrimario, bendX);
                            } else {
                                pTocado.posY = yMov;
                                estadoMastil.ponBend(cuerdaNueva, 0f, xMov);
                            }
                        } else {
                            // Moved off every cell: the finger stays tracked with no note.
                            pTocado.traste = -1;
                            pTocado.posY = yMov;
                        }
                        refrescaMastil();
                    } else if (pTocado.fuerte && pTocado.bendLibre) {
                        if (Float.isNaN(pTocado.posY)) pTocado.posY = yMov;
                        doblaCuerda(pTocado, xMov, yMov);
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Se han levantado todos los dedos: se liberan todos los punteros
                while (puntosActivos.size() > 0) {
                    // keyAt(0) changes each round because liberarYSuena removes the key it
                    // releases.
                    liberarYSuena(puntosActivos.keyAt(0));
                }
                // After releasing each finger, every string is silenced and unbent and the chord
                // finger slots are cleared.
                if (rasgueo != null) rasgueo.corta();
                app.paraTodasNotasCuerdas(numeroCuerdas);
                for (int i = 0; i < numeroCuerdas; i++) {
                    aplicaBend(i, 64);
                    estadoMastil.ponBend(i, 0f, estadoMastil.bendXs[i]);
                }
                for (int i = 0; i < dedosAcorde.length; i++) dedosAcorde[i] = -1;
                refrescaMastil();
                return false;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Only the lifted pointer is released; the other fingers keep sounding.
                liberarYSuena(e.getPointerId(actionIndex));
                return true;
            }

        } // switch

        return true;
    }

    /**
     * Skips views that have not been created yet.
     */
    public void refrescaMastil() {
        if (vistaCuerdas != null) vistaCuerdas.invalidate();
        if (vistaMarcadores != null) vistaMarcadores.invalidate();
    }

    /**
     * Labels each chord button for key acordeBase: with base 11 × 3 = 33, a sum of 39 wraps to 3,
     * the notaFa label.
     */
    void actualizaTextosAcorde(int acordeBase){

        int base= acordeBase*3;

        for (int i=0 ; i<cantidadBotonesAcorde;i++) {

            // Posición en el array combinando la transposición (base) y el grado
            int indice = base + ClaseUtilidadGuitarra.offset_acordes[i];

            if (indice>=numeroAcordes*3)indice=indice-numeroAcordes*3;

            telas[i].setText(nombresAcordes[indice]);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) {
            if (data != null && data.getBooleanExtra("pulsado_vip", false)) {
                Intent resultado = new Intent();
                resultado.putExtra("pulsado_vip", true);
                setResult(RESULT_OK, resultado);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            // A project may exist now, so the metronome button appears with its saved sounding
            // state.
            if (app.isProyectoCargado() && app.proyecto.isMetronomoActivo()) {
                botonMetronomo.setVisibility(View.VISIBLE);
                boolean suena = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("metronomo_suena", true);
                botonMetronomo.setChecked(suena);
            }
        } else if (requestCode == 27) {
            // Back from tracks: an interstitial may show, and when none is shown one is preloaded.
            // The FX button's visibility and state are synced with the project again.
            if (GestorAnuncios.get().intersticial().muestraSiProcede(this) == ResultadoIntersticial.SIN_ANUNCIO) {
                GestorAnuncios.get().intersticial().precargaSiNecesario();
            }
            if (!app.seHaActivadoAlgunaVezFx()) {
                botonFx.setVisibility(View.GONE);
            } else {
                botonFx.setVisibility(View.VISIBLE);
            }
            if (app.isProyectoCargado()) {
                botonFx.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
            }
        } else if (requestCode == 358 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("pulsado_vip", false)) {
                Intent resultado = new Intent();
                resultado.putExtra("pulsado_vip", true);
                setResult(RESULT_OK, resultado);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            // Only on RESULT_OK: the selector's custom-dialog flag is forwarded to the caller and
            // the screen closes.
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
    public void onClick(View v) {

        // Every click runs this loop, not only chord buttons. A clicked chord becomes the
        // selection and its frets are loaded. For other views all chord buttons are unchecked and
        // the current one is checked again below, so the selection survives. Labels are refreshed
        // each time.
        for(int i=0;i< botonesAcordeTotal;i++) {
            if (v == telas[i]){
                telas[i].setChecked(true);
                indiceAcorde=i;
                notasAcordes = dameAcordeCuerdas(indiceAcorde);
                ClaseUtilidad.Logg("notas acorde "+Arrays.toString(notasAcordes));
                compruebaVisibilidadAcorde();

            } else {
                telas[i].setChecked(false);
            }
        }
        telas[indiceAcorde].setChecked(true);
        actualizaTextosAcorde(acordeBase);

        // Slide mode is saved and announced; returning early skips the remaining handlers.
        if (v==botonSlide){
            modoSlide = botonSlide.isChecked();
            getSharedPreferences("Preferencias",MODE_PRIVATE).edit().putBoolean("modoSlideGuitarra",modoSlide).apply();
            Toast.makeText(getApplicationContext(),modoSlide?R.string.modo_slide_activado:R.string.modo_estirar_activado,Toast.LENGTH_SHORT).show();
            return;
        }

        // Switching modes saves modoGuitarra, shows the loading animation, reloads the instrument
        // for the new mode and rebuilds the neck.
        if(v==botonAcordes){
            if (botonAcordes.isChecked())modoTocar=2;
            else modoTocar=0;
            SharedPreferences.Editor editor = getSharedPreferences("Preferencias",MODE_PRIVATE).edit();
            editor.putInt("modoGuitarra", modoTocar);
            editor.apply();

            controlAnimacion.setVisible(true, 0);
            cambiaModo(modoTocar,false);
            inicializaGraficos(false);
            return;
        }

        if (v==botonNotaBase){

            // Twelve keys in the same root order as nombresAcordes, each shown with its relative
            // minor; the chosen position becomes acordeBase.
            String[] dialogItems = {getResources().getString(R.string.notaMi) + " - " + getResources().getString(R.string.notaSostDo)+"m",
                                    getResources().getString(R.string.notaFa) + " - " + getResources().getString(R.string.notaRe)+"m",
                                    getResources().getString(R.string.notaSostFa) + " - " + getResources().getString(R.string.notaSostRe)+"m",
                                    getResources().getString(R.string.notaSol) + " - " + getResources().getString(R.string.notaMi)+"m",
                                    getResources().getString(R.string.notaSostSol) + " - " + getResources().getString(R.string.notaFa)+"m",
                                    getResources().getString(R.string.notaLa) + " - " + getResources().getString(R.string.notaSostFa)+"m",
                                    getResources().getString(R.string.notaSostLa) + " - " + getResources().getString(R.string.notaSol)+"m",
                                    getResources().getString(R.string.notaSi) + " - " + getResources().getString(R.string.notaSostSol)+"m",
                                    getResources().getString(R.string.notaDo) + " - " + getResources().getString(R.string.notaLa)+"m",
                                    getResources().getString(R.string.notaSostDo) + " - " + getResources().getString(R.string.notaSostLa)+"m",
                                    getResources().getString(R.string.notaRe) + " - " + getResources().getString(R.string.notaSi)+"m",
                                    getResources().getString(R.string.notaSostRe) + " - " + getResources().getString(R.string.notaDo)+"m"};

            int seleccion = acordeBase;

            AlertDialog.Builder gestor = new AlertDialog.Builder(this,R.style.DialogoConRadioButtonsBlancos);
            gestor.setTitle(R.string.acorde_select);

            gestor.setSingleChoiceItems(dialogItems, seleccion, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 'which' es el índice de la opción seleccionada
                    dialog.dismiss();

                    acordeBase = which;
                    actualizaTextosAcorde(which);
                    notasAcordes = dameAcordeCuerdas(indiceAcorde);
                    compruebaVisibilidadAcorde();

                    SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
                    editor.putInt("acorde_base", acordeBase);
                    editor.apply();
                }
            });

            ConstantesYBancos.muestraDialogoGlass(gestor);


            return;
        }


        if (v==botonGrabar){
            if (grabando==false){
                // Recording needs a project. Without one, CrearProyecto opens and its result
                // arrives as request 17.
                if (!app.isProyectoCargado()) {
                    Intent i3 = new Intent(this, CrearProyecto.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(i3, 17);
                    i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    return;
                }
                // With a count-in the neck is dimmed to half until onCountInFinished restores it.
                if(app.hayCountIn()) {
                    // Fondo semitransparente durante la cuenta atrás
                    contenedorMastil.setAlpha(0.5f);
                }

                // Creating the MIDI file and, with FX on, applying non-track effects are queued on
                // the app's task runner.
                app.ejecutaTask(new Runnable() {
                    @Override
                    public void run() {
                        app.iniciaArchivoMidi();
                        if(botonFx.isChecked()) app.aplicaEfectosNoTracks();
                    }
                });

                grabando = true;
                parpadea(botonGrabar);

            }else if (grabando==true){
                // Stopping: playback stops on the task runner. A take with recorded notes is saved
                // and the tracks button appears; an empty take is closed with a no_sound toast.
                grabando=false;
                botonGrabar.setChecked(false);
                app.ejecutaTask(new Runnable() {
                    @Override public void run() {
                        app.paraStreamReproduccion();
                    }
                });

                if (app.dimeNumeroTeclasGrabadas()!=0)
                {
                    app.grabaArchivoMidi();
                    botonPistas.setVisibility(View.VISIBLE);
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound,Toast.LENGTH_SHORT);
                    app.cierraTomaVacia();
                    toast.show();
                }
                contenedorMastil.setAlpha(1.0f);
                limpiaAnimacion(botonGrabar);

                // vuelveATracks runs only when the take mode object was created in onCreate.
                if (modoToma != null) modoToma.vuelveATracks();

            }
        } else if(v == botonVolver){
            // Leaving closes an open take the same way onPause does.
            if (grabando.booleanValue()==true){
                grabando=false;
                botonGrabar.setChecked(false);
                if (app.dimeNumeroTeclasGrabadas()!=0)
                {
                    app.grabaArchivoMidi();

                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound,Toast.LENGTH_SHORT);
                    app.cierraTomaVacia();
                    toast.show();
                    botonGrabar.setChecked(false);
                }
            }
            finish();
            overridePendingTransition(0, 0);
        } else if (v == botonInstrumento){
            // Instrument changes are refused during a take. Otherwise the premium flag is read
            // again and the selector opens with result code 358.
            if (grabando) {
                avisaNoCambiarMientrasRec();
                return;
            }
            esPremium = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("isPremium", false);


            ParametrosInstrumentos configuracion = new ParametrosInstrumentos();
            configuracion.setCodigoRewarded(ConstantesYBancos.rewardedID);
            configuracion.setClavePack("pack_guardado_guitarra");
            configuracion.setClaveDialogoPersonalizado(ConstantesYBancos.claveDialogoPersonalizado);
            configuracion.setEsVIP(esPremium);
            configuracion.setPortrait(false);
            configuracion.setMostrarCategoriaPrincipal(false);

            SelectorInstrumento seleccionador = new SelectorInstrumento(this, configuracion);

            seleccionador.addCategoria(0, R.string.all_instruments, true, -1);
            seleccionador.addCategoria(1, R.string.all_instruments, false, 0);

            CatalogoInstrumentos.llenaSelector(seleccionador,this, 2);

            seleccionador.muestraPantallaInstrumentos(358, 5);

        }else if (v == botonMetronomo) {
            // The sounding flag goes both to preferences and to the app.
            SharedPreferences.Editor editor = getSharedPreferences("Preferencias",MODE_PRIVATE).edit();
            editor.putBoolean("metronomo_suena", botonMetronomo.isChecked());
            app.ponSiMetronomoSuena(botonMetronomo.isChecked());

            editor.apply();
        }  else if (v == botonFx) {
            // Runs on the task runner: it clears or applies the touch and non-track effects,
            // stores the mute flag in the project and saves the project.
            app.ejecutaTask(new Runnable() {
                @Override
                public void run() {
                    if (botonFx.isChecked() != true) {
                        app.quitaEfectosToque();
                        app.quitaEfectosNoTracks();
                        app.setMuteaFXEnInstrumentos(true);

                        app.guardaProyectoDesdeApp();
                    } else {
                        app.aplicaEfectosToque();
                        app.aplicaEfectosNoTracks();
                        app.setMuteaFXEnInstrumentos(false);

                        app.guardaProyectoDesdeApp();
                    }
                }
            });
        }else if(v==botonPistas){
            if (grabando) {
                Toast.makeText(Guitar.this, R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
                return;
            }
            // Opened from tracks: finishing returns there instead of stacking another tracks
            // screen.
            if (getIntent().getBooleanExtra("desde_tracks", false)) {
                finish();
                return;
            }

            if(app.isProyectoCargado()) {
                Intent i2 = new Intent(this, Tracks.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                GestorAnuncios.get().intersticial().precargaSiNecesario();
                startActivityForResult(i2, 27);
            } else {
                ClaseUtilidad.Logg("no hay proyecto cargado");
            }

        } else if (v == botonZurdo) {
            // Toggles and saves left-handed mode, rebuilds the neck, redraws the chord in chord
            // mode, scrolls to the right end when left-handed or to the start otherwise, and
            // reloads the background.
            controlAnimacion.setVisible(true, 0);
            zurdo = !zurdo;

            SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
            editor.putBoolean("modoZurdoGuitarra", zurdo);
            editor.apply();

            runOnUiThread(new Runnable() {
                @Override public void run() {

                    inicializaGraficos(false);
                    if (modoTocar == 2) compruebaVisibilidadAcorde();

                    if (zurdo) {
                        scrollMastil.setScrollX(contenedorMastil.getWidth());
                    } else {
                        scrollMastil.setScrollX(0);
                    }

                    actualizaFondo(true);
                }
            });
        }

    }

    private void ocultaBarrasSistema() {
        // Solo la primera vez activamos el control manual de ventanas
        if (!barrasOcultas) {
            barrasOcultas = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        // Siempre se ocultan, por si el usuario deslizó y el sistema las mostró
        WindowInsetsControllerCompat ventanaController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        ventanaController.hide(WindowInsetsCompat.Type.systemBars());
        // Bars brought in by a swipe show only transiently.
        ventanaController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    void programaOcultaBarras() {
        // A zero delay still posts to the end of the main queue, so hiding runs after the current
        // work, such as setContentView in onCreate.
        manejador.postDelayed(ocultarBarrasRunnable, 0);
    }

    /**
     * The slider's 0..10 maps to zoom 0.5..1.0. A stored 0.75 opens at progress (0.75 − 0.5) × 10
     * / 0.5 = 5, and releasing at 5 stores 5 / 10 × 0.5 + 0.5 = 0.75.
     */
    private void muestraDialogoZoom() {
        AlertDialog.Builder gestor = new AlertDialog.Builder(this);
        gestor.setTitle(getResources().getString(R.string.set_zoom_level));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        final SeekBar slider = new SeekBar(this);
        layout.addView(slider);

        gestor.setView(layout);

        final SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);

        float valorActual = prefs.getFloat(CLAVE_ZOOM, 1.0f);

        // Escala de 0 a 10 (11 posiciones)
        int paso = 10;
        int progresoInicial = (int) ((valorActual - ZOOM_MIN) * paso / 0.5f);

        slider.setMax(paso);
        slider.setProgress(progresoInicial);
        slider.setKeyProgressIncrement(1);

        // The OK button only closes the dialog; the value is saved when the thumb is released.
        gestor.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progresoVisual, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // Al soltar se guarda el zoom y se reconstruye el mástil
                int progreso = seekbar.getProgress();
                float zoomFinal = progreso / 10f * 0.5f + 0.5f;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat(CLAVE_ZOOM, zoomFinal);
                editor.apply();

                // Rebuilding shows the loading animation; in chord mode the background and scroll
                // are also reloaded.
                controlAnimacion.setVisible(true,0);
                inicializaGraficos(false);
                if (modoTocar == 2) {
                    actualizaFondo(false);
                }
            }
        });

        ConstantesYBancos.muestraDialogoGlass(gestor);
    }


    @Override
    protected void onResume() {
        // Mirrors onPause. It reattaches MIDI input, then on the task runner starts the engine if
        // needed, loads the saved sound pack and applies or removes track effects according to the
        // project.
        super.onResume();

        GestorAnuncios.get().setEligiendoArchivos(false);

        app.setOnMidiListener(this);
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if (!app.isBassStarted()) {
                    app.inicializaBass();
                }

                cargaFuenteToques();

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

        // The banner resumes only for users who are not premium.
        if (!esPremium){
            if (banner!=null)banner.resume();
        }

        SharedPreferences prefs2 = getSharedPreferences("PreferenciasGuitar", MODE_PRIVATE);
        getSharedPreferences("Preferencias", MODE_PRIVATE);

        // Recording state always starts off after a resume, since onPause already saved or
        // discarded any open take.
        grabando=grabandoAnterior = false;
        pausado=false;

        // ejecuciones becomes the stored count plus one.
        ejecuciones = prefs2.getInt("ejecuciones", 0) + 1;
        botonGrabar.setChecked(false);
        // In take mode, recording may start by itself here.
        if (modoToma != null) modoToma.arrancaGrabacionSiToca(botonGrabar);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Bars are hidden and real display metrics read before super.onCreate. getRealMetrics
        // includes the system bar areas, matching the fullscreen layout.
        ocultaBarras();

        app = ((MyApplication) getApplicationContext());
        app.ponDecodificandoDatos(false);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        altoPantalla  = dm.heightPixels;
        anchoPantalla = dm.widthPixels;

        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("Preferencias",MODE_PRIVATE);

        esPremium = prefs.getBoolean("isPremium", false);

        zurdo = prefs.getBoolean("modoZurdoGuitarra", false);

        // Saved mode: 0 for free, 2 for chords, with free mode as the default.
        modoTocar = prefs.getInt("modoGuitarra", 0);

        setContentView(R.layout.guitar);

        programaOcultaBarras();

        FrameLayout containerAnimacion=(FrameLayout)findViewById(R.id.FrameLayout1);

        controlAnimacion= new AnimationHelper.Builder(this, containerAnimacion)
                .animaEntrada(false)
                .build();

        controlAnimacion.setVisible(true, 0);

        barraSuperior=findViewById(R.id.barrasuperior);

        banner = GestorAnuncios.get().nuevoBanner();
        alturaBanner = banner.alturaPx(this);

        // For users who are not premium, the top bar takes the banner height and the ad is
        // attached after a delay. The timer fires off the main thread, so attaching is posted back
        // to it and skipped if the screen is closing.
        if (!esPremium) {
            ViewGroup.LayoutParams params = barraSuperior.getLayoutParams();
            params.height = alturaBanner;
            barraSuperior.setLayoutParams(params);
            // Carga retrasada del banner
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Las vistas solo se tocan desde el hilo principal
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() || isDestroyed()) return;
                            if (banner == null) {
                                banner = GestorAnuncios.get().nuevoBanner();
                            }

                            banner.attach(barraSuperior, Guitar.this, getResources().getString(R.string.id_admob_guitar_gp));
                        }
                    });
                }
            },ConstantesYBancos.milisegundosCargarBanner);
        } else {
            // Premium users lose the bar entirely.
            barraSuperior.setVisibility(View.GONE);
        }

        scrollMastil = findViewById(R.id.scrollPianoGrande);
        // Scrolling redraws the strings and moves the navigator, while the navigator scrolls the
        // neck back through mueveA.
        scrollMastil.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
                if (vistaCuerdas != null) vistaCuerdas.invalidate();
                if (navegadorMastil != null) navegadorMastil.ponPosicion(scrollX);
            }
        });


        contenedorMastil = findViewById(R.id.piano_solo);
        // Every touch on the neck goes through procesaPulsacionGuitarra.
        contenedorMastil.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return procesaPulsacionGuitarra(v, e);
            }
        });


        botonGrabar=(ToggleButton)findViewById(R.id.recordDrum);
        botonGrabar.setOnClickListener(this);

        botonVolver=(Button)findViewById(R.id.backhome);
        botonVolver.setOnClickListener(this);

        botonInstrumento=(Button)findViewById(R.id.changeguitarpack);
        botonInstrumento.setOnClickListener(this);

        fondoImagen=(ImageView)findViewById(R.id.fondoDetrasGuitarra);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contenedorBotonesSuperior=(FrameLayout)findViewById(R.id.botonera_superior);

        animTraste1 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        animTraste2 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        animTraste3 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        animTraste4 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        animTraste5 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);
        animTraste6 = AnimationUtils.loadAnimation(this, R.anim.animacion_traste);

        navegadorMastil = findViewById(R.id.navegadorMastil);
        navegadorMastil.ponColorAcento(ContextCompat.getColor(this, R.color.color_accent));
        navegadorMastil.ponEsBajo(false);

        navegadorMastil.ponOyente(new NavegadorMastil.AlMover() {
            @Override
            public void mueveA(int nuevoScrollX) {
                scrollMastil.scrollTo(nuevoScrollX, 0);
            }
        });

        botonMetronomo = findViewById(R.id.metronomeButton);
        botonMetronomo.setOnClickListener(this);
        botonZoom = findViewById(R.id.zoomButton);
        botonZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muestraDialogoZoom();
            }
        });

        botonZurdo = findViewById(R.id.zurdoButton);
        botonZurdo.setOnClickListener(this);

        botonPistas = findViewById(R.id.multitracksButton);
        botonPistas.setOnClickListener(this);
        // The tracks button needs a project and the FX button needs FX to have been used at least
        // once; the metronome shows only with a project that enables it.
        if (!app.isProyectoCargado()) {
            botonPistas.setVisibility(View.GONE);
        }

        botonFx = findViewById(R.id.toggleFX);
        botonFx.setOnClickListener(this);

        if (!app.seHaActivadoAlgunaVezFx()) {
            botonFx.setVisibility(View.GONE);
        }

        if (app.isProyectoCargado()) {
            botonFx.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
        }

        // Estado inicial del Metrónomo
        if (app.isProyectoCargado()) {
            if (app.proyecto.isMetronomoActivo() != true) {
                botonMetronomo.setVisibility(View.GONE);
            } else {
                botonMetronomo.setChecked(app.dimeSiMetronomoSuena());
            }
        } else {
            botonMetronomo.setVisibility(View.GONE);
        }

        botonAcordes = findViewById(R.id.acordesButton);
        botonAcordes.setOnClickListener(this);

        botonSlide = findViewById(R.id.slideButton);
        botonSlide.setOnClickListener(this);
        modoSlide = prefs.getBoolean("modoSlideGuitarra", false);
        botonSlide.setChecked(modoSlide);

        botonNotaBase = findViewById(R.id.notaBase);
        botonNotaBase.setOnClickListener(this);

        contenedorInferior = (FrameLayout) findViewById(R.id.mastil);

        // An all-zero placeholder until muestraBotonesAcorde or a chord click loads real frets;
        // key 3 and button 5 are the defaults.
        notasAcordes = new int[6];
        acordeBase = prefs.getInt("acorde_base", 3);
        indiceAcorde = 5;
        // creaBotonesAcorde needs contenedorInferior, set just above; inicializaGraficos(true)
        // also sizes the toolbar after its first layout.
        creaBotonesAcorde();
        cargaNombresAcordes();
        inicializaGraficos(true);

        cargaInstrumento(modoTocar, false);

        if (modoTocar == 2) {
            botonAcordes.setChecked(true);
        }

        // In take mode the screen is prepared for it and returns early, so the loose indicator is
        // never created.
        if (ModoToma.activo(this)) {
            modoToma = new ModoToma(this);
            modoToma.preparaPantalla(contenedorMastil);
            return;
        }
        indicadorToma = ModoToma.indicadorSuelto(this, R.color.color_track_guitarra);
    }
	
	
	// Al pulsar las teclas de volumen el sistema muestra las barras; se vuelven a ocultar
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
            manejador.postDelayed(ocultarBarrasRunnable, 500);
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Only modes 0 and 2 act. Each clears dedosAcorde, stores the mode and reloads the instrument
     * on a background thread.
     */
    public void cambiaModo(int nuevoModo, boolean forzar) {
        switch (nuevoModo) {

            case 0:
                ponUltimosInstrumentosMenos1();
                modoTocar = 0;
                cargaInstrumento(0, false);
                break;
            case 2:
                ClaseUtilidad.Logg("cambiamodo acordes");
                ponUltimosInstrumentosMenos1();
                modoTocar = 2;
                cargaInstrumento(2, false);
                break;

        }
    }

    /**
     * Free mode delegates to cargaImagenesSoloEscalas, which forces a neck render. Chord mode, on
     * the UI thread, sets the background, scrolls to the side that matches the hand and renders
     * the neck without forcing.
     */
    public void actualizaFondo(Boolean forzarRecarga){
        getSharedPreferences("Preferencias", MODE_PRIVATE);
        if (modoTocar != 2) {
            cargaImagenesSoloEscalas();
        }else{
            runOnUiThread(new Runnable() {
                @Override public void run() {

                    fondoImagen.setImageResource(R.drawable.fondo_overdrive);
                    if (!zurdo)scrollMastil.setScrollX(0);
                    else scrollMastil.setScrollX(contenedorMastil.getWidth());

                    actualizaImagenMastil(false);

                    fondoPendiente=false;
                    ClaseUtilidad.Logg("primera carga es false ");
                }
            });
        }
    }

    // Devuelve los trastes de cada cuerda para el acorde del botón indicado
    int[] dameAcordeCuerdas(int indiceAcorde) {

        // Same index arithmetic as actualizaTextosAcorde, so the frets match the button label;
        // ClaseUtilidadGuitarra.dameAcorde supplies the six frets.
        int baseAcorde=acordeBase*3;

        int offset = ClaseUtilidadGuitarra.offset_acordes[indiceAcorde];

        int indiceFinal = baseAcorde + offset;

        if (indiceFinal >= numeroAcordes*3) {
            indiceFinal = indiceFinal - numeroAcordes*3;
        }

        return ClaseUtilidadGuitarra.dameAcorde(indiceFinal);
    }

    void actualizaNavegador() {
        // Chord mode hides the navigator. Otherwise the navigator gets the neck and viewport
        // widths and the scroll position, and shows only when haceFalta is true.
        if (navegadorMastil != null && scrollMastil != null && contenedorMastil != null) {
            if (modoTocar == 2) {
                navegadorMastil.setVisibility(View.INVISIBLE);
                return;
            }
            navegadorMastil.ponMedidas(contenedorMastil.getWidth(), scrollMastil.getWidth());
            navegadorMastil.ponPosicion(scrollMastil.getScrollX());
            navegadorMastil.setVisibility(navegadorMastil.haceFalta() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Calcula las zonas táctiles de cada traste y de cada cuerda
    void calculaCuadrados(boolean primeraVez) {
        // Reads sizes from the laid-out container, so this must run after layout; the left-handed
        // flag is reloaded so the boxes match the current view.
        anchoMastil = contenedorMastil.getWidth();
        altoMastil = contenedorMastil.getHeight();
        anchoTraste = anchoMastil * 1.0f / numeroTrastes;
        alturaBase = altoMastil;
        offsetX = 0;
        offsetY = 0;
        zurdo = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("modoZurdoGuitarra", false);

        int trastesPorCuerda = totalCasillas / 6;
        for (int i = 0; i < trastesPorCuerda; i++) {
            for (int c = 0; c < 6; c++) {
                ImageView cuerdaVista = imagenesCuerdas[c];
                int x;
                if (!zurdo) {
                    x = (int) (cuerdaVista.getLeft() + anchoMastil * ClaseUtilidad.damePorentHorTrastes(i));
                } else {
                    x = (int) (anchoMastil * (1.0f - ClaseUtilidad.damePorentHorTrastes(i + 1)));
                }
                // Index 25 × c + i makes the box index equal the keycode string × 25 + fret.
                // Right-handed, x is the band's left edge plus width × the fret's start fraction;
                // left-handed mirrors it using the next fret's fraction. The width is the integer
                // width ÷ 25 in both cases.
                cuadradosTraste[trastesPorCuerda * c + i] = new Cuadrado(x, cuerdaVista.getTop(),
                        anchoMastil / numeroTrastes, cuerdaVista.getHeight(), 0);
            }
        }
        // String boxes span the whole width; chord mode and the string lookup use them.
        for (int c = 0; c < 6; c++) {
            cuadradosCuerda[c] = new Cuadrado(0, imagenesCuerdas[c].getTop(), contenedorMastil.getWidth(),
                    imagenesCuerdas[c].getHeight(), 0);
        }
        if (modoTocar == 2) {
            muestraBotonesAcorde();
        }
        // Touch processing starts only from here.
        listo = true;
    }

    /**
     * Removes and rebuilds the neck's children. The add order sets the stacking from bottom to
     * top: shadow, neck image, string view, six band views, marker view.
     */
    void inicializaGraficos(final boolean primeraVez) {
        ClaseUtilidad.Logg("llamada a inicializa graficos");
        contenedorMastil.removeAllViews();
        imagenMastil = null;
        imagenCuerda1 = null;
        imagenCuerda2 = null;
        imagenCuerda3 = null;
        imagenCuerda4 = null;
        imagenCuerda5 = null;
        imagenCuerda6 = null;
        contenedorMastil.setClipChildren(false);
        contenedorMastil.setClipToPadding(false);

        sombraMastil = new SombraMastil(this);
        contenedorMastil.addView(sombraMastil, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams paramsMastil = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imagenMastil = new ImageView(this);
        imagenMastil.setAdjustViewBounds(true);
        imagenMastil.setScaleType(ImageView.ScaleType.FIT_XY);
        contenedorMastil.addView(imagenMastil, paramsMastil);
        contenedorMastil.setGravity(Gravity.CENTER_VERTICAL);
        cargaImagenesSoloEscalas();

        vistaCuerdas = new VistaCuerdas(this);
        vistaCuerdas.ponEstado(estadoMastil);
        vistaCuerdas.ponTipo(0);
        vistaCuerdas.ponValorModoAcordes(2);
        vistaCuerdas.ponTextosZonas(getResources().getString(R.string.fretboard_strum_slide),
                getResources().getString(R.string.fretboard_pitch_bend));
        contenedorMastil.addView(vistaCuerdas, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        imagenCuerda1 = new ImageView(this);
        imagenCuerda2 = new ImageView(this);
        imagenCuerda3 = new ImageView(this);
        imagenCuerda4 = new ImageView(this);
        imagenCuerda5 = new ImageView(this);
        imagenCuerda6 = new ImageView(this);
        imagenesCuerdas[0] = imagenCuerda1;
        imagenesCuerdas[1] = imagenCuerda2;
        imagenesCuerdas[2] = imagenCuerda3;
        imagenesCuerdas[3] = imagenCuerda4;
        imagenesCuerdas[4] = imagenCuerda5;
        imagenesCuerdas[5] = imagenCuerda6;

        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        contenedorMastil.addView(imagenCuerda1, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenedorMastil.addView(imagenCuerda2, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenedorMastil.addView(imagenCuerda3, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenedorMastil.addView(imagenCuerda4, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenedorMastil.addView(imagenCuerda5, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenedorMastil.addView(imagenCuerda6, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        paramsCuerda1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCuerda2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCuerda3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCuerda4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCuerda5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCuerda6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        vistaMarcadores = new VistaMarcadores(this);
        vistaMarcadores.ponEstado(estadoMastil);
        vistaMarcadores.ponVistaCuerdas(vistaCuerdas);
        vistaMarcadores.ponTipo(0);
        vistaMarcadores.ponValorModoAcordes(2);
        contenedorMastil.addView(vistaMarcadores, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenedorMastil.requestLayout();

        // One-shot layout listener: it removes itself first so later layouts do not run it again,
        // sizes the toolbar only on the first build, then positions the neck.
        contenedorMastil.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contenedorMastil.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (primeraVez) {
                    situaBotones();
                }
                situaInstrumentos(primeraVez);
            }
        });
    }

    void situaInstrumentos(boolean primeraVez) {
        ClaseUtilidad.Logg("--- INICIO SITUA INSTRUMENTOS ---");
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        anchoReal = size.x;
        altoReal = size.y;

        float pesoBarra = getResources().getInteger(R.integer.top_bar_weight);
        float pesoInstrumento = getResources().getInteger(R.integer.instrumen_weight);
        // The neck gets the instrument's share of screen height minus the banner, times zoom. With
        // weights 1 and 4, a 1080 px screen, a 150 px banner and zoom 0.5, that is (0.8 × 1080 −
        // 150) × 0.5 = 357 px high and 7.299296 × 357 ≈ 2605 px wide.
        float altoDisponible = pesoInstrumento / (pesoBarra + pesoInstrumento) * altoPantalla - alturaBanner;
        float zoom = prefs.getFloat(CLAVE_ZOOM, 1.0f);
        ClaseUtilidad.Logg("DEBUG 3: Nivel Zoom=" + zoom);

        RelativeLayout.LayoutParams paramsMastil = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int altoMastilPx = (int) (altoDisponible * zoom);
        paramsMastil.height = altoMastilPx;
        float alto = altoMastilPx;
        // Proporción ancho/alto de la imagen del mástil
        int anchoMastilPx = (int) (7.299296f * alto);
        paramsMastil.width = anchoMastilPx;
        paramsMastil.setMargins(0, 0, 0, 0);
        imagenMastil.setLayoutParams(paramsMastil);
        imagenMastil.requestLayout();
        alturaMastilPx = altoMastilPx;

        if (sombraMastil != null) {
            RelativeLayout.LayoutParams paramsSombra = (RelativeLayout.LayoutParams) sombraMastil.getLayoutParams();
            paramsSombra.height = altoMastilPx;
            paramsSombra.width = anchoMastilPx;
            paramsSombra.setMargins(0, 0, 0, 0);
            sombraMastil.setLayoutParams(paramsSombra);
            sombraMastil.ponCaida(0.038f * alto);
            sombraMastil.tomaSiluetaDe(imagenMastil.getDrawable());
        }
        // The drawing limit for a bend is 1.125 gaps, 1.5 × the 0.75-gap pitch cap used in
        // doblaCuerda; it needs alturaMastilPx to have been set above.
        estadoMastil.ponLimiteBend(espacioCuerdas() * 0.75f * 1.5f);

        FrameLayout.LayoutParams paramsAcordes = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, altoMastilPx);
        paramsAcordes.width = anchoReal / 2;
        paramsAcordes.gravity = Gravity.CENTER_VERTICAL;
        // Chord buttons take half the screen width and the neck's height, moved to the right half
        // in left-handed mode.
        if (!zurdo) {
            paramsAcordes.setMargins(0, 0, 0, 0);
        } else {
            paramsAcordes.setMargins(anchoReal / 2, 0, 0, 0);
        }
        contenedorAcordes.setLayoutParams(paramsAcordes);
        LinearLayout.LayoutParams paramsColumna = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        columnaDerecha.setLayoutParams(paramsColumna);
        columnaIzquierda.setLayoutParams(paramsColumna);
        columnaIzquierda.setGravity(Gravity.CENTER_HORIZONTAL);
        columnaDerecha.setGravity(Gravity.CENTER_HORIZONTAL);
        contenedorAcordes.requestLayout();

        for (int i = 0; i < telas.length; i++) {
            // Each chord button is a sixth of the screen wide times zoom, with a margin of 1.5% of
            // the neck height cancelled by negative padding and text at 1/22 of the screen height
            // times zoom; the strum column gets the same measures.
            LinearLayout.LayoutParams paramsTela = new LinearLayout.LayoutParams((int) (anchoPantalla / 6.0f * zoom), 0, 1.0f);
            int margen = (int) (0.015f * alto);
            paramsTela.setMargins(0, margen, 0, margen);
            telas[i].setLayoutParams(paramsTela);
            telas[i].setPadding(0, -margen, 0, -margen);
            telas[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, altoReal / 22.0f * zoom);
            telas[i].setAlpha(1.0f);
        }
        if (rasgueo != null) {
            rasgueo.situa(anchoReal, (int) (anchoPantalla / 6.0f * zoom), altoMastilPx, zurdo, (int) (0.015f * alto), altoReal / 22.0f * zoom);
        }

        float offsetVertical = 0;

        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params6.width = anchoMastilPx;
        // Each band is 90% of the gap to the next string position and is centred on its own string
        // line, with top margin = line − half the height. Band 6 sits on position 0 and band 1 on
        // position 5.
        int alto6 = params6.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdas(1)
                - ClaseUtilidad.damePorcentajeVerticalCuerdas(0)) * alto * 0.9f);
        params6.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdas(0) * alto + offsetVertical - alto6 / 2.0f), 0, 0);
        imagenCuerda6.setLayoutParams(params6);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params5.width = anchoMastilPx;
        int alto5 = params5.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdas(2)
                - ClaseUtilidad.damePorcentajeVerticalCuerdas(1)) * alto * 0.9f);
        params5.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdas(1) * alto + offsetVertical - alto5 / 2.0f), 0, 0);
        imagenCuerda5.setLayoutParams(params5);

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.width = anchoMastilPx;
        int alto4 = params4.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdas(3)
                - ClaseUtilidad.damePorcentajeVerticalCuerdas(2)) * alto * 0.9f);
        params4.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdas(2) * alto + offsetVertical - alto4 / 2.0f), 0, 0);
        imagenCuerda4.setLayoutParams(params4);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.width = anchoMastilPx;
        int alto3 = params3.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdas(4)
                - ClaseUtilidad.damePorcentajeVerticalCuerdas(3)) * alto * 0.9f);
        params3.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdas(3) * alto + offsetVertical - alto3 / 2.0f), 0, 0);
        imagenCuerda3.setLayoutParams(params3);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.width = anchoMastilPx;
        int alto2 = params2.height = (int) ((ClaseUtilidad.damePorcentajeVerticalCuerdas(5)
                - ClaseUtilidad.damePorcentajeVerticalCuerdas(4)) * alto * 0.9f);
        params2.setMargins(0, (int) (ClaseUtilidad.damePorcentajeVerticalCuerdas(4) * alto + offsetVertical - alto2 / 2.0f), 0, 0);
        imagenCuerda2.setLayoutParams(params2);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.width = anchoMastilPx;
        // The last band has no next string, so it spans the whole remaining fraction, 1 − position
        // 5, without the 90% factor.
        int alto1 = params1.height = (int) ((1.0f - ClaseUtilidad.damePorcentajeVerticalCuerdas(5)) * alto);
        params1.setMargins(0, (int) (offsetVertical + alto * ClaseUtilidad.damePorcentajeVerticalCuerdas(5) - alto1 / 2.0f), 0, 0);
        imagenCuerda1.setLayoutParams(params1);

        // Both drawing views cover exactly the area of the neck image.
        RelativeLayout.LayoutParams paramsCuerdas = new RelativeLayout.LayoutParams(anchoMastilPx, altoMastilPx);
        paramsCuerdas.setMargins(0, 0, 0, 0);
        vistaCuerdas.setLayoutParams(paramsCuerdas);
        vistaCuerdas.ponScrollGuitarra(scrollMastil);
        vistaCuerdas.ponAnchoPantalla(anchoPantalla);
        vistaCuerdas.ponModoZurdo(zurdo);
        vistaCuerdas.ponModo(modoTocar);

        RelativeLayout.LayoutParams paramsMarcadores = new RelativeLayout.LayoutParams(anchoMastilPx, altoMastilPx);
        paramsMarcadores.setMargins(0, 0, 0, 0);
        vistaMarcadores.setLayoutParams(paramsMarcadores);
        vistaMarcadores.ponModoZurdo(zurdo);
        vistaMarcadores.ponModo(modoTocar);

        contenedorMastil.requestLayout();
        contenedorMastil.post(new Runnable() {
            @Override
            public void run() {
                ClaseUtilidad.Logg("DEBUG 7 (POST): Posici\u00f3n Y Mastil=" + imagenMastil.getY());
                ClaseUtilidad.Logg("DEBUG 7 (POST): Altura Mastil=" + imagenMastil.getHeight());
                ClaseUtilidad.Logg("DEBUG 7 (POST): Posici\u00f3n Y Contenedor Botones=" + contenedorAcordes.getY());
                ClaseUtilidad.Logg("DEBUG 7 (POST): Altura Contenedor Botones=" + contenedorAcordes.getHeight());
                ClaseUtilidad.Logg("--- FIN DEBUG ---");
            }
        });
        // Registers OyenteLayoutCuerdas for the bands' next layout, passing primeraVez on.
        imagenCuerda1.getViewTreeObserver().addOnGlobalLayoutListener(new OyenteLayoutCuerdas(this, primeraVez));
    }

    /**
     * Makes each toolbar button a square of factorIconoBarra × bar height with a margin of 10% of
     * the bar; a 120 px bar and a factor of 0.7 give 84 px sides and 12 px margins.
     */
    public void situaBotones() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        anchoReal = size.x;
        altoReal = size.y;

        int altoBarra = contenedorBotonesSuperior.getHeight();
        float factorIconoBarra = ClaseUtilidad.factorIconoBarra(this);
        ZonaToqueBarra.aplica(contenedorBotonesSuperior);

        float alto = altoBarra;
        float ladoIcono = factorIconoBarra * alto;
        int lado = (int) ladoIcono;
        int margen = (int) (alto * 0.1f);

        ViewGroup.LayoutParams paramsGrabar = botonGrabar.getLayoutParams();
        paramsGrabar.height = lado;
        paramsGrabar.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsGrabar).setMargins(margen, 0, 0, 0);
        botonGrabar.setLayoutParams(paramsGrabar);

        ViewGroup.LayoutParams paramsInstrumento = botonInstrumento.getLayoutParams();
        paramsInstrumento.height = lado;
        paramsInstrumento.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsInstrumento).setMargins(margen, 0, 0, 0);
        botonInstrumento.setLayoutParams(paramsInstrumento);

        ViewGroup.LayoutParams paramsPistas = botonPistas.getLayoutParams();
        paramsPistas.height = lado;
        paramsPistas.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsPistas).setMargins(margen, 0, 0, 0);
        botonPistas.setLayoutParams(paramsPistas);

        ViewGroup.LayoutParams paramsZurdo = botonZurdo.getLayoutParams();
        paramsZurdo.height = lado;
        paramsZurdo.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsZurdo).setMargins(margen, 0, 0, 0);
        botonZurdo.setLayoutParams(paramsZurdo);

        // The navigator is 34% of the screen wide and 74% of an icon high; evitaSolapeMiniatura
        // gets 18% of the width and the left and right button groups.
        ViewGroup.LayoutParams paramsNavegador = navegadorMastil.getLayoutParams();
        paramsNavegador.width = (int) (anchoReal * 0.34f);
        paramsNavegador.height = (int) (ladoIcono * 0.74f);
        ((ViewGroup.MarginLayoutParams) paramsNavegador).setMargins(0, 0, 0, 0);
        navegadorMastil.setLayoutParams(paramsNavegador);
        ClaseUtilidad.evitaSolapeMiniatura(navegadorMastil, (int) (anchoReal * 0.18f),
                findViewById(R.id.grupoIzquierdaBarra),
                findViewById(R.id.grupoDerechaBarra));

        ViewGroup.LayoutParams paramsZoom = botonZoom.getLayoutParams();
        paramsZoom.height = lado;
        paramsZoom.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsZoom).setMargins(margen, 0, 0, 0);
        botonZoom.setLayoutParams(paramsZoom);

        ViewGroup.LayoutParams paramsNotaBase = botonNotaBase.getLayoutParams();
        paramsNotaBase.height = lado;
        paramsNotaBase.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsNotaBase).setMargins(0, 0, 0, 0);
        botonNotaBase.setLayoutParams(paramsNotaBase);

        ViewGroup.LayoutParams paramsSlide = botonSlide.getLayoutParams();
        paramsSlide.height = lado;
        paramsSlide.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsSlide).setMargins(margen, 0, 0, 0);
        botonSlide.setLayoutParams(paramsSlide);

        ViewGroup.LayoutParams paramsAcordes = botonAcordes.getLayoutParams();
        paramsAcordes.height = lado;
        paramsAcordes.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsAcordes).setMargins(margen, 0, 0, 0);
        botonAcordes.setLayoutParams(paramsAcordes);

        ViewGroup.LayoutParams paramsFx = botonFx.getLayoutParams();
        paramsFx.height = lado;
        paramsFx.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsFx).setMargins(margen, 0, 0, 0);
        botonFx.setLayoutParams(paramsFx);

        ViewGroup.LayoutParams paramsMetronomo = botonMetronomo.getLayoutParams();
        paramsMetronomo.height = lado;
        paramsMetronomo.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsMetronomo).setMargins(margen, 0, 0, 0);
        botonMetronomo.setLayoutParams(paramsMetronomo);

        // The back button also gets a right margin, while the key button above has none.
        ViewGroup.LayoutParams paramsVolver = botonVolver.getLayoutParams();
        paramsVolver.height = lado;
        paramsVolver.width = lado;
        ((ViewGroup.MarginLayoutParams) paramsVolver).setMargins(margen, 0, margen, 0);
        botonVolver.setLayoutParams(paramsVolver);

        primeraVezSitua = false;
    }

}
