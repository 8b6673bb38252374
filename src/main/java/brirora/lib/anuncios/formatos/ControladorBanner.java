package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/*
 * Controlador del banner: pide, pinta y libera el banner en su hueco.
 */
public class ControladorBanner {
    /**
     * Collapsible type sent on every attach; null or empty requests a normal banner.
     */
    private final AnunciosConfig config;
    private final EstrategiaBanner estrategia;
    private String colapsable = null;
    private TamanoBanner tamano = TamanoBanner.ADAPTATIVO_ANCLADO;

    private ViewGroup container;
    /**
     * container and layoutListener are set together by waitForLayout and cleared together by
     * detachLayoutListener, so at most one layout wait is pending.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public ControladorBanner(Context context, AnunciosConfig config, GuardConsentimiento consentimiento) {
        this.config = config;
        this.estrategia = BannerStrategyFactory.create(context.getApplicationContext(), config, consentimiento);
    }

    // Colapsable a null tambien vale para borrarlo
    public void setColapsable(@Nullable String colapsable) {
        this.colapsable = colapsable;
    }

    // Tamano del banner (declarado en TamanoBanner); null deja el adaptativo por defecto
    public void setTamano(@Nullable TamanoBanner tamano) {
        this.tamano = (tamano != null) ? tamano : TamanoBanner.ADAPTATIVO_ANCLADO;
    }

    // Altura en pixeles del tamano ya configurado (0 si el usuario es PREMIUM).
    public int alturaPx(Activity activity) {
        return alturaPx(activity, tamano);
    }

    // Como alturaPx(activity) pero sin el 0 de PREMIUM.
    public int alturaPxIgnorandoPremium(Activity activity) {
        return alturaPxIgnorandoPremium(activity, tamano);
    }

    // Como alturaPx(activity, tamano) pero sin el 0 de PREMIUM: la altura real del
    // tamano pedido.
    public int alturaPxIgnorandoPremium(Activity activity, TamanoBanner tamano) {
        return estrategia.alturaPx(activity, tamano);
    }

    // Como alturaPx(activity), pero para un tamano concreto (sin mover el configurado)
    public int alturaPx(Activity activity, TamanoBanner tamano) {
        // PREMIUM gives 0 so any space reserved from this height collapses.
        if (config.esPremium()) return 0;
        return estrategia.alturaPx(activity, tamano);
    }

    // Pide el banner (unit por defecto) en el container. Si el container aun no tiene
    // medida, espera a que la tenga.
    public void attach(ViewGroup container, Activity activity) {
        attach(container, activity, config.bannerUnitId);
    }

    // Pide el banner del unit dado con el tamano configurado con setTamano.
    public void attach(ViewGroup container, Activity activity, @Nullable String bannerUnitId) {
        attach(container, activity, bannerUnitId, tamano);
    }

    // Como attach(container, activity, bannerUnitId) pero con un tamano concreto,
    // sin tocar el tamano configurado de la instancia.
    public void attach(ViewGroup container, Activity activity, @Nullable String bannerUnitId,
                       @Nullable TamanoBanner tamano) {
        if (config.esPremium()) {
            // PREMIUM: no se pide banner.
            Registro.log("BANNER no se pide: usuario PREMIUM  (unit %s)", Registro.unit(bannerUnitId));
            return;
        }
        // En modoTest, intercambia cualquier unit que no sea ya de prueba por el unit
        // de prueba de Google.
        String unitPedido = bannerUnitId;
        // A null unit is left as it is, and units already under the test prefix are not swapped
        // again.
        if (config.modoTest && bannerUnitId != null
                && !bannerUnitId.startsWith("ca-app-pub-3940256099942544/")) {
            Registro.log("BANNER modoTest: se sustituye %s por el unit de PRUEBA %s",
                    Registro.unit(bannerUnitId), Registro.unit("ca-app-pub-3940256099942544/6300978111"));
            unitPedido = "ca-app-pub-3940256099942544/6300978111";
        }
        // Adaptive sizes use the container width, so the request waits until the container has
        // been laid out. The original bannerUnitId goes to the wait, so the modoTest swap runs
        // again when the wait ends.
        if (!container.isLaidOut()) {
            waitForLayout(container, activity, bannerUnitId, tamano);
            return;
        }
        // A direct attach cancels any earlier pending wait, so a late layout pass cannot request a
        // second banner.
        detachLayoutListener();
        Registro.log("BANNER attach  unit=%s  tamano=%s  colapsable=%s  alto=%d px",
                Registro.unit(unitPedido), tamano, colapsable == null ? "no" : colapsable,
                estrategia.alturaPx(activity, tamano));
        estrategia.attach(container, activity, unitPedido, tamano, colapsable);
    }

    public void pause() { estrategia.pause(); }

    public void resume() { estrategia.resume(); }

    public void destroy() {
        // The pending listener goes first, so a layout pass after destroy cannot attach again.
        detachLayoutListener();
        estrategia.destroy();
    }

    private void waitForLayout(ViewGroup container, Activity activity,
                               @Nullable String bannerUnitId, @Nullable TamanoBanner tamano) {
        // A new wait replaces the previous one; only the latest container gets the banner.
        detachLayoutListener();
        final ViewGroup target = container;
        Registro.log("BANNER esperando a que el hueco tenga medida antes de pedirlo");
        this.container = target;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Global layout can fire before this container is laid out; keep listening until
                // it is.
                if (target.isLaidOut()) {
                    // Removed before attaching so this listener runs only once.
                    detachLayoutListener();
                    // La pantalla pudo cerrarse mientras se espera la medida: no se pide
                    // contra una Activity muerta.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    attach(target, activity, bannerUnitId, tamano);
                }
            }
        };
        target.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Safe to call repeatedly; with nothing pending it only clears the fields.
     */
    private void detachLayoutListener() {
        if (layoutListener != null && container != null) {
            ViewTreeObserver observer = container.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        container = null;
    }
}
