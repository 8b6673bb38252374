package brirora.lib.anuncios.formatos;

import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/*
 * Decide que estrategia de banner se crea; create() siempre devuelve la NextGen.
 */
abstract class BannerStrategyFactory {

    /**
     * context is not used here; every controller gets a NextGenBannerStrategy.
     */
    static EstrategiaBanner create(Context context, AnunciosConfig config, GuardConsentimiento consentimiento) {
        return new NextGenBannerStrategy(config, consentimiento);
    }
}
