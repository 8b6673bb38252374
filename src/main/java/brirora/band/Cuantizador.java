/*
 * Snaps the note starts of a MIDI track toward a rhythmic grid and returns a rebuilt copy. It
 * returns null when the input is null or no note moved. cuantiza pairs each note-on with its
 * note-off as a NoteSpan and sets every other event aside. It then moves each span part of the way
 * toward the nearest grid line, inside the loop bounds. Next it merges or trims overlapping spans
 * of the same channel and pitch, and writes everything into a new MidiTrack.
 */
package brirora.band;

import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Cuantizador {

    /**
     * Grid step measured in quarter notes. ticks converts it using the pulses per quarter, e.g.
     * CORCHEA at ppq 480 gives 240 ticks and CORCHEA_TRESILLO gives 160.
     */
    public enum Rejilla {
        NEGRA(1.0, "1/4"), CORCHEA(0.5, "1/8"), SEMICORCHEA(0.25, "1/16"),
        CORCHEA_TRESILLO(1.0 / 3.0, "1/8T"), SEMICORCHEA_TRESILLO(1.0 / 6.0, "1/16T");
        public final double negras; public final String rotulo;
        Rejilla(double negras, String rotulo) { this.negras = negras; this.rotulo = rotulo; }
        public double ticks(int ppq) { return negras * ppq; }
    }

    /**
     * One note as a tick range. open marks a note-on with no matching note-off: its end equals its
     * start and no note-off is written for it. Start, end and velocity are mutable because
     * quantizing and overlap resolution rewrite them in place.
     */
    private static final class NoteSpan {
        long startTick, endTick; final int channel, note; int velocity; final boolean open;
        NoteSpan(long startTick, long endTick, int channel, int note, int velocity, boolean open) {
            this.startTick = startTick; this.endTick = endTick; this.channel = channel; this.note = note; this.velocity = velocity; this.open = open;
        }
    }

    /**
     * A note-on with velocity 0 counts as a note-off, as standard MIDI allows.
     */
    private static boolean isNoteOff(MidiEvent event) {
        return event instanceof NoteOff || (event instanceof NoteOn && ((NoteOn) event).getVelocity() == 0);
    }

    /**
     * Same as the full overload, with note ends left where the note's length puts them.
     */
    public static MidiTrack cuantiza(MidiTrack src, Rejilla rejilla, int ppq, double fuerza, long loopStart, long loopEnd) {
        return cuantiza(src, rejilla, ppq, fuerza, false, loopStart, loopEnd);
    }

    public static MidiTrack cuantiza(MidiTrack src, Rejilla rejilla, int ppq, double fuerza, boolean corregirFinales, long loopStart, long loopEnd) {
        if (src == null) return null;
        // Strength is clamped to 0..1: 0 leaves every start in place and 1 lands it on the grid. A
        // ppq below 1 is raised to 1 so the grid step is never zero.
        double fuerzaClamp = Math.max(0.0, Math.min(1.0, fuerza));
        double gridTicks = rejilla.ticks(Math.max(1, ppq));
        // Notes are kept strictly inside (loopStart, loopEnd)
        long lo = Math.max(0L, loopStart + 1L), hi = (loopEnd == Long.MAX_VALUE) ? Long.MAX_VALUE : Math.max(lo, loopEnd - 1L);
        ArrayList<NoteSpan> spans = new ArrayList<>(); ArrayList<MidiEvent> otherEvents = new ArrayList<>(); ArrayList<NoteOn> pendingOn = new ArrayList<>();
        for (MidiEvent event : src.getEvents()) {
            // Note-ons wait in pendingOn until a note-off arrives. The earliest waiting match is
            // taken, so repeated pitches pair in order.
            if (event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0) { pendingOn.add((NoteOn) event); continue; }
            if (isNoteOff(event)) {
                int note = (event instanceof NoteOff) ? ((NoteOff) event).getNoteValue() : ((NoteOn) event).getNoteValue(), channel = (event instanceof NoteOff) ? ((NoteOff) event).getChannel() : ((NoteOn) event).getChannel();
                // A NoteOff for note 0 is passed through untouched instead of being paired.
                if (note == 0 && event instanceof NoteOff) { otherEvents.add(event); continue; }
                NoteOn match = null;
                for (NoteOn on : pendingOn) if (on.getNoteValue() == note && on.getChannel() == channel) { match = on; break; }
                // A note-off with no waiting note-on is kept as an ordinary event.
                if (match == null) { otherEvents.add(event); continue; }
                pendingOn.remove(match);
                // The end is forced at least one tick after the start, so a note-off on the same
                // tick still yields a one-tick note.
                spans.add(new NoteSpan(match.getTick(), Math.max(match.getTick() + 1L, event.getTick()), channel, note, match.getVelocity(), false));
            } else {
                otherEvents.add(event);
            }
        }
        // Notes without a matching note-off stay open
        for (NoteOn on : pendingOn) spans.add(new NoteSpan(on.getTick(), on.getTick(), on.getChannel(), on.getNoteValue(), on.getVelocity(), true));
        boolean alterado = false;
        for (NoteSpan span : spans) {
            // The target is clamped into the loop before the delta is taken. Example with a
            // 240-tick grid and strength 0.5: start 250 rounds to target 240, delta is round(-10 ×
            // 0.5) = -5, so the note moves to 245.
            long targetStart = Math.round(Math.round(span.startTick / gridTicks) * gridTicks), clampTarget = Math.max(lo, Math.min(hi, targetStart)), delta = Math.round((clampTarget - span.startTick) * fuerzaClamp), originalLength = span.endTick - span.startTick;
            // When the loop is bounded and wide enough, the start is kept at most hi-1 so a
            // note-off still fits at or before hi.
            long newStart = Math.max(lo, span.startTick + delta); if (hi != Long.MAX_VALUE && hi - 1L >= lo) newStart = Math.min(newStart, hi - 1L);
            // Closed notes keep their original length; open notes stay zero-length.
            long newEnd = span.open ? newStart : (newStart + originalLength);
            if (corregirFinales && !span.open) {
                // Ends snap the same way. If that collapses the note, e.g. start 245 with end 255
                // snapping to 240, the end is pushed to the grid line after the start's cell
                // (480), and never below start+1.
                long targetEnd = Math.round(Math.round(newEnd / gridTicks) * gridTicks), endDelta = Math.round((targetEnd - newEnd) * fuerzaClamp);
                newEnd += endDelta; if (newEnd <= newStart) newEnd = Math.round(Math.floor(newStart / gridTicks) * gridTicks + gridTicks); newEnd = Math.max(newStart + 1L, newEnd);
            }
            // Closed notes are cut at hi, or given one tick when the start already sits at or past
            // hi.
            if (!span.open && newEnd > hi) { newEnd = (hi <= newStart) ? newStart + 1L : hi; }
            if (newStart != span.startTick || newEnd != span.endTick) alterado = true;
            span.startTick = newStart; span.endTick = newEnd;
        }
        // Null tells the caller nothing moved, and overlap resolution is skipped.
        if (!alterado) return null;
        // Group by channel and note to resolve overlaps
        HashMap<Integer, List<NoteSpan>> perKey = new HashMap<>();
        // channel*128+note gives each channel and pitch pair its own key as long as note is below
        // 128.
        for (NoteSpan span : spans) perKey.computeIfAbsent(span.channel * 128 + span.note, k -> new ArrayList<>()).add(span);
        ArrayList<NoteSpan> resolved = new ArrayList<>();
        for (List<NoteSpan> list : perKey.values()) {
            list.sort((a, b) -> Long.compare(a.startTick, b.startTick)); ArrayList<NoteSpan> clean = new ArrayList<>();
            for (NoteSpan span : list) {
                if (!clean.isEmpty()) {
                    NoteSpan previous = clean.get(clean.size() - 1);
                    // Spans landing on the same tick merge into one, keeping the louder velocity
                    // and the later end.
                    if (previous.startTick == span.startTick) { previous.velocity = Math.max(previous.velocity, span.velocity); previous.endTick = Math.max(previous.endTick, span.endTick); continue; }
                    // A closed previous note is cut to end one tick before the next start but
                    // keeps at least one tick. Open notes are left as they are.
                    if (!previous.open) { if (previous.endTick >= span.startTick) previous.endTick = span.startTick - 1L; if (previous.endTick <= previous.startTick) previous.endTick = previous.startTick + 1L; }
                }
                clean.add(span);
            }
            resolved.addAll(clean);
        }
        // The set-aside events go in first. Each span then becomes a new note-on and, unless open,
        // a note-off with velocity 0.
        MidiTrack dst = new MidiTrack(); for (MidiEvent event : otherEvents) dst.insertEvent(event);
        for (NoteSpan span : resolved) { dst.insertEvent(new NoteOn(span.startTick, span.channel, span.note, span.velocity)); if (!span.open) dst.insertEvent(new NoteOff(span.endTick, span.channel, span.note, 0)); }
        return dst;
    }
}
