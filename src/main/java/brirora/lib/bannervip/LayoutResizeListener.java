/*
 * Scales the VIP screen once its first layout is done. A single size is derived from the width of
 * the benefits container. Fixed factors, which differ between portrait and landscape, then set the
 * benefit, title, header, price and buy-button text and the close icon from it. The listener
 * unregisters itself first, because these size changes cause new layouts. It then posts
 * TouchZoneRunnable to widen the close button's touch area and, in landscape,
 * DividerLayoutRunnable to fit the card. Both are posted so they run after this callback returns.
 */
package brirora.lib.bannervip;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

class LayoutResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    LayoutResizeListener(PantallaVIP activity, boolean portrait, boolean subscription, TextView priceText) {
        this.activity = activity;
        this.portrait = portrait;
        this.subscription = subscription;
        this.priceText = priceText;
    }

    final PantallaVIP activity;
    final boolean portrait;
    final boolean subscription;
    /**
     * The price line found in onCreate; its text size follows textSize2.
     */
    final TextView priceText;
    @Override
    public void onGlobalLayout() {
        // PantallaVIP.onCreate registers the listener on closeImage's observer, so it must be
        // removed from that same observer or every relayout would resize again.
        activity.closeImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        float textSize;
        float textSize2;

        float textWidth = activity.benefitsContainer.getWidth();

        TextView[] texts = {activity.benefitText1, activity.benefitText2, activity.benefitText3, activity.benefitText4};

        // Tamaño común de los beneficios según el ancho de su contenedor; en portrait algo mayor.
        textSize = activity.calculateWidthRatio(textWidth) * (!portrait ? .45f : .55f);
        for (TextView text : texts) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Each benefit may wrap to two lines, and its row icon is realigned with the new line
            // height.
            activity.configureBenefitText(text);
        }
        // Margen derecho proporcional al texto.
        activity.benefitsContainer.setPadding(activity.benefitsContainer.getPaddingLeft(), activity.benefitsContainer.getPaddingTop(),
                Math.round(textSize * 1.5f), activity.benefitsContainer.getPaddingBottom());

        TextView titulo = activity.findViewById(R.id.tituloPantalla);
        String textoTitulo = activity.getString(subscription ? R.string.sub_titulo : R.string.titulo_texto);
        if (!portrait) {
            titulo.setText(textoTitulo.replace("\n", " "));   // En landscape el título va en una sola línea.
        } else {
            titulo.setText(textoTitulo);   // En portrait el título conserva su salto de línea.
        }

        // Secondary size for the header, price, buy button and close icon. Example: 40 becomes
        // 46.4.
        textSize2 = textSize * 1.16F;
        TextView beneficiosVipTexto = activity.findViewById(R.id.beneficiosVipTexto);

        beneficiosVipTexto.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);

        // Title: 1.36 times the benefit size in portrait and 1.56 times in landscape.
        if (portrait) {
            titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.36F);
        } else {
            titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.56F);
        }

        if (portrait) {
            ((TextView) activity.findViewById(R.id.textoPagoUnico)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * .9f);
        } else {
            ((TextView) activity.findViewById(R.id.textoPagoUnico)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
        // In subscription mode the buy button keeps the text size it was given in onCreate.
        if (!subscription) {
            activity.buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.closeImage.getLayoutParams();
        // The close icon becomes a square whose side is textSize2 truncated to whole pixels.
        params.width = (int) textSize2;
        params.height = (int) textSize2;
        // Index 0 of the relative drawables is the start icon. In subscription mode onCreate
        // cleared it, so null skips the resize.
        Drawable drawble = activity.buyButton.getCompoundDrawablesRelative()[0];  //icono inicial del botón de compra
        if (drawble != null) {
            drawble.setBounds(0, 0, (int) textSize2, (int) textSize2);
            activity.buyButton.setCompoundDrawablesRelative(drawble, null, null, null);
        }

        activity.closeImage.setLayoutParams(params);
        // Posted after the new params are set, so the touch area is computed from the resized X.
        activity.closeImage.post(new TouchZoneRunnable(this));     // Amplía la zona táctil de la X con su nuevo tamaño

        if (!portrait) {
            FrameLayout frameLayout = activity.findViewById(R.id.frameTarjeta);
            LinearLayout beneficiosLayout = activity.findViewById(R.id.beneficiosLinear);
            // Alto del espacio separador proporcional al texto.
            View espacioDummy = activity.findViewById(R.id.espacioDummy);
            if (espacioDummy != null) {
                LinearLayout.LayoutParams dummyParams = (LinearLayout.LayoutParams) espacioDummy.getLayoutParams();
                // Example: textSize2 46.4 gives a spacer 109 px high.
                dummyParams.height = (int) (textSize2 * 2.35f);
                espacioDummy.setLayoutParams(dummyParams);
            }

            // The divider fitting runs only when the card, the benefits block and the buy button
            // all exist in the current layout.
            if (frameLayout != null && beneficiosLayout != null && activity.buyButton != null) {
                View rootView = frameLayout;
                // Posting to the card defers the measuring until after this layout callback.
                rootView.post(new DividerLayoutRunnable(this, beneficiosLayout, frameLayout, textSize));

            }
        }
    }
}
