// Stand-in for the MIDI file library's com.batalmid.mid.event.meta.Text (meta event FF 01).
package com.batalmid.mid.event.meta;

public class Text extends EventoTexto {

    public Text(long tick, long delta, String text) {
        super(tick, delta, 0x01, text);
    }

    public String getText() {
        return texto;
    }
}
