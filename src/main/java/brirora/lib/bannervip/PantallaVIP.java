/*
 * Activity that presents a VIP or subscription offer and returns the user's choice to its caller.
 * onCreate reads the intent extras (price, benefits to hide, orientation, mode, and subscription
 * prices and URLs) and inflates the portrait or landscape layout. In subscription mode it restyles
 * the screen and adds the buttons' text, a discount badge and legal links. Each purchase button
 * finishes with RESULT_OK and an "eleccion" extra, while the close button goes back. Sizing
 * happens later in LayoutResizeListener, which reads the view fields set here and calls back into
 * the sizing and touch-area helpers. Any exception in onCreate finishes the activity.
 */
package brirora.lib.bannervip;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class PantallaVIP extends AppCompatActivity {

    /**
     * These views are set in onCreate before LayoutResizeListener is registered; the listener and
     * its runnables read them afterwards.
     */
    ImageView closeImage;
    TextView benefitText1, benefitText2, benefitText3, benefitText4;
    LinearLayout benefitsContainer;
    Button buyButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        try {

            Intent receivedIntent = getIntent();
            // Indexes of the benefit containers to hide, handled by hideBenefits.
            int[] beneficioBorrar = receivedIntent.getIntArrayExtra("posicion_borrar");
            String texto_precio = receivedIntent.getStringExtra("precio");

            boolean vertical = receivedIntent.getBooleanExtra("portrait", false);

            // En API 26 no se fija la orientación.
            if (android.os.Build.VERSION.SDK_INT != 26) {
                if (vertical) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            super.onCreate(savedInstanceState);


            if (!vertical) {
                setContentView(R.layout.vip_landscape);

            } else {
                setContentView(R.layout.vip_portrait);

            }
            // Content draws behind the system bars, which stay hidden until swiped in briefly.
            hideSystemBars();

            closeImage = findViewById(R.id.closeImage);

            // Runs before the benefit texts are looked up and works only through the container
            // ids.
            hideBenefits(beneficioBorrar);

            TextView priceText = findViewById(R.id.conPrecio);
            priceText.setText(texto_precio);

            benefitText1 = findViewById(R.id.texto1);
            benefitText2 = findViewById(R.id.texto2);
            benefitText3 = findViewById(R.id.texto3);
            benefitText4 = findViewById(R.id.texto4);
            benefitsContainer = findViewById(R.id.contenedorBeneficiosIndividuales);

            buyButton = findViewById(R.id.comprarVip);

            // Modo suscripcion: 3 opciones (mensual, anual y enlace a premium).
            final boolean modoSuscripcion = "suscripcion".equals(receivedIntent.getStringExtra("modo"));
            Button buyAnnualButton = findViewById(R.id.comprarAnual);
            TextView premiumLink = findViewById(R.id.enlacePremium);

            if (modoSuscripcion) {
                String precioMensual = receivedIntent.getStringExtra("precioMensual");
                String precioAnual = receivedIntent.getStringExtra("precioAnual");
                String precioPremium = receivedIntent.getStringExtra("precioPremium");
                String etiquetaAnual = receivedIntent.getStringExtra("etiquetaAnual");

                TextView tituloPantalla = findViewById(R.id.tituloPantalla);
                if (tituloPantalla != null) {
                    tituloPantalla.setText(R.string.sub_titulo);
                }

                TextView beneficiosVipTexto = findViewById(R.id.beneficiosVipTexto);
                if (beneficiosVipTexto != null) {
                    beneficiosVipTexto.setText(R.string.sub_benefits_title);
                }

                TextView textoPagoUnico = findViewById(R.id.textoPagoUnico);
                if (textoPagoUnico != null) {
                    textoPagoUnico.setVisibility(View.GONE);
                }

                // Línea de precio: precio del plan mensual.
                priceText.setText(precioMensual == null ? "" : precioMensual + " " + getString(R.string.sub_al_mes));
                if (precioMensual == null) {
                    priceText.setVisibility(View.GONE);
                }

                // The label is the monthly string, plus " · " and the price when a price is
                // present.
                buyButton.setText(getString(R.string.sub_mensual)
                        + ((precioMensual == null || precioMensual.isEmpty()) ? "" : " · " + precioMensual));
                buyButton.setCompoundDrawables(null, null, null, null); // la opción principal no tiene icono

                // The annual button is made visible only when the annual price extra exists; the
                // label label is followed by an optional price and an optional parenthesized tag.
                if (precioAnual != null) {
                    buyAnnualButton.setText(getString(R.string.sub_anual)
                            + (precioAnual.isEmpty() ? "" : " · " + precioAnual)
                            + ((etiquetaAnual == null || etiquetaAnual.isEmpty()) ? "" : "  (" + etiquetaAnual + ")"));
                    buyAnnualButton.setVisibility(View.VISIBLE);
                }

                if (precioPremium != null) {
                    premiumLink.setText(getString(R.string.sub_enlace_premium, precioPremium));
                    premiumLink.setVisibility(View.VISIBLE);
                }

                // The order matters. arrangeButtons reads the annual visibility set above and
                // moves annual above monthly. The badge is then inserted before whichever button
                // it anchors to, and the legal block goes right after premiumLink.
                applyThemeColors(buyButton, buyAnnualButton);
                // priceText is passed as the first argument, which arrangeButtons hides.
                arrangeButtons(priceText, buyButton, buyAnnualButton);
                addDiscountBadge(receivedIntent.getStringExtra("descuento"), buyButton, buyAnnualButton);
                addLegalLinks(premiumLink, receivedIntent.getStringExtra("urlCondiciones"), receivedIntent.getStringExtra("urlPrivacidad"));

                // Lista de beneficios de suscripción.
                findViewById(R.id.texto1).setTag("sub");
                benefitText1.setText(R.string.sub_benefits_a);
                benefitText2.setText(R.string.sub_benefits_b);
                benefitText3.setText(R.string.sub_benefits_c);
                benefitText4.setText(R.string.sub_benefits_d);
            }

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    // Result values are "mensual" in subscription mode and "premium" otherwise.
                    resultIntent.putExtra("eleccion", modoSuscripcion ? "mensual" : "premium");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });

            buyAnnualButton.setOnClickListener(v -> {
                Intent resultIntent = new Intent();
                // The annual choice reports "anual" and closes without a transition animation.
                resultIntent.putExtra("eleccion", "anual");
                setResult(RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(0, 0);
            });

            // Enlace a premium desde el modo suscripción.
            premiumLink.setOnClickListener(v -> {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("eleccion", "premium_desde_suscripcion");
                setResult(RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(0, 0);
            });
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the default back behavior. No result has been set, so the caller
                    // receives RESULT_CANCELED.
                    PantallaVIP.super.onBackPressed();
                }
            });

            // Registered on closeImage's observer because LayoutResizeListener removes itself from
            // that same observer.
            closeImage.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutResizeListener(this, vertical, modoSuscripcion, priceText));
        } catch (Exception e){
            // Si falta alguna vista o extra, se cierra la pantalla.
            finish();
        }
    }

    /**
     * Amplía la zona táctil de la X hasta 48dp por lado mediante un TouchDelegate en la vista raíz.
     */
    final void ampliarZonaPulsableCerrar() {
        try {
            final ViewGroup raiz = findViewById(android.R.id.content);
            // A zero width or height means the X has not been laid out yet, so there is nothing to
            // measure.
            if (raiz == null || closeImage == null
                    || closeImage.getWidth() == 0 || closeImage.getHeight() == 0) return;

            int[] loc_raiz = new int[2];
            int[] loc_cerrar = new int[2];
            raiz.getLocationOnScreen(loc_raiz);
            closeImage.getLocationOnScreen(loc_cerrar);

            // The TouchDelegate rectangle is in the root's coordinates, so the X position is taken
            // relative to the root.
            final int x_cerrar = loc_cerrar[0] - loc_raiz[0];
            final int y_cerrar = loc_cerrar[1] - loc_raiz[1];
            final int tam_minimo = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            // Example: 48 dp at density 3 is 144 px. A 90 px X gets 27 px of padding per side, for
            // 144 px total; an X already larger gets 0.
            final int pad_hor = Math.max(0, (tam_minimo - closeImage.getWidth()) / 2);
            final int pad_ver = Math.max(0, (tam_minimo - closeImage.getHeight()) / 2);

            final Rect tactil = new Rect(
                    x_cerrar - pad_hor,
                    y_cerrar - pad_ver,
                    x_cerrar + closeImage.getWidth() + pad_hor,
                    y_cerrar + closeImage.getHeight() + pad_ver);
            // The root holds a single delegate, so this replaces any earlier one.
            raiz.setTouchDelegate(new TouchDelegate(tactil, closeImage));
            LoggVipMensaje("zona pulsable de la X: " + tactil.width() + "x" + tactil.height()
                    + " px, la X mide " + closeImage.getWidth() + "x" + closeImage.getHeight());
        } catch (Exception e) {
            LoggVipMensaje("no se pudo ampliar la zona pulsable de la X: " + e.getMessage());
        }
    }

    /**
     * Appends the text and makes just that range clickable, opening url with ACTION_VIEW. An
     * activity start that throws is caught and only logged.
     */
    private void appendLink(SpannableStringBuilder builder, String text, final String url) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    LoggVipMensaje("no se pudo abrir " + url + ": " + e.getMessage());
                }
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Oculta los contenedores de beneficio indicados por índice. Un array nulo, vacío o con -1 en la primera
    // posición no oculta nada.
    private void hideBenefits(int[] beneficioBorrar) {
        if (beneficioBorrar == null || beneficioBorrar.length == 0 || beneficioBorrar[0] == -1) return;

        for (int i = 0; i < (beneficioBorrar.length); i++) {
            View v;

            // Any value other than 0, 1 or 2 hides the fourth container, including 3 and negative
            // values after the first position.
            switch (beneficioBorrar[i]) {
                case 0:
                    v = findViewById(R.id.beneficioContenedor1);
                    break;
                case 1:
                    v = findViewById(R.id.beneficioContenedor2);
                    break;
                case 2:
                    v = findViewById(R.id.beneficioContenedor3);
                    break;
                default:
                    v = findViewById(R.id.beneficioContenedor4);
                    break;
            }

            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Centra verticalmente el primer hijo del contenedor entre las coordenadas de pantalla top y bottom,
     * ajustando el margen superior del contenedor sin que el hijo se salga de él.
     */
    final void centerChildVertically(FrameLayout contenedor, int top, int bottom) {
        if (contenedor == null || contenedor.getChildCount() == 0) return;

        View hijo = contenedor.getChildAt(0);
        // The cast requires the container's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contenedor.getLayoutParams();
        int[] loc_contenedor = new int[2];
        contenedor.getLocationOnScreen(loc_contenedor);
        // Posición y alto del contenedor sin contar el margen superior actual.
        int y_base = loc_contenedor[1] - params.topMargin;
        int alto_disponible = contenedor.getHeight() + params.topMargin;
        // The child is measured at the container's exact width with unbounded height to get its
        // natural height.
        hijo.measure(View.MeasureSpec.makeMeasureSpec(contenedor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int alto_hijo = hijo.getMeasuredHeight();
        params.setMargins(0,
                Math.max(0, Math.min((top + bottom) / 2 - alto_hijo / 2 - y_base, alto_disponible - alto_hijo)), 0, 0);
        contenedor.setLayoutParams(params);
    }

    public float calculateTextSize(TextView text1, float targetWidth) {
        float currentTextSize = text1.getTextSize();
        float textWidth = measureTextWidth(text1);
        // Scales the current size by the ratio of target to measured width. Example: size 20,
        // width 400 and target 300 give 15.
        return (targetWidth / textWidth) * currentTextSize;
    }

    // Permite hasta dos líneas por beneficio y alinea el icono de la fila con la primera línea del texto.
    final void configureBenefitText(TextView text) {
        text.setSingleLine(false);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        if (text.getParent() instanceof LinearLayout) {
            LinearLayout cell = (LinearLayout) text.getParent();
            cell.setGravity(Gravity.TOP);
            View icon = cell.getChildAt(0);
            // The icon is taken to be the cell's first child; when the text itself is first,
            // nothing is realigned.
            if (icon != text) {
                ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                // Only positive fixed heights are used; MATCH_PARENT and WRAP_CONTENT are negative
                // constants and are skipped.
                if (iconParams instanceof ViewGroup.MarginLayoutParams && iconParams.height > 0) {
                    // Example: a line height of 60 and an icon of 40 give a top margin of 10.
                    int top = Math.max(0, (text.getLineHeight() - iconParams.height) / 2);
                    ((ViewGroup.MarginLayoutParams) iconParams).topMargin = top;
                    icon.setLayoutParams(iconParams);
                }
            }
        }
    }

    // Modo suscripción: fondos de pantalla, tarjeta y botones, y color de marca en los iconos de los beneficios.
    private void applyThemeColors(Button buyMonthlyButton, Button buyAnnualButton) {
        ViewGroup contenido = findViewById(android.R.id.content);
        if (contenido != null && contenido.getChildCount() > 0) {
            // The first child of android.R.id.content is the root of the inflated layout.
            contenido.getChildAt(0).setBackgroundResource(R.drawable.bg_suscripcion_modern);
        }
        View tarjeta = findViewById(R.id.frameTarjeta);
        if (tarjeta != null) {
            tarjeta.setBackgroundResource(R.drawable.bg_vip_card_suscripcion);
        }
        final Button[] botones = {buyMonthlyButton, buyAnnualButton};
        for (Button boton : botones) {
            if (boton != null) {
                boton.setBackgroundResource(R.drawable.bg_btn_suscripcion_primary);
                boton.setTextColor(android.graphics.Color.WHITE);
            }
        }
        int[] contenedores = {R.id.beneficioContenedor1, R.id.beneficioContenedor2,
                R.id.beneficioContenedor3, R.id.beneficioContenedor4};
        for (int id : contenedores) {
            View contenedor = findViewById(id);
            if (contenedor instanceof ViewGroup) {
                ViewGroup grupo = (ViewGroup) contenedor;
                for (int i = 0; i < grupo.getChildCount(); i++) {
                    // Every ImageView directly inside each benefit container gets the brand tint.
                    if (grupo.getChildAt(i) instanceof ImageView) {
                        ((ImageView) grupo.getChildAt(i)).setColorFilter(0xFF4FC3F7);
                    }
                }
            }
        }
    }

    /**
     * Modo suscripción: oculta el texto recibido, pone el botón anual encima del mensual, ambos a todo el ancho
     * con márgenes de 20dp a la izquierda y 44dp a la derecha, y da al mensual un marco con el color de marca.
     */
    private void arrangeButtons(TextView premiumLink, Button buyMonthlyButton, Button buyAnnualButton) {

        if (premiumLink != null) {
            // The onCreate call passes the price line here, so that line is hidden in subscription
            // mode.
            premiumLink.setVisibility(View.GONE);
        }

        if (buyAnnualButton == null || buyMonthlyButton == null) return;
        if (buyAnnualButton.getVisibility() != View.VISIBLE) return;
        final ViewGroup parent = (ViewGroup) buyAnnualButton.getParent();
        // The buttons are rearranged only when the annual button is visible and both buttons share
        // a parent.
        if (parent != buyMonthlyButton.getParent()) return;

        // Density rounded to a whole number. Example: 2.75 becomes 3, so 20 dp becomes 60 px.
        final int escala = Math.round(getResources().getDisplayMetrics().density);

        // Anual arriba, a todo el ancho.
        parent.removeView(buyAnnualButton);
        // Reinserting at the monthly button's index puts the annual button directly above it.
        parent.addView(buyAnnualButton, parent.indexOfChild(buyMonthlyButton));

        // Sin autoajuste: texto fijo de 17dp y sin altura mínima.
        final Button[] botones = {buyAnnualButton, buyMonthlyButton};
        for (Button boton : botones) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) boton.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 20 * escala;
            lp.rightMargin = 44 * escala;
            lp.topMargin = 6 * escala;
            boton.setLayoutParams(lp);
            int padding = 12 * escala;
            int paddingVert = 6 * escala;
            boton.setPadding(padding, paddingVert, padding, paddingVert);
            // Autosizing is turned off so the fixed 17 dp size set next is not overridden.
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(boton, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            boton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
            boton.setMinHeight(0);
            boton.setMinimumHeight(0);
        }

        // Mensual: marco fino + texto color marca, fondo transparente.
        final int colorMarca = 0xFF4FC3F7;
        android.graphics.drawable.GradientDrawable outline = new android.graphics.drawable.GradientDrawable();
        outline.setCornerRadius(30 * escala);
        outline.setStroke(2 * escala, colorMarca);
        outline.setColor(android.graphics.Color.TRANSPARENT);
        // A transparent rounded outline with a brand-color stroke sets the monthly option apart
        // from the filled annual one.
        buyMonthlyButton.setBackground(outline);
        buyMonthlyButton.setTextColor(colorMarca);

        // Enlace premium: mismos márgenes que los botones, una sola línea, a todo el ancho y con autoajuste.
        TextView premium = findViewById(R.id.enlacePremium);
        if (premium != null) {
            premium.setPadding(
                    20 * escala,
                    6 * escala,
                    44 * escala,
                    0);
            premium.setMaxLines(1);
            ViewGroup.LayoutParams plp = premium.getLayoutParams();
            plp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            premium.setLayoutParams(plp);
            // Autosize from 8 to 13 dp in 1 dp steps keeps the premium link on its single line.
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    premium, 8, 13, 1, android.util.TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    /**
     * Añade bajo el enlace premium el texto de renovación y, si hay URLs, los enlaces a condiciones y privacidad.
     */
    private void addLegalLinks(TextView premiumLink, String terminosUrl, String privacidadUrl) {
        // The legal block can only be added next to a premium link that has a ViewGroup parent.
        if (premiumLink == null || !(premiumLink.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) premiumLink.getParent();
        final int escala = Math.round(getResources().getDisplayMetrics().density);

        android.text.SpannableStringBuilder texto = new android.text.SpannableStringBuilder(getString(R.string.sub_renovacion));
        boolean hayEnlaces = false;
        if (terminosUrl != null && !terminosUrl.isEmpty()) {
            texto.append("\n");
            appendLink(texto, getString(R.string.sub_condiciones), terminosUrl);
            hayEnlaces = true;
        }
        if (privacidadUrl != null && !privacidadUrl.isEmpty()) {
            // When a terms link is present, a dot separator follows it; otherwise privacy starts
            // on its own new line.
            texto.append(hayEnlaces ? "   ·   " : "\n");
            appendLink(texto, getString(R.string.sub_privacidad), privacidadUrl);
            hayEnlaces = true;
        }

        TextView legal = new TextView(this);
        legal.setText(texto);
        legal.setGravity(android.view.Gravity.CENTER);
        legal.setTextColor(0xB3FFFFFF);
        legal.setLinkTextColor(0xFF4FC3F7);
        legal.setHighlightColor(android.graphics.Color.TRANSPARENT); //sin cuadro de color al pulsar
        legal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        legal.setLineSpacing(2 * escala, 1f); //un poquito de aire dentro del bloque legal
        try {
            legal.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.montserrat_medium));
        } catch (Exception ignored) {}
        // The movement method makes the ClickableSpans respond to taps; without it the links would
        // be inert.
        if (hayEnlaces) legal.setMovementMethod(LinkMovementMethod.getInstance());
        // Autoajuste por ancho: reduce el texto hasta que la línea de renovación quepa, sin bajar de 7dp.
        final String renovacion = getString(R.string.sub_renovacion);
        final float density = getResources().getDisplayMetrics().density;
        final float minimo = 7f * density;
        // Posted so the width is known after layout; a width of zero or less leaves the size
        // unchanged.
        legal.post(new Runnable() {
            @Override
            public void run() {
                int ancho = legal.getWidth() - legal.getPaddingLeft() - legal.getPaddingRight();
                if (ancho <= 0) return;
                android.text.TextPaint pin = new android.text.TextPaint(legal.getPaint());
                float tam = legal.getTextSize();
                float paso = 0.5f * density;
                pin.setTextSize(tam);
                // Only the renewal line is measured, not the links. Example: 10 dp at density 2 is
                // 20 px, shrinking by 1 px per step down to the 14 px floor.
                while (tam > minimo && pin.measureText(renovacion) > ancho) {
                    tam -= paso;
                    pin.setTextSize(tam);
                }
                if (tam != legal.getTextSize()) legal.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, tam);
            }
        });
        legal.setPadding(20 * escala, 4 * escala, 44 * escala, 0);

        // Inserted directly after premiumLink at full width.
        parent.addView(legal, parent.indexOfChild(premiumLink) + 1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Añade una etiqueta con el texto de descuento encima del botón anual si está visible, o si no del mensual.
     */
    private void addDiscountBadge(String badgeText, Button buyMonthlyButton, Button buyAnnualButton) {
        if (badgeText == null || badgeText.isEmpty() || buyMonthlyButton == null) return;
        // The badge anchors to the annual button when it is visible and to the monthly button
        // otherwise.
        Button anchor = (buyAnnualButton != null && buyAnnualButton.getVisibility() == View.VISIBLE) ? buyAnnualButton : buyMonthlyButton;
        if (!(anchor.getParent() instanceof android.widget.LinearLayout)) return;
        android.widget.LinearLayout parent = (android.widget.LinearLayout) anchor.getParent();
        final int escala = Math.round(getResources().getDisplayMetrics().density);

        TextView badge = new TextView(this);
        badge.setText(badgeText);
        badge.setTextColor(0xFF1A1200);
        badge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setMaxLines(1);
        badge.setPadding(10 * escala, 2 * escala, 10 * escala, 2 * escala);
        android.graphics.drawable.GradientDrawable pastilla = new android.graphics.drawable.GradientDrawable();
        pastilla.setColor(0xFFFFC94D);
        badge.setBackground(pastilla);

        // Mismos márgenes laterales que los botones: 20dp a la izquierda y 44dp a la derecha.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        lp.leftMargin = 20 * escala;
        lp.rightMargin = 44 * escala;
        lp.topMargin = 4 * escala;
        lp.bottomMargin = 2 * escala;
        final float sizeDelBadge = 12f;
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDelBadge);
        // Inserting at the anchor's index places the badge just above that button.
        parent.addView(badge, parent.indexOfChild(anchor), lp);
    }

    final float calculateWidthRatio(float width) {
        Paint paint = new Paint();
        paint.setTextSize(100);
        float textWidth = paint.measureText("Permanent license");   //calcula cual es la anchura del texto con tamaño 100
        // Returns the text size at which the reference phrase would fill width. Example: a phrase
        // 800 px wide at size 100 and a width of 400 give 50.
        return (float) ((width / textWidth)) * 100;   //con el dato devuelto obtenemos el tamaño de anchura proporcional al tamaño de anchura requerido
    }

    void hideSystemBars() {
        // Lets the content extend edge to edge before the status and navigation bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public float measureTextWidth(TextView textView) {
        Paint paint = new Paint();
        // A fresh Paint gets only the view's text size, so the view's typeface is not applied to
        // the measurement.
        paint.setTextSize(textView.getTextSize());
        String text = textView.getText().toString();
        return paint.measureText(text);
    }

    public TextView getMaxWidthTextView(TextView[] textViewArray) {
        TextView maxWidthTextView = null;
        float maxWidth = 0;

        for (TextView textView : textViewArray) {
            if (textView.getVisibility() == View.VISIBLE) {
                float textWidth = measureTextWidth(textView);
                // Returns the widest visible text, keeping the first on ties, or null when none is
                // visible.
                if (maxWidthTextView == null || textWidth > maxWidth) {
                    maxWidth = textWidth;
                    maxWidthTextView = textView;
                }
            }
        }
        return maxWidthTextView;
    }

    public static void LoggVipMensaje(String mensaje) {
    }
}
