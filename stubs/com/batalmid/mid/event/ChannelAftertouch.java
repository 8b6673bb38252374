// Stand-in for the MIDI file library's com.batalmid.mid.event.ChannelAftertouch (channel pressure, status 0xD0).
package com.batalmid.mid.event;

public class ChannelAftertouch extends ChannelEvent {

    public ChannelAftertouch(long tick, int channel, int amount) {
        super(tick, 0xD0, channel, amount, 0);
    }

    public int getAmount() {
        return valor1;
    }
}
