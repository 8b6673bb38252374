// Stand-in for the BASSenc_FLAC add-on of the BASS audio library (com.un4seen.bass.BASSenc_FLAC): its encoder writes a WAV
// file (16-bit, 48 kHz, stereo) of what the channel gives, whatever the file's name says (see BASSenc).
package com.un4seen.bass;

public class BASSenc_FLAC {

    public static int BASS_Encode_FLAC_StartFile(int handle, String options, int flags, String filename) {
        synchronized (Motor.class) {
            return Motor.nuevoCodificador(handle, filename);
        }
    }
}
