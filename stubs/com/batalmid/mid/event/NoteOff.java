// Stand-in for the MIDI file library's com.batalmid.mid.event.NoteOff (status 0x80).
package com.batalmid.mid.event;

public class NoteOff extends ChannelEvent {

    public NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, 0x80, channel, note, velocity);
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
}
