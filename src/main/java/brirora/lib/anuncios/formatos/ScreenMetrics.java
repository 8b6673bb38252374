package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowMetrics;

/** Medidas de pantalla para los banners. */
final class ScreenMetrics {

    private ScreenMetrics() {
    }

    /** Ancho util de la ventana en px, sin las barras del sistema ni el recorte de pantalla a los lados. */
    static int availableWidth(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return metrics.getBounds().width() - insets.left - insets.right;
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
