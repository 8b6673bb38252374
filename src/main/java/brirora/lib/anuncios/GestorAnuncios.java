package brirora.lib.anuncios;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.consentimiento.ControladorConsentimiento;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.GestorAppOpen;
import brirora.lib.anuncios.formatos.GestorIntersticial;
import brirora.lib.anuncios.formatos.GestorRewarded;
import brirora.lib.anuncios.frecuencia.RelojAnuncios;
import brirora.lib.anuncios.sdk.FabricaInicializador;
import brirora.lib.anuncios.sdk.InicializadorSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Punto de entrada de la capa de anuncios.
 * <p>
 * Después se le avisa de los cambios de estado con
 * {@link #notificaPremiumComprado()}, {@link #notificaPremiumRevocado()} y
 * {@link #setEligiendoArchivos(boolean)}.
 */
public class GestorAnuncios {

    /**
     * Assigned only inside the synchronized init(), on the first call; get() throws until then.
     */
    private static GestorAnuncios instancia;

    private final Application app;
    private final InicializadorSdk inicializador;
    private final ControladorConsentimiento controladorConsentimiento;
    private final RelojAnuncios relojAnuncios;

    private final GestorRewarded gestorRewarded;
    private final GestorIntersticial gestorIntersticial;
    private final GestorAppOpen gestorAppOpen;
    // WeakReference: el gestor vive lo que la app, y los banners los devuelve al llamador.
    private final List<WeakReference<ControladorBanner>> banners = new ArrayList<>();

    /**
     * Volatile because the consent and SDK callbacks and the timeout timer write these fields, and
     * the formats read them through listoParaAnuncios.
     */
    private volatile AnunciosConfig configActual;
    private volatile boolean habilitado = false;
    private volatile boolean eligiendo = false;

    /**
     * The clock is created before anything else because its saved waits replace those in the
     * config before the config reaches any format.
     */
    private GestorAnuncios(Application app, AnunciosConfig config) {
        this.app = app;
        this.relojAnuncios = new RelojAnuncios(app);

        // Esperas guardadas por el reloj (si las hay) en lugar de las de la config.
        AnunciosConfig.Builder ajustado = new AnunciosConfig.Builder(config)
                .esperaBaseIntersticial(relojAnuncios.esperaBaseGuardada(config.esperaBaseIntersticial))
                .esperaInicialIntersticial(relojAnuncios.esperaInicialGuardada(config.esperaInicialIntersticial))
                .esperaAppOpen(relojAnuncios.esperaAppOpenGuardada(config.esperaAppOpen));
        // From here on config is the adjusted one, so the initializer, the formats and
        // configActual all see the saved waits.
        config = ajustado.build();

        this.configActual = config;
        this.inicializador = FabricaInicializador.crea(config);

        // Los formatos y los banners comparten la misma condicion, evaluada en vivo.
        listoParaAnuncios = () -> habilitado && sdkUsable();

        // listoParaAnuncios must already be assigned here, because the constructors receive it.
        // The argument order differs between rewarded and interstitial.
        gestorRewarded = new GestorRewarded(app, config, listoParaAnuncios, relojAnuncios);
        gestorIntersticial = new GestorIntersticial(app, config, relojAnuncios, listoParaAnuncios);
        // This reads the volatile fields on every call, so later calls to setEligiendoArchivos and
        // the enabling in arranca take effect without recreating anything.
        gestorAppOpen = new GestorAppOpen(app, config, relojAnuncios, listoParaAnuncios, new GestorAppOpen.EstadoApp() {
            @Override
            public boolean eligiendoArchivos() {
                return eligiendo;
            }

            @Override
            public boolean puedeSolicitarAnuncios() {
                // Same condition as listoParaAnuncios.
                return habilitado && sdkUsable();
            }
        });

        this.controladorConsentimiento = new ControladorConsentimiento();
    }

    /** Instancia creada en {@link #init(Application, AnunciosConfig)}. */
    public static GestorAnuncios get() {
        if (instancia == null) {
            throw new IllegalStateException(
                    "GestorAnuncios.init(app, config) no llamado todavía.");
        }
        return instancia;
    }

    // ── Inicialización ──────────────────────────────────────────────────────

    /**
     * Crea la instancia (la primera vez) o actualiza la configuración de la existente.
     * No pide consentimiento: solo guarda la configuración. Para arrancar los
     * anuncios de verdad usa {@link #arranca(Activity, Runnable)}.
     * <p>
     * Llamarlo otra vez actualiza la configuración sin recrear nada.
     */
    public static synchronized void init(Application app, AnunciosConfig config) {
        // El registro de diagnóstico se configura antes que nada, para que los avisos de
        // este propio init ya salgan con la etiqueta y los ajustes correctos.
        Registro.configura(config.verbose, config.verboseTag, app);
        TiempoDebug.configura(config.divisorTiemposDebug, app);

        // Only the first call creates the instance. Later calls keep the first Application and
        // only replace the config, but Registro and TiempoDebug are reconfigured on every call.
        if (instancia == null) {
            instancia = new GestorAnuncios(app, config);
            instancia.logConfig("init");
        } else {
            // Misma logica que el constructor.
            RelojAnuncios reloj = instancia.relojAnuncios;
            // Repeats the constructor's adjustment so that waits saved in the clock still win over
            // those in the new config.
            instancia.actualizaConfig(new AnunciosConfig.Builder(config)
                    .esperaBaseIntersticial(reloj.esperaBaseGuardada(config.esperaBaseIntersticial))
                    .esperaInicialIntersticial(reloj.esperaInicialGuardada(config.esperaInicialIntersticial))
                    .esperaAppOpen(reloj.esperaAppOpenGuardada(config.esperaAppOpen))
                    .build());
        }
    }

    /** Sustituye la configuración activa y la propaga al intersticial y al App Open. */
    public void actualizaConfig(AnunciosConfig config) {
        // Only interstitial and App Open receive the new config. Rewarded and existing banners
        // keep the one they were built with; banners created later take configActual.
        this.configActual = config;
        gestorIntersticial.actualizaConfig(config);
        gestorAppOpen.actualizaConfig(config);
    }

    /** Como {@link #actualizaTiempos(long, long, long)} conservando la espera inicial del intersticial. */
    public void actualizaTiempos(long esperaBaseIntersticial, long esperaAppOpen) {
        // The initial interstitial wait keeps its current value.
        actualizaTiempos(esperaBaseIntersticial, esperaAppOpen, configActual.esperaInicialIntersticial);
    }

    /** Guarda en el reloj los tiempos nuevos y los aplica a la configuración activa. */
    public void actualizaTiempos(long esperaBaseIntersticial, long esperaAppOpen, long esperaInicialIntersticial) {
        // The block is guarded so nothing is formatted when tracing is off.
        if (Registro.activo()) {
            Registro.log("SERVIDOR -> tiempos nuevos:");
            Registro.log("  intersticial base   %s -> %s",
                    Registro.seg(configActual.esperaBaseIntersticial), Registro.seg(esperaBaseIntersticial));
            Registro.log("  intersticial inicial %s -> %s",
                    Registro.seg(configActual.esperaInicialIntersticial), Registro.seg(esperaInicialIntersticial));
            Registro.log("  appOpen              %s -> %s",
                    Registro.seg(configActual.esperaAppOpen), Registro.seg(esperaAppOpen));
        }
        // These are saved in the clock before being applied, so a later init() (whose adjustment
        // uses the saved waits) does not undo them. They go to the config as given, with no
        // saved-value lookup.
        relojAnuncios.guardaTiempos(esperaBaseIntersticial, esperaAppOpen, esperaInicialIntersticial);
        actualizaConfig(new AnunciosConfig.Builder(configActual)
                .esperaBaseIntersticial(esperaBaseIntersticial)
                .esperaAppOpen(esperaAppOpen)
                .esperaInicialIntersticial(esperaInicialIntersticial)
                .build());
    }

    /**
     * Pide el consentimiento (UMP), inicializa el SDK y habilita los anuncios.
     * Tras habilitar, {@code alTerminar} (si no es null) se ejecuta.
     */
    public void arranca(Activity actividad) {
        arranca(actividad, null);
    }

    public void arranca(Activity actividad, Runnable alTerminar) {
        Registro.log("arranca(): pidiendo consentimiento (UMP)…");
        controladorConsentimiento.asegura(actividad, () -> {
            Registro.log("consentimiento resuelto: puedePedir=%s  personalizados=%s  GDPR=%s",
                    controladorConsentimiento.puedePedir(actividad),
                    controladorConsentimiento.puedeMostrarPersonalizados(actividad),
                    controladorConsentimiento.esGDPR(actividad));
            // Both the timer and the SDK can call terminar; the flag makes only the first call
            // act.
            AtomicBoolean hecho = new AtomicBoolean(false);
            Handler main = new Handler(Looper.getMainLooper());
            // habilitado is set before fetch and the retries, because these pass through the guard
            // that requires it.
            Runnable terminar = () -> {
                if (hecho.getAndSet(true)) return;
                Registro.log("SDK inicializado -> anuncios HABILITADOS");
                habilitado = true;
                gestorAppOpen.fetch();
                gestorRewarded.reintentaSiSolicitado();
                gestorIntersticial.reintentaSiSolicitado();
                if (alTerminar != null) alTerminar.run();
            };
            // El timeout solo se aplica si el SDK admite pedir anuncios antes de acabar la
            // inicializacion; si no, se ignora y se espera a que el SDK termine.
            long timeout = configActual.timeoutInicializacion;
            // With timeout <= 0 no timer is posted. Without admiteTimeout the timer is not posted
            // either, and enabling waits for the SDK.
            if (timeout > 0 && !inicializador.admiteTimeout()) {
                Log.w("GestorAnuncios",
                        "timeoutInicializacion (" + timeout + " ms) IGNORADO: este flavor del SDK no "
                      + "admite pedir anuncios antes de que acabe la inicializacion. "
                      + "La espera la acota el propio SDK.");
            } else if (timeout > 0) {
                // This runs on the main looper. If the SDK has already finished, terminar returns
                // at once, and the warning only comes out if it had not.
                main.postDelayed(() -> {
                    if (!hecho.get()) Log.w("GestorAnuncios",
                            "Timeout de inicializacion (" + timeout + " ms): se habilitan anuncios "
                          + "sin esperar a que acabe la mediacion.");
                    terminar.run();
                }, timeout);
            }
            // Called after the timer is posted so the timer is already running while
            // initialization is pending.
            inicializador.inicializa(app, terminar, configActual.onAdaptadores);
        });
    }

    // ── Estado / banners ────────────────────────────────────────────────────

    /**
     * Estado rápido: las peticiones de anuncio están habilitadas (tras el consentimiento y la
     * inicialización del SDK, o forzado con {@link #setPuedeSolicitarAnuncios(boolean)}).
     */
    public boolean puedeSolicitarAnuncios() {
        // Only the flag. Formats also require sdkUsable(), so this can be true while they still do
        // not request.
        return habilitado;
    }

    /** Configuración activa. */
    public AnunciosConfig config() {
        return configActual;
    }

    /** Reloj que lleva los tiempos entre anuncios. */
    public RelojAnuncios reloj() {
        return relojAnuncios;
    }

    /** Controlador de consentimiento, para consultar estado o lanzar el formulario. */
    public ControladorConsentimiento consentimiento() {
        return controladorConsentimiento;
    }

    /** Vuelve a mostrar el formulario de opciones de privacidad. */
    public void mostrarOpcionesPrivacidad(Activity actividad, Runnable alTerminar) {
        controladorConsentimiento.mostrarOpcionesPrivacidad(actividad, alTerminar);
    }

    /** Formato Rewarded. */
    public GestorRewarded rewarded() {
        return gestorRewarded;
    }

    /** Formato Intersticial. */
    public GestorIntersticial intersticial() {
        return gestorIntersticial;
    }

    /** Formato App Open. */
    public GestorAppOpen appOpen() {
        return gestorAppOpen;
    }

    // ── Banners ─────────────────────────────────────────────────────────────

    /**
     * Crea un {@link ControladorBanner} nuevo.
     * El integrador posee el devuelto: colócalo en algún layout y llama a
     * {@link ControladorBanner#destroy()} al destruir la pantalla. El gestor guarda una
     * {@code WeakReference} al devuelto para poder propagarle {@link #notificaPremiumComprado()}.
     */
    public ControladorBanner nuevoBanner() {
        // The banner takes the config active at this moment; later changes do not reach it.
        ControladorBanner b = new ControladorBanner(app, configActual, listoParaAnuncios);
        // nuevoBanner and notificaPremiumComprado lock on the list to modify it.
        synchronized (banners) {
            // Poda de los ya retirados (banners cuyo WeakReference quedó a null) al añadir uno nuevo.
            Iterator<WeakReference<ControladorBanner>> it = banners.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) it.remove();
            }
            banners.add(new WeakReference<>(b));
        }
        return b;
    }

    // ── Premium / elegir fichero ────────────────────────────────────────────

    /**
     * El usuario acaba de comprar premium: destruye y retira todos los banners activos.
     * El flag premium lo mantiene el ProveedorPremium del integrador (en
     * {@link AnunciosConfig}); este gestor no guarda una copia.
     */
    public void notificaPremiumComprado() {
        synchronized (banners) {
            Iterator<WeakReference<ControladorBanner>> it = banners.iterator();
            while (it.hasNext()) {
                ControladorBanner b = it.next().get();
                if (b == null) {
                    it.remove();
                    continue;
                }
                // Only banners still alive are destroyed; the collected ones are simply removed.
                b.destroy();
            }
            // After destroying, no reference is kept. Banners created later are registered again
            // as usual.
            banners.clear();
        }
    }

    /**
     * Se ha perdido premium: si los anuncios están habilitados, recarga el App Open y
     * reintenta rewarded e intersticial si se habían solicitado.
     * No hace nada si el ProveedorPremium sigue diciendo que es premium.
     */
    public void notificaPremiumRevocado() {
        // It checks the premium provider first: if it still says premium, nothing is reloaded.
        if (config().esPremium()) {
            Log.w("GestorAnuncios", "notificaPremiumRevocado() pero el ProveedorPremium sigue "
                    + "diciendo que ES premium: actualiza tu estado primero.");
            return;
        }
        // If the ads are not enabled yet, nothing is done here; the terminar in arranca does the
        // same fetch and retries when enabling.
        if (!habilitado) return;
        gestorAppOpen.fetch();
        gestorRewarded.reintentaSiSolicitado();
        gestorIntersticial.reintentaSiSolicitado();
    }

    /** {@code true} si el usuario está eligiendo archivos (selector del sistema abierto). */
    public boolean isEligiendoArchivos() {
        return eligiendo;
    }

    /**
     * Marca si el usuario está eligiendo un archivo en este momento (selector del sistema activo);
     * el App Open lo consulta antes de mostrarse.
     */
    public void setEligiendoArchivos(boolean eligiendoArchivos) {
        this.eligiendo = eligiendoArchivos;
    }

    /** Fuerza el estado de habilitación manualmente. */
    public void setPuedeSolicitarAnuncios(boolean habilitado) {
        // Forcing true does not skip sdkUsable(): the formats' guard still requires it.
        this.habilitado = habilitado;
    }

    /**
     * {@code true} si el SDK está inicializado (independientemente de {@link #puedeSolicitarAnuncios()}).
     */
    public boolean sdkListo() {
        return inicializador.estaInicializado();
    }

    /** Abre el inspector de anuncios del SDK. */
    public void abreInspector(Activity actividad) {
        inicializador.abreInspector(actividad);
    }

    // ── Internos ────────────────────────────────────────────────────────────

    // Usable si el SDK admite pedir antes de acabar la inicializacion o si ya se inicializó.
    private boolean sdkUsable() {
        // With admiteTimeout the SDK counts as usable even while initialization is pending.
        return inicializador.admiteTimeout() || inicializador.estaInicializado();
    }

    /**
     * Vuelca la configuración efectiva en el log: esperas, topes y unidades en juego.
     */
    private void logConfig(String quien) {
        // Without active tracing nothing is computed.
        if (!Registro.activo()) return;
        Registro.log("──── config (%s) ────", quien);
        Registro.log("  appId=%s  premium=%s  modoTest=%s%s",
                configActual.appId, configActual.esPremium(), configActual.modoTest,
                configActual.dirigidoANinos ? "  COPPA=dirigido a ninos" : "");
        Registro.log("  units: banner=%s inter=%s rewarded=%s appOpen=%s",
                Registro.unit(configActual.bannerUnitId),
                Registro.unit(configActual.interstitialUnitId),
                Registro.unit(configActual.rewardedUnitId),
                Registro.unit(configActual.appOpenUnitId));
        Registro.log("  intersticial: base=%s  inicial=%s",
                Registro.seg(configActual.esperaBaseIntersticial),
                Registro.seg(configActual.esperaInicialIntersticial));
        Registro.log("  appOpen:      base=%s  inicial=%s",
                Registro.seg(configActual.esperaAppOpen),
                Registro.seg(configActual.esperaInicialAppOpen));
        // separacionMinima > 0 means per-format clocks; 0 or less means a single clock.
        Registro.log("  separacionMinima=%s  -> relojes %s",
                Registro.seg(configActual.separacionMinima),
                configActual.separacionMinima > 0 ? "POR FORMATO" : "UNICO (clasico)");
        Registro.log("  tope por sesion: %s   (corte de sesion: %d min sin interaccion)",
                configActual.maxIntersticialesSesion > 0
                        ? configActual.maxIntersticialesSesion + " intersticiales" : "SIN TOPE",
                configActual.minutosCorteSesion);
        if (TiempoDebug.activo()) Registro.log("  ¡OJO! TIEMPOS ACELERADOS x%d: lo de arriba se divide entre %d",
                TiempoDebug.divisor(), TiempoDebug.divisor());
        boolean admiteTimeout = inicializador.admiteTimeout();
        // Without admiteTimeout, validity and reload-on-close are marked as ignored.
        Registro.log("  validez: inter=%s rewarded=%s   recargaAlCerrar: inter=%s rewarded=%s%s",
                Registro.seg(configActual.validezIntersticial),
                Registro.seg(configActual.validezRewarded),
                configActual.recargarIntersticialAlCerrar, configActual.recargarRewardedAlCerrar,
                admiteTimeout ? "" : "   (IGNORADO en nextgen: el buffer lo lleva la SDK)");
        // Elapsed time since the first run, e.g. now minus primeraEjecucion = 90000 ms gives "90.0
        // s".
        Registro.log("  reloj: primeraEjecucion hace %s  ultimoAnuncio hace %s  ultimaInterrupcion hace %s",
                Registro.seg(System.currentTimeMillis() - relojAnuncios.primeraEjecucion()),
                relojAnuncios.nuncaMostrado() ? "(ninguno todavia)"
                        : Registro.seg(relojAnuncios.tiempoDesdeUltimoAnuncio()),
                Registro.seg(relojAnuncios.tiempoDesdeUltimaInterrupcion()));
        Registro.log("─────────────────────");
    }

    /**
     * Declared at the end but assigned in the constructor, before the formats are created.
     */
    private final GuardConsentimiento listoParaAnuncios;

}
