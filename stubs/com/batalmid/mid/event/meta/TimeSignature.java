// Stand-in for the MIDI file library's com.batalmid.mid.event.meta.TimeSignature (meta event FF 58).
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

public class TimeSignature extends MidiEvent {

    private int numerador;
    // the file stores the denominator as a power of two: 2 means 4, 3 means 8
    private int exponente;
    private int metronomo;
    private int fusas;

    /** 4/4 at tick 0. */
    public TimeSignature() {
        this(0, 0, 4, 4, 24, 8);
    }

    /** denominator is the real one (4, 8...). */
    public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int div) {
        super(tick, delta);
        setTimeSignature(numerator, denominator, meter, div);
    }

    /** denominator is the real one (4, 8...); meter in MIDI clocks per click, div in 32nds per quarter. */
    public void setTimeSignature(int numerator, int denominator, int meter, int div) {
        numerador = numerator;
        exponente = 31 - Integer.numberOfLeadingZeros(denominator);
        metronomo = meter;
        fusas = div;
    }

    public int getNumerator() {
        return numerador;
    }

    /** The power-of-two exponent of the denominator, as stored in the file. */
    public int getDenominatorValue() {
        return exponente;
    }

    @Override
    public byte[] getBytes() {
        return new byte[]{(byte) 0xFF, 0x58, 4, (byte) numerador, (byte) exponente, (byte) metronomo, (byte) fusas};
    }
}
