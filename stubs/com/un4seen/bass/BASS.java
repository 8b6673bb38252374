// Stand-in for the BASS audio library (com.un4seen.bass.BASS, a native sound engine and output/recording device).
// It plays and records no sound: it keeps what its callers set and read back. A handle of 0 is a failure (the
// reason from BASS_ErrorGetCode), any other a live stream, mixer, font or encoder. Positions, lengths and the
// byte/second conversions agree; a playing channel's position follows the clock up to its length, a decoding one
// moves on as its data is read (silence, then -1 at its end). The shared state is in Motor.
package com.un4seen.bass;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BASS {

    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_BUFFER = 13;
    public static final int BASS_FX_VOLUME = 9;
    public static final int BASS_LEVEL_MONO = 1;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_POS_DECODE = 0x10000000;
    public static final int BASS_SAMPLE_MONO = 2;
    public static final int BASS_SAMPLE_FLOAT = 256;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_SYNC_POS = 0;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;
    public static final int BASS_SYNC_ONETIME = 0x80000000;

    private static final int VERSION = 0x02041100;

    /** A file inside the app's assets. */
    public static class Asset {
        final AssetManager gestor;
        final String nombre;

        public Asset(AssetManager manager, String file) {
            gestor = manager;
            nombre = file;
        }

        InputStream abre() throws IOException {
            return gestor.open(nombre);
        }
    }

    public static class BASS_INFO {
        public int freq;
    }

    public static class BASS_CHANNELINFO {
        public int ctype;
    }

    public static class BASS_FX_VOLUME_PARAM {
        public float fTarget;
        public float fTime;
    }

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DSPPROC {
        void DSPPROC(int handle, int channel, ByteBuffer buffer, int length, Object user);
    }

    public static class Utils {
        public static int LOWORD(int a) {
            return a & 0xFFFF;
        }

        public static int MAKEWORD(int a, int b) {
            return (a & 0xFF) | ((b & 0xFF) << 8);
        }

        public static int MAKELONG(int a, int b) {
            return (a & 0xFFFF) | (b << 16);
        }
    }

    // ── device ──

    public static int BASS_GetVersion() {
        return VERSION;
    }

    public static int BASS_ErrorGetCode() {
        return Motor.error();
    }

    public static boolean BASS_SetConfig(int option, int value) {
        Motor.ponError(0);
        return true;
    }

    /** device -1 is the default device and 0 no sound; the device runs at 48 kHz whatever freq asks. */
    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (Motor.class) {
            if (device < -1 || device > 1) return Motor.falla(Motor.ERROR_DEVICE);
            if (Motor.iniciado) return Motor.falla(BASS_ERROR_ALREADY);
            Motor.iniciado = true;
            Motor.arrancaReloj();
            Motor.ponError(0);
            return true;
        }
    }

    /** Frees every stream and mixer and closes the device. */
    public static boolean BASS_Free() {
        synchronized (Motor.class) {
            if (!Motor.iniciado) return Motor.falla(Motor.ERROR_INIT);
            Motor.paraReloj();
            for (Motor.Canal c : new ArrayList<>(Motor.canales.values()))
                if (!c.grabacion) Motor.libera(c);
            Motor.iniciado = false;
            Motor.ponError(0);
            return true;
        }
    }

    public static int BASS_GetDevice() {
        synchronized (Motor.class) {
            if (!Motor.iniciado) {
                Motor.ponError(Motor.ERROR_INIT);
                return -1;
            }
            Motor.ponError(0);
            return 1;
        }
    }

    public static boolean BASS_GetInfo(BASS_INFO info) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return false;
            info.freq = Motor.FRECUENCIA;
            Motor.ponError(0);
            return true;
        }
    }

    /** Starts (or resumes) the output: channels paused by BASS_Pause go on. */
    public static boolean BASS_Start() {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return false;
            Motor.arrancaReloj();
            Motor.ponError(0);
            return true;
        }
    }

    /** Stops the output and every channel playing on it. */
    public static boolean BASS_Stop() {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return false;
            Motor.paraReloj();
            for (Motor.Canal c : Motor.canales.values())
                if (!c.grabacion && !c.decodifica()) c.estado = BASS_ACTIVE_STOPPED;
            Motor.ponError(0);
            return true;
        }
    }

    /** Pauses the output: its channels keep their state and stand still until BASS_Start. */
    public static boolean BASS_Pause() {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return false;
            Motor.paraReloj();
            Motor.ponError(0);
            return true;
        }
    }

    /** 1 while the output runs, 0 once stopped or paused (or before BASS_Init). */
    public static int BASS_IsStarted() {
        synchronized (Motor.class) {
            return Motor.iniciado && Motor.relojEnMarcha() ? 1 : 0;
        }
    }

    /** Plugins add formats to the real library; the stand-in tells formats apart by their content alone. */
    public static int BASS_PluginLoad(String file, int flags) {
        synchronized (Motor.class) {
            if (file == null) return Motor.fallaHandle(Motor.ERROR_FILEOPEN);
            Motor.ponError(0);
            return Motor.nuevoHandle();
        }
    }

    // ── recording ──

    public static boolean BASS_RecordInit(int device) {
        synchronized (Motor.class) {
            if (Motor.grabacionIniciada) return Motor.falla(BASS_ERROR_ALREADY);
            Motor.grabacionIniciada = true;
            Motor.ponError(0);
            return true;
        }
    }

    /** A recording channel: it records silence for as long as it runs (by the clock), calling proc as it goes. */
    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        synchronized (Motor.class) {
            if (!Motor.grabacionIniciada) return Motor.fallaHandle(Motor.ERROR_INIT);
            Motor.Canal c = new Motor.Canal(Motor.CTYPE_RECORD, freq > 0 ? freq : Motor.FRECUENCIA,
                    chans > 0 ? chans : 2, flags & 0xFFFF);
            c.grabacion = true;
            c.grabador = proc;
            c.usuarioGrabador = user;
            // BASS_RECORD_PAUSE starts it paused
            c.estado = (flags & 0x8000) != 0 ? Motor.ACTIVE_PAUSED : BASS_ACTIVE_PLAYING;
            c.ancla = c.ahora();
            Motor.despierta();
            Motor.ponError(0);
            return c.handle;
        }
    }

    // ── streams ──

    /** The whole file (callers pass offset and length 0). WAV and MIDI files give their own length. */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return 0;
            Motor.Canal c = Motor.abreFichero(file, flags);
            if (c == null) return 0;
            Motor.ponError(0);
            return c.handle;
        }
    }

    public static int BASS_StreamCreateFile(Asset asset, long offset, long length, int flags) {
        synchronized (Motor.class) {
            if (!Motor.exigeInicio()) return 0;
            byte[] datos;
            try (InputStream entrada = asset.abre()) {
                datos = Motor.leeTodo(entrada);
            } catch (IOException e) {
                return Motor.fallaHandle(Motor.ERROR_FILEOPEN);
            }
            Motor.Canal c = Motor.abreAudio(datos, datos.length, null, flags);
            if (c == null) return 0;
            Motor.ponError(0);
            return c.handle;
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            Motor.libera(c);
            return true;
        }
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            info.ctype = c.ctype;
            return true;
        }
    }

    // ── playback ──

    /** Plays the channel and those linked to it; a channel at its end starts again from the start. */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            if (c.decodifica()) return Motor.falla(Motor.ERROR_DECODE);
            if (!c.grabacion && !Motor.relojEnMarcha()) return Motor.falla(Motor.ERROR_START);
            for (Motor.Canal g : Motor.grupo(c)) {
                if (g.decodifica()) continue;
                if (restart || g.terminado) {
                    g.frames = 0;
                    g.resto = 0;
                }
                g.terminado = false;
                g.estado = BASS_ACTIVE_PLAYING;
                g.ancla = g.ahora();
            }
            Motor.despierta();
            return true;
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            if (c.decodifica()) return Motor.falla(Motor.ERROR_DECODE);
            if (c.estado != BASS_ACTIVE_PLAYING) return Motor.falla(Motor.ERROR_NOPLAY);
            for (Motor.Canal g : Motor.grupo(c))
                if (g.estado == BASS_ACTIVE_PLAYING) g.estado = Motor.ACTIVE_PAUSED;
            return true;
        }
    }

    /** Stops the channel and those linked to it; a decoding channel gives no more data until repositioned, a
     *  recording channel is freed. */
    public static boolean BASS_ChannelStop(int handle) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            for (Motor.Canal g : Motor.grupo(c)) {
                if (g.decodifica()) g.terminado = true;
                else g.estado = BASS_ACTIVE_STOPPED;
                if (g.grabacion) Motor.libera(g);
            }
            return true;
        }
    }

    /** A decoding channel is playing until its end; a paused output shows its playing channels paused. */
    public static int BASS_ChannelIsActive(int handle) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return BASS_ACTIVE_STOPPED;
            if (c.decodifica()) return Motor.framesRestantes(c) > 0 ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STOPPED;
            if (c.estado == BASS_ACTIVE_PLAYING && !c.grabacion && !Motor.relojEnMarcha()) return Motor.ACTIVE_PAUSED;
            return c.estado;
        }
    }

    public static boolean BASS_ChannelSetLink(int handle, int chan) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null || Motor.canal(chan) == null) return false;
            if (handle == chan) return Motor.falla(BASS_ERROR_ALREADY);
            if (!c.enlaces.add(chan)) return Motor.falla(BASS_ERROR_ALREADY);
            return true;
        }
    }

    // ── position and length ──

    /** mode BASS_POS_BYTE or BASSMIDI.BASS_POS_MIDI_TICK, with BASS_POS_DECODE or not (the same here). */
    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return -1;
            int base = mode & 0xFFFF;
            if (base == BASS_POS_BYTE) return c.frames * c.bytesFrame;
            if (base == BASSMIDI.BASS_POS_MIDI_TICK && c.ppq > 0) return c.tickActual();
            Motor.ponError(Motor.ERROR_NOTAVAIL);
            return -1;
        }
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            long frames;
            int base = mode & 0xFFFF;
            if (base == BASS_POS_BYTE) frames = pos / c.bytesFrame;
            else if (base == BASSMIDI.BASS_POS_MIDI_TICK && c.ppq > 0)
                frames = pos > c.largoTicks ? -1 : Math.round(c.segundosDeTick(pos) * c.freq);
            else return Motor.falla(Motor.ERROR_NOTAVAIL);
            if (frames < 0 || c.largo >= 0 && frames > c.largo) return Motor.falla(Motor.ERROR_POSITION);
            c.frames = frames;
            c.resto = 0;
            c.terminado = false;
            c.ancla = c.ahora();
            return true;
        }
    }

    /** In bytes, or in ticks for a MIDI channel. A mixer that ends with its sources lasts as long as they do;
     *  other mixers and live streams have no length (-1). */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return -1;
            int base = mode & 0xFFFF;
            if (base == BASS_POS_BYTE) {
                long largo = c.largo;
                if (c.fuentesMezcla != null) {
                    long resto = Motor.framesRestantes(c);
                    largo = resto == Long.MAX_VALUE ? -1 : c.frames + resto;
                }
                if (largo >= 0) return largo * c.bytesFrame;
            } else if (base == BASSMIDI.BASS_POS_MIDI_TICK && c.largoTicks >= 0) {
                return c.largoTicks;
            }
            Motor.ponError(Motor.ERROR_NOTAVAIL);
            return -1;
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return -1;
            return (double) pos / ((long) c.freq * c.bytesFrame);
        }
    }

    /** Rounded down to a whole frame. */
    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return -1;
            return (long) (pos * c.freq) * c.bytesFrame;
        }
    }

    // ── data and levels ──

    /** A decoding channel gives up to length bytes of silence (from the buffer's start) and moves on by them,
     *  then -1 at its end; other channels give silence without moving. */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return -1;
            long frames = length / c.bytesFrame;
            if (c.decodifica()) {
                long quedan = Motor.framesRestantes(c);
                if (quedan == 0) {
                    Motor.ponError(Motor.ERROR_ENDED);
                    return -1;
                }
                frames = Math.min(frames, quedan);
                Motor.avanza(c, frames);
            }
            int bytes = (int) (frames * c.bytesFrame);
            for (int i = 0; i < bytes; i++) buffer.put(i, (byte) 0);
            return bytes;
        }
    }

    /** Levels of silence (0) over length seconds: a decoding channel moves on by them and gives false at its end,
     *  another channel gives false when it is not playing. */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        synchronized (Motor.class) {
            Motor.actualiza();
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            if (c.decodifica()) {
                long quedan = Motor.framesRestantes(c);
                if (quedan == 0) return Motor.falla(Motor.ERROR_ENDED);
                Motor.avanza(c, Math.min(quedan, Math.max(1, Math.round(length * c.freq))));
            } else if (c.estado != BASS_ACTIVE_PLAYING) {
                return Motor.falla(Motor.ERROR_NOPLAY);
            }
            int n = (flags & BASS_LEVEL_MONO) != 0 ? 1 : c.chans;
            for (int i = 0; i < n && i < levels.length; i++) levels[i] = 0;
            return true;
        }
    }

    /** Left level in the low word, right in the high one: silence, 0. */
    public static int BASS_ChannelGetLevel(int handle) {
        synchronized (Motor.class) {
            return Motor.canal(handle) == null ? -1 : 0;
        }
    }

    // ── attributes, effects, syncs, DSPs ──

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            c.atributos.put(attrib, value);
            return true;
        }
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return 0;
            int fx = Motor.nuevoHandle();
            c.parametrosFx.put(fx, null);
            Motor.efectos.put(fx, c);
            return fx;
        }
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            if (!c.parametrosFx.containsKey(fx)) return Motor.falla(Motor.ERROR_HANDLE);
            c.parametrosFx.remove(fx);
            Motor.efectos.remove(fx);
            return true;
        }
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.efectos.get(handle);
            if (c == null) return Motor.falla(Motor.ERROR_HANDLE);
            if (params == null) return Motor.falla(Motor.ERROR_ILLPARAM);
            c.parametrosFx.put(handle, params);
            Motor.ponError(0);
            return true;
        }
    }

    /** type BASS_SYNC_POS (param in bytes) or the end sync (2), with BASS_SYNC_MIXTIME and BASS_SYNC_ONETIME.
     *  proc is called from the stand-in's own thread when the channel gets there. */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return 0;
            if (proc == null) return Motor.fallaHandle(Motor.ERROR_ILLPARAM);
            Motor.Sync s = new Motor.Sync(type, param, proc, user);
            c.syncs.add(s);
            return s.handle;
        }
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return false;
            for (Motor.Sync s : c.syncs)
                if (s.handle == sync) {
                    c.syncs.remove(s);
                    return true;
                }
            return Motor.falla(Motor.ERROR_HANDLE);
        }
    }

    /** The DSP is kept with the channel; the stand-in makes no sound for it to process. */
    public static int BASS_ChannelSetDSP(int handle, DSPPROC proc, Object user, int priority) {
        synchronized (Motor.class) {
            Motor.Canal c = Motor.canal(handle);
            if (c == null) return 0;
            if (proc == null) return Motor.fallaHandle(Motor.ERROR_ILLPARAM);
            int dsp = Motor.nuevoHandle();
            c.dsps.put(dsp, new Object[]{proc, user});
            return dsp;
        }
    }
}
