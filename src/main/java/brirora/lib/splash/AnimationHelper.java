package brirora.lib.splash;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Capa de carga a pantalla completa sobre un contenedor: el logo animado de la pantalla de inicio
 * o una rueda de progreso en los instrumentos. Se maneja con {@link MyAnimationController}.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    /** Capa con el logo de la app latiendo, para la pantalla de inicio. */
    public static MyAnimationController inflateAndCreateController(Activity activity, ViewGroup contenedor) {
        ImageView logo = new ImageView(activity);
        logo.setImageResource(activity.getApplicationInfo().icon);
        int lado = (int) (96 * activity.getResources().getDisplayMetrics().density);
        ScaleAnimation latido = new ScaleAnimation(1f, 1.12f, 1f, 1.12f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        latido.setDuration(700);
        latido.setRepeatMode(Animation.REVERSE);
        latido.setRepeatCount(Animation.INFINITE);
        logo.startAnimation(latido);
        return new MyAnimationController(creaCapa(activity, contenedor, logo, lado), true);
    }

    private static View creaCapa(Activity activity, ViewGroup contenedor, View centro, int lado) {
        FrameLayout capa = new FrameLayout(activity);
        capa.setBackgroundColor(activity.getResources().getColor(R.color.negro));
        // Tapa la pantalla (también a las vistas con elevación) y se come los toques mientras carga.
        capa.setClickable(true);
        capa.setElevation(100 * activity.getResources().getDisplayMetrics().density);
        capa.setVisibility(View.GONE);
        capa.addView(centro, new FrameLayout.LayoutParams(lado, lado, Gravity.CENTER));
        contenedor.addView(capa, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return capa;
    }

    /** Capa con rueda de progreso, para las pantallas de instrumento. */
    public static class Builder {

        private final Activity activity;
        private final FrameLayout contenedor;
        private boolean animaEntrada = true;

        public Builder(Activity activity, FrameLayout contenedor) {
            this.activity = activity;
            this.contenedor = contenedor;
        }

        /** Con false la capa aparece sin fundido. */
        public Builder animaEntrada(boolean animaEntrada) {
            this.animaEntrada = animaEntrada;
            return this;
        }

        public MyAnimationController build() {
            int lado = (int) (48 * activity.getResources().getDisplayMetrics().density);
            return new MyAnimationController(
                    creaCapa(activity, contenedor, new ProgressBar(activity), lado), animaEntrada);
        }
    }
}
