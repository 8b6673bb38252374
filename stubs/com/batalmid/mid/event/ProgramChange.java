// Stand-in for the MIDI file library's com.batalmid.mid.event.ProgramChange (status 0xC0).
package com.batalmid.mid.event;

public class ProgramChange extends ChannelEvent {

    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0xC0, channel, program, 0);
    }

    public int getProgramNumber() {
        return valor1;
    }

    public void setProgramNumber(int program) {
        valor1 = program;
    }
}
