/*
 * Builds a BPM picker dialog with a minus button, a three-digit number field, a plus button, a
 * label and a slider for 40..350, all kept in step with each other. The slider progress is the BPM
 * minus 40, and it is what the OK button reports to the Oyente. muestra builds the views, hands
 * the builder to ConstantesYBancos.muestraDialogoGlass, and then styles the number field on the
 * dialog it returns.
 */
package brirora.band;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import brirora.clases.ConstantesYBancos;
import brirora.lib.social.R;

import java.util.function.IntConsumer;

public final class DialogoBPM {

    /**
     * Receives the chosen BPM when OK is pressed; since it comes from the slider, it is within
     * 40..350.
     */
    public interface Oyente {
        void nuevoBpm(int valor);
    }

    /** Boton circular translucido para restar/sumar BPM. */
    private static TextView createButton(Activity activity, String texto) {
        // Round translucent button with a ripple; the ring is at least 1 px wide, so it stays
        // visible on screens with a density below 1.
        float density = activity.getResources().getDisplayMetrics().density;
        TextView t = new TextView(activity);
        t.setText(texto);
        t.setTextSize(24);   // sp
        t.setTextColor(0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x14FFFFFF);
        bg.setStroke(Math.max(1, (int) density), 0x33FFFFFF);
        t.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), bg, null));
        t.setClickable(true);
        return t;
    }

    /**
     * Returns the dialog produced by muestraDialogoGlass; oyente may be null, in which case OK
     * only closes the dialog.
     */
    public static AlertDialog muestra(Activity activity, int bpmActual, final Oyente oyente) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout contenido = new LinearLayout(activity);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setGravity(Gravity.CENTER_HORIZONTAL);
        // pad24 holds 28 dp of side padding and pad10 holds 4 dp of top padding; pad10 is reused
        // later for the field's vertical padding.
        int pad24 = (int) (28 * density);
        int pad10 = (int) (4 * density);
        contenido.setPadding(pad24, pad10, pad24, (int) (8 * density));

        // ---- Fila de controles: [-]  [numero]  [+] ----
        LinearLayout fila = new LinearLayout(activity);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER);

        TextView btnMenos = createButton(activity, "\u2212"); // signo menos
        TextView btnMas = createButton(activity, "+");

        EditText editText = new EditText(activity);
        editText.setGravity(Gravity.CENTER);
        editText.setSelectAllOnFocus(true);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Number input limited to three digits allows 0..999, so values outside 40..350 can still
        // be typed; the sync code below ignores them.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
        editText.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
        editText.setMinEms(3);
        editText.setText(Integer.toString(bpmActual));

        LinearLayout.LayoutParams pEt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pEt.leftMargin = (int) (16 * density);
        pEt.rightMargin = (int) (16 * density);

        int px48 = (int) (48 * density);
        fila.addView(btnMenos, new LinearLayout.LayoutParams(px48, px48));
        fila.addView(editText, pEt);
        fila.addView(btnMas, new LinearLayout.LayoutParams(px48, px48));
        contenido.addView(fila);

        // ---- Etiqueta "BPM" ----
        TextView etiqueta = new TextView(activity);
        etiqueta.setText("BPM");
        etiqueta.setTextSize(12);
        etiqueta.setLetterSpacing(0.15f);
        etiqueta.setTextColor(0x99FFFFFF);
        etiqueta.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pLabel.topMargin = (int) (6 * density);
        contenido.addView(etiqueta, pLabel);

        // ---- Slider 40..350 ----
        SeekBar seekBar = new SeekBar(activity);
        // Progress 0..310 stands for 40..350 BPM; for example, progress 100 means 140 BPM.
        seekBar.setMax(350 - 40);
        seekBar.setKeyProgressIncrement(1);
        int accent = ContextCompat.getColor(activity, brirora.band.live.rock.R.color.color_accent);
        seekBar.setProgressTintList(ColorStateList.valueOf(accent));
        seekBar.setThumbTintList(ColorStateList.valueOf(accent));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x40FFFFFF));
        LinearLayout.LayoutParams pSb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pSb.topMargin = (int) (14 * density);
        contenido.addView(seekBar, pSb);

        // ---- Sincronizacion editText <-> seekBar ----
        final boolean[] sincronizando = {false};
        // sincronizando is a one-element array so the lambdas can change it; it is raised while
        // the text moves the slider, so the slider listener does not write the text back. Text
        // that is empty, not a number, or outside 40..350 leaves the slider where it was; typing
        // 35, for example, keeps the previous position.
        final Runnable desdeEditText = () -> {
            try {
                int valor = Integer.parseInt(editText.getText().toString().trim());
                if (valor >= 40 && valor <= 350) {
                    sincronizando[0] = true;
                    seekBar.setProgress(valor - 40);
                    sincronizando[0] = false;
                }
            } catch (NumberFormatException ignored) {}
        };
        // Sets the starting slider position from bpmActual; if bpmActual is outside 40..350, the
        // slider stays at progress 0, which means 40 BPM.
        desdeEditText.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags rewrite the text; that text change runs desdeEditText, which
                // sets the same progress again under the flag.
                if (!sincronizando[0] && fromUser) {
                    editText.setText(Integer.toString(progress + 40));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { desdeEditText.run(); }
        });

        // ---- Botones +/- : ajustan el valor en pasos (click = 1, pulsacion larga = 10) ----
        final IntConsumer ajustar = (delta) -> {
            // Empty or non-numeric text falls back to the slider value, and the result is clamped
            // to 40..350. Example: 345 with a long press on plus gives 355, which is clamped to
            // 350.
            int valor;
            try {
                valor = Integer.parseInt(editText.getText().toString().trim());
            } catch (NumberFormatException e) {
                valor = seekBar.getProgress() + 40;
            }
            valor = Math.max(40, Math.min(350, valor + delta));
            editText.setText(Integer.toString(valor)); // el listener sincroniza el seekBar
        };
        btnMenos.setOnClickListener(v -> ajustar.accept(-1));
        btnMas.setOnClickListener(v -> ajustar.accept(1));
        // Returning true consumes the long press, so the click listener does not also add or
        // subtract 1.
        btnMenos.setOnLongClickListener(v -> { ajustar.accept(-10); return true; });
        btnMas.setOnLongClickListener(v -> { ajustar.accept(10); return true; });

        builder.setPositiveButton(activity.getResources().getString(brirora.band.live.rock.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The slider value is reported rather than the text, so out-of-range text sends
                // the last valid value.
                if (oyente != null)
                    oyente.nuevoBpm(seekBar.getProgress() + 40);
            }
        });
        builder.setTitle(activity.getResources().getString(brirora.band.live.rock.R.string.set_new_bpm));
        builder.setView(contenido);

        AlertDialog dialog = ConstantesYBancos.muestraDialogoGlass(builder);

        // Personaliza la caja del campo numerico.
        ViewCompat.setBackgroundTintList(editText, null);
        // Styled after muestraDialogoGlass returns; clearing the background tint keeps the default
        // tint from recoloring this rounded translucent box.
        GradientDrawable bgCaja = new GradientDrawable();
        bgCaja.setCornerRadius(16 * density);
        bgCaja.setColor(0x140EA5E9);
        bgCaja.setStroke(Math.max(1, (int) density), 0x660EA5E9);
        editText.setBackground(bgCaja);
        int phPad = (int) (18 * density);
        editText.setPadding(phPad, pad10, phPad, pad10);
        editText.setTextColor(0xFFFFFFFF);

        return dialog;
    }
}
