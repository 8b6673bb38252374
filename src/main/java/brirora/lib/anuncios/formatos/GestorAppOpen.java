/*
 * Shows an App Open ad when the whole process returns to the foreground, using the last started
 * activity as the place to show it. It registers itself both for activity callbacks, which track
 * that activity, and as a process lifecycle observer, whose onStart applies the checks and then
 * shows the loaded ad or starts a load. At most one ad is held, and it is cleared before showing
 * so it is used only once; closing it or a failed show triggers a fresh fetch. The cargando and
 * mostrando flags stop duplicate loads and repeated shows, and the config can be swapped at any
 * time through the volatile field.
 */
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.frecuencia.RelojAnuncios;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * Formato App Open: al volver la app a primer plano se muestra el anuncio cargado, si esta activo,
 * el reloj lo permite y el usuario no esta eligiendo archivos.
 */
public class GestorAppOpen implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /** Estado de la app que el App Open consulta en vivo. */
    public interface EstadoApp {
        boolean eligiendoArchivos();

        boolean puedeSolicitarAnuncios();
    }

    private final RelojAnuncios reloj;
    private final GuardConsentimiento consentimiento;
    private final EstadoApp estadoApp;
    /**
     * Volatile so actualizaConfig can replace it from any thread; each method reads it once into a
     * local so a single call sees one consistent config.
     */
    private volatile AnunciosConfig config;
    private AppOpenAd anuncio;
    /**
     * Set from before the load request until its callback, so fetch calls made in between return
     * without asking for a second ad.
     */
    private boolean cargando = false;
    /**
     * True from show until dismissal or a show failure; it blocks another show and freezes
     * actualActividad while the ad's own screen starts.
     */
    private boolean mostrando = false;
    private Activity actividadActual;

    public GestorAppOpen(Application app, AnunciosConfig config, RelojAnuncios reloj,
                         GuardConsentimiento consentimiento, EstadoApp estadoApp) {
        this.config = config;
        this.reloj = reloj;
        this.consentimiento = consentimiento;
        this.estadoApp = estadoApp;
        // Both registrations happen in the constructor, so building an instance is enough to start
        // watching activities and the foreground state.
        app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Affects the next fetch or onStart only; a load already in flight keeps logging with the
     * config it started with.
     */
    public void actualizaConfig(AnunciosConfig config) {
        this.config = config;
    }

    /** Carga un App Open si no hay uno cargado ni cargandose. */
    public void fetch() {
        AnunciosConfig c = config;
        if (!c.appOpenActivo || c.esPremium() || anuncio != null || cargando) return;
        // A null consent guard counts as having no condition, so only the app state is checked
        // then.
        if (!estadoApp.puedeSolicitarAnuncios() || (consentimiento != null && !consentimiento.puede())) return;
        // Set before load() so that a second fetch during the request sees it and returns.
        cargando = true;
        AppOpenAd.load(new AdRequest.Builder(c.appOpenUnitId).build(), new AdLoadCallback<AppOpenAd>() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                cargando = false;
                anuncio = ad;
                Registro.log("APP OPEN CARGADO  unit=%s", Registro.unit(c.appOpenUnitId));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // anuncio stays null, so the next return to the foreground calls fetch again.
                cargando = false;
                Registro.log("APP OPEN FALLO  unit=%s  -> %s", Registro.unit(c.appOpenUnitId), error);
            }
        });
    }

    // La app vuelve a primer plano.
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        AnunciosConfig c = config;
        Activity actividad = actividadActual;
        // actividadActual is null when no activity has started yet or the tracked one was
        // destroyed; then nothing is shown.
        if (actividad == null || mostrando || !c.appOpenActivo || c.esPremium()) return;
        if (estadoApp.eligiendoArchivos()) {
            Registro.log("APP OPEN no se muestra: el usuario esta eligiendo archivos");
            return;
        }
        // The clock decides using the App Open wait, its initial wait and the minimum separation
        // from any full-screen ad.
        if (!reloj.puedeAppOpen(c.esperaAppOpen, c.esperaInicialAppOpen, c.separacionMinima)) return;
        AppOpenAd ad = anuncio;
        // With nothing loaded, this return only starts a load; the ad can show on a later return
        // to the foreground.
        if (ad == null) {
            fetch();
            return;
        }
        anuncio = null;
        mostrando = true;
        ad.setAdEventCallback(new AppOpenAdEventCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mostrando = false;
                fetch();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                mostrando = false;
                Registro.log("APP OPEN fallo al mostrarse -> %s", error);
                fetch();
            }
        });
        // The clock is marked before show(), so the mark stands even if showing then fails.
        reloj.marcaAppOpen();
        ad.show(actividad);
    }

    // Pantalla en la que se mostraria (no la del propio anuncio).
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // While an ad is showing, its own activity starting does not replace the screen to return
        // to.
        if (!mostrando) actividadActual = activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Drops the reference so a destroyed activity is never used for showing; onStart then
        // returns until another activity starts.
        if (actividadActual == activity) actividadActual = null;
    }

    /**
     * The remaining callbacks are required by the interface but not used.
     */
    @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityResumed(@NonNull Activity activity) {}

    @Override public void onActivityPaused(@NonNull Activity activity) {}

    @Override public void onActivityStopped(@NonNull Activity activity) {}

    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
}
