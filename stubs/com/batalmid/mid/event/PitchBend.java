// Stand-in for the MIDI file library's com.batalmid.mid.event.PitchBend (status 0xE0, 14-bit value in two 7-bit halves).
package com.batalmid.mid.event;

public class PitchBend extends ChannelEvent {

    public PitchBend(long tick, int channel, int lsb, int msb) {
        super(tick, 0xE0, channel, lsb, msb);
    }

    public int getLeastSignificantBits() {
        return valor1;
    }

    public int getMostSignificantBits() {
        return valor2;
    }

    /** 0..16383, 8192 in the centre. */
    public int getBendAmount() {
        return ((valor2 & 0x7F) << 7) | (valor1 & 0x7F);
    }
}
