/*
 * Edits the notes of one project track and writes them back into the project MIDI. loadNotes reads
 * the track through EditorMidi and pairs each NoteOn with its NoteOff into a Nota. It keeps every
 * other event in otherEvents and then moves controller, bend and aftertouch events onto the
 * nearest note. The live notes list is handed to VistaPianoRoll, which edits it in place and
 * reports through its Oyente; each reported change goes through commitChange, which keeps snapshot
 * stacks for undo and redo. saveToMidi rebuilds the whole track from otherEvents, notes, their
 * expression and the view's markers; it runs before playback and in onPause, while playback itself
 * runs on app tasks and a 50 ms main-thread poll moves the cursor.
 */
package brirora.band;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelAftertouch;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteAftertouch;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Editor de notas de una pista del proyecto. Lee la pista del MIDI del proyecto, permite editarla
 * y la vuelve a escribir al reproducir o al salir.
 */
public class PianoRoll extends AppCompatActivity {

    /**
     * Intent extra keys: the caller passes the track index, an optional section index, and an
     * optional touched second with its screen x; EXTRA_CAMBIADO carries back whether anything was
     * edited.
     */
    public static final String EXTRA_PISTA = "piano_roll_pista";
    public static final String EXTRA_SECCION = "piano_roll_seccion";
    public static final String EXTRA_SEGUNDO = "piano_roll_segundo";
    public static final String EXTRA_X_PANTALLA = "piano_roll_x_pantalla";
    public static final String EXTRA_CAMBIADO = "piano_roll_cambiado";

    private MyApplication app;

    private int trackIndex;
    private boolean isDrum;
    private int trackColor;
    /**
     * Replaced in onCreate by the project tempo when it is positive; together with resolution it
     * sets the tick-to-second conversion in secondsPerTick.
     */
    private int bpm = 120;
    /** resolucion (tpq) del MIDI actual */
    private int resolution = 480;
    private int timeSigNumerator = 4;
    private int timeSigDenominator = 4;
    /** seccion desde la que se abrio el editor, -1 si ninguna */
    private int sectionIndex = -1;

    private VistaPianoRoll pianoRollView;
    private SeekBar zoomSeekBar;
    private TextView timeText;
    private TextView bpmLabel;
    private ImageView playButton;
    private ImageView undoButton;
    private ImageView redoButton;

    /**
     * Snapshots of the notes undone by undo, as lists of copied Nota objects; emptied by every new
     * commitChange.
     */
    private final ArrayDeque redoStack = new ArrayDeque();

    /**
     * Snapshots of earlier note states, newest first; commitChange caps it at 60 by dropping the
     * oldest.
     */
    private final ArrayDeque undoStack = new ArrayDeque();
    /** copia de las notas tras el ultimo cambio, que se apila al deshacer o rehacer */
    private List savedNotes = new ArrayList();
    /** hay ediciones sin guardar en el MIDI */
    private boolean modified = false;
    /** se cambio algo en este editor; se devuelve como resultado */
    private boolean changed = false;
    /** reproduciendo */
    private boolean playing = false;
    /**
     * Bound to the main looper so the playback poll and the note-stop timer can touch views even
     * when posted from app tasks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Polls the engine every 50 ms while playing and moves the cursor and clock. For example, at
     * 120 bpm and resolution 480 one tick is 60 / 57600 s, so 1.5 s maps to tick 1440.
     */
    private final Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            // A post queued from the playback task can still run after stopPlayback; this check
            // makes it do nothing.
            if (! playing) return;
            double seg = app.dameSegundoActual();
            pianoRollView.ponCursor((long) (seg / secondsPerTick()));
            timeText.setText(VistaPianoRoll.formatea(seg));
            // When the engine reports it has stopped by itself, the editor's own playing state and
            // button are reset through stopPlayback.
            if (app.dimeSiReproduciendo() == 0) {
                stopPlayback();
                return;
            }
            handler.postDelayed(this, 50);
        }
    };

    /**
     * Pitch currently sounding from a touch on the roll, or -1 when none.
     */
    private int pressedPitch = -1;
    private boolean fullscreenApplied = false;

    /** suena la altura pulsada en el piano roll; se para sola a los 400 ms */
    private void previewPitch(int pitch, boolean pressed) {
        if (pressed) {
            // On melodic tracks, moving the finger to a new pitch stops the previous one first so
            // two preview notes never hang together.
            if (pressedPitch >= 0 && pressedPitch != pitch && ! isDrum) {
                app.paraNotaDevice(pressedPitch);
            }
            // Drum hits use a separate one-shot call and get no matching stop call, both here and
            // in stopNoteRunnable.
            if (isDrum) app.tocaNota(6, pitch);
            else app.tocaNotaDevice(pitch, 100);
            pressedPitch = pitch;
            // Rescheduling restarts the 400 ms window, so each new press gets its full length.
            handler.removeCallbacks(stopNoteRunnable);
            handler.postDelayed(stopNoteRunnable, 400);
        } else if (pressedPitch == pitch) {
            // On release, the pending timer is cancelled and the stop runs immediately instead of
            // waiting.
            handler.removeCallbacks(stopNoteRunnable);
            stopNoteRunnable.run();
        }
    }

    /**
     * Shared by the 400 ms timer, the release path and onPause; it clears pressedPitch so a second
     * run does nothing.
     */
    private final Runnable stopNoteRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressedPitch >= 0) {
                if (! isDrum) app.paraNotaDevice(pressedPitch);
                pressedPitch = -1;
            }
        }
    };

    /** Todas las notas de la pista, en ticks */
    private final List notes = new ArrayList();

    /** el resto de eventos de la pista del proyecto (program, controladores, etc) */
    private final List otherEvents = new ArrayList();

    /**
     * Seconds per tick = 60 / (bpm × resolution); resolution is at least 1 after loadNotes, so
     * there is no division by zero for positive bpm.
     */
    private double secondsPerTick() {
        return 60d / ((double) bpm * resolution);
    }

    /** Carga las notas de la pista desde el MIDI del proyecto y cuelga los eventos de expresion de sus notas. */
    private void loadNotes() {
        // Both lists are cleared first, so a reload starts from the file alone; the file is read
        // fresh through EditorMidi on each call.
        notes.clear();
        otherEvents.clear();
        EditorMidi ed = new EditorMidi(this);
        MidiFile mid = ed.lee();
        MidiTrack tp = EditorMidi.pistaDelProyecto(mid, trackIndex);
        // If the file or the track cannot be read, an error toast is shown and the activity
        // finishes without loading anything.
        if (mid == null || tp == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Clamped to 1 so that tick/second and grid arithmetic never divide by zero.
        resolution = Math.max(1, mid.getResolution());
        // Kept so that saveToMidi can write the same end-of-track gap back.
        endOfTrackDelta = tp.getEndOfTrackDelta();
        ArrayList activas = new ArrayList(); //NoteOn abiertas esperando su NoteOff
        for (MidiEvent ev : tp.getEvents()) {
            // Only NoteOn with velocity above zero opens a note; a NoteOn with velocity 0 falls
            // through and is handled as a NoteOff below.
            if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0) {
                activas.add(ev);
                continue;
            }
            // Anything that is neither NoteOn nor NoteOff (program, controllers, bends and so on)
            // is stored aside and written back unchanged unless attached to a note later.
            if (! (ev instanceof NoteOff) && ! (ev instanceof NoteOn)) {
                otherEvents.add(ev);
                continue;
            }
            int h = ev instanceof NoteOff ? ((NoteOff) ev).getNoteValue() : ((NoteOn) ev).getNoteValue();
            int ch = ev instanceof NoteOff ? ((NoteOff) ev).getChannel() : ((NoteOn) ev).getChannel();
            //los NoteOff de altura 0 son marcadores, se guardan tal cual
            if (h == 0 && (ev instanceof NoteOff)) { otherEvents.add(ev); continue; }
            //la primera abierta de la misma altura y canal
            NoteOn e = null;
            Iterator iter = activas.iterator();
            while (iter.hasNext()) {
                NoteOn cand = (NoteOn) iter.next();
                if (cand.getNoteValue() == h && cand.getChannel() == ch) { e = cand; break; }
            }
            // A NoteOff with no open NoteOn of the same pitch and channel produces no note and is
            // not kept in otherEvents.
            if (e != null) {
                activas.remove(e);
                // The length is at least one tick, so a NoteOff on the same tick as its NoteOn
                // still gives a visible note.
                notes.add(new VistaPianoRoll.Nota(
                        e.getTick(), Math.max(1, ev.getTick() - e.getTick()), h, e.getVelocity(), ch));
            }
        }
        //abiertas sin su NoteOff: duran una negra
        Iterator iterActivas = activas.iterator();
        // NoteOn events never closed in the file become notes one quarter note long (resolution
        // ticks).
        while (iterActivas.hasNext()) {
            NoteOn e = (NoteOn) iterActivas.next();
            notes.add(new VistaPianoRoll.Nota(e.getTick(), resolution, e.getNoteValue(), e.getVelocity(), e.getChannel()));
        }
        // Runs only after every note exists, because it searches the complete note list.
        attachExpressions();
        //canal por defecto para futuras notas: el de la primera nota, o el del primer evento de canal no marcador, o 0
        for (MidiEvent ev : (List<MidiEvent>) otherEvents) {
            if (ev instanceof ChannelEvent && ! EditorMidi.esMarcador(ev)) {
                defaultChannel = ((ChannelEvent) ev).getChannel();
                break;
            }
        }
        if (! notes.isEmpty()) defaultChannel = ((VistaPianoRoll.Nota) notes.get(0)).canal;
        ClaseUtilidad.Logg("PianoRoll: pista " + trackIndex + ", " + notes.size()
                + " notas, " + otherEvents.size() + " otros eventos, resolucion " + resolution);
    }

    /** colgar cada evento de expresion de la nota mas próxima */
    private void attachExpressions() {
        // Moves each controller, pitch bend or aftertouch event from otherEvents onto one note of
        // the same channel, so it follows that note when edited. Events that fit no note stay in
        // otherEvents.
        int n = 0;
        Iterator iter = otherEvents.iterator();
        while (iter.hasNext()) {
            MidiEvent ev = (MidiEvent) iter.next();
            // Only these four event types are treated as expression; program changes and other
            // events stay in otherEvents.
            if (! (ev instanceof PitchBend)
                    && ! (ev instanceof Controller)
                    && ! (ev instanceof ChannelAftertouch)
                    && ! (ev instanceof NoteAftertouch)) continue;
            int ch = ((ChannelEvent) ev).getChannel();
            long tk = ev.getTick();
            VistaPianoRoll.Nota elegida = null;
            //la que lo contiene, la más reciente si se solapan
            Iterator iterNotas = notes.iterator();
            while (iterNotas.hasNext()) {
                VistaPianoRoll.Nota x = (VistaPianoRoll.Nota) iterNotas.next();
                // A note contains the event when tick ≤ event tick < tick + duration; among
                // overlapping notes the one that starts latest wins.
                if (x.canal == ch && x.tick <= tk && tk < x.tick + x.duracion
                        && (elegida == null || x.tick > elegida.tick)) elegida = x;
            }
            //si no la contiene nota alguna, la más cercana que empieza después, a lo sumo a una negra
            if (elegida == null) {
                Iterator iter2 = notes.iterator();
                while (iter2.hasNext()) {
                    VistaPianoRoll.Nota x = (VistaPianoRoll.Nota) iter2.next();
                    // Second choice: the note of that channel starting soonest after the event, at
                    // most resolution ticks later, e.g. within 480 ticks at resolution 480.
                    if (x.canal == ch && x.tick > tk && x.tick - tk <= (long) resolution
                            && (elegida == null || x.tick < elegida.tick)) elegida = x;
                }
            }
            //si ni eso, la que termina antes, a lo sumo a una negra de la nota
            if (elegida == null) {
                Iterator iter2 = notes.iterator();
                while (iter2.hasNext()) {
                    VistaPianoRoll.Nota x = (VistaPianoRoll.Nota) iter2.next();
                    long fin = x.tick + x.duracion;
                    // Last choice: a note that already ended no more than one quarter note before
                    // the event; the one with the latest end wins.
                    if (x.canal == ch && fin <= tk && tk - fin <= (long) resolution
                            && (elegida == null || (fin > elegida.tick + elegida.duracion))) elegida = x;
                }
            }
            if (elegida != null) {
                // The offset is stored relative to the note start. A bend at 1000 on a note at 960
                // gets offset 40 and is written at 520 if the note is moved to 480.
                elegida.expresion.add(new VistaPianoRoll.Expresion(tk - elegida.tick, (ChannelEvent) ev));
                // Removed from otherEvents so saveToMidi writes it only once, through its note.
                iter.remove();
                n++;
            }
        }
        // The count only feeds the log line.
        if (n > 0) ClaseUtilidad.Logg("PianoRoll: " + n + " eventos de expresion colgados de sus notas");
    }

    private TextView gridLabel;
    private ImageView snapButton;

    private ImageView addNoteButton;
    /**
     * Grid sizes offered by the chip; gridIndex selects one and wraps around when the chip is
     * tapped.
     */
    private final Cuantizador.Rejilla[] gridValues = Cuantizador.Rejilla.values();
    /**
     * Starting grid choice; onCreate replaces it with the saved preference, clamped to the valid
     * range.
     */
    private int gridIndex = 2;
    /** canal por defecto para futuras notas */
    private int defaultChannel = 0;
    /**
     * End-of-track delta read from the file, restored unchanged on save.
     */
    private long endOfTrackDelta = 0;

    private TextView velocityLabel;
    private SeekBar velocitySeekBar;
    private LinearLayout velocityBar;
    /**
     * Velocity slider position when a drag begins, so the drag's end can tell whether anything
     * changed.
     */
    private int velocityAtDragStart = -1;

    /**
     * Shows the velocity bar only while a note is selected. Slider progress is velocity − 1,
     * clamped to 0..126, so velocity 100 shows as progress 99.
     */
    private void showNoteVelocity(VistaPianoRoll.Nota e) {
        velocityBar.setVisibility(e == null ? View.GONE : View.VISIBLE);
        if (e != null) {
            velocitySeekBar.setProgress(Math.max(0, Math.min(126, e.velocidad - 1)));
            velocityLabel.setText(getString(R.string.change_velocity) + " " + e.velocidad);
        }
    }

    /**
     * Opens the quantize dialog. Its callback moves each note start toward the nearest grid line
     * by the chosen strength, optionally also the note end, without crossing section markers.
     */
    private void quantizeNotes() {
        DialogoCuantizar.muestra(this, new DialogoCuantizar.Oyente() {
            @Override
            public void cuantiza(Cuantizador.Rejilla rejilla, double fuerza, boolean tambienDuracion) {
                double tickRejilla = rejilla.ticks(resolution);
                //las notas no cruzan los marcadores al cuantizar
                List marcadores = pianoRollView.dameMarcadoresRehechos();
                boolean hubo = false;
                Iterator iter = notes.iterator();
                while (iter.hasNext()) {
                    VistaPianoRoll.Nota n = (VistaPianoRoll.Nota) iter.next();
                    long previo = -1;
                    long siguiente = Long.MAX_VALUE;
                    Iterator iterator = marcadores.iterator();
                    while (iterator.hasNext()) {
                        // The early break assumes ascending ticks. It leaves previo as the last
                        // marker at or before the note start and siguiente as the first marker
                        // after it, or −1 and Long.MAX_VALUE when there is none.
                        long m = (long) iterator.next();
                        if (m > n.tick) { siguiente = m; break; }
                        previo = m;
                    }
                    // Nearest grid line: with 120-tick cells, tick 250 gives 250/120 ≈ 2.08, which
                    // rounds to 2, so the target is 240.
                    long ataque = Math.round(Math.round(n.tick / tickRejilla) * tickRejilla);
                    // The target is kept strictly between the surrounding markers; with no earlier
                    // marker previo is −1, so the lower bound is 0.
                    ataque = Math.max(previo + 1, Math.min(siguiente == Long.MAX_VALUE ? ataque : siguiente - 1, ataque));
                    // Strength blends old and target positions: with strength 0.5, tick 250 and
                    // target 240 the new tick is 250 + round(−5) = 245.
                    long nuevoTick = Math.max(0, n.tick + Math.round(fuerza * (ataque - n.tick)));
                    if (nuevoTick != n.tick) { n.tick = nuevoTick; hubo = true; }
                    if (tambienDuracion) {
                        long fin = n.tick + n.duracion;
                        // The note end is pulled toward its nearest grid line the same way, using
                        // the same strength.
                        long nuevoFin = fin + Math.round(fuerza * (Math.round(Math.round(
                                fin / tickRejilla) * tickRejilla) - fin));
                        // If the end has fallen on or before the start, it is set to the grid line
                        // after the start's cell: start 240 with 120-tick cells ends at 360.
                        if (nuevoFin <= n.tick) nuevoFin = Math.round(Math.floor(n.tick / tickRejilla) * tickRejilla
                                + tickRejilla);
                        // The end also stays one tick before the next marker, so no note spills
                        // into the following section.
                        if (siguiente != Long.MAX_VALUE) nuevoFin = Math.min(nuevoFin, siguiente - 1);
                        // Converted back to a length of at least one tick.
                        nuevoFin = Math.max(1, nuevoFin - n.tick);
                        if (nuevoFin != n.duracion) { n.duracion = nuevoFin; hubo = true; }
                    }
                }
                // When nothing moved, no undo step is pushed and nothing is marked modified.
                if (! hubo) return;
                commitChange();
                pianoRollView.invalidate();
            }
        });
    }

    /** apila el estado anterior para deshacer y marca la pista como modificada */
    private void commitChange() {
        pianoRollView.seccionesCambiadas();
        // A new edit invalidates any redo history.
        redoStack.clear();
        undoStack.push(savedNotes);
        // push adds at the front, so removeLast drops the oldest snapshot once there are more than
        // 60.
        if (undoStack.size() > 60) undoStack.removeLast();
        savedNotes = copyNotes(notes);
        modified = true;
        changed = true;
        // The activity result is refreshed on every edit, so it is correct whenever the activity
        // finishes.
        reportResult();
        updateUndoButtons();
    }

    /**
     * Copies every Nota through its copia method so that later in-place edits of the live notes do
     * not alter stored snapshots.
     */
    private static List copyNotes(List fuente) {
        List copia = new ArrayList(fuente.size());
        Iterator iter = fuente.iterator();
        while (iter.hasNext()) copia.add(((VistaPianoRoll.Nota) iter.next()).copia());
        return copia;
    }

    /**
     * The notes list is final and was passed to the view's configura, so its contents are replaced
     * in place rather than the field reassigned.
     */
    private void undo() {
        if (undoStack.isEmpty()) return;
        // The state being left (the current baseline) goes onto the redo stack before the older
        // state is restored.
        redoStack.push(savedNotes);
        List estado = (List) undoStack.pop();
        notes.clear();
        notes.addAll(estado);
        pianoRollView.seccionesCambiadas();
        // The restored objects are now the live ones that the view will edit, so the baseline must
        // be a fresh copy, not the popped list.
        savedNotes = copyNotes(notes);
        // The selection is cleared because it may point at a note object no longer in the list.
        pianoRollView.deselecciona();
        // The file no longer matches the notes, so the next save or playback writes again; changed
        // is left as it was.
        modified = true;
        reportResult();
        updateUndoButtons();
        pianoRollView.invalidate();
    }

    private void redo() {
        if (redoStack.isEmpty()) return;
        // Mirror of undo: the current baseline goes back onto the undo stack and the redo snapshot
        // becomes the live notes.
        undoStack.push(savedNotes);
        List estado = (List) redoStack.pop();
        notes.clear();
        notes.addAll(estado);
        pianoRollView.seccionesCambiadas();
        savedNotes = copyNotes(notes);
        pianoRollView.deselecciona();
        modified = true;
        reportResult();
        updateUndoButtons();
        pianoRollView.invalidate();
    }

    /**
     * Always RESULT_OK; the caller learns from EXTRA_CAMBIADO whether anything was edited.
     */
    private void reportResult() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CAMBIADO, changed));
    }

    /**
     * Empty stacks only dim the buttons to 35 % alpha; taps still arrive and undo or redo return
     * at once.
     */
    private void updateUndoButtons() {
        if (undoButton != null) undoButton.setAlpha(undoStack.isEmpty() ? 0.35f : 1f);
        if (redoButton != null) redoButton.setAlpha(redoStack.isEmpty() ? 0.35f : 1f);
    }

    /** Escribe las notas editadas en la pista del MIDI del proyecto. */
    private boolean saveToMidi() {
        if (! modified) return true;
        EditorMidi ed = new EditorMidi(this);
        MidiFile ediciones = ed.lee();
        if (ediciones == null || EditorMidi.pistaDelProyecto(ediciones, trackIndex) == null) return false;
        long tAntes = System.currentTimeMillis();
        // Cleaning notes before writing changes them, so the baseline is refreshed to match; this
        // cleanup adds no separate undo step.
        if (mergeDuplicates()) { savedNotes = copyNotes(notes); pianoRollView.invalidate(); }
        //los marcadores se rehacen como NoteOff de altura 0 en el canal del primero que hubiera
        int canalMarcadores = defaultChannel;
        Iterator iterOtros = otherEvents.iterator();
        while (iterOtros.hasNext()) {
            MidiEvent ev = (MidiEvent) iterOtros.next();
            if (EditorMidi.esMarcador(ev)) { canalMarcadores = ((NoteOff) ev).getChannel(); break; }
        }
        Iterator iter = otherEvents.iterator();
        while (iter.hasNext()) if (EditorMidi.esMarcador((MidiEvent) iter.next())) iter.remove();
        List marcadores = pianoRollView.dameMarcadoresRehechos();
        Iterator iter3 = marcadores.iterator();
        // Each marker becomes a NoteOff at pitch 0 with velocity 0, the same form loadNotes
        // recognizes on the next read.
        while (iter3.hasNext()) { long m = (long) iter3.next(); otherEvents.add(new NoteOff(m, canalMarcadores, 0, 0)); }
        MidiTrack mt = new MidiTrack();
        Iterator iterEv = otherEvents.iterator();
        while (iterEv.hasNext()) mt.insertEvent((MidiEvent) iterEv.next());
        Iterator iterNt = notes.iterator();
        while (iterNt.hasNext()) {
            VistaPianoRoll.Nota n = (VistaPianoRoll.Nota) iterNt.next();
            // Each note is written as a NoteOn with its velocity and a NoteOff at tick + duration
            // with velocity 0.
            mt.insertEvent(new NoteOn(n.tick, n.canal, n.altura, n.velocidad));
            mt.insertEvent(new NoteOff(n.tick + n.duracion, n.canal, n.altura, 0));
            if (n.expresion.isEmpty()) continue;
            //la expresion no sale del tramo entre los marcadores que rodean a su nota
            long previo = -1;
            long siguiente = Long.MAX_VALUE;
            Iterator iterator = marcadores.iterator();
            while (iterator.hasNext()) {
                long m = (long) iterator.next();
                if (m > n.tick) { siguiente = m; break; }
                previo = m;
            }
            Iterator iterExp = n.expresion.iterator();
            while (iterExp.hasNext()) {
                VistaPianoRoll.Expresion x = (VistaPianoRoll.Expresion) iterExp.next();
                // Expression is placed at note start + offset, then kept between the surrounding
                // markers and not below 0. A note at 1000 with offset −60 after a marker at 960
                // lands at 961, not 940.
                long tx = Math.max(Math.max(0, previo + 1), Math.min(siguiente - 1, n.tick + x.desplazamiento));
                // A new event is built at the computed tick instead of reusing the stored one.
                mt.insertEvent(copiaEnTick(x.evento, tx));
            }
        }
        mt.setEndOfTrackDelta(endOfTrackDelta);
        // The file track at trackIndex + 1 is removed and the rebuilt track is inserted at that
        // same position.
        ediciones.removeTrack(trackIndex + 1);
        ediciones.addTrack(mt, trackIndex + 1);
        boolean guardado = ed.escribe(ediciones);
        ClaseUtilidad.Logg("PianoRoll: guardado en " + (System.currentTimeMillis() - tAntes)
                + " ms, " + notes.size() + " notas");
        // On failure modified stays true, so the next save or playback tries again.
        if (guardado) modified = false; else Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        return guardado;
    }

    /**
     * Builds a copy of an expression event at a new tick, keeping its channel and data. Any type
     * other than bend, controller or channel aftertouch is treated as note aftertouch, the only
     * other type attachExpressions accepts.
     */
    private static ChannelEvent copiaEnTick(ChannelEvent ev, long tick) {
        int ch = ev.getChannel();
        if (ev instanceof PitchBend) return new PitchBend(tick, ch, ((PitchBend) ev).getLeastSignificantBits(), ((PitchBend) ev).getMostSignificantBits());
        if (ev instanceof Controller) return new Controller(tick, ch, ((Controller) ev).getControllerType(), ((Controller) ev).getValue());
        if (ev instanceof ChannelAftertouch) return new ChannelAftertouch(tick, ch, ((ChannelAftertouch) ev).getAmount());
        return new NoteAftertouch(tick, ch, ((NoteAftertouch) ev).getNoteValue(), ((NoteAftertouch) ev).getAmount());
    }

    /** ticks de los marcadores de la pista, ordenados */
    private List collectMarkers() {
        ArrayList lista = new ArrayList();
        Iterator iter = otherEvents.iterator();
        while (iter.hasNext()) {
            MidiEvent ev = (MidiEvent) iter.next();
            if (EditorMidi.esMarcador(ev)) lista.add(ev.getTick());
        }
        Collections.sort(lista);
        return lista;
    }

    /** canales con el pedal de legato (CC 68) pulsado, en los eventos de la pista o en la expresion de sus notas */
    private Set collectSustainChannels() {
        Set canales = new HashSet();
        Iterator iter = otherEvents.iterator();
        while (iter.hasNext()) {
            MidiEvent ev = (MidiEvent) iter.next();
            if (ev instanceof Controller && ((Controller) ev).getControllerType() == 68 && ((Controller) ev).getValue() >= 64) canales.add(((Controller) ev).getChannel());
        }
        Iterator iterNt = notes.iterator();
        while (iterNt.hasNext()) {
            VistaPianoRoll.Nota nota = (VistaPianoRoll.Nota) iterNt.next();
            Iterator iterEx = nota.expresion.iterator();
            while (iterEx.hasNext()) {
                MidiEvent ev = ((VistaPianoRoll.Expresion) iterEx.next()).evento;
                // For attached events the note's channel is used; it is equal to the event's
                // channel because attachment matched on channel.
                if (ev instanceof Controller && ((Controller) ev).getControllerType() == 68 && ((Controller) ev).getValue() >= 64) canales.add(nota.canal);
            }
        }
        return canales;
    }

    /** Arregla duraciones nulas, funde notas repetidas y recorta solapes; devuelve si cambio algo. */
    private boolean mergeDuplicates() {
        boolean hubo = false;
        Iterator listado = notes.iterator();
        while (listado.hasNext()) {
            VistaPianoRoll.Nota n = (VistaPianoRoll.Nota) listado.next();
            if (n.duracion < 1) { n.duracion = 1; hubo = true; } //ninguna nota sin duracion
        }

        Map iguales = new LinkedHashMap(); //notas con el mismo canal, altura y tick se funden en la primera
        Iterator monte = notes.iterator();
        while (monte.hasNext()) {
            VistaPianoRoll.Nota n = (VistaPianoRoll.Nota) monte.next();
            // The insertion-ordered map keeps the earliest note in list order as the one that
            // survives each merge.
            String clave = n.canal + "/" + n.altura + "/" + n.tick;
            VistaPianoRoll.Nota maestra = (VistaPianoRoll.Nota) iguales.get(clave);
            if (maestra == null) {
                iguales.put(clave, n);
            } else {
                // The surviving note takes the louder velocity and the longer length, and gains
                // the other note's expression events.
                maestra.velocidad = Math.max(maestra.velocidad, n.velocidad);
                maestra.duracion = Math.max(maestra.duracion, n.duracion);
                maestra.expresion.addAll(n.expresion);
                monte.remove();
                hubo = true;
            }
        }

        Map porAltura = new HashMap(); //por canal y altura, cada nota acaba antes de que empiece la siguiente
        Iterator iter = notes.iterator();
        while (iter.hasNext()) {
            VistaPianoRoll.Nota n = (VistaPianoRoll.Nota) iter.next();
            // One group per channel and pitch; pitches fit in 0..127, so channel 9 pitch 38 gets
            // key 9 × 128 + 38 = 1190 with no collisions.
            List lista = (List) porAltura.computeIfAbsent(n.canal * 128 + n.altura, k -> new ArrayList());
            lista.add(n);
        }
        Iterator iter2 = porAltura.values().iterator();
        while (iter2.hasNext()) {
            List lista = (List) iter2.next();
            lista.sort((Comparator<VistaPianoRoll.Nota>) (a, b) -> Long.compare(a.tick, b.tick));
            for (int i = 0; i + 1 < lista.size(); i++) {
                VistaPianoRoll.Nota a = (VistaPianoRoll.Nota) lista.get(i);
                VistaPianoRoll.Nota b = (VistaPianoRoll.Nota) lista.get(i + 1);
                // A note ending on or after the next start is cut to end one tick before it: start
                // 0, length 500, next at 480 gives length 479. Its NoteOff then precedes the next
                // NoteOn, which keeps the pairing in loadNotes exact.
                if (a.tick + a.duracion >= b.tick) { a.duracion = Math.max(1, (b.tick - 1) - a.tick); hubo = true; }
            }
        }
        return hubo;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private ImageView createIcon(int drawable, int color) {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawable, getTheme()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setColorFilter(color);
        return icon;
    }

    /**
     * Builds a text label. If the font cannot be loaded the exception is ignored and the default
     * typeface stays.
     */
    private TextView makeLabel(String text, int sp, int color, boolean heavy) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        try {
            Typeface f = ResourcesCompat.getFont(this, heavy ? brirora.lib.social.R.font.montserrat_bold
                    : lib.batalsoft.libmidi.R.font.montserrat_medium);
            if (f != null) t.setTypeface(f);
        } catch (Exception ignored) {}
        return t;
    }

    /** boton de la barra de herramientas inferior */
    private ImageView addToolButton(LinearLayout parent, int drawable, String contentDesc, Runnable action) {
        ImageView b = createIcon(drawable, 0xFFEEEEEE);
        if (contentDesc != null) b.setContentDescription(contentDesc);
        b.setPadding(dp(10), dp(8), dp(10), dp(8));
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        if (tv.resourceId != 0) b.setBackgroundResource(tv.resourceId);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(46), dp(42));
        parent.addView(b, lp);
        return b;
    }

    /** Construye la vista: barra de transporte de Project, piano roll, barra de velocidad y herramientas. */
    private View buildLayout(Pista track) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101214);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        //la barra de transporte de Project, con su alto ajustado al de la pantalla
        View inicio = getLayoutInflater().inflate(R.layout.barra_transporte, column, false);
        inicio.setBackgroundColor(ColorUtils.blendARGB(0xFF1A1A1A, trackColor, 0.3f));
        LinearLayout.LayoutParams lpBarra = new LinearLayout.LayoutParams(-1, dp(60));
        column.addView(inicio, lpBarra);
        // Posted so it runs after the first layout, when the root has a real height. A 1220 px
        // tall screen gives a bar of 1220 × 1.25 / 12.2 = 125 px.
        root.post(new Runnable() {
            @Override public void run() {
                int altoUI = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
                lpBarra.height = (int) (altoUI * 1.25f / 12.2f);
                inicio.setLayoutParams(lpBarra);
                ControlsLayoutHelper.fitControls(inicio, null);
            }
        });

        View bar = inicio;
        //se esconden los botones que no aplican al piano roll
        int[] xbotones = {R.id.help, R.id.recTrack, R.id.fxButton, R.id.exportButton};
        for (int xbo : xbotones) {
            View b = bar.findViewById(xbo);
            if (b != null) b.setVisibility(View.GONE);
        }

        bar.findViewById(R.id.zoomVertical).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pianoRollView.cicloZoomVertical(); }
        });
        View regresar = bar.findViewById(R.id.backhome);
        regresar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); overridePendingTransition(0, 0);}
        });

        zoomSeekBar = (SeekBar) bar.findViewById(R.id.zoomSlider);
        // 1000 steps map the slider to a zoom fraction from 0 to 1.
        zoomSeekBar.setMax(1000);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progreso, boolean porUsuario) {
                // Only user drags set the zoom; programmatic updates from zoomCambiado are
                // ignored, which avoids a feedback loop.
                if (porUsuario) pianoRollView.ponZoomFraccion(progreso / 1000f);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        View tb = bar.findViewById(R.id.goToBeginning);
        tb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { goToSectionStart(); }
        });

        bar.findViewById(R.id.scrollLeft).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pianoRollView.pagina(-1); }
        });
        bar.findViewById(R.id.scrollRight).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pianoRollView.pagina(1); }
        });
        // The page buttons get listeners above but stay hidden.
        View bl = bar.findViewById(R.id.scrollLeft);
        View br = bar.findViewById(R.id.scrollRight);
        bl.setVisibility(View.GONE);
        br.setVisibility(View.GONE);

        playButton = (ImageView) bar.findViewById(R.id.playTrack);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlayback(); }
        });

        undoButton = (ImageView) bar.findViewById(R.id.botonUndo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { undo(); }
        });
        redoButton = (ImageView) bar.findViewById(R.id.botonRedo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { redo(); }
        });

        timeText = (TextView) bar.findViewById(R.id.textoMinutero);
        timeText.setText("00:00");
        bpmLabel = (TextView) bar.findViewById(R.id.bpmText);
        if (bpmLabel != null) bpmLabel.setText(String.valueOf(bpm));

        View chevron = bar.findViewById(R.id.chevronTimer);
        if (chevron != null) chevron.setVisibility(View.GONE);
        // The timer box only displays time here, and the tempo box is hidden.
        bar.findViewById(R.id.cajaTimer).setClickable(false);
        bar.findViewById(R.id.cajaBPM).setVisibility(View.GONE);

        //el metronomo se guarda en preferencias y en el proyecto
        final ToggleButton boton = (ToggleButton) bar.findViewById(R.id.metronomeButton);
        boton.setChecked(app.dimeSiMetronomoSuena());
        boton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SharedPreferences pr = getSharedPreferences("Preferencias", MODE_PRIVATE);
                pr.edit().putBoolean("metronomo_suena", boton.isChecked()).apply();
                app.ponSiMetronomoSuena(boton.isChecked());
                app.guardaProyectoDesdeApp();
            }
        });

        pianoRollView = new VistaPianoRoll(this);
        pianoRollView.ponOyente(new VistaPianoRoll.Oyente() {
            // A cursor move from the view updates the clock. During playback the stream is also
            // seeked, on an app task rather than the UI thread.
            @Override public void cursorA(long tick) {
                pianoRollView.ponCursor(tick);
                timeText.setText(VistaPianoRoll.formatea(tick * secondsPerTick()));
                if (playing) {
                    final double s = tick * secondsPerTick();
                    app.ejecutaTask(new Runnable() {
                        @Override public void run() { app.ponPosicionStreamArchivo(s); }
                    });
                }
            }
            @Override public void zoomCambiado(float fraccion) {
                // Setting progress here reports porUsuario false, so it does not feed back into
                // the view.
                zoomSeekBar.setProgress(Math.round(fraccion * 1000));
            }
            @Override public void tocaAltura(int altura, boolean onOff) { previewPitch(altura, onOff); }
            @Override public void seleccion(VistaPianoRoll.Nota seleccionada) { showNoteVelocity(seleccionada); }
            // Every edit reported by the view becomes one undo step.
            @Override public void cambio() { commitChange(); }
        });
        // Zero height with weight 1 makes the roll fill whatever the bars leave.
        column.addView(pianoRollView, new LinearLayout.LayoutParams(-1, 0, 1f));

        velocityBar = new LinearLayout(this);
        velocityBar.setOrientation(LinearLayout.HORIZONTAL);
        velocityBar.setGravity(Gravity.CENTER_VERTICAL);
        velocityBar.setPadding(dp(16), dp(2), dp(16), dp(2));
        velocityBar.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_menu_glass_tracks, getTheme()));
        velocityLabel = makeLabel(getString(R.string.change_velocity) + " 100", 12, 0xB3FFFFFF, false);
        velocityLabel.setMinWidth(dp(110));
        velocityBar.addView(velocityLabel);
        velocitySeekBar = new SeekBar(this);
        // Progress 0..126 maps to velocity 1..127 by adding 1.
        velocitySeekBar.setMax(126); //velocity 1..127
        velocitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progreso, boolean porUsuario) {
                if (! porUsuario) return;
                // While dragging, only the view is updated; the undo step is taken once, when the
                // drag ends.
                pianoRollView.ponVelocidadElegida(progreso + 1);
                velocityLabel.setText(getString(R.string.change_velocity) + " " + (progreso + 1));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { velocityAtDragStart = sb.getProgress(); }
            // A drag that ends where it started adds no undo step.
            @Override public void onStopTrackingTouch(SeekBar sb) { if (sb.getProgress() != velocityAtDragStart) commitChange(); }
        });
        velocityBar.addView(velocitySeekBar, new LinearLayout.LayoutParams(0, -2, 1f));
        velocityBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpVel = new LinearLayout.LayoutParams(-1, dp(40));
        lpVel.setMargins(dp(10), dp(6), dp(10), dp(2));
        column.addView(velocityBar, lpVel);

        LinearLayout tools = new LinearLayout(this);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER);
        tools.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_menu_glass_tracks, getTheme()));
        tools.setPadding(dp(6), dp(3), dp(6), dp(3));
        // Toggles add-note mode and tints the button with the track colour while it is on.
        addNoteButton = addToolButton(tools, R.drawable.ic_anadir_pista, getString(R.string.add_note), new Runnable() {
            @Override public void run() {
                pianoRollView.ponModoAnadir(! pianoRollView.enModoAnadir());
                addNoteButton.setColorFilter(pianoRollView.enModoAnadir() ? trackColor : 0xFFEEEEEE);
                final SharedPreferences pr = getSharedPreferences("Preferencias", MODE_PRIVATE);
                // The long-press hint stays visible until the user taps OK, after which a
                // preference keeps it from appearing again.
                if (pianoRollView.enModoAnadir()
                        && ! pr.getBoolean("aviso_pulsacion_larga_piano_roll", false)) {
                    View raiz = findViewById(android.R.id.content);
                    if (raiz != null) {
                        Snackbar s = Snackbar.make(raiz, R.string.add_note_hint, Snackbar.LENGTH_INDEFINITE);
                        s.setBackgroundTint(0xEE202020);
                        s.setTextColor(0xFFFFFFFF);
                        s.setActionTextColor(trackColor);
                        s.setAction(R.string.ok, new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                pr.edit().putBoolean("aviso_pulsacion_larga_piano_roll", true).apply();
                            }
                        });
                        s.show();
                    }
                }
            }
        });
        addToolButton(tools, R.drawable.ic_accion_borrar, getString(R.string.delete_note), new Runnable() {
            @Override public void run() { pianoRollView.borraElegida(); }
        });
        addToolButton(tools, R.drawable.ic_accion_cuantizar, getString(R.string.quantize), new Runnable() {
            @Override public void run() { quantizeNotes(); }
        });
        getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("piano_roll_iman", true);
        // Toggles snapping in the view, tints the button and stores the choice for the next
        // session.
        snapButton = addToolButton(tools, R.drawable.ic_accion_iman, getString(R.string.quantize_grid), new Runnable() {
            @Override public void run() {
                pianoRollView.ponIman(! pianoRollView.conIman());
                snapButton.setColorFilter(pianoRollView.conIman() ? trackColor : 0x66EEEEEE);
                getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
                        .putBoolean("piano_roll_iman", pianoRollView.conIman()).apply();
            }
        });
        //chip a la derecha, si se pulsa cicla la rejilla
        gridLabel = makeLabel(gridValues[gridIndex].rotulo, 13, 0xFFFFFFFF, true);
        gridLabel.setGravity(Gravity.CENTER);
        gridLabel.setPadding(dp(12), dp(6), dp(12), dp(6));
        gridLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_chip_proyecto, getTheme()));
        gridLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles to the next grid size and wraps from the last back to the first; the
                // choice is saved for the next session.
                gridIndex = (gridIndex + 1) % gridValues.length;
                // Grid sizes depend on the file's resolution, so they are turned into whole ticks
                // here.
                pianoRollView.ponRejilla(Math.round(gridValues[gridIndex].ticks(resolution)));
                gridLabel.setText(gridValues[gridIndex].rotulo);
                getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
                        .putInt("piano_roll_rejilla", gridIndex).apply();
            }
        });
        LinearLayout.LayoutParams lpGrid = new LinearLayout.LayoutParams(-2, -2);
        lpGrid.setMarginStart(dp(10));
        tools.addView(gridLabel, lpGrid);
        LinearLayout.LayoutParams lpTools = new LinearLayout.LayoutParams(-2, -2);
        lpTools.gravity = Gravity.CENTER_HORIZONTAL;
        lpTools.topMargin = dp(4);
        lpTools.bottomMargin = dp(6);
        column.addView(tools, lpTools);

        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();

        trackIndex = getIntent().getIntExtra(EXTRA_PISTA, -1);
        // The result is set before any early finish, so the caller always gets an answer with
        // changed false.
        reportResult();
        // Without a project or a valid track index the activity closes at once.
        if (app.proyecto == null || trackIndex < 0 || app.proyecto.damePista(trackIndex) == null) {
            finish();
            return;
        }
        Pista track = app.proyecto.damePista(trackIndex);
        int tipo = ConstantesYBancos.dimeTipoInstrumento(track.getInstrumento());
        // Instrument type 0 marks a drum track and also selects the colour below.
        isDrum = (tipo == 0);
        trackColor = ResourcesCompat.getColor(getResources(), (tipo == 0)
                ? R.color.color_track_drum : (tipo == 1) ? R.color.color_track_piano
                : (tipo == 2) ? R.color.color_track_guitarra : (tipo == 3)
                ? R.color.color_track_bajo : R.color.color_accent, null);
        // Non-positive project values fall back to 120 bpm and 4/4.
        bpm = (app.proyecto.getBpmProyecto() > 0) ? app.proyecto.getBpmProyecto() : 120;
        timeSigNumerator = (app.proyecto.getTimeSignatureA() > 0) ? app.proyecto.getTimeSignatureA() : 4;
        timeSigDenominator = (app.proyecto.getTimeSignatureB() > 0) ? app.proyecto.getTimeSignatureB() : 4;
        SharedPreferences pr = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // A stored grid index outside the current list is clamped into range.
        gridIndex = Math.max(0, Math.min(gridValues.length - 1, pr.getInt("piano_roll_rejilla", 2)));

        hideSystemBars();
        setContentView(buildLayout(track));

        loadNotes();
        // For instrument values 7 and 8 the view gets fixed pitch lists with names for its rows.
        if (track.getInstrumento() == 7) {
            pianoRollView.ponPiezas(new int[]{65, 37, 66, 56},
                    new String[]{"Timbale high", "Timbale rim", "Timbale low", "Cowbell"});
        } else if (track.getInstrumento() == 8) {
            pianoRollView.ponPiezas(new int[]{74, 73, 70, 75, 82, 54, 67, 68},
                    new String[]{"Guiro long", "Guiro short", "Maracas", "Claves",
                            "Shaker", "Tambourine", "Agogo high", "Agogo low"});
        }
        // The view's end is the project's initial duration turned into ticks with the current
        // tempo.
        pianoRollView.configura(notes, isDrum, trackColor, resolution, timeSigNumerator, timeSigDenominator, (long) (app.dameDuracionInicial() / secondsPerTick()) , defaultChannel);
        pianoRollView.ponMarcadores(collectMarkers());
        pianoRollView.ponCanalesLegato(collectSustainChannels());
        pianoRollView.ponRejilla(Math.round(gridValues[gridIndex].ticks(resolution)));
        gridLabel.setText(gridValues[gridIndex].rotulo);
        pianoRollView.ponIman(pr.getBoolean("piano_roll_iman", true));
        // The slider is matched to the view's zoom after configuration; this is not a user change,
        // so it does not feed back.
        zoomSeekBar.setProgress(Math.round(pianoRollView.dameZoomFraccion() * 1000));
        snapButton.setColorFilter(pianoRollView.conIman() ? trackColor : 0x66EEEEEE);
        pianoRollView.encuadra();
        //enfoca el punto tocado en Project o, si no lo hay, la seccion
        sectionIndex = getIntent().getIntExtra(EXTRA_SECCION, -1);
        double segundoToque = getIntent().getDoubleExtra(EXTRA_SEGUNDO, -1);
        float xToque = getIntent().getFloatExtra(EXTRA_X_PANTALLA, -1);
        // A touched point from the caller takes precedence over the section; the section is only
        // used when no second was passed.
        if (segundoToque >= 0) {
            pianoRollView.enfocaTick((long) (segundoToque / secondsPerTick()), xToque);
        } else if (sectionIndex >= 0) {
            pianoRollView.enfocaSeccion(sectionIndex);
        }
        // Baseline for the first commitChange; without it, the first undo would restore an empty
        // list.
        savedNotes = copyNotes(notes);
        updateUndoButtons();
    }

    /**
     * Jumps to the start of the section the editor was opened from. When the view returns a
     * negative tick (no such section) it goes to the song start.
     */
    private void goToSectionStart() {
        long tick = pianoRollView.dameInicioSeccion(sectionIndex);
        if (tick < 0) {
            pianoRollView.alInicio();
            timeText.setText("00:00");
            return;
        }
        pianoRollView.ponCursor(tick);
        pianoRollView.enfocaTick(tick, -1f);
        final double segundo = tick * secondsPerTick();
        timeText.setText(VistaPianoRoll.formatea(segundo));
        // While playing, the stream is also seeked on an app task.
        if (playing) {
            app.ejecutaTask(new Runnable() {
                @Override public void run() { app.ponPosicionStreamArchivo(segundo); }
            });
        }
    }

    /**
     * The first play always rebuilds the playback stream, even when nothing was edited.
     */
    private boolean firstPlay = true;

    private void togglePlayback() {
        if (playing) {
            stopPlayback();
            return;
        }
        // The stream is rebuilt on the first play or after edits so that it plays the saved notes.
        boolean rehacer = firstPlay || modified;
        firstPlay = false;
        // A failed save cancels playback, so stale notes are never played.
        if (modified && ! saveToMidi()) return;
        long tick = (pianoRollView.dameCursor() >= 0)
                ? pianoRollView.dameCursor() : pianoRollView.dameTickVisibleIzquierdo();
        double segundo = tick * secondsPerTick();
        // Starting within 0.05 s of the end restarts from 0 instead.
        if (segundo >= app.dameDuracionInicial() - 0.05) { //al final, vuelve al principio
            pianoRollView.ponCursor(0);
            segundo = 0;
        }
        playing = true;
        playButton.setImageResource(R.drawable.pause);
        final double t = segundo;
        final boolean rehacerTodo = rehacer;
        // Engine work runs as an app task; only the final post returns to the main thread to start
        // the cursor poll.
        app.ejecutaTask(new Runnable() {
            @Override public void run() {
                boolean yaEstaba = app.isBassStarted();
                if (! yaEstaba) app.inicializaBass();
                // The stream is also rebuilt when the engine had to be started here, and it is
                // paused and given its effects before seeking.
                if (rehacerTodo || ! yaEstaba) {
                    //rehace el stream con las pistas guardadas y lo deja en pausa
                    app.paraStreamReproduccion();
                    app.iniciaStreamFicheroTracks();
                    app.pausaReproduccion();
                    app.aplicaEfectosTracks();
                }
                app.ponPosicionStreamArchivo(t);
                app.ponDecodificandoDatos(true);
                app.continuaReproduccion();
                handler.post(playbackRunnable);
            }
        });
    }

    /**
     * Safe to call repeatedly: it returns when not playing, and it also cancels the poll before
     * the engine is paused on an app task.
     */
    private void stopPlayback() {
        if (! playing) return;
        playing = false;
        handler.removeCallbacks(playbackRunnable);
        playButton.setImageResource(R.drawable.play_off);
        app.ejecutaTask(new Runnable() {
            @Override public void run() { app.pausaReproduccion(); }
        });
    }

    /**
     * Edge-to-edge drawing is set up once per activity; the bars are hidden on every call and come
     * back only briefly with a swipe.
     */
    private void hideSystemBars() {
        if (! fullscreenApplied) {
            fullscreenApplied = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars return when focus is lost, so they are hidden again whenever focus comes
        // back.
        if (hasFocus) hideSystemBars();
    }

    @Override
    protected void onPause() {
        stopPlayback();
        handler.removeCallbacks(stopNoteRunnable);
        stopNoteRunnable.run();
        saveToMidi();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        // Sounds are loaded on every resume, so previews work again after the app comes back to
        // the foreground.
        loadTouchSamples();
    }

    /** Carga en el motor los sonidos con que se tocan las notas de esta pista. */
    private void loadTouchSamples() {
        Pista track = (app.proyecto != null) ? app.proyecto.damePista(trackIndex) : null;
        if (track == null) return;
        final int instrumento = track.getInstrumento();
        final int tipoInstr = ConstantesYBancos.dimeTipoInstrumento(instrumento);
        // The pack number is clamped to 0 or more before being passed to the engine.
        final int pack = Math.max(0, CatalogoInstrumentos.packDe(instrumento));
        final int tipo;
        final boolean esTecladoOPercusion;
        if (tipoInstr == 0) { tipo = 0; esTecladoOPercusion = true; }
        else if (tipoInstr == 1) { tipo = 1; esTecladoOPercusion = true; }
        else if (tipoInstr == 2) { tipo = 2; esTecladoOPercusion = false; }
        else if (tipoInstr == 3) { tipo = 3; esTecladoOPercusion = false; }
        else return;
        app.ejecutaTask(new Runnable() {
            @Override public void run() {
                if (! app.isBassStarted()) app.inicializaBass();
                app.cargaFuenteToques(tipo, pack, esTecladoOPercusion);
            }
        });
    }

}
