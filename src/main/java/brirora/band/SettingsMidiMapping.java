/*
 * Lists 22 instrument slots from MidiMappingHelper under drum, bongo and conga headers, and lets
 * the user learn a MIDI note for each. A Learn button stores the slot in learningIndex and shows a
 * dialog that can't be cancelled. The next Bluetooth note-on that arrives while that dialog is
 * showing is assigned to the slot; the dialog then closes and the list is rebuilt. The Bluetooth
 * listener is held only between onResume and onPause, and onPause also closes the dialog, so
 * learning works only while the screen is in front.
 */
package brirora.band;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.MidiMappingHelper;

import lib.batalsoft.libmidi.BleMidiManager;
import lib.batalsoft.libmidi.LibMIDI;

public class SettingsMidiMapping extends Activity implements BleMidiManager.BleMidiListener {

    private MidiMappingHelper mappingHelper;
    private LinearLayout mappingContainer;
    /**
     * -1 means no slot is waiting for a note. It is volatile because the note callback can read it
     * outside the UI thread while the UI thread sets it.
     */
    private volatile int learningIndex = -1;
    private volatile AlertDialog learnDialog;
    private boolean systemBarsConfigured = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemBarsNow();
        setContentView(brirora.band.live.rock.R.layout.activity_settings_midi_mapping);

        // Supplies slot names and note lists and stores the learned assignments.
        mappingHelper = MidiMappingHelper.getInstance(this);
        mappingContainer = findViewById(brirora.band.live.rock.R.id.listContainer);

        findViewById(brirora.lib.social.R.id.backButton).setOnClickListener(v -> finish());

        populateMappings();
    }

    private void addCategoryHeader(LayoutInflater inflater,
            String title) {
        final float d = getResources().getDisplayMetrics().density;
        TextView h = new TextView(this);
        h.setText(title);
        h.setTextSize(11);
        // White at alpha 0x80, about half transparent.
        h.setTextColor(0x80FFFFFF);
        h.setAllCaps(true);
        h.setLetterSpacing(0.1f);
        h.setTypeface(
                ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first header gets 6dp above it and later ones 18dp to separate the groups; at
        // density 2 that is 12px against 36px.
        lp.setMargins(Math.round(6 * d),
                mappingContainer.getChildCount() == 0 ? Math.round(6 * d)
                        : Math.round(18 * d),
                0, Math.round(8 * d));
        h.setLayoutParams(lp);
        mappingContainer.addView(h);
    }

    private void populateMappings() {
        // Clearing first lets the list be rebuilt after a note is learned without duplicating
        // rows.
        mappingContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        // Headers go before slots 0, 14 and 17, which gives 14 drum slots, 3 bongo slots (14 to
        // 16) and 5 conga slots (17 to 21).
        for (int i = 0; i < 22; i++) {
            if (i == 0)
                addCategoryHeader(inflater,
                        getString(brirora.band.live.rock.R.string.category_drums));
            else if (i == 14)
                addCategoryHeader(inflater,
                        getString(brirora.band.live.rock.R.string.category_bongos));
            else if (i == 17)
                addCategoryHeader(inflater,
                        getString(brirora.band.live.rock.R.string.category_congas));

            View item = inflater.inflate(brirora.band.live.rock.R.layout.item_midi_mapping,
                    mappingContainer, false);

            TextView txtName = item.findViewById(brirora.band.live.rock.R.id.txtName);
            TextView txtNotes = item.findViewById(brirora.band.live.rock.R.id.txtNotes);
            Button btnLearn = item.findViewById(brirora.band.live.rock.R.id.btnLearn);

            String name = mappingHelper.getInstrumentName(this, i);
            String notes = mappingHelper.getNotesStringForInstrument(i);

            txtName.setText(name);
            // A slot with no notes shows "-".
            txtNotes.setText(notes.isEmpty() ? "-" : notes);

            final int index = i;
            // The captured index picks the slot to learn, and the name fills the dialog text.
            btnLearn.setOnClickListener(v -> showLearnDialog(index, name));

            mappingContainer.addView(item);
        }
    }

    private void showLearnDialog(int index, String name) {
        // Set before the dialog is shown, but a note is still refused until the dialog is showing.
        learningIndex = index;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(brirora.band.live.rock.R.string.midi_learn);
        builder.setMessage(getString(brirora.band.live.rock.R.string.midi_learn_dialog_message, name));
        builder.setNegativeButton(android.R.string.cancel, (d, w) -> {
            learningIndex = -1;
            d.dismiss();
        });
        // Back and outside taps can't close it, so learning ends only through the cancel button
        // (which clears learningIndex), a learned note, or leaving the screen.
        builder.setCancelable(false);
        learnDialog = ConstantesYBancos.muestraDialogoGlass(builder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // LibMIDI failures are ignored here and in onPause, so the screen still works without
            // it.
            LibMIDI.getInstance().addBleListener(this);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            LibMIDI.getInstance().removeBleListener(this);
        } catch (Exception ignore) {
        }
        // Closes the learn dialog when leaving; a leftover learningIndex is then ignored, because
        // a note also needs a showing dialog.
        learnDialog = (AlertDialog) ClaseUtilidad.cierraDialogo(learnDialog);
    }

    @Override
    public void onBleMidiNoteOn(int note, int velocity) {
        final int index;
        // Claiming and clearing the index under one lock means only the first of several quick
        // notes is assigned.
        synchronized (this) {
            index = learningIndex;
            if (index == -1 || learnDialog == null || !learnDialog.isShowing()) {
                return;
            }
            learningIndex = -1;
        }
        // The assignment runs on the calling thread, before the UI work is posted.
        mappingHelper.assignNote(note, index);
        runOnUiThread(() -> {
            Toast.makeText(SettingsMidiMapping.this,
                    getString(
                            brirora.band.live.rock.R.string.midi_learn_success,
                            note),
                    Toast.LENGTH_SHORT).show();
            // The dialog is closed and the list rebuilt on the UI thread, so the new note appears
            // in its row.
            learnDialog = (AlertDialog) ClaseUtilidad.cierraDialogo(learnDialog);
            learningIndex = -1;
            populateMappings();
        });
    }

    @Override
    public void onBleMidiNoteOff(int note) {
    }

    @Override
    public void onBleMidiControlChange(int cc, int value) {
    }

    @Override
    public void onBleMidiConnected(String deviceName) {
    }

    @Override
    public void onBleMidiDisconnected(String deviceName) {
    }

    @Override
    public void onBleMidiConnectionFailed(String deviceName) {
    }

    @Override
    public void onBleMidiPitchBend(int bendValue, int channel) {
    }

    private void hideSystemBars() {
        // Edge-to-edge layout is switched on once; later calls only hide the bars again.
        if (!systemBarsConfigured) {
            systemBarsConfigured = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * onCreate calls this before the content view is set.
     */
    void hideSystemBarsNow() {
        hideSystemBars();
    }
}
