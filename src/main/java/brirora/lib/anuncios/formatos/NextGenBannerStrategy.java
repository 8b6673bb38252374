/*
 * Shows a banner inside a host container through the Google Mobile Ads next-gen SDK. attach()
 * first calls destroy() on any previous banner, puts a fresh AdView in the container, and then
 * takes one of two paths: a normal banner loads straight into that AdView, while a collapsible
 * type loads a separate BannerAd through NextGenLoadCallback. requestCounter is shared with that
 * callback, and attach and destroy both bump it so late results from older requests are dropped. A
 * loaded collapsible waits in bannerAd until foreground, kept by lifecycleObserver, lets
 * showIfForeground move its view into the AdView.
 */
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

class NextGenBannerStrategy implements EstrategiaBanner {
    private final AnunciosConfig config;
    private final GuardConsentimiento consentimiento;
    /**
     * Package-private because NextGenLoadCallback reads it; null after destroy() tells the
     * callback there is no live banner.
     */
    AdView adView;

    @Nullable private Activity activity;
    @Nullable private LifecycleOwner lifecycleOwner;
    /**
     * True while the Activity's lifecycle is RESUMED; stays true for an Activity that is not a
     * LifecycleOwner, since nothing then updates it.
     */
    boolean foreground;

    // Cada pedido lleva su numero; un resultado que no sea del pedido vigente se
    // descarta.
    int requestCounter = 0;
    // Banner colapsable cargado y aun sin pintar.
    BannerAd bannerAd;
    // Banner colapsable ya pintado en adView.
    private BannerAd shownAd;

    /**
     * Load callbacks post here, so bannerAd, adView and requestCounter are touched on the main
     * thread; destroy() drops runnables still queued.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    NextGenBannerStrategy(AnunciosConfig config, GuardConsentimiento consentimiento) {
        this.config = config;
        this.consentimiento = consentimiento;
    }

    /**
     * An ad loaded while the screen is paused is painted from onResume, when foreground turns true
     * again.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            foreground = false;
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            foreground = true;
            showIfForeground();
        }
    };

    /**
     * MREC, BANNER and LEADERBOARD map to fixed SDK sizes; the adaptive sizes depend on the width
     * from computeAvailableWidth, so they change with the container and the screen.
     */
    private AdSize buildAdSize(Activity activity, ViewGroup container, TamanoBanner tamano) {
        // Sin TamanoBanner (null) vale el adaptativo anclado por defecto; el switch
        // sobre null reventaria.
        if (tamano == null) tamano = TamanoBanner.ADAPTATIVO_ANCLADO;
        switch (tamano) {
            case MREC:
                // 300x250
                return AdSize.MEDIUM_RECTANGLE;
            case BANNER:
                // 320x50
                return AdSize.BANNER;
            case LEADERBOARD:
                // 728x90
                return AdSize.LEADERBOARD;
            case ADAPTATIVO_ANCLADO_GRANDE:
                // Adaptativo anclado grande para el ancho disponible.
                return AdSize.getLargeAnchoredAdaptiveBannerAdSize(
                        activity, computeAvailableWidth(activity, container));
            case ADAPTATIVO_ANCLADO:
            default:
                // Adaptativo anclado para el ancho disponible en la orientacion actual.
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        activity, computeAvailableWidth(activity, container));
        }
    }

    /**
     * Example: a container 1080 px wide, a safe screen width of 1080 px, factorAnchoBanner 1.0 and
     * density 2.75 give (int)(1080 * 1.0 / 2.75) = 392 dp.
     */
    private int computeAvailableWidth(Activity activity, @Nullable ViewGroup container) {
        android.util.DisplayMetrics metrics =
                activity.getResources().getDisplayMetrics();
        // A null container (from alturaPx) or one not yet measured reports 0, which falls back to
        // the screen width below.
        float width = (container != null) ? container.getWidth() : 0;
        float safeScreen = ScreenMetrics.availableWidth(activity);
        if (width <= 0) width = safeScreen;
        else width = Math.min(width, safeScreen);
        // Ancho del hueco (o de la pantalla si aun no mide), sin pasar del de
        // pantalla, escalado por factorAnchoBanner y pasado a dp.
        return (int) (width * config.factorAnchoBanner / metrics.density);
    }

    /**
     * Uses BannerAd.load rather than adView.loadAd, so the result is a standalone ad that
     * NextGenLoadCallback checks against requestId before it is painted.
     */
    private void loadCollapsible(BannerAdRequest request, String unit, AdSize adSize,
                                 String colapsable, int requestId) {
        BannerAd.load(request, new NextGenLoadCallback(this, requestId, unit, colapsable, adSize));
    }

    /**
     * Serves normal banners and the fallback after a failed collapsible; it only logs and adds a
     * refresh callback, because the ad is already inside adView.
     */
    final AdLoadCallback<BannerAd> loadCallback(String unit, String pedido) {
        return new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
                Registro.log("BANNER [nextgen] CARGADO  unit=%s  pedido=%s  servido colapsable=%s",
                        Registro.unit(unit), pedido, ad.isCollapsible());
                Log.d("BannerNextGen", "Banner nextgen cargado.");
                ad.setBannerAdRefreshCallback(refreshCallback(unit));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Registro.log("BANNER [nextgen] FALLO  unit=%s  -> %s", Registro.unit(unit), error);
                Log.d("BannerNextGen", "Fallo banner nextgen: " + error);
            }
        };
    }

    // Pinta el colapsable pendiente si hay hueco y su pantalla esta delante.
    final void showIfForeground() {
        // Local copy, so the null check and the later use see the same value.
        BannerAd ad = bannerAd;
        if (ad != null && adView != null) {
            Activity current = activity;
            if (current != null && foreground) {
                // Ownership passes from bannerAd to shownAd before painting, so destroy() frees
                // the ad exactly once.
                bannerAd = null;
                shownAd = ad;
                View view = ad.getView(current);
                // addView throws IllegalStateException for a child that already has a parent, so
                // the view is detached first.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                adView.addView(view);
                ad.setBannerAdRefreshCallback(refreshCallback(ad.getAdUnitId()));
                Registro.log("BANNER [nextgen] colapsable PINTADO en su pantalla");
            }
        }
    }

    private BannerAdRefreshCallback refreshCallback(String unit) {
        return new BannerAdRefreshCallback() {
            @Override
            public void onAdFailedToRefresh(LoadAdError error) {
                Registro.log("BANNER [nextgen] FALLO AL REFRESCAR  unit=%s  -> %s", Registro.unit(unit), error);
            }

            @Override
            public void onAdRefreshed() {
                Registro.log("BANNER [nextgen] REFRESCADO  unit=%s", Registro.unit(unit));
            }
        };
    }

    @Override
    public void attach(ViewGroup container, Activity activity,
                       @Nullable String bannerUnitId, TamanoBanner tamano,
                       @Nullable String collapsible) {
        // Premium or missing consent returns before destroy(), so a banner already attached stays
        // in place.
        if (config.esPremium()) return;
        if (consentimiento != null && !consentimiento.puede()) return;

        // Clears the previous AdView, the pending and shown ads and the observer, and invalidates
        // older requests.
        destroy();

        AdSize adSize = buildAdSize(activity, container, tamano);
        adView = new AdView(activity);
        this.activity = activity;
        this.requestCounter++;
        final int requestId = requestCounter;

        if (activity instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) activity;
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            // Si estamos ya en background justo al iniciar, no mostrar
            foreground = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            lifecycle.addObserver(lifecycleObserver);
        } else {
            // Without a lifecycle to observe, the ad is painted as soon as it loads.
            foreground = true;
        }

        // Keeps the AdView out of its parent's saved-state dispatch.
        adView.setSaveFromParentEnabled(false);
        // Leaves this AdView as the container's only child.
        container.removeAllViews();
        container.addView(adView);

        final String unit = bannerUnitId;
        // An empty string counts as no collapsible, so a normal banner is requested.
        final String type = (collapsible != null && !collapsible.isEmpty()) ? collapsible : null;

        BannerAdRequest.Builder builder = new BannerAdRequest.Builder(unit, adSize);
        if (type != null) {
            android.os.Bundle extras = new android.os.Bundle();
            // The collapsible type travels as the "collapsible" value in the Google extras bundle.
            extras.putString("collapsible", type);
            builder.setGoogleExtrasBundle(extras);
        }
        BannerAdRequest request = builder.build();

        if (type != null) {
            // The AdView stays empty on this path until showIfForeground adds the BannerAd's view
            // to it.
            loadCollapsible(request, unit, adSize, type, requestId);
            return;
        }

        // Normal banner: the AdView loads and shows it itself, and the callback does not check
        // requestId.
        adView.loadAd(request, loadCallback(unit, "normal"));
    }

    /**
     * Both are empty; showing depends on the lifecycle observer set up in attach.
     */
    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public int alturaPx(Activity activity, TamanoBanner tamano) {
        // Passes no container, so the adaptive width comes from the screen, and converts the SDK
        // size to pixels.
        return buildAdSize(activity, null, tamano).getHeightInPixels(activity);
    }

    @Override
    public void destroy() {
        // Invalida cualquier pedido en curso antes que nada.
        requestCounter++;
        // Drops queued load results that were posted but have not run yet.
        handler.removeCallbacksAndMessages(null);

        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
            lifecycleOwner = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (shownAd != null) {
            shownAd.destroy();
            shownAd = null;
        }
        activity = null;

        // Setting adView to null also makes later NextGenLoadCallback results count as stale.
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) parent.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
