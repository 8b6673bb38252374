// Stand-in for the BASSMIDI add-on of the BASS audio library (com.un4seen.bass.BASSMIDI): MIDI streams and
// soundfonts. It synthesises nothing: a MIDI stream is a channel (see BASS.java) whose length and tick positions come
// from its own events' tempo and ticks, and which keeps the notes held and values sent to it. A soundfont is a handle
// for a file with a soundfont header.
package com.un4seen.bass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;

public class BASSMIDI {

    public static final int BASS_POS_MIDI_TICK = 2;
    public static final int BASS_MIDI_DECAYEND = 0x1000;
    public static final int BASS_MIDI_FONT_EX = 0x1000000;
    public static final int BASS_ATTRIB_MIDI_VOICES = 0x12003;
    public static final int BASS_ATTRIB_MIDI_TRACK_VOL = 0x12100;
    public static final int MIDI_EVENT_END = 0;
    public static final int MIDI_EVENT_NOTE = 1;
    public static final int MIDI_EVENT_PITCH = 4;
    public static final int MIDI_EVENT_SUSTAIN = 15;
    public static final int MIDI_EVENT_TEMPO = 62;

    public static final int MIDI_EVENT_NOTES = 0x20000;
    // events the stand-in reads: notes off on a channel, and the count of a channel's sounding voices
    private static final int MIDI_EVENT_SOUNDOFF = 16, MIDI_EVENT_RESET = 17, MIDI_EVENT_NOTESOFF = 18;
    private static final int MIDI_EVENT_VOICES = 0x20001;

    public static class BASS_MIDI_EVENT {
        public int event;
        public int param;
        public int chan;
        public int tick;
    }

    public static class BASS_MIDI_FONTEX {
        public int font;
        public int spreset;
        public int sbank;
        public int dpreset;
        public int dbank;
        public int dbanklsb;
    }

    public interface MIDIFILTERPROC {
        boolean MIDIFILTERPROC(int handle, int track, BASS_MIDI_EVENT event, boolean seeking, Object user);
    }

    /** A live MIDI stream: no length, played events are kept. */
    public static int BASS_MIDI_StreamCreate(int channels, int flags, int freq) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return 0;
            if (channels <= 0) return Motor.fallaHandle(Motor.ERROR_ILLPARAM);
            Motor.ponError(0);
            return Motor.nuevoCanalMidi(flags).handle;
        }
    }

    /** A stream of the given events (tracks one after another, each ending in an end-of-track event); its length
     *  runs to the MIDI_EVENT_END event, or to the last event if there is none. */
    public static int BASS_MIDI_StreamCreateEvents(BASS_MIDI_EVENT[] events, int ppqn, int flags, int freq) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return 0;
            if (events == null || events.length == 0 || ppqn <= 0) return Motor.fallaHandle(Motor.ERROR_ILLPARAM);
            TreeMap<Long, Integer> tempos = new TreeMap<>();
            long fin = -1, ultimo = 0;
            for (BASS_MIDI_EVENT e : events) {
                if (e.event == MIDI_EVENT_TEMPO) tempos.put((long) e.tick, e.param);
                if (e.event == MIDI_EVENT_END && fin < 0) fin = e.tick;
                ultimo = Math.max(ultimo, e.tick);
            }
            Motor.Canal c = Motor.nuevoCanalMidi(flags);
            c.ponTempos(ppqn, tempos, fin >= 0 ? fin : ultimo);
            Motor.ponError(0);
            return c.handle;
        }
    }

    /** The whole file (callers pass offset and length 0). */
    public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return 0;
            if (!new File(file).canRead()) return Motor.fallaHandle(Motor.ERROR_FILEOPEN);
            Motor.Canal c = Motor.abreMidi(new File(file), flags);
            if (c == null) return 0;
            Motor.ponError(0);
            return c.handle;
        }
    }

    /** Keeps the notes held on each channel (velocity 1-127 presses, 0 releases, 255 stops) and the last value of
     *  every other event. */
    public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canalMidi(handle);
            if (c == null) return false;
            if (chan < 0) return Motor.falla(Motor.ERROR_ILLPARAM);
            HashSet<Integer> notas = c.notas.get(chan);
            if (notas == null) c.notas.put(chan, notas = new HashSet<>());
            if (event == MIDI_EVENT_NOTE) {
                int velocidad = (param >> 8) & 0xFF;
                if (velocidad > 0 && velocidad < 128) notas.add(param & 0xFF);
                else notas.remove(param & 0xFF);
            } else if (event == MIDI_EVENT_NOTESOFF || event == MIDI_EVENT_SOUNDOFF || event == MIDI_EVENT_RESET) {
                notas.clear();
            } else {
                c.valoresMidi.put(((long) chan << 32) | (event & 0xFFFFFFFFL), param);
            }
            return true;
        }
    }

    /** The notes or voices sounding on a channel (its held notes), or the last value sent of another event. */
    public static int BASS_MIDI_StreamGetEvent(int handle, int chan, int event) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canalMidi(handle);
            if (c == null) return -1;
            if (event == MIDI_EVENT_NOTES || event == MIDI_EVENT_VOICES) {
                HashSet<Integer> notas = c.notas.get(chan);
                return notas == null ? 0 : notas.size();
            }
            Integer valor = c.valoresMidi.get(((long) chan << 32) | (event & 0xFFFFFFFFL));
            if (valor == null) {
                Motor.ponError(Motor.ERROR_NOTAVAIL);
                return -1;
            }
            return valor;
        }
    }

    /** count is the number of entries, ORed with BASS_MIDI_FONT_EX. */
    public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONTEX[] fonts, int count) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canalMidi(handle);
            if (c == null) return false;
            int n = count & 0xFFFFFF;
            if (fonts == null || n > fonts.length) return Motor.falla(Motor.ERROR_ILLPARAM);
            c.fuentesMidi = Arrays.copyOf(fonts, n);
            return true;
        }
    }

    /** The filter is kept with the stream; the stand-in plays no events through it. */
    public static boolean BASS_MIDI_StreamSetFilter(int handle, boolean seta, MIDIFILTERPROC proc, Object user) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canalMidi(handle);
            if (c == null) return false;
            c.filtro = seta ? proc : null;
            c.usuarioFiltro = user;
            return true;
        }
    }

    /** file is a BASS.Asset or a path; it must start with a soundfont (RIFF sfbk) header. */
    public static int BASS_MIDI_FontInit(Object file, int flags) {
        synchronized (Motor.class) {
            byte[] cabecera;
            try (InputStream entrada = file instanceof BASS.Asset ? ((BASS.Asset) file).abre()
                    : file instanceof String ? new FileInputStream((String) file) : null) {
                if (entrada == null) return Motor.fallaHandle(Motor.ERROR_ILLTYPE);
                cabecera = Motor.leeCabecera(entrada, 12);
            } catch (IOException e) {
                return Motor.fallaHandle(Motor.ERROR_FILEOPEN);
            }
            if (!Motor.empieza(cabecera, 0, "RIFF") || !Motor.empieza(cabecera, 8, "sfbk"))
                return Motor.fallaHandle(Motor.ERROR_FILEFORM);
            int h = Motor.nuevoHandle();
            Motor.fuentes.put(h, 1f);
            Motor.ponError(0);
            return h;
        }
    }

    /** Preloading a font's samples: nothing to load here beyond checking the handle. */
    public static boolean BASS_MIDI_FontLoad(int handle, int preset, int bank) {
        synchronized (Motor.class) {
            if (!Motor.fuentes.containsKey(handle)) return Motor.falla(Motor.ERROR_HANDLE);
            Motor.ponError(0);
            return true;
        }
    }

    /** Keeps the font's volume (1 = as it is). */
    public static boolean BASS_MIDI_FontSetVolume(int handle, float volume) {
        synchronized (Motor.class) {
            if (!Motor.fuentes.containsKey(handle)) return Motor.falla(Motor.ERROR_HANDLE);
            Motor.fuentes.put(handle, volume);
            Motor.ponError(0);
            return true;
        }
    }

    public static boolean BASS_MIDI_FontFree(int handle) {
        synchronized (Motor.class) {
            if (Motor.fuentes.remove(handle) == null) return Motor.falla(Motor.ERROR_HANDLE);
            Motor.ponError(0);
            return true;
        }
    }
}
