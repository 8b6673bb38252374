/*
 * Shows a dialog for choosing the quantize grid, the strength and whether to snap note ends, and
 * hands the choice to an Oyente. muestra reads the last choices from the "Preferencias" shared
 * preferences and builds the controls in code. On OK it writes the new choices back before calling
 * the listener; cancel saves and reports nothing.
 */
package brirora.band;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;
import brirora.clases.ConstantesYBancos;

public final class DialogoCuantizar {

    /**
     * Receives the chosen grid, the strength as a fraction 0..1, and the end-snapping flag.
     */
    public interface Oyente { void cuantiza(Cuantizador.Rejilla rejilla, double fuerza, boolean corregirFinales); }

    public static AlertDialog muestra(final Activity actividad, final Oyente oyente) {
        final SharedPreferences prefs = actividad.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        final Cuantizador.Rejilla[] rejillas = Cuantizador.Rejilla.values();
        // Stored values are clamped so a saved index or percentage out of range cannot break the
        // controls. The default index 2 is SEMICORCHEA (1/16) and the default strength is 100 %.
        int rejillaIdx = Math.max(0, Math.min(rejillas.length - 1, prefs.getInt("cuantizar_rejilla", 2)));
        int fuerza = Math.max(0, Math.min(100, prefs.getInt("cuantizar_fuerza", 100)));
        boolean corregirFinales = prefs.getBoolean("cuantizar_finales", false);
        // Pixel sizes below are dp values multiplied by the screen density, e.g. 20 dp at density
        // 2 gives 40 px.
        final float dp = actividad.getResources().getDisplayMetrics().density;

        LinearLayout cont = new LinearLayout(actividad);
        cont.setOrientation(LinearLayout.VERTICAL);
        int hPad = (int) (20 * dp); cont.setPadding(hPad, (int) (8 * dp), hPad, (int) (18 * dp));

        TextView tvRej = new TextView(actividad);
        tvRej.setText(R.string.quantize_grid);
        tvRej.setTextColor(0xB3FFFFFF);
        tvRej.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cont.addView(tvRej);
        final RadioGroup rg = new RadioGroup(actividad);
        rg.setOrientation(LinearLayout.HORIZONTAL);
        // One radio button per Rejilla value, in enum order. The index is stored as the button's
        // tag so OK can map the checked button back to the array.
        for (int i = 0; i < rejillas.length; i++) {
            RadioButton rb = new RadioButton(actividad);
            rb.setId(View.generateViewId()); rb.setText(rejillas[i].rotulo);
            rb.setTextColor(0xFFFFFFFF); rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); rb.setTag(i);
            // Width 0 with weight 1 splits the row equally among all buttons.
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            rg.addView(rb, lp);
            if (i == rejillaIdx) rb.setChecked(true);
        }
        cont.addView(rg);

        final TextView tvFuerza = new TextView(actividad);
        tvFuerza.setTextColor(0xB3FFFFFF);
        tvFuerza.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvFuerza.setPadding(0, (int) (10 * dp), 0, 0);
        tvFuerza.setText(actividad.getString(R.string.quantize_strength) + ": " + fuerza + " %");
        cont.addView(tvFuerza);
        SeekBar sb = new SeekBar(actividad);
        sb.setMax(100); sb.setProgress(fuerza);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the label follows the bar while dragging; the value itself is read at OK.
            public void onProgressChanged(SeekBar s, int p, boolean u) { tvFuerza.setText(actividad.getString(R.string.quantize_strength) + ": " + p + " %"); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        cont.addView(sb);
        TextView tvAyuda = new TextView(actividad);
        tvAyuda.setText(R.string.quantize_strength_help);
        tvAyuda.setTextColor(0x80FFFFFF); tvAyuda.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvAyuda.setPadding(0, (int) (4 * dp), 0, 0);
        cont.addView(tvAyuda);

        final CheckBox cbFinales = new CheckBox(actividad);
        cbFinales.setText(R.string.quantize_ends);
        cbFinales.setTextColor(0xFFFFFFFF); cbFinales.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cbFinales.setChecked(corregirFinales);
        cbFinales.setPadding(cbFinales.getPaddingLeft(), (int) (10 * dp), 0, 0);
        cont.addView(cbFinales);

        AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
        builder.setTitle(actividad.getString(R.string.quantize));
        builder.setView(ConstantesYBancos.desplazableGlass(actividad, cont));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(actividad.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // If no button is checked or its tag is missing, index 2 is used, matching the
                // default grid.
                int idx = 2; View checked = rg.findViewById(rg.getCheckedRadioButtonId());
                if (checked != null && checked.getTag() instanceof Integer) idx = (Integer) checked.getTag();
                int fuerzaFinal = sb.getProgress(); boolean corregirFinalesFinal = cbFinales.isChecked();
                // apply writes asynchronously. The values are stored before the listener runs, so
                // the next dialog reopens with them.
                prefs.edit().putInt("cuantizar_rejilla", idx).putInt("cuantizar_fuerza", fuerzaFinal).putBoolean("cuantizar_finales", corregirFinalesFinal).apply();
                // Progress 0..100 becomes a fraction, e.g. 75 becomes 0.75.
                oyente.cuantiza(rejillas[idx], fuerzaFinal / 100.0, corregirFinalesFinal);
            }
        });
        return ConstantesYBancos.muestraDialogoGlass(builder);
    }
}
