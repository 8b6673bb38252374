// Stand-in for the MIDI file library's com.batalmid.mid.event.MidiEvent: an event of a track at an absolute tick.
package com.batalmid.mid.event;

import java.util.concurrent.atomic.AtomicLong;

public abstract class MidiEvent implements Comparable<MidiEvent> {

    private static final AtomicLong creados = new AtomicLong();

    private final long tick;
    // Kept as the caller sets it; a track is written with deltas taken from the ticks.
    private long delta;
    // Order of creation, so events on the same tick keep a stable order and none is lost in the set.
    private final long orden = creados.getAndIncrement();

    protected MidiEvent(long tick, long delta) {
        this.tick = tick;
        this.delta = delta;
    }

    public long getTick() {
        return tick;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    /** The event as a track chunk holds it after its delta time: status byte and data. */
    public abstract byte[] getBytes();

    /** By tick; on the same tick meta events first, then note-offs, other channel events and note-ons. */
    @Override
    public int compareTo(MidiEvent otro) {
        if (tick != otro.tick) return Long.compare(tick, otro.tick);
        int c = Integer.compare(rango(), otro.rango());
        if (c != 0) return c;
        return Long.compare(orden, otro.orden);
    }

    private int rango() {
        if (this instanceof NoteOn) return 3;
        if (this instanceof NoteOff) return 1;
        if (this instanceof ChannelEvent) return 2;
        return 0;
    }
}
