// Stand-in for the MIDI file library's com.batalmid.mid.event.meta.Tempo (meta event FF 51: microseconds per quarter note).
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

public class Tempo extends MidiEvent {

    private int mpqn;

    /** 120 bpm at tick 0. */
    public Tempo() {
        this(0, 0, 500000);
    }

    public Tempo(long tick, long delta, int mpqn) {
        super(tick, delta);
        this.mpqn = mpqn;
    }

    public int getMpqn() {
        return mpqn;
    }

    public float getBpm() {
        return 60000000f / mpqn;
    }

    public void setBpm(float bpm) {
        // Truncated, so the bpm read back is never below the one set: 90 gives 666666 and 90.0001.
        mpqn = (int) (60000000.0 / bpm);
    }

    @Override
    public byte[] getBytes() {
        return new byte[]{(byte) 0xFF, 0x51, 3, (byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn};
    }
}
