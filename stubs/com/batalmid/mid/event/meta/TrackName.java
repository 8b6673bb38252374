// Stand-in for the MIDI file library's com.batalmid.mid.event.meta.TrackName (meta event FF 03).
package com.batalmid.mid.event.meta;

public class TrackName extends EventoTexto {

    public TrackName(long tick, long delta, String name) {
        super(tick, delta, 0x03, name);
    }
}
