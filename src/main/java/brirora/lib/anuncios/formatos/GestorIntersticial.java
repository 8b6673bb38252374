/*
 * Decides whether an interstitial ad is due and shows one taken from the ad SDK's preload buffer.
 * precargaSiNecesario starts the SDK preloader for the configured unit. If the consent guard
 * refuses, it raises the solicitado flag instead, so that reintentaSiSolicitado can repeat the
 * start later. muestraSiProcede runs its checks in a fixed order: premium, session cap, the
 * escalated wait on the shared RelojAnuncios, consent, and finally an ad polled from the buffer.
 * The clock is marked before show is called. The config can be swapped at any time, and each
 * method reads it once into a local.
 */
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.frecuencia.RelojAnuncios;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;

/**
 * Formato Intersticial. Se muestra solo si el reloj lo permite: espera inicial y entre
 * intersticiales (escalada por los ya mostrados en la sesion), separacion con las otras pantallas
 * completas y tope por sesion. El buffer lo mantiene el preloader de next-gen.
 */
public class GestorIntersticial {
    private final RelojAnuncios reloj;
    private final GuardConsentimiento consentimiento;
    /**
     * Volatile so that a swap made by actualizaConfig on another thread is seen. Each method
     * copies it to a local so all of its checks use one config.
     */
    private volatile AnunciosConfig config;
    /** Solo tras un start correcto; la SDK mantiene el buffer desde entonces. */
    private boolean preloadArrancado = false;
    /**
     * Raised whenever the consent guard blocks a preload or a show, and cleared only by
     * reintentaSiSolicitado.
     */
    private volatile boolean solicitado = false;

    public GestorIntersticial(Application app, AnunciosConfig config, RelojAnuncios reloj, GuardConsentimiento consentimiento) {
        this.config = config;
        this.reloj = reloj;
        this.consentimiento = consentimiento;
    }

    public void actualizaConfig(AnunciosConfig config) {
        this.config = config;
    }

    /** Arranca el preloader de la SDK si aun no esta arrancado. */
    public void precargaSiNecesario() {
        AnunciosConfig c = config;
        // Premium users never start a preload. The flag is true only when start returned true, so
        // a failed start is tried again on the next call.
        if (c.esPremium() || preloadArrancado) return;
        if (consentimiento != null && !consentimiento.puede()) {
            // Se reintenta al habilitar los anuncios.
            solicitado = true;
            return;
        }
        AdRequest request = new AdRequest.Builder(c.interstitialUnitId).build();
        // A positive bufferPreload sets the buffer size. Zero or less uses the SDK's default
        // buffer.
        PreloadConfiguration cfg = c.bufferPreload > 0
                ? new PreloadConfiguration(request, c.bufferPreload)
                : new PreloadConfiguration(request);
        // Both callbacks only log. Once started, the SDK keeps refilling the buffer, so nothing
        // here reacts to a load failure.
        preloadArrancado = InterstitialAdPreloader.start(c.interstitialUnitId, cfg, new PreloadCallback() {
            @Override
            public void onAdPreloaded(String id, ResponseInfo responseInfo) {
                Registro.log("INTERSTICIAL [nextgen] CARGADO  unit=%s", Registro.unit(id));
            }

            @Override
            public void onAdFailedToPreload(String id, LoadAdError error) {
                Registro.log("INTERSTICIAL [nextgen] FALLO  unit=%s  -> %s", Registro.unit(id), error);
            }
        });
    }

    public void reintentaSiSolicitado() {
        if (!solicitado) return;
        // Cleared before the call. If consent still refuses, precargaSiNecesario raises it again.
        solicitado = false;
        precargaSiNecesario();
    }

    /** Muestra el intersticial si toca y hay uno listo. */
    public ResultadoIntersticial muestraSiProcede(Activity actividad) {
        AnunciosConfig c = config;
        if (c.esPremium()) return ResultadoIntersticial.NO_TOCA;
        // The session cut is passed in milliseconds, e.g. minutosCorteSesion 30 gives 1_800_000.
        // The returned count drives both the cap and the escalation.
        int mostrados = reloj.intersticialesSesionYMarca(c.minutosCorteSesion * 60_000L);
        // A cap of zero or less means no limit. For example, with a cap of 3 and 3 already shown,
        // the result is NO_TOCA.
        if (c.maxIntersticialesSesion > 0 && mostrados >= c.maxIntersticialesSesion) {
            Registro.log("INTERSTICIAL no toca: tope de sesion (%d)", mostrados);
            return ResultadoIntersticial.NO_TOCA;
        }
        // The base wait grows with the number of interstitials already shown in this session.
        long espera = c.estrategiaEscalado.espera(c.esperaBaseIntersticial, mostrados);
        // The clock weighs the escalated wait, the initial wait and the minimum separation from
        // other full-screen ads.
        if (!reloj.puedeIntersticial(espera, c.esperaInicialIntersticial, c.separacionMinima)) {
            Registro.log("INTERSTICIAL no toca: espera %s", Registro.seg(espera));
            return ResultadoIntersticial.NO_TOCA;
        }
        // Consent is checked only after timing, so a due ad that is blocked reports SIN_ANUNCIO
        // and flags a retry.
        if (consentimiento != null && !consentimiento.puede()) {
            solicitado = true;
            return ResultadoIntersticial.SIN_ANUNCIO;
        }
        // pollAd removes a ready ad from the buffer, or returns null when none is loaded.
        InterstitialAd ad = InterstitialAdPreloader.pollAd(c.interstitialUnitId);
        if (ad == null) {
            Registro.log("INTERSTICIAL tocaba pero no hay anuncio listo");
            return ResultadoIntersticial.SIN_ANUNCIO;
        }
        ad.setAdEventCallback(new InterstitialAdEventCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                Log.d("GestorIntersticial", "Intersticial falló al mostrarse: " + error);
            }
        });
        // The clock is marked and the session count raised before show. A failure to show, which
        // is only logged, still counts.
        reloj.marcaIntersticial();
        reloj.cuentaIntersticialSesion();
        ad.show(actividad);
        return ResultadoIntersticial.MOSTRADO;
    }
}
