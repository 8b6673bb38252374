// Stand-in for the MIDI file library's com.batalmid.mid.event.NoteOn (status 0x90).
package com.batalmid.mid.event;

public class NoteOn extends ChannelEvent {

    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, 0x90, channel, note, velocity);
    }

    public int getNoteValue() {
        return valor1;
    }

    public int getVelocity() {
        return valor2;
    }

    public void setNoteValue(int note) {
        valor1 = note;
    }

    public void setVelocity(int velocity) {
        valor2 = velocity;
    }
}
