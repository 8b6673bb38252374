/*
 * Sizes the landscape offer card so it reaches whichever ends lower, the benefits list or the buy
 * button, and draws a thin centered divider inside it. LayoutResizeListener posts it after setting
 * the new text sizes, so it runs after that layout callback has returned. It reads the listener's
 * activity and subscription flag. It also moves the R.id.contenedorBecome container, centering it
 * in subscription mode or pushing it down otherwise.
 */
package brirora.lib.bannervip;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class DividerLayoutRunnable implements Runnable {

    DividerLayoutRunnable(LayoutResizeListener layoutResizeListener, LinearLayout beneficiosLayout, FrameLayout frameLayout, float fontSize) {
        this.layoutResizeListener = layoutResizeListener;
        this.beneficiosLayout = beneficiosLayout;
        this.frameLayout = frameLayout;
        this.fontSize = fontSize;
    }

    final LayoutResizeListener layoutResizeListener;
    final LinearLayout beneficiosLayout;
    final FrameLayout frameLayout;
    /**
     * Benefit text size in pixels, used here as the unit for the card's bottom margin and the
     * divider's gaps.
     */
    final float fontSize;

    @Override
    public void run() {
        int[] locationTerminos = new int[2];
        int locationTerminosY;

        beneficiosLayout.getLocationOnScreen(locationTerminos);
        // Bottom edge of the benefits block in screen coordinates; the top edge stays in
        // locationTerminos[1] for the centering call.
        locationTerminosY = locationTerminos[1] + beneficiosLayout.getHeight();
        int[] locationPrecio = new int[2];
        layoutResizeListener.activity.buyButton.getLocationOnScreen(locationPrecio);
        int locationPrecioY = locationPrecio[1] + layoutResizeListener.activity.buyButton.getHeight();
        // Screen y grows downward, so the max is the lower of the two bottoms, and the card must
        // reach it.
        int foot = Math.max(locationTerminosY, locationPrecioY);

        // Subscription mode centers the container against the benefits block; otherwise it is
        // pushed down only when the benefits end below the button.
        if (layoutResizeListener.subscription) {
            // Centra el contenido de contenedorBecome entre la parte superior e inferior de los beneficios.
            layoutResizeListener.activity.centerChildVertically(
                    (FrameLayout) layoutResizeListener.activity.findViewById(R.id.contenedorBecome),
                    locationTerminos[1], locationTerminosY);
        } else if (locationTerminosY > locationPrecioY) {
            // Baja contenedorBecome la mitad de la diferencia entre el pie de los beneficios y el del botón.
            FrameLayout contenedorBecome = layoutResizeListener.activity.findViewById(R.id.contenedorBecome);
            // The cast requires contenedorBecome's parent to be a LinearLayout; the margin params
            // are changed in place and then reapplied.
            LinearLayout.MarginLayoutParams marginParams = (LinearLayout.LayoutParams) contenedorBecome.getLayoutParams();
            // Example: benefits ending at y=900 and the button at y=840 give a top margin of 30
            // px.
            marginParams.setMargins(0, (int) ((locationTerminosY - locationPrecioY) / 2f), 0, 0);
            contenedorBecome.setLayoutParams(marginParams);
        }

        // Alto de la tarjeta: hasta el pie más bajo más un margen de fontSize.
        int[] locationTarjeta = new int[2];
        frameLayout.getLocationOnScreen(locationTarjeta);
        // Example: foot 900, card top 200 and fontSize 30 give a card height of 730 px.
        int frameHeight = foot - locationTarjeta[1] + (int) fontSize;
        ViewGroup.LayoutParams frameParams = frameLayout.getLayoutParams();
        frameParams.height = frameHeight;
        frameLayout.setLayoutParams(frameParams);
        // The child-count guard keeps a second divider from being added if this runs again.
        if (frameLayout.getChildCount() == 0) {
            // Divisoria fina centrada en la tarjeta, con el mismo hueco arriba y abajo.
            View view = new View(layoutResizeListener.activity);
            view.setBackgroundColor(Color.parseColor("#25FFFFFF"));
            // 2 dp converted to pixels for the current screen density.
            int dividerWidthPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, layoutResizeListener.activity.getResources().getDisplayMetrics());
            FrameLayout.LayoutParams divParams = new FrameLayout.LayoutParams(dividerWidthPx, ViewGroup.LayoutParams.MATCH_PARENT);
            divParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Example: fontSize 30 leaves a gap of 22 px above and below the divider.
            divParams.topMargin = (int) (fontSize * 0.75f);
            divParams.bottomMargin = (int) (fontSize * 0.75f);
            view.setLayoutParams(divParams);
            frameLayout.addView(view);
        }
    }
}
