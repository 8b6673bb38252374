// Stand-in for the BASSenc_MP3 add-on of the BASS audio library (com.un4seen.bass.BASSenc_MP3): its encoder writes a WAV
// file (16-bit, 48 kHz, stereo) of what the channel gives, whatever the file's name says (see BASSenc).
package com.un4seen.bass;

public class BASSenc_MP3 {

    public static int BASS_Encode_MP3_StartFile(int handle, String options, int flags, String filename) {
        synchronized (Motor.class) {
            return Motor.nuevoCodificador(handle, filename);
        }
    }
}
