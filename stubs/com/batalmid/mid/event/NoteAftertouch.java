// Stand-in for the MIDI file library's com.batalmid.mid.event.NoteAftertouch (polyphonic key pressure, status 0xA0).
package com.batalmid.mid.event;

public class NoteAftertouch extends ChannelEvent {

    public NoteAftertouch(long tick, int channel, int note, int amount) {
        super(tick, 0xA0, channel, note, amount);
    }

    public int getNoteValue() {
        return valor1;
    }

    public int getAmount() {
        return valor2;
    }
}
