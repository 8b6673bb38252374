package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.callbacks.OnRecompensaListener;
import brirora.lib.anuncios.callbacks.Recompensa;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader;

/**
 * RewardedAdPreloader de next-gen: el BUFFER lo rellena la SDK sola.
 *
 * Aquí NO recargamos a mano: el preloader se arranca una sola vez
 * y la SDK mantiene el cupo lleno.
 */
class RewardedNextGenStrategy implements EstrategiaRewarded {

    private final Context context;
    private final AnunciosConfig config;
    private final GuardConsentimiento consent;
    private final SeguimientoCarga loadTracker = new SeguimientoCarga();
    /**
     * Set only after start returns true, so a failed start leaves it false and the next call tries
     * again.
     */
    private boolean preloadStarted = false;

    private final String unitId;

    RewardedNextGenStrategy(Context context, AnunciosConfig config, GuardConsentimiento consent) {
        this.context = context;
        this.config = config;
        this.consent = consent;
        this.unitId = config.rewardedUnitId;
    }

    @Override
    public boolean hayDisponible() {
        // Without consent this reports nothing available, whatever the cache holds. A null consent
        // means there is no gate.
        if (consent != null && !consent.puede()) return false;
        // isAdAvailable true = al menos un ad listo en cache.
        return RewardedAdPreloader.isAdAvailable(unitId);
    }

    @Override
    public EstadoCarga estadoCarga() {
        return loadTracker.estado(hayDisponible());
    }

    /** Arranca el preloader de la SDK si aún no está arrancado. */
    @Override
    public void precargaSiNecesario() {
        if (config.esPremium()) return;

        if (preloadStarted) {
            // Ya arrancado: la SDK lo mantiene lleno sola. NO recargamos por nuestra cuenta.
            Registro.log("REWARDED [nextgen] ya arrancado: el buffer lo mantiene la SDK sola");
            return;
        }
        if (consent != null && !consent.puede()) {
            Log.d("RewardedNextGen", "Preload cancelado: sin consentimiento todavía.");
            return;
        }

        // A positive bufferPreload sets the buffer size. Zero or a negative value leaves the size
        // to the SDK default.
        AdRequest request = new AdRequest.Builder(unitId).build();

        // bufferPreload = CANTIDAD de ads unicos precargados, no llamadas.
        PreloadConfiguration cfg = config.bufferPreload > 0
                ? new PreloadConfiguration(request, config.bufferPreload)
                : new PreloadConfiguration(request);

        loadTracker.pedido();
        // The callback stays registered for the preloader's life, so these methods fire on every
        // refill and not just the first load.
        boolean started = RewardedAdPreloader.start(unitId, cfg, new PreloadCallback() {
            @Override
            public void onAdFailedToPreload(String id, LoadAdError error) {
                loadTracker.fallo();
                Registro.log("REWARDED [nextgen] FALLO  unit=%s  -> %s", Registro.unit(id), error);
            }

            @Override
            public void onAdPreloaded(String id, ResponseInfo responseInfo) {
                loadTracker.cargado();
                Registro.log("REWARDED [nextgen] CARGADO  unit=%s  disponibles=%d  red=%s",
                        Registro.unit(id), RewardedAdPreloader.getNumAdsAvailable(id),
                        responseInfo == null ? "(sin dato)" : Registro.red(responseInfo.getAdapterClassName()));
            }

            @Override
            public void onAdsExhausted(String id) {
                // Se acabó el buffer: la SDK vuelve a rellenar por su cuenta.
                loadTracker.reponiendo();
                Registro.log("REWARDED [nextgen] BUFFER VACIO  unit=%s", Registro.unit(id));
            }
        });
        Registro.log("REWARDED [nextgen] preloader.start(%s) -> %s", Registro.unit(unitId),
                started ? "ARRANCADO" : "FALLO, se reintentara");
        if (started) {
            preloadStarted = true;
        } else {
            // No queremos quedarnos colgados: la siguiente peticion de Rewarded reintenta.
            loadTracker.consumido();
            Log.w("RewardedNextGen", "RewardedAdPreloader.start falló; se reintentará.");
        }
    }

    @Override
    public boolean muestra(Activity activity,
                           OnRecompensaListener listener,
                           Runnable onDismiss) {
        // Premium returns false before anything, so it never polls or starts the preloader.
        if (config.esPremium()) return false;
        if (consent != null && !consent.puede()) return false;

        // Without a cached ad this only tries to start the preloader, which does nothing if it is
        // already running, and reports no show. The caller is never held waiting for a load.
        if (!RewardedAdPreloader.isAdAvailable(unitId)) {
            precargaSiNecesario();
            return false;
        }

        // pollAd takes the ad out of the buffer. A null result is still handled, since
        // availability was checked in a separate call.
        RewardedAd ad = RewardedAdPreloader.pollAd(unitId);
        if (ad == null) return false;

        ad.setAdEventCallback(new RewardedAdEventCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                // A dismissal runs onDismiss. A failure to show logs it and runs onDismiss too.
                if (onDismiss != null) onDismiss.run();
            }
            @Override public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                Log.d("RewardedNextGen", "Rewarded falló al mostrarse: " + error);
                if (onDismiss != null) onDismiss.run();
            }
        });

        // Marked before show so estadoCarga already reflects that the buffer is refilling once
        // this ad leaves it.
        loadTracker.reponiendo(); // el anuncio sale; la siguiente ya la repone la SDK sola
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                // The reward's amount and type are passed on as is. With a null listener the
                // reward is dropped.
                if (listener != null)
                    listener.onRecompensaGanada(new Recompensa(rewardItem.getAmount(), rewardItem.getType()));
            }
        });
        return true;
    }
}
