package brirora.lib.anuncios.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

/**
 * Inicializa la SDK next-gen de anuncios. Next-gen no admite pedir anuncios antes de que acabe la
 * inicializacion, asi que el timeout de la config no se aplica.
 */
public class InicializadorSdk {
    private final AnunciosConfig config;
    private volatile boolean inicializado = false;

    InicializadorSdk(AnunciosConfig config) {
        this.config = config;
    }

    public boolean admiteTimeout() {
        return false;
    }

    public boolean estaInicializado() {
        return inicializado;
    }

    /**
     * La SDK se inicializa fuera del hilo principal, como pide next-gen; alTerminar se ejecuta en el
     * hilo principal.
     */
    public void inicializa(Application app, Runnable alTerminar, OnAdapterInitializationCompleteListener onAdaptadores) {
        Registro.log("SDK next-gen: inicializando (appId=%s)", config.appId);
        new Thread(() -> MobileAds.initialize(app, new InitializationConfig.Builder(config.appId).build(), estado -> {
            inicializado = true;
            if (onAdaptadores != null) onAdaptadores.onAdapterInitializationComplete(estado);
            new Handler(Looper.getMainLooper()).post(alTerminar);
        }), "InicializadorSdk").start();
    }

    /** Abre el inspector de anuncios de la SDK. */
    public void abreInspector(Activity actividad) {
        MobileAds.openAdInspector(error -> {
            if (error != null) Log.w("InicializadorSdk", "Inspector de anuncios: " + error);
        });
    }
}
