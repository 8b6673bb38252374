// Stand-in for the MIDI file library's com.batalmid.mid.util.MidiUtil: tick and millisecond conversions at one tempo.
package com.batalmid.mid.util;

public final class MidiUtil {

    private MidiUtil() {
    }

    /** Milliseconds of the given ticks at bpm quarter notes a minute and ppq ticks a quarter, rounded. */
    public static long TicksToMSPropio(long ticks, int bpm, int ppq) {
        return Math.round(ticks * 60000.0 / ((double) bpm * ppq));
    }

    /** Ticks of the given milliseconds at bpm quarter notes a minute and ppq ticks a quarter, rounded. */
    public static long MsToTicksPropio(long ms, int bpm, int ppq) {
        return Math.round(ms * (double) bpm * ppq / 60000.0);
    }
}
