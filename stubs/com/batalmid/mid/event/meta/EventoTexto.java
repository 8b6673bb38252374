// Part of the stand-in for the MIDI file library (com.batalmid.mid): the text meta events (FF type length text).
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

abstract class EventoTexto extends MidiEvent {

    private final int tipo;
    final String texto;

    EventoTexto(long tick, long delta, int tipo, String texto) {
        super(tick, delta);
        this.tipo = tipo;
        this.texto = texto;
    }

    @Override
    public byte[] getBytes() {
        byte[] datos = texto.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xFF);
        b.write(tipo);
        // the length as a variable-length quantity, 7 bits a byte
        for (int s = 28; s > 0; s -= 7)
            if (datos.length >>> s != 0) b.write(0x80 | ((datos.length >>> s) & 0x7F));
        b.write(datos.length & 0x7F);
        b.write(datos, 0, datos.length);
        return b.toByteArray();
    }
}
