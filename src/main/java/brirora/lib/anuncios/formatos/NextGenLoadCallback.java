/*
 * Handles the result of a collapsible banner load for NextGenBannerStrategy, posting each outcome
 * to the strategy's main-thread handler. A result counts only if requestId still equals the
 * strategy's requestCounter and adView is not null. A loaded ad replaces any unpainted bannerAd
 * and is painted now or on the next resume. A failed load asks the existing AdView for a normal
 * banner of the same unit and size.
 */
package brirora.lib.anuncios.formatos;

import brirora.lib.anuncios.Registro;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

class NextGenLoadCallback implements AdLoadCallback<BannerAd> {
    final NextGenBannerStrategy strategy;
    /**
     * Value of requestCounter when this request started; each later attach or destroy makes it
     * stale.
     */
    final int requestId;
    final String unit;
    final String colapsable;
    final AdSize size;

    NextGenLoadCallback(NextGenBannerStrategy strategy, int requestId, String unit, String colapsable, AdSize size) {
        this.strategy = strategy;
        this.requestId = requestId;
        this.unit = unit;
        this.colapsable = colapsable;
        this.size = size;
    }

    public void handleLoaded(BannerAd ad) {
        strategy.handler.post(() -> {
            // A stale ad has no other owner, so it is destroyed here.
            if (requestId != strategy.requestCounter || strategy.adView == null) {
                ad.destroy();
                return;
            }
            // Que creativo ha servido (normal o colapsable) y si su pantalla esta delante.
            Registro.log("BANNER [nextgen] CARGADO  unit=%s  pedido=%s  servido colapsable=%s"
                    + "  delante=%s", Registro.unit(unit), colapsable, ad.isCollapsible(),
                    strategy.foreground);
            // Only one unpainted ad is kept; an earlier pending one is freed.
            if (strategy.bannerAd != null) strategy.bannerAd.destroy();
            strategy.bannerAd = ad;
            if (strategy.foreground) {
                strategy.showIfForeground();
            } else {
                // Se pinta al volver a esta pantalla.
                Registro.log("BANNER [nextgen] su pantalla NO esta delante: se pinta al volver");
            }
        });
    }

    @Override
    public void onAdLoaded(BannerAd ad) { handleLoaded(ad); }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        strategy.handler.post(() -> {
            Registro.log("BANNER [nextgen] FALLO  unit=%s  -> %s", Registro.unit(unit), error);
            // Logged before this check, so failures of stale requests still reach the log.
            if (requestId != strategy.requestCounter || strategy.adView == null) return;
            Registro.log("BANNER [nextgen] el colapsable no ha llegado: se pide un banner NORMAL");
            // Built without the collapsible extras, so the fallback asks for a plain banner.
            BannerAdRequest fallbackRequest = new BannerAdRequest.Builder(unit, size).build();
            strategy.adView.loadAd(fallbackRequest, strategy.loadCallback(unit, "normal (tras fallar el colapsable)"));
        });
    }
}
