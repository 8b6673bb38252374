/*
 * Holds the ad layer's settings as public final fields, filled once from a Builder, so a built
 * config never changes afterwards. The constructor copies every builder value, and the scaling
 * strategy is either the one given explicitly or a new one made from the builder's factor and
 * maximum wait. Premium status is not stored: esPremium asks the supplied provider on every call.
 * To change a few values, the copying Builder starts from an existing config, reads the strategy's
 * factor and maximum wait back out of it, and builds a new config.
 */
package brirora.lib.anuncios;

import brirora.lib.anuncios.frecuencia.EscaladoProgresivoInteracciones;

import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

/**
 * Configuracion inmutable de la capa de anuncios: unidades, esperas (ms), topes y ajustes de los
 * formatos. Se crea con {@link Builder}; {@link Builder#Builder(AnunciosConfig)} parte de una ya hecha.
 */
public final class AnunciosConfig {

    /** Dice si el usuario es premium; lo aporta el integrador (la compra la lleva otra capa). */
    @FunctionalInterface
    public interface ProveedorPremium {
        boolean esPremium();
    }

    /**
     * Ad unit ids start as null in the Builder, and nothing here checks them before they are used.
     */
    public final String appId;
    public final String bannerUnitId;
    public final String interstitialUnitId;
    public final String rewardedUnitId;
    public final String appOpenUnitId;

    /**
     * All waits, separations, timeouts and validities in this block are in milliseconds; see the
     * Builder for their default values.
     */
    public final long esperaBaseIntersticial;
    public final long esperaInicialIntersticial;
    public final long esperaAppOpen;
    public final long esperaInicialAppOpen;
    /** Hueco minimo entre dos pantallas completas de cualquier formato; 0 = reloj unico. */
    public final long separacionMinima;
    public final long timeoutInicializacion;
    /**
     * Both validities default to 3,600,000 ms, which is one hour.
     */
    public final long validezIntersticial;
    public final long validezRewarded;

    /** 0 = sin tope de intersticiales por sesion. */
    public final int maxIntersticialesSesion;
    /**
     * Session cut-off is given in minutes, not milliseconds like the fields above; the default is
     * 30.
     */
    public final int minutosCorteSesion;
    public final int divisorTiemposDebug;
    /** Anuncios a mantener precargados; 0 = lo que diga la SDK. */
    public final int bufferPreload;

    /**
     * Defaults to 1f.
     */
    public final float factorAnchoBanner;

    /**
     * By default App Open is on, test mode, child-directed and verbose logging are off, and both
     * full-screen formats reload after closing.
     */
    public final boolean appOpenActivo;
    public final boolean modoTest;
    public final boolean dirigidoANinos;
    public final boolean verbose;
    public final boolean recargarIntersticialAlCerrar;
    public final boolean recargarRewardedAlCerrar;
    /**
     * Can only be set together with verbose through verbose(boolean, String), which stores the tag
     * as given, null included.
     */
    public final String verboseTag;

    /**
     * Never null once built, since the constructor falls back to a new strategy; the copying
     * Builder relies on this when it reads factor and esperaMaxima.
     */
    public final EscaladoProgresivoInteracciones estrategiaEscalado;
    /** Aviso opcional con el estado de los adaptadores al acabar la inicializacion. */
    public final OnAdapterInitializationCompleteListener onAdaptadores;

    /**
     * Private so that callers go through esPremium, which treats a missing provider as not
     * premium.
     */
    private final ProveedorPremium proveedorPremium;

    /**
     * Takes a snapshot of the builder, so changing or reusing the builder after build() does not
     * affect configs already built.
     */
    private AnunciosConfig(Builder b) {
        appId = b.appId;
        bannerUnitId = b.bannerUnitId;
        interstitialUnitId = b.interstitialUnitId;
        rewardedUnitId = b.rewardedUnitId;
        appOpenUnitId = b.appOpenUnitId;
        esperaBaseIntersticial = b.esperaBaseIntersticial;
        esperaInicialIntersticial = b.esperaInicialIntersticial;
        esperaAppOpen = b.esperaAppOpen;
        esperaInicialAppOpen = b.esperaInicialAppOpen;
        separacionMinima = b.separacionMinima;
        timeoutInicializacion = b.timeoutInicializacion;
        validezIntersticial = b.validezIntersticial;
        validezRewarded = b.validezRewarded;
        maxIntersticialesSesion = b.maxIntersticialesSesion;
        minutosCorteSesion = b.minutosCorteSesion;
        divisorTiemposDebug = b.divisorTiemposDebug;
        bufferPreload = b.bufferPreload;
        factorAnchoBanner = b.factorAnchoBanner;
        appOpenActivo = b.appOpenActivo;
        modoTest = b.modoTest;
        dirigidoANinos = b.dirigidoANinos;
        verbose = b.verbose;
        verboseTag = b.verboseTag;
        recargarIntersticialAlCerrar = b.recargarIntersticialAlCerrar;
        recargarRewardedAlCerrar = b.recargarRewardedAlCerrar;
        onAdaptadores = b.onAdaptadores;
        proveedorPremium = b.proveedorPremium;
        // Sin estrategia explicita, la del factor y la espera maxima del builder.
        estrategiaEscalado = b.estrategiaEscalado != null ? b.estrategiaEscalado
                : new EscaladoProgresivoInteracciones(b.factorEscalado, b.esperaMaximaIntersticial);
    }

    /** Pregunta al ProveedorPremium; sin proveedor, no es premium. */
    public boolean esPremium() {
        // Evaluated on every call, so a purchase or a lapse shows up without rebuilding the
        // config.
        return proveedorPremium != null && proveedorPremium.esPremium();
    }

    /**
     * Chainable setters over defaults; fields without a setter keep their default, or the value
     * copied from an existing config.
     */
    public static final class Builder {
        private String appId;
        private String bannerUnitId;
        private String interstitialUnitId;
        private String rewardedUnitId;
        private String appOpenUnitId;
        /**
         * Defaults: 120,000 ms (2 min) between interstitials, 60,000 ms (1 min) before the first
         * one, 240,000 ms (4 min) between App Opens and 60,000 ms before the first App Open.
         */
        private long esperaBaseIntersticial = 120_000L;
        private long esperaInicialIntersticial = 60_000L;
        private long esperaAppOpen = 240_000L;
        private long esperaInicialAppOpen = 60_000L;
        private long separacionMinima = 0L;
        private long timeoutInicializacion = 0L;
        private long validezIntersticial = 3_600_000L;
        private long validezRewarded = 3_600_000L;
        private int maxIntersticialesSesion = 0;
        private int minutosCorteSesion = 30;
        private int divisorTiemposDebug = 1;
        private int bufferPreload = 0;
        private float factorAnchoBanner = 1f;
        private boolean appOpenActivo = true;
        private boolean modoTest = false;
        private boolean dirigidoANinos = false;
        private boolean verbose = false;
        private String verboseTag = Registro.TAG_POR_DEFECTO;
        private boolean recargarIntersticialAlCerrar = true;
        private boolean recargarRewardedAlCerrar = true;
        /**
         * These two are only used to build a scaling strategy when none is set; with the defaults,
         * build() passes 0f and 0L to the strategy's constructor.
         */
        private float factorEscalado = 0f;
        private long esperaMaximaIntersticial = 0L;
        private EscaladoProgresivoInteracciones estrategiaEscalado;
        private OnAdapterInitializationCompleteListener onAdaptadores;
        private ProveedorPremium proveedorPremium;

        public Builder() {
        }

        /** Copia de una config ya hecha, para cambiar solo algunos valores. */
        public Builder(AnunciosConfig c) {
            // Every value is copied, including the provider and listener references, so the new
            // config shares those objects with c.
            appId = c.appId;
            bannerUnitId = c.bannerUnitId;
            interstitialUnitId = c.interstitialUnitId;
            rewardedUnitId = c.rewardedUnitId;
            appOpenUnitId = c.appOpenUnitId;
            esperaBaseIntersticial = c.esperaBaseIntersticial;
            esperaInicialIntersticial = c.esperaInicialIntersticial;
            esperaAppOpen = c.esperaAppOpen;
            esperaInicialAppOpen = c.esperaInicialAppOpen;
            separacionMinima = c.separacionMinima;
            timeoutInicializacion = c.timeoutInicializacion;
            validezIntersticial = c.validezIntersticial;
            validezRewarded = c.validezRewarded;
            maxIntersticialesSesion = c.maxIntersticialesSesion;
            minutosCorteSesion = c.minutosCorteSesion;
            divisorTiemposDebug = c.divisorTiemposDebug;
            bufferPreload = c.bufferPreload;
            factorAnchoBanner = c.factorAnchoBanner;
            appOpenActivo = c.appOpenActivo;
            modoTest = c.modoTest;
            dirigidoANinos = c.dirigidoANinos;
            verbose = c.verbose;
            verboseTag = c.verboseTag;
            recargarIntersticialAlCerrar = c.recargarIntersticialAlCerrar;
            recargarRewardedAlCerrar = c.recargarRewardedAlCerrar;
            // The strategy's factor and maximum wait are copied back so that a later
            // factorEscalado(2f) rebuilds the strategy with 2f and keeps c's maximum wait.
            factorEscalado = c.estrategiaEscalado.factor;
            esperaMaximaIntersticial = c.estrategiaEscalado.esperaMaxima;
            // Kept as the same instance unless factorEscalado or esperaMaximaIntersticial is
            // called later, because both of those clear it.
            estrategiaEscalado = c.estrategiaEscalado;
            onAdaptadores = c.onAdaptadores;
            proveedorPremium = c.proveedorPremium;
        }

        /**
         * None of these setters checks its value; each one stores it and returns this for
         * chaining.
         */
        public Builder appId(String v) { appId = v; return this; }

        public Builder bannerUnitId(String v) { bannerUnitId = v; return this; }

        public Builder interstitialUnitId(String v) { interstitialUnitId = v; return this; }

        public Builder rewardedUnitId(String v) { rewardedUnitId = v; return this; }

        public Builder appOpenUnitId(String v) { appOpenUnitId = v; return this; }

        public Builder esperaBaseIntersticial(long ms) { esperaBaseIntersticial = ms; return this; }

        public Builder esperaInicialIntersticial(long ms) { esperaInicialIntersticial = ms; return this; }

        public Builder esperaAppOpen(long ms) { esperaAppOpen = ms; return this; }

        public Builder esperaInicialAppOpen(long ms) { esperaInicialAppOpen = ms; return this; }

        public Builder appOpenActivo(boolean v) { appOpenActivo = v; return this; }

        public Builder separacionMinima(long ms) { separacionMinima = ms; return this; }

        // Factor y espera maxima rehacen la estrategia de escalado al construir.
        public Builder factorEscalado(float v) { factorEscalado = v; estrategiaEscalado = null; return this; }

        /**
         * Clearing the strategy makes order matter: estrategiaEscalado(v) followed by
         * esperaMaximaIntersticial(ms) drops v, while the reverse order keeps v and ignores ms.
         */
        public Builder esperaMaximaIntersticial(long ms) { esperaMaximaIntersticial = ms; estrategiaEscalado = null; return this; }

        /**
         * An explicit strategy wins at build() over the factor and maximum wait, as long as
         * neither setter is called after it.
         */
        public Builder estrategiaEscalado(EscaladoProgresivoInteracciones v) { estrategiaEscalado = v; return this; }

        public Builder maxIntersticialesSesion(int v) { maxIntersticialesSesion = v; return this; }

        public Builder minutosCorteSesion(int v) { minutosCorteSesion = v; return this; }

        public Builder factorAnchoBanner(float v) { factorAnchoBanner = v; return this; }

        public Builder timeoutInicializacion(long ms) { timeoutInicializacion = ms; return this; }

        public Builder recargarIntersticialAlCerrar(boolean v) { recargarIntersticialAlCerrar = v; return this; }

        public Builder recargarRewardedAlCerrar(boolean v) { recargarRewardedAlCerrar = v; return this; }

        public Builder proveedorPremium(ProveedorPremium v) { proveedorPremium = v; return this; }

        public Builder verbose(boolean v, String tag) { verbose = v; verboseTag = tag; return this; }

        /**
         * Can be called more than once; each call returns a new, independent config.
         */
        public AnunciosConfig build() {
            return new AnunciosConfig(this);
        }
    }
}
