// Stand-in for the BASSmix add-on of the BASS audio library (com.un4seen.bass.BASSmix): mixers. A mixer is a channel
// (see BASS.java) that moves its decoding sources on with it; with BASS_MIXER_END it ends when they have all ended.
package com.un4seen.bass;

import java.util.ArrayList;

public class BASSmix {

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return 0;
            if (freq <= 0 || chans <= 0) return Motor.fallaHandle(Motor.ERROR_ILLPARAM);
            Motor.Canal c = new Motor.Canal(Motor.CTYPE_MIXER, freq, chans, flags);
            c.fuentesMezcla = new ArrayList<>();
            Motor.ponError(0);
            return c.handle;
        }
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        return BASS_Mixer_StreamAddChannelEx(handle, channel, flags, 0, 0);
    }

    /** start: bytes of the mixer to wait before the source plays; length: bytes of the mixer it plays (0 all). */
    public static boolean BASS_Mixer_StreamAddChannelEx(int handle, int channel, int flags, long start, long length) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal m = Motor.mezclador(handle);
            if (m == null) return false;
            Motor.Canal s = Motor.canal(channel);
            if (s == null) return false;
            if (!s.decodifica()) return Motor.falla(Motor.ERROR_DECODE);
            if (s.mezclador != null) return Motor.falla(BASS.BASS_ERROR_ALREADY);
            double bytesPorSegundo = (double) m.freq * m.bytesFrame;
            s.mezclador = m;
            s.flagsMezcla = flags;
            s.retraso = Math.max(0, start) / bytesPorSegundo;
            s.limite = length > 0 ? length / bytesPorSegundo : Double.POSITIVE_INFINITY;
            m.fuentesMezcla.add(s);
            return true;
        }
    }

    /** Sets the flags under mask (BASS_MIXER_CHAN_PAUSE 0x20000 pauses the source); returns the new flags. */
    public static int BASS_Mixer_ChannelFlags(int handle, int flags, int mask) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal s = Motor.canal(handle);
            if (s == null) return -1;
            if (s.mezclador == null) {
                Motor.ponError(Motor.ERROR_HANDLE);
                return -1;
            }
            s.flagsMezcla = (s.flagsMezcla & ~mask) | (flags & mask);
            return s.flagsMezcla;
        }
    }

    public static boolean BASS_Mixer_ChannelRemove(int handle) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal s = Motor.canal(handle);
            if (s == null) return false;
            if (s.mezclador == null) return Motor.falla(Motor.ERROR_HANDLE);
            s.mezclador.fuentesMezcla.remove(s);
            s.mezclador = null;
            return true;
        }
    }

    /** Fills channels with up to count source handles; returns how many it filled. */
    public static int BASS_Mixer_StreamGetChannels(int handle, int[] channels, int count) {
        synchronized (Motor.class) {
            Motor.Canal m = Motor.mezclador(handle);
            if (m == null) return -1;
            int n = Math.min(Math.min(count, channels.length), m.fuentesMezcla.size());
            for (int i = 0; i < n; i++) channels[i] = m.fuentesMezcla.get(i).handle;
            return n;
        }
    }
}
