package brirora.band;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import brirora.band.live.rock.R;
import brirora.clases.ConstantesYBancos;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/**
 * Modo toma: cuando la actividad de un instrumento se abre desde el hub de pistas,
 * este objeto monta la barra HUD (etiqueta, tiempo, compás y punto de pulso), la
 * cuenta atrás grande, tiñe la botonera con el color de la pista, gestiona el bucle
 * A-B y devuelve al hub.
 */
public class ModoToma implements DefaultLifecycleObserver {

    private final AppCompatActivity actividad;
    private final MyApplication miApp;
    private final boolean esIndicadorMicro;

    /**
     * desde_tracks && enModoToma()
     */
    public static boolean activo(Activity activity) {
        // All three conditions must hold. A missing intent, or one without "desde_tracks", means
        // the activity is not in take mode.
        return activity.getIntent() != null
                && activity.getIntent().getBooleanExtra("desde_tracks", false)
                && ((MyApplication) activity.getApplication()).enModoToma();
    }

    /**
     * Muestra un aviso con el compás de arranque y el tipo de toma.
     */
    private void mostrarAviso() {
        View raiz = actividad.findViewById(android.R.id.content);
        if (raiz == null) return;

        boolean fusion = actividad.getIntent() != null
                && actividad.getIntent().getBooleanExtra("toma_fusion", false);
        // The first two conditions are grouped ahead of the ternary. A new-track take or the
        // microphone indicator always uses add_track, and only otherwise is fusion checked.
        int txt = (actividad.getIntent() != null
                && actividad.getIntent().getBooleanExtra("toma_pista_nueva", false))
                || esIndicadorMicro
                ? R.string.add_track
                : fusion ? R.string.recording_merge : R.string.recording_new_take;

        // In loop mode recording does not start by itself, so the message asks for a press instead
        // of naming the take type.
        String msg = enBucle
                ? actividad.getString(R.string.press_record_hint, miApp.dameCompasDeArranque())
                : actividad.getString(R.string.recording_from_bar, miApp.dameCompasDeArranque()) + " · "
                + actividad.getString(txt);

        Snackbar snackbar = Snackbar.make(raiz, msg, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(0xEE202020);
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * El color del instrumento de la actividad, o el de la pista armada si la hay.
     */
    private int colorPista() {
        boolean esBateria = actividad instanceof Drum;
        int color = esBateria ? R.color.color_track_drum
                : actividad instanceof Piano ? R.color.color_track_piano
                : actividad instanceof Guitar ? R.color.color_track_guitarra
                : actividad instanceof Bass ? R.color.color_track_bajo
                : R.color.color_accent;
        // Si viene con pista asignada, busco su tipo.
        int indice = miApp.damePistaArmada();
        Pista pista = indice >= 0 && miApp.proyecto != null
                ? miApp.proyecto.damePista(indice) : null;
        if (pista != null) {
            // Only instrument types 0 to 3 replace the color. Any other value keeps the color
            // chosen from the activity class.
            switch (ConstantesYBancos.dimeTipoInstrumento(pista.getInstrumento())) {
                case 0: color = R.color.color_track_drum; break;
                case 1: color = R.color.color_track_piano; break;
                case 2: color = R.color.color_track_guitarra; break;
                case 3: color = R.color.color_track_bajo; break;
            }
        }
        return ResourcesCompat.getColor(actividad.getResources(), color, null);
    }

    public ModoToma(AppCompatActivity actividad) {
        this(actividad, false);
    }

    /**
     * Indicador para la grabación de micrófono: color de voz, botonera teñida,
     * barra y aviso.
     */
    public static ModoToma indicadorMicrofono(AppCompatActivity actividad,
                                              View... botonesAClasicos) {
        ModoToma toma = new ModoToma(actividad, true);
        toma.colorAcento = ResourcesCompat.getColor(actividad.getResources(), R.color.color_track_voz, null);
        // A null varargs array is replaced with an empty one, so the loops over vistasExtra never
        // meet null.
        toma.vistasExtra = botonesAClasicos != null ? botonesAClasicos : new View[0];
        toma.enBucle = true;
        toma.pintarBotonera();
        toma.crearBarra();
        toma.mostrarAviso();
        return toma;
    }

    /**
     * Indicador suelto: solo la barra, visible únicamente durante la cuenta previa
     * o la grabación.
     */
    public static ModoToma indicadorSuelto(AppCompatActivity actividad, int colorRecurso) {
        ModoToma toma = new ModoToma(actividad, true);
        toma.colorAcento = ResourcesCompat.getColor(actividad.getResources(), colorRecurso, null);
        toma.soltado = true;
        toma.crearBarra();
        return toma;
    }

    private ModoToma(AppCompatActivity actividad, boolean esIndicadorMicro) {
        this.actividad = actividad;
        this.miApp = (MyApplication) actividad.getApplication();
        this.esIndicadorMicro = esIndicadorMicro;
        // The observer is registered here and removed in onDestroy, which stops the repaint loop
        // with the activity.
        actividad.getLifecycle().addObserver(this);
    }

    // =====================================================================
    //  La barra HUD: etiqueta, tiempo, compás.pulso y un punto que marca el pulso.
    // =====================================================================

    private LinearLayout contenedorBarra;
    private TextView etiqueta, tiempoView, beatView;
    private View puntoView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable actualizador = new Runnable() {
        @Override public void run() {
            actualizarBarra();
            // This reschedules itself every 30 ms on the main looper until pararActualizacion
            // removes it. That happens on pause, on destroy and in vuelveATracks.
            handler.postDelayed(this, 30);
        }
    };

    /**
     * Montserrat Bold; si falla la carga, negrita por defecto.
     */
    private Typeface fuente() {
        try {
            // Any failure loading the font falls back to the default bold face.
            Typeface f = ResourcesCompat.getFont(actividad, brirora.lib.social.R.font.montserrat_bold);
            if (f != null) return f;
        } catch (Exception e) { }
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * dp a píxeles.
     */
    private int dp(int pulgadas) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                pulgadas, actividad.getResources().getDisplayMetrics());
    }

    /**
     * Color de acento de la toma.
     */
    private int colorAcento = -1;

    /**
     * Vistas que se atenúan mientras no se graba.
     */
    private View[] vistasExtra = new View[0];

    /**
     * La barra solo se muestra durante la cuenta previa o la grabación.
     */
    private boolean soltado = false;

    /**
     * Toma de bucle o de pista nueva: no se arranca la grabación automáticamente.
     */
    private boolean enBucle = false;

    /**
     * Se está volviendo al hub.
     */
    private boolean cerrando = false;

    /**
     * La toma ya llegó al punto B en esta vuelta.
     */
    private boolean bucleAlcanzado = false;

    private void crearBarra() {
        View barraSuperior = actividad.findViewById(R.id.botonera_superior);
        ViewGroup raiz = (ViewGroup) actividad.findViewById(android.R.id.content);
        // Without the top button bar or the content root nothing is built. The HUD fields then
        // stay null, and actualizarBarra and onResume do nothing.
        if (barraSuperior == null || raiz == null) return;

        LinearLayout contenedor = new LinearLayout(actividad);
        contenedor.setOrientation(LinearLayout.HORIZONTAL);
        contenedor.setGravity(Gravity.CENTER_VERTICAL);
        // Sizes scale with the shorter screen side, so they match in portrait and landscape. On a
        // 1080 px side the horizontal padding is 24 px and the dot is 17 px.
        float lado = Math.min(actividad.getResources().getDisplayMetrics().widthPixels,
                actividad.getResources().getDisplayMetrics().heightPixels);
        contenedor.setPadding(Math.round(lado * 0.022f), Math.round(lado * 0.006f),
                Math.round(lado * 0.022f), Math.round(lado * 0.006f));
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(0x99101010);
        fondo.setCornerRadius(lado * 0.03f);
        fondo.setStroke(dp(1), colorAcento);
        contenedor.setBackground(fondo);

        etiqueta = new TextView(actividad);
        etiqueta.setTextColor(colorAcento);
        etiqueta.setTextSize(TypedValue.COMPLEX_UNIT_PX, lado * 0.022f);
        etiqueta.setLetterSpacing(0.08f);
        etiqueta.setPadding(0, 0, Math.round(lado * 0.015f), 0);
        etiqueta.setTypeface(fuente());

        tiempoView = new TextView(actividad);
        tiempoView.setTextColor(Color.WHITE);
        tiempoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lado * 0.036f);
        tiempoView.setIncludeFontPadding(false);
        tiempoView.setTypeface(fuente());
        tiempoView.setFontFeatureSettings("tnum");

        beatView = new TextView(actividad);
        beatView.setTextColor(0xB3FFFFFF);
        beatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lado * 0.036f);
        beatView.setIncludeFontPadding(false);
        beatView.setTypeface(fuente());
        beatView.setFontFeatureSettings("tnum");
        beatView.setPadding(Math.round(lado * 0.018f), 0, Math.round(lado * 0.012f), 0);

        puntoView = new View(actividad);
        GradientDrawable fondoPunto = new GradientDrawable();
        fondoPunto.setShape(GradientDrawable.OVAL);
        fondoPunto.setColor(Color.WHITE);
        puntoView.setBackground(fondoPunto);
        puntoView.setAlpha(0.15f);

        contenedor.addView(etiqueta);
        contenedor.addView(tiempoView);
        contenedor.addView(beatView);
        int tPunto = Math.round(lado * 0.016f);
        contenedor.addView(puntoView, new LinearLayout.LayoutParams(tPunto, tPunto));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        contenedorBarra = contenedor;
        raiz.addView(contenedor, lp);

        // Cuenta atrás grande en el centro de pantalla, oculta salvo durante la cuenta previa.
        cuentaGrande = new TextView(actividad);
        cuentaGrande.setTextColor(colorAcento);
        cuentaGrande.setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
        cuentaGrande.setTypeface(fuente());
        cuentaGrande.setIncludeFontPadding(false);
        cuentaGrande.setShadowLayer(dp(6), 0, 0, 0xAA000000);
        cuentaGrande.setAlpha(0.9f);
        cuentaGrande.setVisibility(View.GONE);
        raiz.addView(cuentaGrande, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Un pelín por debajo de la botonera superior.
        contenedor.post(new Runnable() {
            @Override public void run() {
                int[] pos = new int[2];
                int[] origen = new int[2];
                barraSuperior.getLocationInWindow(pos);
                raiz.getLocationInWindow(origen);
                lp.topMargin = pos[1] - origen[1] + barraSuperior.getHeight()
                        + Math.round(lado * 0.004f);
                contenedor.setLayoutParams(lp);
            }
        });

        actualizarBarra();
    }

    private boolean estabaEnCuenta = false;
    private TextView cuentaGrande;
    private long ultimoCambio = 0;

    /**
     * Refresca la barra, vigila el bucle A-B y la cuenta atrás grande.
     */
    private void actualizarBarra() {
        if (tiempoView == null || etiqueta == null) return;

        // Negative take seconds are clamped to 0. For example, 75.4 s is shown as "01:15".
        double seg = Math.max(0, miApp.dameSegundoDeToma());
        tiempoView.setText(String.format(Locale.US, "%02d:%02d", (int) (seg / 60), (int) (seg % 60)));

        boolean cuenta = miApp.estaEnCuentaPrevia();
        boolean grabando = !cuenta && miApp.estaGrabandoAlgo();

        miApp.vigilaBucleEnEnsayo();

        // La toma ha llegado al punto B: nueva vuelta de bucle o parar la grabación.
        if (grabando && !bucleAlcanzado && miApp.tomaHaLlegadoAB()) {
            bucleAlcanzado = true;
            if (!esIndicadorMicro
                    && miApp.bucleSuma()) {
                lanzarCuentaBucle();
            } else {
                // Stopping goes through a click on the record button, so the stop follows that
                // button's own path.
                View recDoPrincipal = actividad.findViewById(R.id.recordDrum);
                if (recDoPrincipal != null) recDoPrincipal.performClick();
            }
        }

        if (!grabando && !cuenta) bucleAlcanzado = false;

        actualizarCompas(seg, cuenta, grabando);

        boolean caliente = cuenta || grabando;

        if (cuenta) {
            etiqueta.setText(miApp.dameSegundosPreroll() > 0 ? "PRE-ROLL" : "COUNT-IN");
            etiqueta.setTextColor(colorAcento);
        } else if (grabando) {
            etiqueta.setText("");
            if (!enBucle) for (View v : vistasExtra) if (v != null) v.setAlpha(1f);
        } else {
            etiqueta.setText("");
        }
        etiqueta.setVisibility(etiqueta.length() == 0 ? View.GONE : View.VISIBLE);

        // Borde de la barra y cuenta atrás grande.
        if (contenedorBarra != null
                && contenedorBarra.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) contenedorBarra.getBackground())
                    .setStroke(Math.max(1, dp(1)), grabando ? 0xFFFF3B30 : colorAcento);
        }
        if (contenedorBarra != null) {
            contenedorBarra.setAlpha(caliente ? 0.85f : 0.5f);
            // A loose indicator stays hidden outside count-in and recording.
            if (soltado) contenedorBarra.setVisibility(caliente ? View.VISIBLE : View.GONE);
        }
        if (cuentaGrande != null) {
            long ahora = System.currentTimeMillis();
            // ultimoCambio holds the moment the count-in ended, which drives the 500 ms red "0"
            // shown after it.
            if (estabaEnCuenta && !cuenta) ultimoCambio = ahora;
            estabaEnCuenta = cuenta;
            if (cuenta) {
                // Remaining beats are rounded up, so a partial beat still counts as a whole one.
                // For example, 1.2 s left with 0.5 s beats gives ceil(2.4) = 3. The 0.001 stops a
                // value landing a hair above a whole number, such as 2.0000001, from showing one
                // beat too many. Math.max then keeps "0" off screen while the count is still
                // running.
                int restan = (int) Math.ceil(miApp.dameSegundosHastaGrabar()
                        / miApp.dameSegundosPulso() - 0.001);
                cuentaGrande.setText(String.valueOf(Math.max(1, restan)));
                cuentaGrande.setTextColor(colorAcento);
                cuentaGrande.setVisibility(View.VISIBLE);
            } else if (ultimoCambio != 0 && ahora - ultimoCambio < 500) {
                // Durante medio segundo tras la cuenta se muestra un "0".
                cuentaGrande.setText("0");
                cuentaGrande.setTextColor(0xFFFF3B30);
                cuentaGrande.setVisibility(View.VISIBLE);
            } else {
                cuentaGrande.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tiñe la botonera superior con el color de acento.
     */
    private void pintarBotonera() {
        View superior = actividad.findViewById(R.id.botonera_superior);
        if (superior == null) return;
        superior.setBackgroundColor(ColorUtils.blendARGB(
                ResourcesCompat.getColor(actividad.getResources(), R.color.fondo_barra_top_main, null),
                colorAcento, 0.3f));
    }

    private void ocultarVista(int id) {
        View v = actividad.findViewById(id);
        if (v != null) v.setVisibility(View.GONE);
    }

    /**
     * Muestra compás.pulso y hace latir el punto en cada pulso.
     */
    private void actualizarCompas(double seg, boolean cuenta, boolean grabando) {
        if (beatView == null || puntoView == null) return;
        double segCompas = miApp.dameSegundosCompas();
        double segPulso = miApp.dameSegundosPulso();
        if (segCompas <= 0 || segPulso <= 0) {
            beatView.setText("");
            puntoView.setAlpha(0.15f);
            return;
        }

        double pos = seg;
        if (cuenta && miApp.dameSegundosPreroll() <= 0) {
            // Sin pre-roll la cuenta previa se mide hacia atrás desde el inicio de la grabación.
            pos = -miApp.dameSegundosHastaGrabar();
        }
        // Math.floor rounds toward minus infinity, so a negative count-in position lands in the
        // previous bar with a positive offset inside it. For example, pos = -0.3 with 2 s bars
        // gives compas = -1 and enCompas = 1.7. For pos = 5.25, 2 s bars and 0.5 s beats, the
        // display reads "3.3".
        int compas = (int) Math.floor(pos / segCompas);
        double enCompas = pos - compas * segCompas;
        int pulso = (int) Math.floor(enCompas / segPulso);
        double enPulso = (enCompas - pulso * segPulso) / segPulso;
        beatView.setText(pos < 0 ? "–" : String.format(Locale.US, "%d.%d", compas + 1, pulso + 1));

        // The dot lights only during the first 15% of each beat, which is 75 ms for a 0.5 s beat.
        // With the 30 ms refresh that covers about two repaints.
        boolean golpe = (cuenta || grabando) && enPulso < 0.15;
        puntoView.setAlpha(golpe ? 1f : 0.15f);
        float escala = golpe && pulso == 0 ? 1.4f : 1f;
        puntoView.setScaleX(escala);
        puntoView.setScaleY(escala);
        // El punto toma el color de acento en el primer tiempo del compás.
        ((GradientDrawable) puntoView.getBackground()).setColor(pulso == 0 ? colorAcento : Color.WHITE);
    }

    private boolean yaArrancado = false;

    /**
     * Cierra la vuelta actual del bucle y arranca la siguiente en segundo plano.
     */
    private void lanzarCuentaBucle() {
        miApp.cierraVueltaBucle();
        View fx = actividad.findViewById(R.id.toggleFX);
        final boolean efectos = fx instanceof Checkable
                && ((Checkable) fx).isChecked();
        miApp.ejecutaTask(new Runnable() {
            @Override public void run() {
                // The task may run after the screen has closed, so the state is checked again off
                // the main thread.
                if (cerrando || actividad.isFinishing()) return;
                miApp.empiezaVueltaBucle();
                if (efectos) miApp.aplicaEfectosNoTracks();
                // bucleAlcanzado is read by the repaint loop, so it is reset on the main thread.
                handler.post(new Runnable() {
                    @Override public void run() { bucleAlcanzado = false; }
                });
                // Si se cerró mientras tanto, se descarta la toma y se para la reproducción.
                if (cerrando || actividad.isFinishing()) {
                    miApp.cierraTomaVacia();
                    miApp.paraStreamReproduccion();
                }
            }
        });
    }

    private void pararActualizacion() {
        handler.removeCallbacks(actualizador);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        pararActualizacion();
        actividad.getLifecycle().removeObserver(this);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        pararActualizacion();
        // The loop rehearsal is stopped on the app's task runner rather than on the main thread.
        miApp.ejecutaTask(new Runnable() {
            @Override public void run() { miApp.paraEnsayoBucle(); }
        });
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // The loop only runs once the bar exists. The removal before posting keeps repeated
        // resumes from starting a second loop.
        if (tiempoView != null) {
            pararActualizacion();
            handler.post(actualizador);
        }
    }

    /**
     * Prepara la pantalla para la toma.
     *
     * @param vistas vistas que se atenúan hasta que arranca la grabación.
     */
    public void preparaPantalla(View... vistas) {
        vistasExtra = vistas != null ? vistas : new View[0];
        // The && binds tighter than ||. The result is a loop take, or a new-track take from an
        // intent that is present.
        enBucle = miApp.tomaEsDeBucle()
                || actividad.getIntent() != null
                && actividad.getIntent().getBooleanExtra("toma_pista_nueva", false);
        // Outside loop mode these views stay dimmed until arrancaGrabacionSiToca brightens them.
        if (!enBucle) for (View v : vistasExtra) if (v != null) v.setAlpha(0.5f);
        ocultarVista(R.id.changepianopack);
        ocultarVista(R.id.changeguitarpack);
        ocultarVista(R.id.backhome);
        ocultarVista(R.id.multitracksButton);
        View fx = actividad.findViewById(R.id.toggleFX);
        if (fx != null) fx.setVisibility(View.VISIBLE);
        // The accent must be set before pintarBotonera and crearBarra, which both read it.
        colorAcento = colorPista();
        pintarBotonera();
        crearBarra();
        mostrarAviso();
    }

    /**
     * Arranca una sola vez: el ensayo del bucle o la grabación pulsando el botón dado.
     */
    public void arrancaGrabacionSiToca(final View recordAuto) {
        // This is a one-shot. A null button returns without using up the single start.
        if (yaArrancado || recordAuto == null) return;
        yaArrancado = true;
        if (enBucle) {
            if (miApp.tomaEsDeBucle()) miApp.ejecutaTask(new Runnable() {
                @Override public void run() { if (!cerrando && !actividad.isFinishing()) miApp.empiezaEnsayoBucle(); }
            });
            return;
        }
        miApp.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                // The click has to run on the UI thread. Between queueing and running, the state
                // is checked again.
                actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (actividad.isFinishing() || cerrando || !miApp.isProyectoCargado()) return;
                        recordAuto.performClick();
                        // If the click started a count-in, the views stay dimmed until recording starts.
                        if (!miApp.estaEnCuentaPrevia())
                            for (View v : vistasExtra) if (v != null) v.setAlpha(1f);
                    }
                });
            }
        });
    }

    /**
     * Cierra la actividad sin animación y vuelve al hub.
     */
    public void vuelveATracks() {
        // Repeated calls do nothing once closing has begun.
        if (cerrando) return;
        cerrando = true;
        pararActualizacion();
        actividad.finish();
        // This is called right after finish so the closing screen uses no transition animation.
        actividad.overridePendingTransition(0, 0);
    }
}
