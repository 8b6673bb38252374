// Part of the stand-in for the MIDI file library (com.batalmid.mid): a meta or system-exclusive event the app does not
// use, kept with its bytes so that a file read and written again loses nothing.
package com.batalmid.mid;

import com.batalmid.mid.event.MidiEvent;

final class EventoCrudo extends MidiEvent {

    private final byte[] bytes;

    EventoCrudo(long tick, long delta, byte[] bytes) {
        super(tick, delta);
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
