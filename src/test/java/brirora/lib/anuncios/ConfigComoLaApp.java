package brirora.lib.anuncios;

import brirora.lib.iap.ComprasConfig;
import brirora.lib.iap.GestorCompras;

/** Las configs de compras y anuncios tal como las pone MyApplication.initServices. */
public final class ConfigComoLaApp {

    public static ComprasConfig compras() {
        return new ComprasConfig.Builder()
                .premium("premium", "isPremium", "precioPremium")
                .ficheroPreferencias("Preferencias")
                .revocaSiNoEsSuya(true)
                .build();
    }

    public static AnunciosConfig anuncios() {
        return new AnunciosConfig.Builder()
                .appId("YOUR_ADMOB_APP_ID")
                .bannerUnitId("YOUR_BANNER_UNIT_ID")
                .interstitialUnitId("YOUR_INTERSTITIAL_UNIT_ID")
                .rewardedUnitId("YOUR_REWARDED_UNIT_ID")
                .appOpenUnitId("YOUR_APP_OPEN_UNIT_ID")
                .esperaBaseIntersticial(100_000L)
                .esperaInicialIntersticial(20_000L)
                .esperaAppOpen(60_000L)
                .esperaInicialAppOpen(15_000L)
                .appOpenActivo(true)
                .separacionMinima(45_000L)
                .factorEscalado(0.2f)
                .esperaMaximaIntersticial(240_000L)
                .maxIntersticialesSesion(10)
                .minutosCorteSesion(30)
                .factorAnchoBanner(0.85f)
                .timeoutInicializacion(3000L)
                .recargarIntersticialAlCerrar(false)
                .recargarRewardedAlCerrar(true)
                .proveedorPremium(() -> GestorCompras.get().esPremium())
                .verbose(false, "AAA")
                .build();
    }
}
