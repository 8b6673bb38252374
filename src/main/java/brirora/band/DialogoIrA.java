/*
 * Shows a go-to dialog that turns either a bar and beat or a minutes and seconds entry into a
 * target time in seconds, and passes it to an Oyente. The caller owns an Estado that remembers the
 * mode and last values. The fields are filled from it on open and updated only after a valid jump.
 * The OK handler validates the input; on any error it shows a toast and keeps the dialog open, and
 * it dismisses the dialog only after a successful jump.
 */
package brirora.band;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;

import java.util.Locale;

public final class DialogoIrA {

    public static final int MODO_TIEMPO = 0;
    public static final int MODO_COMPAS = 1;

    /**
     * Kept by the caller across showings. Only the fields of the mode used in a successful jump
     * are rewritten.
     */
    public static class Estado {
        public int modo = MODO_TIEMPO;
        public int lastBar = 1;
        public int lastBeat = 1;
        public int lastMin = 0;
        public int lastSec = 0;
    }

    public interface Oyente { void irA(double targetSeconds); }

    /**
     * Returns the dialog, or null without showing it when the activity is finishing or destroyed.
     */
    public static AlertDialog muestra(final Activity activity, final Estado estado, int beatsPerBar,
                                      final double bpm, final double durationSec, final Oyente oyente) {
        // A beats-per-bar of 0 would make every beat fail the limit check, so 4 is used instead.
        if (beatsPerBar == 0) beatsPerBar = 4;
        final int beatsLimit = beatsPerBar;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_goto, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Keeps the keyboard closed when the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        final RadioGroup radioGroup = view.findViewById(R.id.radioGroupMode);
        RadioButton rbMeasures = view.findViewById(R.id.rbMeasures);
        RadioButton rbTime = view.findViewById(R.id.rbTime);
        final LinearLayout layoutMeasures = view.findViewById(R.id.layoutInputMeasures);
        final LinearLayout layoutTime = view.findViewById(R.id.layoutInputTime);
        final EditText inputBar = view.findViewById(R.id.inputBar);
        final EditText inputBeat = view.findViewById(R.id.inputBeat);
        final EditText inputMin = view.findViewById(R.id.inputMin);
        final EditText inputSec = view.findViewById(R.id.inputSec);
        final Button btnCancel = view.findViewById(R.id.btnCancel);
        final Button btnOk = view.findViewById(R.id.btnOk);

        inputBar.setText(String.valueOf(estado.lastBar));
        inputBeat.setText(String.valueOf(estado.lastBeat));
        // Minutes and seconds show two digits, e.g. 5 as "05". Locale.US keeps ASCII digits.
        inputMin.setText(String.format(Locale.US, "%02d", estado.lastMin));
        inputSec.setText(String.format(Locale.US, "%02d", estado.lastSec));

        if (estado.modo == MODO_COMPAS) { rbMeasures.setChecked(true); layoutMeasures.setVisibility(View.VISIBLE); layoutTime.setVisibility(View.GONE); }
        else { rbTime.setChecked(true); layoutMeasures.setVisibility(View.GONE); layoutTime.setVisibility(View.VISIBLE); }

        // Switching modes swaps which input row is visible and focuses that row's first field.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbMeasures) { layoutMeasures.setVisibility(View.VISIBLE); layoutTime.setVisibility(View.GONE); inputBar.requestFocus(); }
            else { layoutMeasures.setVisibility(View.GONE); layoutTime.setVisibility(View.VISIBLE); inputMin.requestFocus(); }
        });
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The keyboard's Go key on any field acts like pressing OK.
        TextView.OnEditorActionListener actionListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) { btnOk.performClick(); return true; }
            return false;
        };
        EditText[] inputs = { inputBar, inputBeat, inputMin, inputSec };
        for (TextView input : inputs) { input.setImeOptions(EditorInfo.IME_ACTION_GO); input.setOnEditorActionListener(actionListener); }

        btnOk.setOnClickListener(v -> {
            boolean isMeasures = rbMeasures.isChecked(); double targetSeconds; int targetBar = 1, targetBeat = 1, targetMin = 0, targetSec = 0;
            try {
                if (isMeasures) {
                    String barStr = inputBar.getText().toString(), beatStr = inputBeat.getText().toString();
                    // Empty fields make OK do nothing, without a message.
                    if (barStr.isEmpty() || beatStr.isEmpty()) return;
                    targetBar = Integer.parseInt(barStr); targetBeat = Integer.parseInt(beatStr);
                    if (targetBar <= 0 || targetBeat <= 0) { Toast.makeText(activity.getApplicationContext(), R.string.band_error_zero, Toast.LENGTH_SHORT).show(); return; }
                    if (targetBeat > beatsLimit) { Toast.makeText(activity.getApplicationContext(), String.format(activity.getString(R.string.band_error_beat_limit), beatsLimit), Toast.LENGTH_SHORT).show(); return; }
                    // Bars and beats count from 1. Example: bar 3, beat 2, with 4 beats per bar at
                    // 120 bpm gives (2×4+1) = 9 beats × 0.5 s = 4.5 s. The bar term is computed in
                    // double.
                    double totalBeats = (targetBar - 1.0) * beatsLimit + (targetBeat - 1), spb = 60.0 / bpm; targetSeconds = totalBeats * spb;
                } else {
                    String minStr = inputMin.getText().toString(), secStr = inputSec.getText().toString();
                    if (minStr.isEmpty() || secStr.isEmpty()) return;
                    targetMin = Integer.parseInt(minStr); targetSec = Integer.parseInt(secStr);
                    if (targetMin < 0 || targetSec < 0) { Toast.makeText(activity.getApplicationContext(), R.string.band_error_negative, Toast.LENGTH_SHORT).show(); return; }
                    // Seconds must stay below 60. Minutes have no upper bound other than the track
                    // duration.
                    if (targetSec >= 60) { Toast.makeText(activity.getApplicationContext(), "Seconds must be < 60", Toast.LENGTH_SHORT).show(); return; }
                    targetSeconds = (targetMin * 60.0) + targetSec;
                }
                // A target past the end of the track is refused in both modes; exactly the
                // duration is accepted.
                if (targetSeconds > durationSec) { Toast.makeText(activity.getApplicationContext(), R.string.band_error_duration, Toast.LENGTH_SHORT).show(); return; }
                // State is stored only for an accepted jump, so the next opening shows the last
                // accepted values, not a rejected entry.
                if (isMeasures) { estado.lastBar = targetBar; estado.lastBeat = targetBeat; } else { estado.lastMin = targetMin; estado.lastSec = targetSec; }
                estado.modo = isMeasures ? MODO_COMPAS : MODO_TIEMPO;
                // With a null listener the dialog still saves state and closes.
                if (oyente != null) oyente.irA(targetSeconds);
                dialog.dismiss();
            } catch (NumberFormatException e) { Toast.makeText(activity.getApplicationContext(), "Error parsing numbers", Toast.LENGTH_SHORT).show(); }
        });
        // Checked after all the wiring, so the dialog is never shown on a closing activity.
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        dialog.show();
        return dialog;
    }
}
