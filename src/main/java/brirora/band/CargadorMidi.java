/*
 * Builds a BASSMIDI stream from a MIDI file, either by translating the parsed tracks into an
 * in-memory event list or by passing the path to BASS_MIDI_StreamCreateFile. crea is the entry
 * point: when asked to use events it calls cargaPorEventos, catching any Throwable, and falls back
 * to the file loader whenever that returns 0. cargaPorEventos gives each track its own contiguous
 * block of stream channels, converts events through aEventoBassFiltrado and aEventoBass, adds
 * per-track mix events supplied by a Mezcla, and stores each track's channel range in cachePistas
 * under the stream handle. aplicaEnVivo later reads those ranges to change the mix of a playing
 * stream, and the static informe and porEventos fields describe the last load.
 */
package brirora.band;

import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelAftertouch;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteAftertouch;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Crea el stream de BASSMIDI a partir de un fichero MIDI: traduce sus eventos a una
 * secuencia en memoria, con canales propios para cada pista, y si no puede cae a
 * {@code BASS_MIDI_StreamCreateFile}.
 */
public final class CargadorMidi {

    /** Máximo de canales que se reparten entre las pistas. */
    public static final int MAX_CANALES = 128;

    /**
     * True only when the last crea call produced its stream by event translation; volatile so a
     * reader on another thread sees the latest load.
     */
    private static volatile boolean porEventos;

    /**
     * Text describing the last load: the failure reason, or the statistics of a successful
     * translation; each load overwrites it.
     */
    private static volatile String informe = "";

    /** Eventos BASS de cada tipo de mezcla (0..2). */
    static final int[] tiposEfectoMezcla = { 13, 23, 24 };

    /** Controladores MIDI de cada tipo de mezcla; se descartan si la mezcla fija un valor. */
    static final int[] controlesEfecto = { 10, 91, 93 };

    /** Evento BASS para un controlador MIDI, o -1 si no se traduce. */
    private static int tipoEventoControl(int control) {
        // Controllers 10, 91 and 93 map to the three codes of tiposEfectoMezcla in the same order
        // as controlesEfecto, so one mix index addresses both arrays; 68 is absent because
        // aEventoBass handles it before calling here.
        switch (control) {
            case 0: return 10;
            case 1: return 11;
            case 5: return 20;
            case 7: return 12;
            case 10: return 13;
            case 11: return 14;
            case 32: return 70;
            case 64: return 15;
            case 65: return 19;
            case 66: return 76;
            case 67: return 60;
            case 71: return 26;
            case 72: return 27;
            case 73: return 28;
            case 74: return 25;
            case 75: return 29;
            case 84: return 21;
            case 91: return 23;
            case 93: return 24;
            case 120: return 16;
            case 121: return 17;
            case 123: return 18;
            default: return -1;
        }
    }

    /**
     * Sends one mix value to every stream channel of a track; canal counts tracks from the second
     * file track, hence pista = canal + 1. Example: matriz[3] = {5, 2}, canal 2, effect 1 sends
     * code 23 to stream channels 5 and 6.
     */
    public static void aplicaEnVivo(
            int out, int canal, int effect, int valor) {
        int[][] matriz;
        // cachePistas is also written by cargaPorEventos, so reads and writes share this lock.
        synchronized (cachePistas) {
            matriz = cachePistas.get(out);
        }
        int pista = canal + 1;

        // Does nothing for handle 0, for a stream loaded from file or evicted from the cache, or
        // for an out-of-range track or mix index.
        if (out == 0 || matriz == null || pista < 1
                || pista >= matriz.length
                || effect < 0 || effect >= tiposEfectoMezcla.length)
            return;
        // A negative valor restores the mix default; values above 127 are clamped.
        int v = valor < 0
                ? Pista.MEZCLA_DEFECTO[effect] : Math.min(127, valor);
        int inicio = matriz[pista][0];
        int fin = inicio + matriz[pista][1];

        for (int i = inicio; i < fin; i++)
            BASSMIDI.BASS_MIDI_StreamEvent(
                    out, i, tiposEfectoMezcla[effect], v);
    }

    /** Rango de canales {primero, cuántos} de cada pista, por stream; guarda los 8 últimos. */
    private static final LinkedHashMap<Integer, int[][]> cachePistas
            = new LinkedHashMap<Integer, int[][]>() {
        // Runs after each put and drops the oldest inserted stream once more than 8 are held, so
        // aplicaEnVivo ignores older streams.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, int[][]> eldest) {
            return size() > 8;
        }
    };

    /**
     * Supplies the mix value for a track (cuerda is the file track index minus one) and a mix
     * index; a negative result fixes nothing, keeping the default and the file's own controllers.
     */
    public interface Mezcla {
        int valor(int cuerda, int effect);
    }

    /**
     * Returns the stream handle or 0, and in both cases leaves the reason or statistics in
     * informe.
     */
    private static int cargaPorEventos(String path, int flags, Mezcla mezcla) {
        File f = new File(path);
        if (!f.exists()) {
            informe = "no existe " + path;
            return 0;
        }

        long t0 = System.currentTimeMillis();
        MidiFile mf;
        try {
            mf = new MidiFile(f);
        } catch (Exception e) {
            informe = "el parser no lo lee: " + e;
            return 0;
        }
        int ppqn = mf.getResolution();
        if (ppqn <= 0) {
            informe = "ppqn " + ppqn;
            return 0;
        }
        // A set top bit in the header division field means SMPTE timing, which a tick-per-quarter
        // event list cannot express.
        if ((ppqn & 0x8000) != 0) {
            informe = "division de tiempo SMPTE";
            return 0;
        }
        long t1 = System.currentTimeMillis();

        List<MidiTrack> tracks = mf.getTracks();

        ArrayList<BASSMIDI.BASS_MIDI_EVENT> lista
                = new ArrayList<BASSMIDI.BASS_MIDI_EVENT>();
        StringBuilder ficha = new StringBuilder();
        int[][] rangos = new int[tracks.size()][];

        long fin = 0;
        int canalBase = 0;
        int descartados = 0;

        for (int n = 0; n < tracks.size(); n++) {
            TreeSet<MidiEvent> events = tracks.get(n).getEvents();

            // Cada canal de la pista recibe un canal propio del stream.
            HashMap<Integer, Integer> local = new HashMap<Integer, Integer>();
            // Channels are numbered in order of first appearance: a track using channels 3 then 9
            // gets local 0 and 1, which become stream channels 4 and 5 when canalBase is 4.
            for (MidiEvent e : events) {
                if (e instanceof ChannelEvent) {
                    int c = ((ChannelEvent) e).getChannel();
                    if (!local.containsKey(c))
                        local.put(c, local.size());
                }
            }
            int canales = local.size();
            // The limit is cumulative over tracks; exceeding it fails the whole translation, so
            // crea falls back to the file loader.
            if (canalBase + canales > MAX_CANALES) {
                informe = "mas de " + MAX_CANALES + " canales (pista " + n + ")";
                return 0;
            }

            boolean filtraCromatico = tieneInstrumentoMelodico(events);

            // Recorded for every track, including the first, so aplicaEnVivo can index by file
            // track.
            rangos[n] = new int[] { canalBase, canales };

            // -1: la mezcla no fija valor para ese tipo.
            int[] mezclaLocal = { -1, -1, -1 };
            // The first track gets no mix events; every other track gets one event per mix type
            // and channel at tick 0, from the Mezcla or from Pista.MEZCLA_DEFECTO.
            if (n > 0) {
                for (int tipo = 0; tipo < tiposEfectoMezcla.length; tipo++) {
                    if (mezcla != null)
                        mezclaLocal[tipo] = Math.min(127,
                                mezcla.valor(n - 1, tipo));
                    for (int c = canalBase; c < canalBase + canales; c++) {
                        int v2 = mezclaLocal[tipo];
                        if (v2 < 0) v2 = Pista.MEZCLA_DEFECTO[tipo];
                        lista.add(nuevoEvento(
                                tiposEfectoMezcla[tipo], v2, c, 0));
                    }
                }
            }

            long ultimo = 0;
            for (MidiEvent e : events) {
                // Controllers 10, 91 and 93 are dropped only where the Mezcla fixed that type, so
                // the file cannot override the fixed value.
                if (e instanceof Controller
                        && esControlDescartado((Controller) e,
                                mezclaLocal)) {
                    continue;
                }
                BASSMIDI.BASS_MIDI_EVENT ev = aEventoBassFiltrado(e, filtraCromatico);
                // Null means an untranslated event, such as a meta event other than tempo or an
                // unmapped controller; these are only counted.
                if (ev == null) {
                    descartados++;
                    continue;
                }
                // Events that are not channel events, such as tempo, go to channel 0.
                ev.chan = e instanceof ChannelEvent
                        ? local.get(((ChannelEvent) e).getChannel()) + canalBase
                        : 0;
                ev.tick = (int) e.getTick();
                lista.add(ev);
                ultimo = e.getTick();
            }
            // Fin de pista.
            long largo = Math.max(ultimo, tracks.get(n).getLengthInTicks()
                    + tracks.get(n).getEndOfTrackDelta());
            lista.add(nuevoEvento(65539, 0, 0, largo));
            // Adds e.g. "2:3-4 " for track 2 using stream channels 3 and 4, or "2:3 " for a single
            // channel; the first track is left out.
            if (n > 0)
                ficha.append(n).append(':').append(canalBase)
                     .append(canales > 1 ? "-" + (canalBase + canales - 1) : "")
                     .append(' ');
            fin = Math.max(fin, largo);
            canalBase += canales;
        }
        // Fin de la secuencia.
        lista.add(nuevoEvento(0, 0, 0, fin));
        long t2 = System.currentTimeMillis();

        // The list holds each track's events appended one track after another, with mix and end
        // markers among them.
        int out = BASSMIDI.BASS_MIDI_StreamCreateEvents(
                lista.toArray(new BASSMIDI.BASS_MIDI_EVENT[0]), ppqn, flags, 0);
        // On failure informe gathers the error code, event count, distinct event codes and BASS
        // state, and is reported as a non-fatal error.
        if (out == 0) {
            int error = BASS.BASS_ErrorGetCode();
            TreeSet<Integer> tipos = new TreeSet<Integer>();
            for (BASSMIDI.BASS_MIDI_EVENT e : lista) tipos.add(e.event);
            informe = "StreamCreateEvents error " + error
                    + " con " + lista.size() + " eventos, tipos " + tipos
                    + ", IsStarted=" + BASS.BASS_IsStarted()
                    + ", dispositivo=" + BASS.BASS_GetDevice()
                    + ", hilo=" + Thread.currentThread().getName();
            ClaseUtilidad.reportaNoFatal(
                    "cargador MIDI: BASS rechaza la secuencia de "
                            + new File(path).getName(),
                    new IllegalStateException(informe));
            return 0;
        }

        // Canal 9 de cada bloque de 16: percusión.
        for (int c = 9; c < Math.max(16, canalBase); c += 16)
            BASSMIDI.BASS_MIDI_StreamEvent(
                    out, c, 65542, 0);

        // Ranges are cached only for a handle that was actually created.
        synchronized (cachePistas) { cachePistas.put(out, rangos); }

        // crea appends the total time to this text after a successful load.
        informe = tracks.size() + " pistas, " + canalBase + " canales, "
                + lista.size() + " eventos"
                + (descartados > 0 ? ", " + descartados + " descartados" : "")
                + ", reparto " + ficha.toString().trim()
                + ", leer " + (t1 - t0) + " ms"
                + ", traducir " + (t2 - t1) + " ms"
                + ", crear " + (System.currentTimeMillis() - t2) + " ms";
        return out;
    }

    /** ¿El primer ProgramChange de la pista es de un instrumento de tipo 0? */
    static boolean tieneInstrumentoMelodico(Iterable<MidiEvent> events) {
        // Only the first ProgramChange decides; a track without one, or with a preset unknown to
        // the catalogue, gives false.
        for (MidiEvent e : events) {
            if (!(e instanceof ProgramChange)) continue;
            CatalogoInstrumentos.Instrumento ins
                    = CatalogoInstrumentos.porPreset(
                            ((ProgramChange) e).getProgramNumber());
            return ins != null && ins.tipo == 0;
        }
        return false;
    }

    /**
     * Same as the four-argument crea with no Mezcla, so every track gets the default mix values.
     */
    public static int crea(String path, int flags, boolean porEventos) {
        return crea(path, flags, porEventos, null);
    }

    /**
     * Channel and tick are placeholders when called from aEventoBass; cargaPorEventos fills them
     * in afterwards. The tick is truncated to int.
     */
    private static BASSMIDI.BASS_MIDI_EVENT nuevoEvento(int e, int p, int c, long tick) {
        BASSMIDI.BASS_MIDI_EVENT ev = new BASSMIDI.BASS_MIDI_EVENT();
        ev.event = e;
        ev.param = p;
        ev.chan = c;
        ev.tick = (int) tick;
        return ev;
    }

    /**
     * Index i of controlesEfecto matches index i of mezcla: CC 91 with mezcla {-1, 40, -1} returns
     * true.
     */
    static boolean esControlDescartado(Controller ctl, int[] mezcla) {
        for (int i = 0; i < controlesEfecto.length; i++)
            if (ctl.getControllerType() == controlesEfecto[i])
                return mezcla[i] >= 0;
        return false;
    }

    /**
     * Returns events with channel and tick 0 for the caller to set, or null for anything not
     * handled.
     */
    private static BASSMIDI.BASS_MIDI_EVENT aEventoBass(MidiEvent ev) {
        if (ev instanceof NoteOn) {
            NoteOn n = (NoteOn) ev;
            // Note in the low 7 bits, velocity in bits 8 to 14: note 60 at velocity 100 gives 60 |
            // 25600 = 25660.
            int eventParam = (n.getNoteValue() & 0x7F)
                    | ((n.getVelocity() & 0x7F) << 8);
            return nuevoEvento(1, eventParam, 0, 0);
        }
        if (ev instanceof NoteOff) {
            NoteOff n = (NoteOff) ev;
            // NoteOff reuses the note code with velocity 0 in the parameter.
            return nuevoEvento(1, n.getNoteValue() & 0x7F, 0, 0);
        }
        if (ev instanceof ProgramChange)
            return nuevoEvento(2,
                    ((ProgramChange) ev).getProgramNumber() & 0x7F, 0, 0);
        if (ev instanceof PitchBend)
            return nuevoEvento(4,
                    ((PitchBend) ev).getBendAmount() & 0x3FFF, 0, 0);
        if (ev instanceof Controller) {
            Controller c = (Controller) ev;
            // El legato (CC#68) pasa a evento de modo: 0 suelto, 2 activo.
            if (c.getControllerType() == CanalesPorCuerda.CC_LEGATO) {
                return nuevoEvento(
                        22,
                        c.getValue() < 64 ? 0 : 2, 0, 0);
            }
            int eventControl = tipoEventoControl(c.getControllerType());
            if (eventControl < 0) return null;
            return nuevoEvento(
                    eventControl, c.getValue() & 0x7F, 0, 0);
        }
        if (ev instanceof ChannelAftertouch)
            return nuevoEvento(
                    3,
                    ((ChannelAftertouch) ev).getAmount() & 0x7F, 0, 0);
        if (ev instanceof NoteAftertouch) {
            NoteAftertouch n = (NoteAftertouch) ev;
            int eventParam = (n.getNoteValue() & 0x7F)
                    | ((n.getAmount() & 0x7F) << 8);
            return nuevoEvento(
                    71, eventParam, 0, 0);
        }
        if (ev instanceof Tempo)
            return nuevoEvento(62,
                    ((Tempo) ev).getMpqn(), 0, 0);
        return null;
    }

    /**
     * Con {@code filtraCromatico}, un NoteAftertouch de 64 o más se traduce a un evento de
     * nota con 0xFF00 en el parámetro; lo demás se traduce con aEventoBass.
     */
    static BASSMIDI.BASS_MIDI_EVENT aEventoBassFiltrado(MidiEvent ev, boolean filtraCromatico) {
        // Set only when the track's first ProgramChange is a type 0 instrument; amounts below 64
        // fall through to aEventoBass as ordinary note aftertouch.
        if (filtraCromatico && ev instanceof NoteAftertouch) {
            NoteAftertouch n = (NoteAftertouch) ev;
            if (n.getAmount() >= 64)
                return nuevoEvento(1,
                        (n.getNoteValue() & 0x7F) | 0xFF00, 0, 0);
        }
        return aEventoBass(ev);
    }

    /** Tipo de mezcla (índice) de un evento BASS, o -1 si no es ninguno. */
    public static int mezclaDeEvento(int effect) {
        // Inverse of tiposEfectoMezcla: 23 gives 1, any unlisted code gives -1.
        for (int i = 0; i < tiposEfectoMezcla.length; i++)
            if (tiposEfectoMezcla[i] == effect) return i;
        return -1;
    }

    /**
     * Both getters report the last load done by crea, whichever thread ran it.
     */
    public static String ultimoInforme() { return informe; }
    public static boolean ultimoPorEventos() { return porEventos; }

    /**
     * The porEventos parameter shadows the field, so the field is written through the class name;
     * if translation fails, informe keeps its reason.
     */
    public static int crea(String path, int flags, boolean porEventos, Mezcla mezcla) {
        if (porEventos) {
            long t = System.currentTimeMillis();
            int out;
            // Any Throwable, including parser errors, is reported and turned into 0 so the file
            // loader still runs.
            try {
                out = cargaPorEventos(path, flags, mezcla);
            } catch (Throwable e) {
                ClaseUtilidad.reportaNoFatal(
                        "cargador MIDI por eventos: excepcion traduciendo " + new File(path).getName(), e);
                informe = "excepcion en la traduccion: " + e;
                out = 0;
            }
            if (out != 0) {
                CargadorMidi.porEventos = true;
                informe += " (" + (System.currentTimeMillis() - t) + " ms)";
                ClaseUtilidad.Logg("cargador MIDI: por eventos, " + informe);
                return out;
            }
            ClaseUtilidad.Logg("cargador MIDI: por eventos NO, cae a fichero: " + informe);
        }
        CargadorMidi.porEventos = false;
        long t2 = System.currentTimeMillis();
        // Fallback path; informe changes only if translation was never attempted, and a 0 handle
        // is logged with the BASS error code.
        int out = BASSMIDI.BASS_MIDI_StreamCreateFile(path, 0, 0, flags, 0);
        if (!porEventos) informe = "por fichero (interruptor apagado)";
        if (out == 0) ClaseUtilidad.Logg("cargador MIDI: por fichero tampoco, error " + BASS.BASS_ErrorGetCode());
        else ClaseUtilidad.Logg("cargador MIDI: por fichero, " + informe + " (" + (System.currentTimeMillis() - t2) + " ms)");
        return out;
    }
}
