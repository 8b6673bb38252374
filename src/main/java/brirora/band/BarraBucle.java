/*
 * Builds the loop-mode bar entirely in code, adds it hidden to the given FrameLayout, and shows it
 * only through muestra. Two toggle states live here. The magnet state starts on every time, is not
 * saved, and is reported to the Oyente on each tap. The add state is read from the "Preferencias"
 * file, key "bucle_sumar", and written back on each tap, but it is never passed to the Oyente. The
 * help and cancel buttons only forward their taps to the Oyente.
 */
package brirora.band;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import brirora.band.live.rock.R;

/**
 * Barra flotante del modo bucle: muestra el acorde y los botones de iman (ajuste),
 * sumar, ayuda y cancelar.
 */
public class BarraBucle {

    /** Recibe las acciones de la barra. */
    public interface Oyente {
        /**
         * Only forwards the tap. The bar does not hide itself, so the implementation must call
         * oculta if the bar should go away.
         */
        void cancela();
        /**
         * Receives the value after it has been flipped, so it always matches what ajusta() returns
         * at that moment.
         */
        void cambiaAjuste(boolean activo);
        void ayuda();
    }

    private final Activity actividad;
    private final LinearLayout barra;
    private final TextView textoAcorde;
    private final ImageView iconoIman;
    private final TextView textoIman;
    private final LinearLayout botonIman;
    /**
     * Not persisted, so each new bar starts with snapping on, whatever the previous state was.
     */
    private boolean ajustaActivo = true;

    //botón "sumar": su estado se guarda en las preferencias
    private final LinearLayout botonSumar;
    private final ImageView iconoSumar;
    private final TextView textoSumar;
    /**
     * Unlike the magnet, changes to this flag are saved to preferences but are not reported
     * through the Oyente.
     */
    private boolean sumarActivo;

    public BarraBucle(Activity activity, FrameLayout raiz, final Oyente o) {
        actividad = activity;
        barra = new LinearLayout(actividad);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setPadding(dp(14), dp(4), dp(6), dp(4));
        barra.setBackground(ResourcesCompat.getDrawable(actividad.getResources(),
                R.drawable.bg_menu_glass_tracks, actividad.getTheme()));
        barra.setElevation(dp(8));
        barra.setClickable(true); //los toques no atraviesan a las vistas de debajo
        barra.setVisibility(View.GONE);

        textoAcorde = new TextView(actividad);
        textoAcorde.setTextColor(0xFFEEEEEE);
        textoAcorde.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textoAcorde.setMaxLines(2);
        textoAcorde.setIncludeFontPadding(false);
        aplicaFuente(textoAcorde);
        // Width 0 with weight 1 lets the chord text take only the space the buttons leave,
        // wrapping to at most two lines.
        barra.addView(textoAcorde, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        botonIman = creaBoton(R.drawable.ic_accion_iman, actividad.getString(R.string.bucle_ajustar));
        // These casts rely on creaBoton adding the icon at index 0 and the label at index 1.
        iconoIman = (ImageView) botonIman.getChildAt(0);
        textoIman = (TextView) botonIman.getChildAt(1);
        botonIman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                ajustaActivo = !ajustaActivo;
                actualizaColorIman();
                o.cambiaAjuste(ajustaActivo);
            }
        });
        barra.addView(botonIman);

        //sumar: predeterminado DESMARCADO; se recuerda como diga el jugador
        SharedPreferences prefs = actividad.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // False when the key has never been written, so a fresh install shows the add button off.
        sumarActivo = prefs.getBoolean("bucle_sumar", false);
        botonSumar = creaBoton(R.drawable.ic_accion_sumar, actividad.getString(R.string.bucle_sumar));
        iconoSumar = (ImageView) botonSumar.getChildAt(0);
        textoSumar = (TextView) botonSumar.getChildAt(1);
        botonSumar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                sumarActivo = !sumarActivo;
                // Saved with apply before recoloring, so the next bar built in the constructor
                // starts from the new value.
                actividad.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                        .putBoolean("bucle_sumar", sumarActivo).apply();
                actualizaColorSumar();
            }
        });
        barra.addView(botonSumar);

        //ayuda del bucle (sin rotulo)
        View btnAyuda = creaBoton(R.drawable.btn_help, null);
        // Lowers the 72dp minimum set in creaBoton, because this button has no label to fit.
        btnAyuda.setMinimumWidth(dp(44));
        btnAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                o.ayuda();
            }
        });
        barra.addView(btnAyuda);

        View btnCancelar = creaBoton(R.drawable.ic_accion_cerrar, actividad.getString(android.R.string.cancel));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                o.cancela();
            }
        });
        barra.addView(btnCancelar);

        //anclada abajo y centrada.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        lp.leftMargin = dp(8);
        lp.rightMargin = dp(8);
        raiz.addView(barra, lp);
        // Runs once all views exist, so the first frame already shows the magnet lit and the add
        // button as it was saved.
        actualizaColorIman();
        actualizaColorSumar();
    }

    private LinearLayout creaBoton(int icono, String rotulo) {
        LinearLayout caja = new LinearLayout(actividad);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER);
        caja.setPadding(dp(12), dp(4), dp(12), dp(4));
        caja.setMinimumWidth(dp(72));
        caja.setClickable(true);
        caja.setFocusable(true);
        TypedValue tv = new TypedValue();
        // If the theme lacks this attribute, resourceId stays 0 and the box is left with no touch
        // feedback background.
        actividad.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        if (tv.resourceId != 0) caja.setBackgroundResource(tv.resourceId);
        ImageView ico = new ImageView(actividad);
        ico.setImageDrawable(ResourcesCompat.getDrawable(actividad.getResources(), icono, actividad.getTheme()));
        ico.setColorFilter(0xFFEEEEEE);
        caja.addView(ico, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView txt = new TextView(actividad);
        // A label-less button still gets an invisible single space, so every button has the same
        // height and the icons line up.
        txt.setText(rotulo != null ? rotulo : " "); //espacio: misma altura bajo todos
        if (rotulo == null) txt.setVisibility(View.INVISIBLE);
        txt.setTextColor(0xFFEEEEEE);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        txt.setSingleLine(true);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setIncludeFontPadding(false);
        txt.setPadding(0, dp(2), 0, 0);
        aplicaFuente(txt);
        caja.addView(txt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return caja;
    }

    /**
     * Converts dp to pixels with the screen density, truncating the result. For example, at
     * density 1.5 dp(22) gives 33 and dp(7) gives 10 (10.5 truncated).
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                actividad.getResources().getDisplayMetrics());
    }

    private void actualizaColorIman() {
        // Same colors as actualizaColorSumar: sky blue when on, semi-transparent light grey when
        // off.
        int color = ajustaActivo ? 0xFF38BDF8 : 0x88EEEEEE; //brillando vs apagado
        iconoIman.setColorFilter(color);
        textoIman.setTextColor(color);
    }

    private void actualizaColorSumar() {
        int color = sumarActivo ? 0xFF38BDF8 : 0x88EEEEEE; //brillando vs apagado
        iconoSumar.setColorFilter(color);
        textoSumar.setTextColor(color);
    }

    /**
     * Called for each text view, so the font is looked up once per view. If the lookup fails, the
     * view keeps the default typeface.
     */
    private void aplicaFuente(TextView t) {
        try {
            Typeface fuente = ResourcesCompat.getFont(actividad, lib.batalsoft.libmidi.R.font.montserrat_medium);
            if (fuente != null) t.setTypeface(fuente);
        } catch (Exception ex) {
            //sin fuente: se queda por defecto
        }
    }

    public boolean ajusta() {
        return ajustaActivo;
    }

    public boolean estaVisible() {
        return barra.getVisibility() == View.VISIBLE;
    }

    public void muestra(String acorde) {
        textoAcorde.setText(acorde);
        // When the bar is already shown, only the text changes and the entrance animation is not
        // replayed.
        if (barra.getVisibility() == View.VISIBLE) return;
        barra.bringToFront(); //por encima del resto de vistas
        barra.setTranslationZ(dp(8));
        barra.setVisibility(View.VISIBLE);
        // Resets the start values on every entrance, so the animation is the same even after an
        // interrupted one: it fades in from 0 while rising 16dp over 140 ms.
        barra.setAlpha(0f);
        barra.setTranslationY(dp(16)); //entra desde abajo
        barra.animate().alpha(1f).translationY(0f).setDuration(140).start();
    }

    public void oculta() {
        // Stops any entrance animation still running; the bar hides at once, with no exit
        // animation.
        barra.animate().cancel();
        barra.setVisibility(View.GONE);
    }

    /**
     * Returns the whole button box (icon and label), not just the icon.
     */
    public View vistaIman() {
        return botonIman;
    }

    public View vistaSumar() {
        return botonSumar;
    }
}
