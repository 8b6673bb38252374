package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.view.ViewGroup;

/** Pide, pinta y libera un banner sobre una SDK concreta. */
interface EstrategiaBanner {
    void attach(ViewGroup container, Activity activity, String bannerUnitId, TamanoBanner tamano, String colapsable);

    void pause();

    void resume();

    /** Altura en px del tamano pedido. */
    int alturaPx(Activity activity, TamanoBanner tamano);

    void destroy();
}
