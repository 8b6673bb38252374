// Part of the stand-in for the BASS audio library (com.un4seen.bass): the state the BASS, BASSMIDI, BASSmix and BASSenc
// stand-ins share. Channels play no sound: a playing channel's position follows the clock up to its length, a decoding
// channel moves on as its data is pulled, and a mixer moves its sources with it. A thread moves playing channels on and
// calls the syncs they pass; encoders write a WAV file (16-bit, 48 kHz, stereo) of the silence they are fed.
package com.un4seen.bass;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.meta.Tempo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class Motor {

    private Motor() {
    }

    /** Rate of the output device and of the WAV files the encoders write. */
    static final int FRECUENCIA = 48000;

    // error codes of the real library
    static final int ERROR_FILEOPEN = 2, ERROR_HANDLE = 5, ERROR_POSITION = 7, ERROR_INIT = 8, ERROR_START = 9,
            ERROR_ILLTYPE = 19, ERROR_ILLPARAM = 20, ERROR_DEVICE = 23, ERROR_NOPLAY = 24, ERROR_CREATE = 33,
            ERROR_NOTAVAIL = 37, ERROR_DECODE = 38, ERROR_FILEFORM = 41, ERROR_ENDED = 45;
    static final int ACTIVE_PAUSED = 3;
    static final int SAMPLE_LOOP = 4;
    static final int MIXER_END = 0x10000, MIXER_CHAN_PAUSE = 0x20000;
    static final int SYNC_END = 2;
    static final int CTYPE_RECORD = 2, CTYPE_OGG = 0x10002, CTYPE_MP3 = 0x10005, CTYPE_AM = 0x10009,
            CTYPE_MIXER = 0x10800, CTYPE_FLAC = 0x10900, CTYPE_MIDI = 0x10d00, CTYPE_WAV = 0x40000;
    // compressed files the stand-in cannot decode get their length from their size at 128 kbit/s
    private static final int BYTES_POR_SEGUNDO_COMPRIMIDO = 16000;

    private static final ThreadLocal<Integer> error = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    static final HashMap<Integer, Canal> canales = new HashMap<>();
    // soundfont handles and their volumes
    static final HashMap<Integer, Float> fuentes = new HashMap<>();
    static final HashMap<Integer, Canal> efectos = new HashMap<>();
    static final HashMap<Integer, Codificador> codificadores = new HashMap<>();
    // callbacks (syncs, recording) waiting for the thread, which calls them outside the lock
    private static final ArrayDeque<Runnable> pendientes = new ArrayDeque<>();
    private static int siguienteHandle = 1;
    static boolean iniciado, grabacionIniciada;
    // output clock: nanoseconds it has run, and since when it runs (-1 stopped or paused)
    private static long relojAcumulado;
    private static long relojDesde = -1;
    private static Thread hilo;

    static int nuevoHandle() {
        return siguienteHandle++;
    }

    static int error() {
        return error.get();
    }

    static void ponError(int codigo) {
        error.set(codigo);
    }

    static boolean falla(int codigo) {
        error.set(codigo);
        return false;
    }

    static Canal fallaCanal(int codigo) {
        error.set(codigo);
        return null;
    }

    static int fallaHandle(int codigo) {
        error.set(codigo);
        return 0;
    }

    /** The live channel of a handle, or null with BASS_ERROR_HANDLE. */
    static Canal canal(int handle) {
        Canal c = canales.get(handle);
        error.set(c == null ? ERROR_HANDLE : 0);
        return c;
    }

    static Canal canalMidi(int handle) {
        Canal c = canal(handle);
        if (c != null && c.ppq < 0) {
            error.set(ERROR_ILLTYPE);
            return null;
        }
        return c;
    }

    static Canal mezclador(int handle) {
        Canal c = canal(handle);
        if (c != null && c.fuentesMezcla == null) {
            error.set(ERROR_HANDLE);
            return null;
        }
        return c;
    }

    // ── output clock ──

    static long relojSalida() {
        return relojDesde >= 0 ? relojAcumulado + System.nanoTime() - relojDesde : relojAcumulado;
    }

    static boolean relojEnMarcha() {
        return relojDesde >= 0;
    }

    static void arrancaReloj() {
        if (relojDesde < 0) relojDesde = System.nanoTime();
        despierta();
    }

    static void paraReloj() {
        actualiza();
        relojAcumulado = relojSalida();
        relojDesde = -1;
    }

    // ── channels ──

    static final class Canal {
        final int handle, ctype, freq, chans, flags, bytesFrame;
        long largo = -1;            // frames, -1 with no end
        long frames;                // position
        double resto;               // fraction of a frame past the position
        boolean terminado;          // reached its end (or a decoding channel was stopped)
        int estado = BASS.BASS_ACTIVE_STOPPED;
        long ancla;                 // clock reading the position was last moved to
        // MIDI: ticks per quarter (-1 not MIDI, 0 no ticks), tempo map, length in ticks and live state
        int ppq = -1;
        long largoTicks = -1;
        long[] ticksTempo = {0};
        double[] segTempo = {0};
        int[] mpqnTempo = {500000};
        HashMap<Integer, HashSet<Integer>> notas;
        HashMap<Long, Integer> valoresMidi;
        BASSMIDI.BASS_MIDI_FONTEX[] fuentesMidi;
        BASSMIDI.MIDIFILTERPROC filtro;
        Object usuarioFiltro;
        // mixer: its sources; source: its mixer, flags, delay and length left in seconds
        ArrayList<Canal> fuentesMezcla;
        Canal mezclador;
        int flagsMezcla;
        double retraso, limite = Double.POSITIVE_INFINITY;
        // recording
        boolean grabacion;
        BASS.RECORDPROC grabador;
        Object usuarioGrabador;
        final ArrayList<Sync> syncs = new ArrayList<>();
        final HashMap<Integer, Object[]> dsps = new HashMap<>();
        final HashMap<Integer, Object> parametrosFx = new HashMap<>();
        final HashSet<Integer> enlaces = new HashSet<>();
        final HashMap<Integer, Float> atributos = new HashMap<>();
        final ArrayList<Codificador> codificadores = new ArrayList<>();

        Canal(int ctype, int freq, int chans, int flags) {
            handle = nuevoHandle();
            this.ctype = ctype;
            this.freq = freq;
            this.chans = chans;
            this.flags = flags;
            bytesFrame = chans * ((flags & BASS.BASS_SAMPLE_FLOAT) != 0 ? 4 : 2);
            canales.put(handle, this);
        }

        boolean decodifica() {
            return (flags & BASS.BASS_STREAM_DECODE) != 0;
        }

        boolean enBucle() {
            return (flags & SAMPLE_LOOP) != 0 && largo > 0;
        }

        long ahora() {
            return grabacion ? System.nanoTime() : relojSalida();
        }

        /** Tempo map from tick to microseconds per quarter; the length in ticks gives the length in frames. */
        void ponTempos(int ppq, TreeMap<Long, Integer> tempos, long ticks) {
            this.ppq = ppq;
            if (!tempos.containsKey(0L)) tempos.put(0L, 500000);
            int n = tempos.size(), i = 0;
            ticksTempo = new long[n];
            segTempo = new double[n];
            mpqnTempo = new int[n];
            for (Map.Entry<Long, Integer> t : tempos.entrySet()) {
                ticksTempo[i] = t.getKey();
                mpqnTempo[i] = t.getValue();
                if (i > 0) segTempo[i] = segundosDeTick(ticksTempo[i], i - 1);
                i++;
            }
            largoTicks = ticks;
            largo = (long) Math.ceil(segundosDeTick(ticks) * freq);
        }

        double segundosDeTick(long tick) {
            int i = ticksTempo.length - 1;
            while (i > 0 && ticksTempo[i] > tick) i--;
            return segundosDeTick(tick, i);
        }

        private double segundosDeTick(long tick, int i) {
            return segTempo[i] + (tick - ticksTempo[i]) * (double) mpqnTempo[i] / 1e6 / ppq;
        }

        long tickActual() {
            double s = (frames + resto) / freq;
            int i = segTempo.length - 1;
            while (i > 0 && segTempo[i] > s) i--;
            return (long) Math.floor(ticksTempo[i] + (s - segTempo[i]) * 1e6 * ppq / mpqnTempo[i] + 1e-6);
        }
    }

    static final class Sync {
        final int handle, tipo;
        final boolean unaVez;
        final long param;
        final BASS.SYNCPROC proc;
        final Object usuario;

        Sync(int tipo, long param, BASS.SYNCPROC proc, Object usuario) {
            handle = nuevoHandle();
            // the top bits are the MIXTIME and ONETIME flags
            this.tipo = tipo & 0x00FFFFFF;
            unaVez = (tipo & BASS.BASS_SYNC_ONETIME) != 0;
            this.param = param;
            this.proc = proc;
            this.usuario = usuario;
        }
    }

    /** Creating a channel needs BASS_Init, as in the real library. */
    static boolean exigeInicio() {
        return iniciado || falla(ERROR_INIT);
    }

    static int canalesDe(int flags, int chans) {
        return (flags & BASS.BASS_SAMPLE_MONO) != 0 ? 1 : chans;
    }

    /** A channel for the contents of a file: cabecera holds its first bytes (or all of them), tamano its size. */
    static Canal abreAudio(byte[] d, long tamano, File fichero, int flags) {
        if (empieza(d, 0, "RIFF") && empieza(d, 8, "WAVE")) return abreWav(d, tamano, flags);
        if (empieza(d, 0, "MThd")) {
            if (fichero == null) return fallaCanal(ERROR_FILEFORM);
            return abreMidi(fichero, flags);
        }
        int ctype;
        if (empieza(d, 0, "ID3") || d.length > 1 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0) ctype = CTYPE_MP3;
        else if (empieza(d, 0, "OggS")) ctype = CTYPE_OGG;
        else if (empieza(d, 0, "fLaC")) ctype = CTYPE_FLAC;
        else if (empieza(d, 4, "ftyp")) ctype = CTYPE_AM;   // MP4/M4A, which Android's codecs decode
        else return fallaCanal(ERROR_FILEFORM);
        Canal c = new Canal(ctype, FRECUENCIA, canalesDe(flags, 2), flags);
        c.largo = tamano * FRECUENCIA / BYTES_POR_SEGUNDO_COMPRIMIDO;
        return c;
    }

    /** WAV: format and length from the fmt and data chunks. */
    private static Canal abreWav(byte[] d, long tamano, int flags) {
        int formato = 0, chans = 0, rate = 0, bits = 0;
        long datos = -1;
        int p = 12;
        while (p + 8 <= d.length) {
            long largo = entero(d, p + 4, 4);
            p += 8;
            if (empieza(d, p - 8, "fmt ") && p + 16 <= d.length) {
                formato = (int) entero(d, p, 2);
                chans = (int) entero(d, p + 2, 2);
                rate = (int) entero(d, p + 4, 4);
                bits = (int) entero(d, p + 14, 2);
            } else if (empieza(d, p - 8, "data")) {
                // a file whose writer never set the size holds data up to its end
                datos = largo == 0 || largo > tamano - p ? tamano - p : largo;
                break;
            }
            p += largo + (largo & 1);
        }
        if (chans <= 0 || rate <= 0 || bits <= 0 || datos < 0) return fallaCanal(ERROR_FILEFORM);
        int ctype = (formato == 1 || formato == 3 ? 0x50000 : CTYPE_WAV) | formato;
        Canal c = new Canal(ctype, rate, canalesDe(flags, chans), flags);
        c.largo = datos / ((long) chans * ((bits + 7) / 8));
        return c;
    }

    /** MIDI file: its length from its own tempo map and ticks. */
    static Canal abreMidi(File fichero, int flags) {
        MidiFile mf;
        try {
            mf = new MidiFile(fichero);
        } catch (IOException e) {
            return fallaCanal(ERROR_FILEFORM);
        }
        int ppq = mf.getResolution();
        if (ppq <= 0 || (ppq & 0x8000) != 0) return fallaCanal(ERROR_FILEFORM);
        TreeMap<Long, Integer> tempos = new TreeMap<>();
        long fin = 0;
        for (MidiTrack pista : mf.getTracks()) {
            for (MidiEvent e : pista.getEvents())
                if (e instanceof Tempo) tempos.put(e.getTick(), ((Tempo) e).getMpqn());
            fin = Math.max(fin, pista.getLengthInTicks() + pista.getEndOfTrackDelta());
        }
        Canal c = nuevoCanalMidi(flags);
        c.ponTempos(ppq, tempos, fin);
        return c;
    }

    static Canal nuevoCanalMidi(int flags) {
        Canal c = new Canal(CTYPE_MIDI, FRECUENCIA, canalesDe(flags, 2), flags);
        c.ppq = 0;
        c.notas = new HashMap<>();
        c.valoresMidi = new HashMap<>();
        return c;
    }

    static byte[] leeTodo(InputStream entrada) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] trozo = new byte[8192];
        for (int k; (k = entrada.read(trozo)) > 0; ) b.write(trozo, 0, k);
        return b.toByteArray();
    }

    static byte[] leeCabecera(InputStream entrada, int maximo) throws IOException {
        byte[] b = new byte[maximo];
        int n = 0, k;
        while (n < maximo && (k = entrada.read(b, n, maximo - n)) > 0) n += k;
        return Arrays.copyOf(b, n);
    }

    static Canal abreFichero(String ruta, int flags) {
        File f = new File(ruta);
        byte[] cabecera;
        try (InputStream entrada = new FileInputStream(f)) {
            cabecera = leeCabecera(entrada, 65536);
        } catch (IOException e) {
            return fallaCanal(ERROR_FILEOPEN);
        }
        return abreAudio(cabecera, f.length(), f, flags);
    }

    static boolean empieza(byte[] d, int p, String texto) {
        if (p + texto.length() > d.length) return false;
        return new String(d, p, texto.length(), StandardCharsets.ISO_8859_1).equals(texto);
    }

    private static long entero(byte[] d, int p, int bytes) {
        long v = 0;
        for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | (d[p + i] & 0xFF);
        return v;
    }

    /** Frees a channel: out of its mixer, its sources let go, its encoders finished, its effects gone. */
    static void libera(Canal c) {
        if (c.mezclador != null) c.mezclador.fuentesMezcla.remove(c);
        if (c.fuentesMezcla != null)
            for (Canal s : c.fuentesMezcla) s.mezclador = null;
        for (Codificador cod : new ArrayList<>(c.codificadores)) cod.cierra();
        for (Integer fx : c.parametrosFx.keySet()) efectos.remove(fx);
        canales.remove(c.handle);
        for (Canal otro : canales.values()) otro.enlaces.remove(c.handle);
    }

    /** The channel and those linked to it, one after another. */
    static ArrayList<Canal> grupo(Canal c) {
        ArrayList<Canal> g = new ArrayList<>();
        g.add(c);
        for (int i = 0; i < g.size(); i++)
            for (int h : g.get(i).enlaces) {
                Canal e = canales.get(h);
                if (e != null && !g.contains(e)) g.add(e);
            }
        return g;
    }

    // ── moving channels on ──

    /** Moves every playing channel on to the clock's reading. */
    static void actualiza() {
        for (Canal c : new ArrayList<>(canales.values())) {
            if (c.decodifica() || c.estado != BASS.BASS_ACTIVE_PLAYING) continue;
            long ahora = c.ahora();
            if (ahora <= c.ancla) continue;
            double f = (ahora - c.ancla) * (double) c.freq / 1e9 + c.resto;
            c.ancla = ahora;
            long n = (long) f;
            c.resto = f - n;
            avanza(c, n);
        }
        despierta();
    }

    /** Frames left before the channel ends; Long.MAX_VALUE if it does not end. */
    static long framesRestantes(Canal c) {
        if (c.terminado) return 0;
        if (c.fuentesMezcla != null) {
            if ((c.flags & MIXER_END) == 0) return Long.MAX_VALUE;
            // a mixer that ends with its sources lasts as long as the longest one still going
            double max = 0;
            for (Canal s : c.fuentesMezcla)
                if ((s.flagsMezcla & MIXER_CHAN_PAUSE) == 0 && !s.terminado)
                    max = Math.max(max, s.retraso + Math.min(s.limite, segundosRestantes(s)));
            return Double.isInfinite(max) ? Long.MAX_VALUE : (long) Math.ceil(max * c.freq - 1e-6);
        }
        if (c.largo < 0 || c.enBucle()) return Long.MAX_VALUE;
        return Math.max(0, c.largo - c.frames);
    }

    private static double segundosRestantes(Canal c) {
        long f = framesRestantes(c);
        return f == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : Math.max(0, f - c.resto) / c.freq;
    }

    /** Moves a channel n frames on, with its mixer sources, its syncs and its encoders. */
    static void avanza(Canal c, long n) {
        if (n < 0) return;
        if (c.fuentesMezcla != null) {
            n = Math.min(n, framesRestantes(c));
            double segundos = (double) n / c.freq;
            for (Canal s : new ArrayList<>(c.fuentesMezcla)) avanzaFuente(s, segundos);
            tramo(c, n, false);
            if ((c.flags & MIXER_END) != 0 && !c.terminado && framesRestantes(c) == 0) termina(c);
            return;
        }
        if (c.largo < 0) {
            tramo(c, n, false);
            return;
        }
        while (n > 0 && !c.terminado) {
            long paso = Math.min(n, c.largo - c.frames);
            boolean alFinal = c.frames + paso >= c.largo;
            tramo(c, paso, alFinal);
            n -= paso;
            if (alFinal) {
                if (c.enBucle()) {
                    disparaSyncs(c, SYNC_END, 0, 0, false);
                    c.frames = 0;
                } else {
                    termina(c);
                }
            }
        }
    }

    private static void avanzaFuente(Canal s, double segundos) {
        if ((s.flagsMezcla & MIXER_CHAN_PAUSE) != 0 || s.terminado) return;
        if (s.retraso > 0) {
            double r = Math.min(s.retraso, segundos);
            s.retraso -= r;
            segundos -= r;
        }
        segundos = Math.min(segundos, s.limite);
        s.limite -= segundos;
        double f = segundos * s.freq + s.resto;
        long n = (long) f;
        s.resto = f - n;
        avanza(s, n);
        if (s.limite <= 0 && !s.terminado) termina(s);
    }

    /** n frames of the channel pass: the position syncs on the way fire and the encoders get them. */
    private static void tramo(Canal c, long n, boolean alFinal) {
        disparaSyncs(c, BASS.BASS_SYNC_POS, c.frames, c.frames + n, alFinal);
        c.frames += n;
        for (Codificador cod : new ArrayList<>(c.codificadores)) cod.silencio(n, c.freq);
        if (c.grabador != null && n > 0) {
            final BASS.RECORDPROC proc = c.grabador;
            final Object usuario = c.usuarioGrabador;
            final int handle = c.handle, bytes = (int) (n * c.bytesFrame);
            pendientes.add(() -> {
                if (!proc.RECORDPROC(handle, ByteBuffer.allocateDirect(bytes), bytes, usuario))
                    BASS.BASS_ChannelStop(handle);
            });
        }
    }

    private static void termina(Canal c) {
        c.terminado = true;
        if (!c.decodifica()) c.estado = BASS.BASS_ACTIVE_STOPPED;
        disparaSyncs(c, SYNC_END, 0, 0, false);
    }

    /** Queues the syncs of a type met between frames desde and hasta (hasta itself only at the end). */
    private static void disparaSyncs(Canal c, int tipo, long desde, long hasta, boolean alFinal) {
        for (Iterator<Sync> it = c.syncs.iterator(); it.hasNext(); ) {
            final Sync s = it.next();
            if (s.tipo != tipo) continue;
            if (tipo == BASS.BASS_SYNC_POS) {
                long p = s.param / c.bytesFrame;
                if (p < desde || p > hasta || p == hasta && !alFinal) continue;
            }
            if (s.unaVez) it.remove();
            final int canal = c.handle;
            pendientes.add(() -> s.proc.SYNCPROC(s.handle, canal, 0, s.usuario));
        }
    }

    private static boolean haySonando() {
        for (Canal c : canales.values())
            if (!c.decodifica() && c.estado == BASS.BASS_ACTIVE_PLAYING && (c.grabacion || relojDesde >= 0))
                return true;
        return false;
    }

    /** Starts the thread if a channel plays or a callback waits and it is not running. */
    static void despierta() {
        if (hilo != null || pendientes.isEmpty() && !haySonando()) return;
        hilo = new Thread(Motor::bucle, "BASS stand-in");
        hilo.setDaemon(true);
        hilo.start();
    }

    private static void bucle() {
        try {
            while (true) {
                ArrayList<Runnable> llamadas;
                synchronized (Motor.class) {
                    actualiza();
                    llamadas = new ArrayList<>(pendientes);
                    pendientes.clear();
                    if (llamadas.isEmpty() && !haySonando()) return;
                }
                for (Runnable r : llamadas) r.run();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (Motor.class) {
                hilo = null;
                despierta();
            }
        }
    }

    // ── encoders ──

    static int nuevoCodificador(int handle, String ruta) {
        actualiza();
        Canal c = canal(handle);
        if (c == null) return 0;
        if (ruta == null) return fallaHandle(ERROR_ILLPARAM);
        try {
            Codificador cod = new Codificador(c, ruta);
            return cod.handle;
        } catch (IOException e) {
            return fallaHandle(ERROR_CREATE);
        }
    }

    /** Stops an encoder, or all the encoders of a channel; the file is complete on return. */
    static boolean paraCodificadores(int handle) {
        actualiza();
        Codificador cod = codificadores.get(handle);
        Canal c = canales.get(handle);
        if (cod != null) {
            cod.cierra();
            return true;
        }
        if (c == null || c.codificadores.isEmpty()) return falla(ERROR_HANDLE);
        for (Codificador otro : new ArrayList<>(c.codificadores)) otro.cierra();
        ponError(0);
        return true;
    }

    static final class Codificador {
        private static final byte[] CEROS = new byte[8192];
        final int handle;
        private final Canal canal;
        private final String ruta;
        private OutputStream salida;
        private long bytes;
        private double resto;

        Codificador(Canal canal, String ruta) throws IOException {
            this.canal = canal;
            this.ruta = ruta;
            salida = new BufferedOutputStream(new FileOutputStream(ruta));
            salida.write(cabeceraWav(0));
            handle = nuevoHandle();
            canal.codificadores.add(this);
            codificadores.put(handle, this);
        }

        /** n frames of silence at the channel's rate, as 48 kHz stereo 16-bit frames. */
        void silencio(long n, int freq) {
            double f = n * (double) FRECUENCIA / freq + resto;
            long m = (long) f;
            resto = f - m;
            try {
                for (long b = m * 4; b > 0; b -= CEROS.length) salida.write(CEROS, 0, (int) Math.min(b, CEROS.length));
                bytes += m * 4;
            } catch (IOException e) {
                cierra();
            }
        }

        /** Writes the sizes into the header and closes the file. */
        void cierra() {
            canal.codificadores.remove(this);
            codificadores.remove(handle);
            try {
                salida.close();
                try (RandomAccessFile f = new RandomAccessFile(ruta, "rw")) {
                    f.write(cabeceraWav(bytes));
                }
            } catch (IOException ignored) {
                // the file could not be written; nothing more to do with it
            }
        }

        private static byte[] cabeceraWav(long datos) {
            ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt((int) (36 + datos));
            b.put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16);
            b.putShort((short) 1).putShort((short) 2).putInt(FRECUENCIA).putInt(FRECUENCIA * 4);
            b.putShort((short) 4).putShort((short) 16);
            b.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt((int) datos);
            return b.array();
        }
    }
}
