// Stand-in for the MIDI file library's com.batalmid.mid.event.Controller (control change, status 0xB0).
package com.batalmid.mid.event;

public class Controller extends ChannelEvent {

    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, 0xB0, channel, controllerType, value);
    }

    public int getControllerType() {
        return valor1;
    }

    public int getValue() {
        return valor2;
    }
}
