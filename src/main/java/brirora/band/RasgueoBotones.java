/*
 * Builds a column of strum buttons (up, an optional down, and stop) and turns each press into a
 * timed run of string notes. strum walks the strings in one direction and asks the Mastil for each
 * string's note. It posts retriggerNote calls on the main-thread handler under one shared token,
 * so a new strum or corta can cancel every pending note at once. Each note goes to the app's synth
 * and to MIDI out, is kept per string in stringNotes, and is lit on the neck for 160 ms. situa
 * sizes the column and its buttons, and anotaUso reports the press counts and resets them.
 */
package brirora.band;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import brirora.band.live.rock.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import lib.batalsoft.libmidi.LibMIDI;

/**
 * Teclas de rasgueo: arriba, abajo y parar.
 * También simula la nota de cada cuerda en el mástil/teclado y enciende su punto.
 */
public class RasgueoBotones {
    /** Operaciones del mástil que este control necesita para iluminar y tocar notas. */
    public interface Mastil {
        /**
         * A negative result means the string has no note in the chord, and strum skips it. Any
         * value of zero or more is used as the note to play.
         */
        int indiceEnAcorde(int cuerda);

        int notaMidiExterna(int notaInterna);

        void ilumina(int notaMidi, boolean encendido);
    }

    public final LinearLayout columna;

    private final Button upButton;
    private final Button downButton;
    private final Button stopButton;
    private final int stringCount;
    private final MyApplication app;
    private final int channel;
    private final Mastil neck;
    private final Activity activity;
    private int upCount;
    private int downCount;
    private int stopCount;
    /**
     * Holds the note sounding on each string, or -1 when the string is silent. retriggerNote and
     * corta read it to send the matching note-off.
     */
    private final int[] stringNotes;
    /**
     * Holds notes still lit on the neck, so corta can switch them off before their 160 ms timer
     * runs out.
     */
    private final HashSet<Integer> litNotes = new HashSet<>();
    /**
     * Serves as the token on every posted strum note. removeCallbacksAndMessages(lock) then drops
     * only those notes and leaves the untagged light-off posts queued.
     */
    private final Object lock = new Object();
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private final Random random = new Random();

    /**
     * stringCount sets the size of stringNotes. When withDownButton is false, downButton stays
     * null and only up and stop are added.
     */
    public RasgueoBotones(Activity activity, MyApplication app, int channel, int stringCount, boolean withDownButton, Mastil neck) {
        this.activity = activity;
        this.app = app;
        this.channel = channel;
        this.stringCount = stringCount;
        this.neck = neck;
        stringNotes = new int[stringCount];
        Arrays.fill(stringNotes, -1);
        columna = new LinearLayout(activity);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.setGravity(Gravity.CENTER_HORIZONTAL);
        upButton = createButton("↑", R.string.rasgueo_arriba);
        upButton.setOnClickListener(view -> {
            upCount++;
            strum(true);
        });
        columna.addView(upButton);
        if (withDownButton) {
            downButton = createButton("↓", R.string.rasgueo_abajo);
            downButton.setOnClickListener(view -> {
                downCount++;
                strum(false);
            });
            columna.addView(downButton);
        } else {
            downButton = null;
        }
        this.stopButton = createButton(activity.getString(R.string.rasgueo_parar), R.string.rasgueo_parar);
        this.stopButton.setOnClickListener(view -> {
            stopCount++;
            corta();
        });
        columna.addView(stopButton);
    }

    /**
     * Posts at an absolute uptime with the shared token, so all notes of a strum can be cancelled
     * together.
     */
    private void schedule(Runnable action, long delay) {
        handler.postAtTime(action, lock, SystemClock.uptimeMillis() + delay);
    }

    private void strum(boolean down) {
        if (app == null) {
            return;
        }
        // Drops notes still queued from the previous strum, so two strums never interleave.
        handler.removeCallbacksAndMessages(lock);
        int string = down ? 0 : stringCount - 1;
        // With down true the walk runs from string 0 to the last string. Otherwise it runs from
        // the last string down to stringCount-4, or down to 0, so at most four strings sound. For
        // example, with six strings and down false, strings 5, 4, 3 and 2 play.
        int stop = down ? stringCount - 1 : Math.max(0, stringCount - 4);
        int step = down ? 1 : -1;
        long spacing = down ? 14L : 11L;
        // Intensidad base del rasgueo, con su propia variación
        int velocityBase = down ? this.random.nextInt(13) + 104 : this.random.nextInt(13) + 80;
        long delay = 0L;
        for (; ; ) {
            int fret = this.neck.indiceEnAcorde(string);
            if (fret >= 0) {
                int velocity = velocityBase + this.random.nextInt(11) - 5;
                // Each note adds -5 to +5 to the base and is then clamped to 30..125.
                velocity = Math.max(30, Math.min(125, velocity));
                int currentString = string;
                int currentFret = fret;
                int currentVelocity = velocity;
                schedule(() -> retriggerNote(currentString, currentFret, currentVelocity), delay);
                // Grows only when a note is scheduled, so skipped strings leave no gap. Each step
                // adds 11 to 17 ms when down is true, 8 to 14 ms otherwise.
                delay += spacing + this.random.nextInt(7) - 3L;
            }
            // Tested after scheduling, so the stop string itself plays. With one string both ends
            // are 0, and exactly that string is tried.
            if (string == stop) {
                break;
            }
            string += step;
        }
    }

    private void retriggerNote(int string, int fret, int velocity) {
        // A string that is already sounding is stopped first. If the new note equals the old one,
        // its note-on waits 6 ms so the off and the on are not sent together. Otherwise it plays
        // at once.
        int current = stringNotes[string];
        if (current >= 0) {
            app.paraNotaCuerda(channel, current, string);
            LibMIDI.getInstance().sendOutputMidiNoteOff(neck.notaMidiExterna(current));
            stringNotes[string] = -1;
            if (current == fret) {
                schedule(() -> playNote(string, fret, velocity), 6);
                return;
            }
        }
        playNote(string, fret, velocity);
    }

    private void playNote(int string, int fret, int velocity) {
        app.tocaNotaCuerda(channel, fret, string, velocity);
        LibMIDI.getInstance().sendOutputMidiNoteOn(neck.notaMidiExterna(fret), velocity);
        stringNotes[string] = fret;
        neck.ilumina(fret, true);
        litNotes.add(fret);
        // Posted without the token, so a strum's cancel never leaves a note lit. corta turns the
        // lights off early itself.
        handler.postDelayed(() -> {
            neck.ilumina(fret, false);
            litNotes.remove(fret);
        }, 160L);
    }

    private Button createButton(String text, int description) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setContentDescription(activity.getString(description));
        button.setBackground(ContextCompat.getDrawable(activity, R.drawable.selector_rasgueo));
        button.setTextColor(ContextCompat.getColor(activity, R.color.fondo_botones_acordes_blanco));
        // The font is optional. If loading fails, the button keeps its default typeface.
        try {
            button.setTypeface(ResourcesCompat.getFont(activity, brirora.lib.social.R.font.montserrat_bold));
        } catch (Exception ignored) {
        }
        button.setShadowLayer(4, 0, 1.5f, 0xaa000000);
        button.setStateListAnimator(null);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }

    private void layoutButtons(int width, int height, int margin, float scale) {
        Button[] buttons = downButton != null
                ? new Button[]{upButton, downButton, stopButton}
                : new Button[]{upButton, stopButton};
        for (Button button : buttons) {
            // Height is kept at least 1 px. Below, the stop label gets 0.7×scale and the arrows
            // get 1.6×scale.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, Math.max(1, height));
            params.setMargins(0, margin, 0, margin);
            button.setLayoutParams(params);
            button.setPadding(0, 0, 0, 0);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (button == stopButton ? 0.7f : 1.6f) * scale);
        }
    }

    public void muestra(boolean mostrar) {
        columna.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        // Hiding the column also silences all strings and clears their lights through corta.
        if (!mostrar) {
            corta();
        }
    }

    public void anotaUso() {
        int usos = upCount + downCount + stopCount;
        // Nothing is logged if no button was pressed since the last call. After logging, all three
        // counters return to zero.
        if (usos == 0) {
            return;
        }
        Bundle data = new Bundle();
        // Channel 3 is reported as "bajo", and any other channel as "guitarra".
        data.putString("instrumento", this.channel == 3 ? "bajo" : "guitarra");
        data.putLong("abajo", upCount);
        data.putLong("arriba", downCount);
        data.putLong("parar", stopCount);
        VideoPublicador.logEvent2(this.activity, "rasgueo_botones", data);
        upCount = downCount = stopCount = 0;
    }

    public void corta() {
        // Cancels queued notes before the null-app check, so they are dropped even when there is
        // no app. It then sends a note-off for each sounding string and turns off every lit note.
        handler.removeCallbacksAndMessages(lock);
        if (app == null) {
            return;
        }
        for (int i = 0; i < stringCount; i++) {
            if (stringNotes[i] >= 0) {
                app.paraNotaCuerda(channel, stringNotes[i], i);
                LibMIDI.getInstance().sendOutputMidiNoteOff(neck.notaMidiExterna(stringNotes[i]));
                stringNotes[i] = -1;
            }
        }
        for (int note : litNotes) {
            neck.ilumina(note, false);
        }
        litNotes.clear();
    }

    public void situa(int topPosicion, int gap, int y, boolean rightSide, int margenBoton, float escala) {
        float logicalWidth = topPosicion / 4f - gap;
        int buttonWidth = Math.max(1, (int) (logicalWidth * 0.80f));
        int buttonGap = Math.max(1, (int) (logicalWidth * 0.15f));
        // Example: with topPosicion 800 and gap 20, logicalWidth is 180, buttonWidth is 144 and
        // buttonGap is 27. On the right side labelCenter is 490 and leftMargin is 319. On the left
        // side labelCenter is 310 and leftMargin is 337.
        int labelCenter = rightSide ? (topPosicion * 5 / 8 - gap / 2) : (topPosicion * 3 / 8 + gap / 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        params.leftMargin = rightSide
                ? labelCenter - buttonGap - buttonWidth
                : labelCenter + buttonGap;
        columna.setLayoutParams(params);
        // Each button is one fifth of y tall, minus its top and bottom margins.
        layoutButtons(buttonWidth, y / 5 - margenBoton * 2, margenBoton, escala);
    }
}
