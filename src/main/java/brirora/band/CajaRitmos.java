package brirora.band;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.EstadoCarga;
import brirora.lib.iap.GestorCompras;
import brirora.lib.social.OfertaInvitar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

//M: caja de ritmos. Edita un patron de bateria (el abierto en pistas o uno de la biblioteca) y lo
// lleva a pistas.
public class CajaRitmos extends AppCompatActivity {

    //M: extra del resultado: el patron se ha llevado a pistas.
    public static final String RESULTADO_A_PISTAS = "ritmo_a_pistas";

    //M: extras del ritmo abierto en pistas. Sin ellos se entra suelto.
    public static final String EXTRA_RITMO_ID = "ritmo_id";
    public static final String EXTRA_RITMO_TICK = "ritmo_tick";
    public static final String EXTRA_RITMO_REPETICIONES = "ritmo_repeticiones";

    private MyApplication app;
    private VistaRejillaRitmo rejilla;
    private ToggleButton botonPlay;
    private TextView textoNombre;
    private SeekBar barraSwing;
    private TextView textoCompases1;
    private TextView textoCompases2;

    private PatronRitmo patron;                 //M: el patron que se edita (copia)
    private PatronRitmo patronBase;             //M: patron base mostrado: su id/acceso decide el desbloqueo
    private String nombreActual = "";
    private PatronRitmo patronSonando;          //M: patron previsualizado en la lista (play por fila)
    private ImageView vistaPlayActiva;          //M: icono play del patron que suena, para volverlo a "off"

    //M: ritmo abierto en pistas (ritmoId null = entrada suelta).
    private String ritmoId;
    private long ritmoTick;
    private int repeticiones;
    private boolean desdeTracks;
    private final List<PatronRitmo> patronesFabrica = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inmersivo = false;

    //M: pantalla completa: oculta las barras del sistema (se muestran solo al deslizar).
    private void ocultaBarrasSistema() {
        if (!inmersivo) {
            inmersivo = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insets.hide(WindowInsetsCompat.Type.systemBars());
        insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Compas en el que esta el punto de grabacion (1 si no hay proyecto con bpm).
    private int compasActual() {
        Proyecto p = app.proyecto;
        if (p == null || p.getBpmProyecto() <= 0) return 1;
        int num = p.getTimeSignatureA() > 0 ? p.getTimeSignatureA() : 4;
        int den = p.getTimeSignatureB() > 0 ? p.getTimeSignatureB() : 4;
        // Bar length in seconds, from beats per minute scaled by the time signature. At 120 bpm,
        // 4/4 gives 0.5 × 4 × 4/4 = 2 s; 6/8 gives 0.5 × 6 × 4/8 = 1.5 s.
        double secsCompas = 60.0 / p.getBpmProyecto() * num * 4.0 / den;
        // The recording point is divided by the bar length and rounded, then made 1-based. At 120
        // bpm in 4/4, 0 s gives bar 1, 2.9 s gives round(1.45) + 1 = 2, and 3.0 s gives round(1.5)
        // + 1 = 3. A point halfway through a bar counts as the next bar.
        return (int) Math.round(app.damePuntoDeGrabacion() / secsCompas) + 1;
    }

    private String firmaCompas() {
        Proyecto p = app.proyecto;
        if (p == null) return "4/4";
        return p.getTimeSignatureA() + "/" + p.getTimeSignatureB();
    }

    //M: gancho premium por patron. Si no esta bloqueado, despacha ya. Si es "premium", solo avisa; si
    // no, ofrece un video con recompensa (o invitar a un amigo) y desbloquea tras verlo.
    private void ejecutaSiDesbloqueado(final PatronRitmo p, final Runnable despachar) {
        // Free patterns run the action at once. "premium" ones only show a notice. Any other
        // access level offers a rewarded video, then the invite offer, then a toast.
        if (!estaBloqueado(p)) { despachar.run(); return; }
        if ("premium".equals(p.acceso)) {
            ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(this)
                    .setMessage(R.string.ritmos_solo_premium).setPositiveButton(android.R.string.ok, null));
            return;
        }
        ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(this)
                .setMessage(R.string.ritmos_desbloquear_video)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The reward callback can arrive after the activity has closed. The unlock is
                    // still stored, but the action runs only while the activity is active.
                    if (GestorAnuncios.get().rewarded().muestra(this, recompensa -> runOnUiThread(() -> {
                        marcaDesbloqueado(p);
                        if (estaActiva()) despachar.run();
                    }), null)) return;
                    // Sin anuncio o sin conexion: se ofrece invitar a un amigo.
                    EstadoCarga why = GestorAnuncios.get().rewarded().estadoCarga();
                    if (why == EstadoCarga.SIN_ANUNCIO || why == EstadoCarga.SIN_CONEXION) {
                        // The invite offer is tried only when the video failed for lack of an ad
                        // or of a connection. Any other load state falls through to the toast.
                        if (OfertaInvitar.muestra(this, () -> runOnUiThread(() -> {
                            marcaDesbloqueado(p);
                            if (estaActiva()) despachar.run();
                        }), null, () -> GestorAnuncios.get().setEligiendoArchivos(true))) return;
                    }
                    Toast.makeText(this, R.string.ritmos_video_no_listo, Toast.LENGTH_LONG).show();
                }));
    }

    //M: igual, con el gancho del patron base cargado.
    private void ejecutaConDesbloqueoBase(final Runnable despachar) {
        ejecutaSiDesbloqueado(patronBase, despachar);
    }

    private static PatronRitmo copiaPatron(PatronRitmo origen) {
        // The JSON round trip gives an independent pattern. If it fails, the same object is
        // returned, and edits would then reach the original.
        try { return PatronRitmo.deJson(origen.aJson()); } catch (Exception e) { return origen; }
    }

    //M: sin proyecto: abre "Crear proyecto" con el bpm y el compas del patron.
    private void abreCrearProyecto() {
        if (patron == null) return;
        botonPlay.setChecked(false);
        paraReproduccion();
        Intent i = new Intent(this, CrearProyecto.class);
        i.putExtra("crear_bpm", bpmActual());
        i.putExtra("crear_compas_a", patron.compasA);
        i.putExtra("crear_compas_b", patron.compasB);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, 41);
    }

    //M: para la reproduccion previa de la biblioteca y devuelve el icono a "parado".
    private void detieneReproduccion() {
        // Nothing is previewing, so dismissing the list leaves the editor loop as it is.
        if (patronSonando == null) return;
        patronSonando = null;
        if (vistaPlayActiva != null) vistaPlayActiva.setImageResource(R.drawable.play_off);
        vistaPlayActiva = null;
        // Si el bucle del editor estaba en marcha, se reanuda; si no, se para.
        if (botonPlay.isChecked()) arrancaReproduccion(); else paraReproduccion();
    }

    //M: registra el desbloqueo (por video) del patron: su id persiste en prefs.
    private void marcaDesbloqueado(final PatronRitmo p) {
        // The unlock is keyed by pattern id, so every pattern sharing that id is unlocked
        // together.
        getSharedPreferences(NOMBRE_DESBLOQUEOS, MODE_PRIVATE).edit().putBoolean(p.id, true).apply();
        actualizaNombreVista(); // el candado pasa a desbloqueado
    }

    //M: carga un patron COPIA en el editor. autoplay fuerza play; sin eso, si ya sonaba se relanza.
    private void cargaPatron(PatronRitmo p, boolean autoplay) {
        // The lock check uses the pattern as given, while the editor gets a copy. Edits to the
        // copy never change the access or id that decide the lock.
        patronBase = p;                         // id/acceso de la BASE: el gate de desbloqueo
        patron = copiaPatron(p);
        VistaRejillaRitmo.completaPiezas(patron);
        nombreActual = nombrePatron(p);
        rejilla.ponPatron(patron);
        barraSwing.setProgress(patron.swing);
        actualizaChips();
        actualizaNombreVista(); // el candado refleja el acceso de la BASE
        if (autoplay) { botonPlay.setChecked(true); arrancaReproduccion(); }
        else if (botonPlay.isChecked()) arrancaReproduccion();
    }

    //M: el patron encaja con el compas del proyecto (siempre si no hay proyecto o compas).
    private boolean compatibleConCompas(final PatronRitmo p) {
        Proyecto pr = app.proyecto;
        if (pr == null || pr.getTimeSignatureA() <= 0 || pr.getTimeSignatureB() <= 0) return true;
        return p.compasA == pr.getTimeSignatureA() && p.compasB == pr.getTimeSignatureB();
    }

    // Icono del acceso: ninguno si esta libre, premium o candado si esta bloqueado.
    private int iconoAcceso(final PatronRitmo p) {
        if (!estaBloqueado(p)) return 0;
        return "premium".equals(p.acceso) ? R.drawable.ui_blr_premium_glass : R.drawable.ic_candado_premium;
    }

    private static String leeTexto(InputStream in) throws IOException {
        ByteArrayOutputStream bufer = new ByteArrayOutputStream();
        byte[] trozo = new byte[8192];
        int n;
        while ((n = in.read(trozo)) > 0) bufer.write(trozo, 0, n);
        return new String(bufer.toByteArray(), StandardCharsets.UTF_8);
    }

    //M: lista de patrones propios y de fabrica compatibles con el compas. Tocar uno lo CARGA en el
    // editor y lo reproduce.
    private void muestraBiblioteca() {
        // The one-element array lets row listeners created before the dialog reach it once it
        // exists.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        contenedor.setPadding(pad, pad / 2, pad, pad);

        List<PatronRitmo> propios = new ArrayList<>();
        for (PatronRitmo p : listaPatronesPropios()) if (compatibleConCompas(p)) propios.add(p);
        if (!propios.isEmpty()) {
            agregaCabecera(contenedor, getString(R.string.ritmos_mis_ritmos));
            for (PatronRitmo p : propios) agregaFilaPatron(contenedor, p, dlg);
        }
        boolean hayCompatible = false;
        // The "no factory patterns" notice depends only on factory patterns. It shows even when
        // own patterns were listed above it.
        for (PatronRitmo p : patronesFabrica) if (compatibleConCompas(p)) { hayCompatible = true; break; }
        if (!hayCompatible) {
            TextView aviso = new TextView(this);
            aviso.setText(getString(R.string.ritmos_sin_fabrica, firmaCompas()));
            aviso.setTextColor(0xFFFFFFFF);
            aviso.setPadding(0, pad, 0, pad);
            contenedor.addView(aviso);
        }
        String estiloAnt = null;
        for (PatronRitmo p : patronesFabrica) {
            if (!compatibleConCompas(p)) continue; // el compas no corresponde: no se ofrece
            // A header is added whenever the style changes from the previous compatible pattern.
            // The factory list must be grouped by style, or a style gets repeated headers.
            if (!p.estilo.equals(estiloAnt)) { estiloAnt = p.estilo; agregaCabecera(contenedor, nombreEstilo(estiloAnt)); }
            agregaFilaPatron(contenedor, p, dlg);
        }

        ScrollView sc = new ScrollView(this);
        sc.addView(contenedor);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.ritmos_biblioteca)
                .setView(sc)
                .setPositiveButton(android.R.string.ok, null)
                //M: cerrar la lista para la reproduccion previa en curso.
                .setOnDismissListener(d -> detieneReproduccion());
        dlg[0] = ConstantesYBancos.muestraDialogoGlass(builder);
    }

    //M: una fila de la biblioteca. Icono play = reproduce el patron (toggle, uno a la vez; no carga).
    // Cuerpo (nombre + compas) = CARGA el patron en el editor, lo reproduce y cierra la lista.
    private void agregaFilaPatron(LinearLayout contenedor, final PatronRitmo p, final AlertDialog[] dlg) {
        float d = getResources().getDisplayMetrics().density;

        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setMinimumHeight((int) (48 * d));

        // Icono play/stop: area generosa para el dedo (24dp con 12dp de padding).
        final ImageView play = new ImageView(this);
        play.setImageResource(R.drawable.play_off);
        int icono = (int) (24 * d), margen = (int) (12 * d);
        play.setPadding(margen, margen, margen, margen);
        play.setOnClickListener(v -> {
            // Only one preview plays at a time. Tapping the playing row again stops it, and
            // tapping another row switches its icon to stop and the old one back to play.
            if (patronSonando == p) { detieneReproduccion(); return; }
            if (vistaPlayActiva != null) vistaPlayActiva.setImageResource(R.drawable.play_off);
            patronSonando = p; vistaPlayActiva = play;
            play.setImageResource(R.drawable.stop_on);
            // The preview plays a copy at the project bpm, or at the style's usual bpm without a
            // project. The editor pattern is not loaded.
            final PatronRitmo copia = copiaPatron(p);
            // El bpm del proyecto, o el habitual del estilo si no hay.
            final int bpm = (app.proyecto != null && app.proyecto.getBpmProyecto() > 0) ? app.proyecto.getBpmProyecto() : bpmPorEstilo(p.estilo);
            app.ejecutaTask(() -> app.arrancaBucleRitmo(copia, bpm));
        });
        // The touch area is 24dp plus 12dp padding on each side, so 48dp square.
        fila.addView(play, new LinearLayout.LayoutParams(icono + margen * 2, icono + margen * 2));

        TextView nombre = new TextView(this);
        nombre.setText(nombrePatron(p));
        nombre.setTextColor(0xFFFFFFFF);
        nombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nombre.setGravity(Gravity.CENTER_VERTICAL);
        nombre.setMinHeight((int) (48 * d));
        nombre.setPadding((int) (4 * d), 0, (int) (8 * d), 0);
        nombre.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconoAcceso(p), 0);
        ajustaTamanoIconos(nombre, icono);
        final View.OnClickListener cargar = v -> ejecutaSiDesbloqueado(p, () -> {
            // The preview is cleared before the dialog is dismissed because dismissing runs
            // detieneReproduccion(); with patronSonando already null that call returns at once, so
            // it cannot stop or restart the loop that cargaPatron(p, true) is about to start.
            patronSonando = null; vistaPlayActiva = null;
            if (dlg[0] != null && dlg[0].isShowing() && estaActiva()) dlg[0].dismiss();
            cargaPatron(p, true); // carga COPIA en el editor y reproduce (arranca aunque estuviera parado)
        });
        nombre.setOnClickListener(cargar);
        fila.addView(nombre, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView compas = new TextView(this);
        compas.setText(p.compasA + "/" + p.compasB);
        compas.setTextColor(0x99FFFFFF);
        compas.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        compas.setGravity(Gravity.CENTER_VERTICAL);
        compas.setMinHeight((int) (48 * d));
        compas.setPadding((int) (8 * d), 0, (int) (12 * d), 0);
        compas.setOnClickListener(cargar);
        fila.addView(compas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contenedor.addView(fila, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        View sep = new View(this);
        sep.setBackgroundColor(0x1AFFFFFF);
        contenedor.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) d)));
    }

    //M: guarda el patron editado como JSON personalizado en filesDir/ritmos (lo lista la biblioteca bajo
    // "Mis ritmos"). Sin nombre elegido se usa el actual.
    private void guardaPatron(String elegido) {
        // The name arrives trimmed and at most 30 characters long. An empty name falls back to the
        // current one.
        if (elegido.isEmpty()) elegido = nombreActual;
        PatronRitmo copia = copiaPatron(patron);
        // The id and file name come from the current time in milliseconds. Two saves in the same
        // millisecond share a file.
        copia.id = "usuario_" + System.currentTimeMillis();
        copia.nombre = elegido;
        copia.estilo = "usuario";
        // Saved patterns are always "gratis", so once saved the lock icon disappears.
        copia.acceso = "gratis";
        try {
            File nuevo = new File(carpetaRitmos(), copia.id + ".json");
            SafeFiles.writeTextSafely(nuevo, copia.aJson().toString());
            // Only the base becomes the saved pattern; the editor copy keeps its old id.
            patronBase = copia;            // el guardado pasa a ser el patron base
            nombreActual = elegido;
            if (patron != null) patron.nombre = elegido; // el editor lo muestra
            actualizaNombreVista();
            Toast.makeText(this, R.string.file_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("caja de ritmos: no se guarda el patron", e);
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ocultaBarrasSistema();    //M: antes del content view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caja_ritmos);
        ocultaBarrasSistema();
        app = (MyApplication) getApplication();

        rejilla = findViewById(R.id.ritmosRejilla);
        botonPlay = findViewById(R.id.ritmosPlay);
        textoNombre = findViewById(R.id.ritmosNombre);
        barraSwing = findViewById(R.id.ritmosSwing);
        textoCompases1 = findViewById(R.id.ritmosCompases1);
        textoCompases2 = findViewById(R.id.ritmosCompases2);

        cargaBiblioteca();

        desdeTracks = getIntent().getBooleanExtra("desde_tracks", false);
        ritmoId = getIntent().getStringExtra(EXTRA_RITMO_ID);
        ritmoTick = getIntent().getLongExtra(EXTRA_RITMO_TICK, -1L);
        repeticiones = getIntent().getIntExtra(EXTRA_RITMO_REPETICIONES, 0);

        // M: si se entra desde pistas con un ritmo abierto, se edita ESE patron.
        PatronRitmo abierto = (ritmoId != null && app.proyecto != null)
                ? RitmosProyecto.patron(this, app.proyecto.getNombreProyecto(), ritmoId) : null;
        if (abierto != null) {
            abierto.acceso = "gratis"; // ya esta en el proyecto: no se bloquea
            cargaPatron(abierto, false);
            ((TextView) findViewById(R.id.ritmosAPista)).setText(R.string.ritmos_aplicar);
        } else {
            // If the open rhythm is not found, it is treated as a standalone entry, and "to track"
            // records a new take instead of rewriting.
            ritmoId = null;
            // Patron inicial: el primero de fabrica compatible con el compas, o uno vacio.
            for (PatronRitmo p : patronesFabrica) {
                if (compatibleConCompas(p)) { cargaPatron(p, false); break; }
            }
            // If the library is empty or nothing matches the time signature, the editor starts
            // from an empty pattern.
            if (patron == null) cargaPatron(nuevoPatron(), false);
        }

        // Al editar con el bucle en marcha se relanza el audio; parado, tocar una pieza la suena.
        rejilla.ponOyente(new VistaRejillaRitmo.Oyente() {
            @Override public void alCambiar() { if (botonPlay.isChecked()) arrancaReproduccion(); }
            @Override public void alTocarPieza(int fila, int paso) {
                // When stopped, touching a cell plays a single hit.
                if (!botonPlay.isChecked()) app.tocaNotaRitmo(patron.filas.get(fila).nota, patron.filas.get(fila).pasos[paso]); // un golpe SUELTO, no el patron entero
            }
        });

        botonPlay.setOnClickListener(v -> {
            if (botonPlay.isChecked()) arrancaReproduccion(); else paraReproduccion();
        });

        barraSwing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int valor, boolean porUsuario) {
                // Only user moves restart playback. setProgress() in cargaPatron() must not
                // relaunch the loop.
                if (porUsuario && patron != null) {
                    patron.swing = valor;
                    if (botonPlay.isChecked()) arrancaReproduccion(); // el swing se oye al vuelo
                }
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { }
        });

        textoCompases1.setOnClickListener(v -> cambiaCompases(1));
        textoCompases2.setOnClickListener(v -> cambiaCompases(2));

        findViewById(R.id.ritmosAtras).setOnClickListener(v -> finish());
        findViewById(R.id.ritmosBiblioteca).setOnClickListener(v -> muestraBiblioteca());
        // Guardar como patron propio, pidiendo el nombre.
        findViewById(R.id.ritmosGuardar).setOnClickListener(v -> ejecutaConDesbloqueoBase(this::pideNombreGuardar));
        findViewById(R.id.ritmosAPista).setOnClickListener(v -> {
            if (!app.isProyectoCargado()) {
                // M: sin proyecto se salta a "Crear proyecto" con el bpm y compas del patron.
                ejecutaConDesbloqueoBase(this::abreCrearProyecto);
                return;
            }
            if (ritmoId != null) {
                // M: ritmo abierto: se elige la duracion y se reescribe.
                eligeDuracionRitmo();
                return;
            }
            // A rewrite of an open rhythm is not gated, since that pattern was loaded as "gratis".
            ejecutaConDesbloqueoBase(this::eligeCompasInicio);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is posted so it runs after the window has regained focus; the system may have
        // shown the bars again.
        if (hasFocus) handler.post(this::ocultaBarrasSistema);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys can bring the system bars back, so they are hidden again.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            handler.post(this::ocultaBarrasSistema);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // This stops the step redraw started in onResume. Each resume posts it once and each pause
        // removes it, so only one redraw loop runs.
        handler.removeCallbacks(actualizaPaso);
        // Unchecking play makes the screen come back stopped, since the loop and the audio engine
        // are torn down on the task thread.
        botonPlay.setChecked(false);
        app.ejecutaTask(() -> {
            app.paraBucleRitmo();
            app.destruyeBass();
        });
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This undoes the flag that the invite offer sets to true before it leaves the screen.
        GestorAnuncios.get().setEligiendoArchivos(false);
        GestorAnuncios.get().rewarded().precargaSiNecesario();
        // Monta el motor de audio y carga el pack de bateria guardado.
        app.ejecutaTask(() -> {
            // The engine is started only if needed. The saved drum pack defaults to 0 when none is
            // stored.
            if (!app.isBassStarted()) app.inicializaBass();
            SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
            app.cargaFuenteToques(0, prefs.getInt("pack_guardado_bateria", 0), true);
        });
        handler.post(actualizaPaso);
        ocultaBarrasSistema();
    }

    // Redibuja la rejilla con el paso que suena.
    private final Runnable actualizaPaso = new Runnable() {
        @Override public void run() {
            if (patron != null) rejilla.ponPasoActual(app.pasoBucleRitmo(patron));
            // The grid is polled every 30 ms, about 33 times a second, while the activity is
            // resumed.
            handler.postDelayed(this, 30);
        }
    };

    // Bpm del proyecto; sin proyecto (o bpm 0), el habitual del estilo del patron.
    private int bpmActual() {
        if (app.proyecto != null && app.proyecto.getBpmProyecto() > 0) return app.proyecto.getBpmProyecto();
        return bpmPorEstilo(patron != null ? patron.estilo : "");
    }

    // Tempo habitual de cada estilo.
    private static int bpmPorEstilo(String estilo) {
        switch (estilo == null ? "" : estilo) {
            case "docecho":return 80;
            case "balada": return 72;
            case "bossa": return 120;
            case "reggae": return 76;
            case "shuffle":return 96;
            case "metal": return 140;
            case "hiphop": return 90;
            case "disco": return 118;
            case "funk": return 100;
            // Unknown styles, null, "usuario" and the empty string all get 110.
            default: return 110;
        }
    }

    //M: pide cuantos compases grabar desde el compas actual y graba el patron como toma.
    private void eligeCompasInicio() {
        // An entry of 0 means "to the end of the project".
        int[] compasOpciones = {4, 8, 16, 32, 0};
        String[] etiquetas = new String[compasOpciones.length];
        for (int i = 0; i < compasOpciones.length; i++)
            etiquetas[i] = compasOpciones[i] == 0 ? getString(R.string.ritmos_hasta_final)
                    : compasOpciones[i] + " " + getString(R.string.ritmos_compases);
        ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ritmos_desde_compas, compasActual()))
                .setItems(etiquetas, (d, w) -> grabaComoToma(compasOpciones[w])));
    }

    //M: "¿cuantos compases dura?" para reescribir el ritmo abierto. La primera opcion (marcada) es la
    // duracion actual (repeticiones x compases del patron). Si el ritmo se usa en varios sitios, se
    // pregunta si cambiar solo este o todos.
    private void eligeDuracionRitmo() {
        // This is the current length in bars. With 4 repetitions of a 2-bar pattern it is 8, and
        // the options become [8, 4, 16, 32]. Zero or negative repetitions and bar counts count as
        // 1, so the first option is never 0.
        int ciclo = Math.max(1, repeticiones) * Math.max(1, patron.compases);
        List<Integer> opciones = new ArrayList<>();
        opciones.add(ciclo);
        for (int c : new int[]{4, 8, 16, 32}) if (c != ciclo) opciones.add(c);
        int[] valores = new int[opciones.size()];
        for (int i = 0; i < valores.length; i++) valores[i] = opciones.get(i);
        String[] etiquetas = new String[valores.length];
        for (int i = 0; i < valores.length; i++)
            etiquetas[i] = valores[i] + " " + getString(R.string.ritmos_compases);
        etiquetas[0] = "✓ " + etiquetas[0];
        ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(this)
                .setTitle(R.string.ritmos_cuantos_compases)
                .setItems(etiquetas, (d, w) -> {
                    int compases = valores[w];
                    // Integer division turns bars into repetitions. Choosing 16 bars on a 2-bar
                    // pattern gives 8 repetitions. Choosing 4 bars on a 3-bar pattern gives 1.
                    int rep = Math.max(1, compases / Math.max(1, patron.compases));
                    app.ejecutaTask(() -> {
                        // The use count is read on the task thread and the dialog is shown back on
                        // the UI thread. A tick of -1 rewrites every use; ritmoTick rewrites only
                        // the one opened from the tracks.
                        int usos = app.usosRitmo(ritmoId);
                        runOnUiThread(() -> {
                            if (usos <= 1) { reescribeRitmo(-1, rep); return; }
                            ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(CajaRitmos.this)
                                    .setMessage(getString(R.string.ritmos_usado_en, usos))
                                    .setNegativeButton(R.string.ritmos_solo_esta,
                                            (dd, ww) -> reescribeRitmo(ritmoTick, rep))       // solo esta
                                    .setPositiveButton(R.string.ritmos_cambiar_todas,
                                            (dd, ww) -> reescribeRitmo(-1, rep)));            // todas
                        });
                    });
                }));
    }

    private void reescribeRitmo(final long tick, final int repeticiones) {
        PatronRitmo copia = copiaPatron(patron);
        if (copia.nombre == null) copia.nombre = nombreActual;
        botonPlay.setChecked(false);
        app.ejecutaTask(() -> {
            app.paraBucleRitmo();
            boolean ok = app.reescribeRitmo(ritmoId, copia, tick, repeticiones);
            runOnUiThread(() -> {
                if (!ok) { Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show(); return; }
                finish();
            });
        });
    }

    /**
     * compases 0 means "to the end" and becomes -1 repetitions. Otherwise, 8 bars on a 2-bar
     * pattern gives 4 repetitions, and a pattern of 0 bars counts as 1. A result is set only when
     * the screen was not opened from the tracks.
     */
    private void grabaComoToma(int compases) {
        PatronRitmo copia = copiaPatron(patron);
        if (copia.nombre == null) copia.nombre = nombreActual;
        // 0 compases = hasta el final del proyecto (-1 repeticiones).
        int repeticiones = (compases == 0) ? -1
                : Math.max(1, compases / Math.max(1, copia.compases));
        botonPlay.setChecked(false);
        app.ejecutaTask(() -> {
            app.paraBucleRitmo();
            app.grabaPatronComoToma(copia, null, repeticiones, () -> {
                Toast.makeText(getApplicationContext(), R.string.ritmos_hecho, Toast.LENGTH_SHORT).show();
                if (!desdeTracks) setResult(RESULT_OK, new Intent().putExtra(RESULTADO_A_PISTAS, true));
                finish();
            });
        });
    }

    //M: vuelta de "Crear proyecto": si el patron encaja con el compas del proyecto se pide la duracion;
    // si no, se carga uno vacio y se ofrece la biblioteca.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 41 matches abreCrearProyecto(). Backing out of project creation leaves no
        // project loaded, and nothing happens.
        if (requestCode != 41 || !app.isProyectoCargado() || patron == null) return;
        if (compatibleConCompas(patron)) eligeCompasInicio();
        else {
            // El compas se captura ANTES de cargar el vacio: cargaPatron() sustituye `patron`.
            String dejado = patron.compasA + "/" + patron.compasB;
            cargaPatron(nuevoPatron(), false);
            // M: aceptar abre la biblioteca.
            ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.ritmos_otro_compas, dejado, firmaCompas()))
                    .setPositiveButton(android.R.string.ok, (d, w) -> muestraBiblioteca()));
        }
    }

    // Pide nombre y guarda el patron como personalizado.
    private void pideNombreGuardar() {
        final EditText entrada = new EditText(CajaRitmos.this);
        entrada.setSingleLine(true);
        entrada.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        entrada.setText(nombreActual);
        entrada.selectAll();
        ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(CajaRitmos.this)
                .setTitle(R.string.ritmos_guardar)
                .setView(entrada)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        guardaPatron(entrada.getText().toString().trim())));
    }

    // Marca el chip del numero de compases activo.
    private void actualizaChips() {
        // Only 1 and 2 bars have chips. Any other count leaves both unselected.
        textoCompases1.setBackgroundResource(patron.compases == 1 ? R.drawable.bg_chip_glass_sel
                : R.drawable.bg_chip_glass);
        textoCompases2.setBackgroundResource(patron.compases == 2 ? R.drawable.bg_chip_glass_sel
                : R.drawable.bg_chip_glass);
    }

    private void actualizaNombreVista() {
        // The icon follows the loaded base, not the edited copy.
        textoNombre.setText(nombreActual);
        // Candado del patron base cargado, no del editado.
        textoNombre.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconoAcceso(patronBase), 0);
    }

    // Arranca (o relanza) el bucle con una copia del patron editado.
    private void arrancaReproduccion() {
        if (patron == null) return;
        // The loop gets a copy, so later edits on the UI thread do not touch the pattern being
        // played.
        final PatronRitmo copia = copiaPatron(patron);
        final int bpm = bpmActual();
        app.ejecutaTask(() -> app.arrancaBucleRitmo(copia, bpm));
    }

    private void paraReproduccion() {
        app.ejecutaTask(app::paraBucleRitmo);
        // -1 clears the step highlight.
        rejilla.ponPasoActual(-1);
    }

    // Cambiar 1 o 2 compases REPARTE lo ya escrito (copia repetida) en vez de vaciarlo. La
    // reproduccion se reinicia para oirlo en el nuevo ciclo.
    private void cambiaCompases(int compases) {
        if (patron == null || patron.compases == compases) return;
        int viejo = patron.numeroPasos();
        patron.compases = compases;
        int nuevo = patron.numeroPasos();
        for (int f = 0; f < patron.filas.size(); f++) {
            PatronRitmo.Fila orig = patron.filas.get(f);
            byte[] rep = new byte[nuevo];
            // Each row is rebuilt by wrapping the old steps. Going from 1 bar of 16 steps to 2
            // bars of 32, step i takes old[i % 16], so bar 2 repeats bar 1. Going from 2 bars to
            // 1, i stays below the old length, so only the first bar is kept.
            for (int i = 0; i < nuevo; i++) rep[i] = orig.pasos[i % viejo]; // copia repartida
            // Rows are replaced with new Fila objects rather than resized in place. The grid is
            // then handed the pattern again so it picks up the new lengths.
            patron.filas.set(f, new PatronRitmo.Fila(orig.nota, rep));
        }
        rejilla.ponPatron(patron);
        actualizaChips();
        if (botonPlay.isChecked()) arrancaReproduccion();
    }

    private static final String NOMBRE_DESBLOQUEOS = "desbloqueos_ritmos";

    //M: true si el patron esta bloqueado: ni gratis, ni usuario premium, ni desbloqueado por video.
    // Los "premium" solo se desbloquean con Premium.
    private boolean estaBloqueado(final PatronRitmo p) {
        // The order matters. Free and null patterns are never locked, a Premium user unlocks
        // everything, and "premium" patterns stay locked without Premium. Any other pattern is
        // unlocked only once its id is stored by marcaDesbloqueado().
        if (p == null || "gratis".equals(p.acceso)) return false;
        if (esPremium2()) return false;
        if ("premium".equals(p.acceso)) return true;
        return !getSharedPreferences(NOMBRE_DESBLOQUEOS, MODE_PRIVATE).getBoolean(p.id, false);
    }

    // Nombre visible del patron: el suyo, o el estilo con su numero de orden en la biblioteca.
    private String nombrePatron(PatronRitmo p) {
        // Without a name, this is the style name plus the pattern's 1-based position among factory
        // patterns of that style, so the third "funk" one is numbered 3. A pattern not in the list
        // gets the total for its style.
        if (p.nombre != null && !p.nombre.isEmpty()) return p.nombre;
        int n = 0;
        for (PatronRitmo o : patronesFabrica) {
            if (o.estilo.equals(p.estilo)) n++;
            if (o.id.equals(p.id)) break;
        }
        return nombreEstilo(p.estilo) + " " + n;
    }

    private String nombreEstilo(String estilo) {
        int id = getResources().getIdentifier("ritmos_estilo_" + estilo, "string", getPackageName());
        // Without a "ritmos_estilo_" string for the style, the raw style is shown.
        return id != 0 ? getString(id) : estilo;
    }

    private static void ajustaTamanoIconos(TextView tv, int px) {
        Drawable[] cd = tv.getCompoundDrawables();
        // Bounds are set by hand and kept by setCompoundDrawables(), which unlike the
        // intrinsic-bounds variant does not reset them.
        for (Drawable d : cd) if (d != null) d.setBounds(0, 0, px, px);
        tv.setCompoundDrawables(cd[0], cd[1], cd[2], cd[3]);
    }

    private boolean esPremium2() {
        // Any failure while asking about the purchase counts as not Premium, so locked patterns
        // stay locked.
        try { return GestorCompras.get().esPremium(); }
        catch (Exception e) { return false; }
    }

    private void agregaCabecera(LinearLayout c, String txt) {
        TextView tv = new TextView(this, null, 0, R.style.CabeceraSeccionGlass);
        tv.setText(txt);
        c.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private boolean estaActiva() {
        return !(isFinishing() || isDestroyed());
    }

    private PatronRitmo nuevoPatron() {
        PatronRitmo p = new PatronRitmo();
        // Every new pattern shares the id "nuevo". It is "gratis", so the shared id never affects
        // locking.
        p.id = "nuevo";
        p.estilo = "usuario";
        p.papel = "base";
        p.acceso = "gratis";
        p.nombre = getString(R.string.ritmos_nuevo);
        // Without a project time signature, the time signature comes from PatronRitmo's own
        // fields.
        if (app.proyecto != null && app.proyecto.getTimeSignatureA() > 0 && app.proyecto.getTimeSignatureB() > 0) {
            p.compasA = app.proyecto.getTimeSignatureA();
            p.compasB = app.proyecto.getTimeSignatureB();
        }
        return p;
    }

    private void cargaBiblioteca() {
        try (InputStream in = getAssets().open("ritmos/patrones.json")) {
            // A read or parse failure leaves the factory list empty. It is reported and not
            // thrown.
            patronesFabrica.addAll(PatronRitmo.listaDeJson(leeTexto(in)));
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("caja de ritmos: no se lee la biblioteca", e);
        }
    }

    private List<PatronRitmo> listaPatronesPropios() {
        List<PatronRitmo> propios = new ArrayList<>();
        File[] archivos = carpetaRitmos().listFiles((d, n) -> n.endsWith(".json"));
        if (archivos == null) return propios;
        // Newest first. Unreadable files are reported and skipped, so one bad file does not hide
        // the rest.
        Arrays.sort(archivos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : archivos) {
            try (InputStream in = new FileInputStream(f)) {
                propios.add(PatronRitmo.deJson(new JSONObject(leeTexto(in))));
            } catch (Exception e) {
                ClaseUtilidad.reportaNoFatal("caja de ritmos: patron propio ilegible " + f.getName(), e);
            }
        }
        return propios;
    }

    private File carpetaRitmos() {
        File d = new File(getFilesDir(), "ritmos");
        if (!d.exists()) d.mkdirs();
        return d;
    }
}
