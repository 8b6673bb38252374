package brirora.lib.splash;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Muestra u oculta la capa de carga que {@link AnimationHelper} pone sobre la pantalla.
 */
public class MyAnimationController {

    private static final long DURACION_FUNDIDO = 300L;

    private final View capa;
    private final boolean animaEntrada;
    private final Handler handler = new Handler(Looper.getMainLooper());

    MyAnimationController(View capa, boolean animaEntrada) {
        this.capa = capa;
        this.animaEntrada = animaEntrada;
    }

    /**
     * Muestra (visible true) u oculta la capa tras retardo ms. Una llamada nueva anula la
     * pendiente; con retardo 0 en el hilo principal se aplica en el acto.
     */
    public void setVisible(final boolean visible, long retardo) {
        handler.removeCallbacksAndMessages(null);
        if (retardo <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            aplica(visible);
        } else {
            handler.postDelayed(() -> aplica(visible), Math.max(0, retardo));
        }
    }

    private void aplica(boolean visible) {
        capa.animate().cancel();
        if (visible) {
            capa.setVisibility(View.VISIBLE);
            if (animaEntrada) {
                capa.setAlpha(0f);
                capa.animate().alpha(1f).setDuration(DURACION_FUNDIDO).start();
            } else {
                capa.setAlpha(1f);
            }
        } else if (capa.getVisibility() == View.VISIBLE) {
            capa.animate().alpha(0f).setDuration(DURACION_FUNDIDO)
                    .withEndAction(() -> capa.setVisibility(View.GONE)).start();
        }
    }
}
