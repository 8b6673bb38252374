// Stand-in for the BASSenc add-on of the BASS audio library (com.un4seen.bass.BASSenc): encoders on a channel. Every
// encoder writes a WAV file (16-bit, 48 kHz, stereo) of the data the channel gives while it runs (see Motor).
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASSenc {

    // write the PCM data to the file named instead of running an encoder program
    private static final int BASS_ENCODE_PCM = 0x40;

    public interface ENCODEPROC {
        void ENCODEPROC(int handle, int channel, ByteBuffer buffer, int length, Object user);
    }

    /** Only with BASS_ENCODE_PCM, cmdline being the WAV file to write; encoder programs cannot run here. */
    public static int BASS_Encode_Start(int handle, String cmdline, int flags, ENCODEPROC proc, Object user) {
        synchronized (Motor.class) {
            if ((flags & BASS_ENCODE_PCM) == 0) return Motor.fallaHandle(Motor.ERROR_NOTAVAIL);
            return Motor.nuevoCodificador(handle, cmdline);
        }
    }

    /** handle is an encoder or a channel (all its encoders); the files are complete on return. */
    public static boolean BASS_Encode_Stop(int handle) {
        synchronized (Motor.class) {
            return Motor.paraCodificadores(handle);
        }
    }
}
