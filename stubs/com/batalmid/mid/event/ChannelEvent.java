// Stand-in for the MIDI file library's com.batalmid.mid.event.ChannelEvent: a voice message on one of the 16 channels.
package com.batalmid.mid.event;

public abstract class ChannelEvent extends MidiEvent {

    private final int tipo;
    private int canal;
    int valor1, valor2;

    ChannelEvent(long tick, int tipo, int canal, int valor1, int valor2) {
        super(tick, 0);
        this.tipo = tipo;
        this.canal = canal;
        this.valor1 = valor1;
        this.valor2 = valor2;
    }

    public int getChannel() {
        return canal;
    }

    public void setChannel(int canal) {
        this.canal = canal;
    }

    @Override
    public byte[] getBytes() {
        byte estado = (byte) (tipo | (canal & 0x0F));
        // program change and channel pressure carry one data byte, the others two
        if (tipo == 0xC0 || tipo == 0xD0) return new byte[]{estado, (byte) (valor1 & 0x7F)};
        return new byte[]{estado, (byte) (valor1 & 0x7F), (byte) (valor2 & 0x7F)};
    }
}
