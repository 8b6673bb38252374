package brirora.band;

import android.content.Context;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reparto de las notas de una pista en varios canales MIDI, uno por cuerda.
 */
public class CanalesPorCuerda {

    /** Preferencia que activa el reparto por cuerda al grabar. */
    public static final String PREF = "grabar_canal_por_cuerda";

    /** CC#68, legato. */
    public static final int CC_LEGATO = 68;

    /**
     * Channel arrays are indexed 0..15; every method skips channel values outside that range
     * instead of indexing with them.
     */
    public static final int CANALES = 16;

    /** Canal de percusión GM. */
    public static final int CANAL_PERCUSION = 9;

    public static boolean activo(Context c) {
        // With the preference never saved, the split by string is on.
        return c.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .getBoolean(PREF, true);
    }

    /**
     * Número de cuerdas para el tipo de instrumento: 6 para el tipo 2, 4 para el tipo 3
     * y 0 para los demás.
     */
    public static int cuerdas(int tipo) {
        if (tipo == 2) return 6;
        if (tipo == 3) return 4;
        // 0 means the instrument type has no strings to split across channels.
        return 0;
    }

    /** Controladores que solo se conservan en canales con solape real: CC#68, 5, 72 y 84. */
    static boolean esControlLegato(Controller control) {
        int tipo = control.getControllerType();
        return tipo == CC_LEGATO || tipo == 5 || tipo == 72 || tipo == 84;
    }

    /**
     * Canales en los que esta pista tiene solape real: con el legato (CC#68) activo, una
     * nota nueva entra antes de que la anterior se haya apagado.
     */
    static boolean[] canalesSolapados(MidiTrack pista) {
        // Per-channel state: whether the legato is on and how many notes are sounding.
        boolean[] r = new boolean[CANALES];
        boolean[] legato = new boolean[CANALES];
        int[] abiertas = new int[CANALES];
        for (MidiEvent ev : pista.getEvents()) {
            if (!(ev instanceof ChannelEvent)) continue;
            int canal = ((ChannelEvent) ev).getChannel();
            if (canal < 0 || canal >= CANALES) continue;
            if (ev instanceof Controller
                    && ((Controller) ev).getControllerType() == CC_LEGATO) {
                legato[canal] = ((Controller) ev).getValue() >= 64;
            } else if (ev instanceof NoteOn
                    && ((NoteOn) ev).getVelocity() > 0 && ((NoteOn) ev).getNoteValue() != 0) {
                // Only a NoteOn above velocity 0 on a note other than 0 starts a note. A NoteOn of
                // note 0 falls to the branch below and counts as a release. Overlap needs legato
                // on when the new note starts while another is still held.
                if (legato[canal] && abiertas[canal] > 0) r[canal] = true;
                abiertas[canal]++;
            } else if (ev instanceof NoteOff || ev instanceof NoteOn) {
                // Velocity 0 también es apagado.
                if (abiertas[canal] > 0) abiertas[canal]--;
            }
        }
        return r;
    }

    /**
     * Canal en el que esta pista toca la mayor parte de sus notas, sin contar los canales
     * con solape real ni los que llevan pitch-bend, o -1 si no hay ninguno.
     */
    public static int canalPrincipalDe(MidiTrack pista) {
        int[] notas = new int[CANALES];
        boolean[] solapados = canalesSolapados(pista);
        for (MidiEvent ev : pista.getEvents()) {
            // 8192 is the centre of the 14-bit pitch-bend range. Any other value rules the channel
            // out, the same as overlap.
            if (ev instanceof PitchBend && ((PitchBend) ev).getBendAmount() != 8192) {
                int c = ((ChannelEvent) ev).getChannel();
                if (c >= 0 && c < CANALES) solapados[c] = true;
            }
            if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0) {
                int c = ((ChannelEvent) ev).getChannel();
                if (c >= 0 && c < CANALES) notas[c]++;
            }
        }
        int mejor = -1;
        for (int c : canalesDe(pista)) {
            if (solapados[c]) continue;
            // Channels come in ascending order and only a strictly larger count wins, so a tie
            // goes to the lowest channel. A channel with only controllers can still win with 0
            // notes.
            if (mejor < 0 || notas[c] > notas[mejor]) mejor = c;
        }
        return mejor;
    }

    /** Canales que usa la pista; los NoteOff de la nota 0 no cuentan. */
    public static TreeSet<Integer> canalesDe(MidiTrack pista) {
        TreeSet<Integer> canales = new TreeSet<Integer>();
        for (MidiEvent ev : pista.getEvents()) {
            if (ev instanceof ChannelEvent) {
                // Only NoteOff of note 0 is skipped; a NoteOn of note 0 still marks the channel as
                // used.
                if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) continue;
                int c = ((ChannelEvent) ev).getChannel();
                if (c >= 0 && c < CANALES) canales.add(c);
            }
        }
        return canales;
    }

    /**
     * Copia la pista pasando a {@code destino} los canales {@code libres}, salvo los que
     * llevan pitch-bend o tienen solape real, y pone el instrumento {@code programa} en
     * cada canal usado.
     *
     * @param destino canal que recibe los demás, o -1 para elegir uno.
     */
    public static MidiTrack compacta(MidiTrack pista, int[] libres, int destino, int programa) {
        boolean[] reservados = new boolean[CANALES];
        for (MidiEvent ev : pista.getEvents()) {
            if (ev instanceof PitchBend && ((PitchBend) ev).getBendAmount() != 8192) {
                int c = ((ChannelEvent) ev).getChannel();
                if (c >= 0 && c < CANALES) reservados[c] = true;
            }
        }
        // Los canales con solape real tampoco se unen a los demás.
        boolean[] solapado = canalesSolapados(pista);
        for (int c = 0; c < CANALES; c++) reservados[c] |= solapado[c];
        // Sin destino, el primer canal libre no reservado; si no hay, el primero.
        if (destino < 0) for (int c : libres) if (!reservados[c]) { destino = c; break; }
        // libres must hold at least one channel, each in 0..15. This fallback and the CC#64 copies
        // below both index libres[0].
        if (destino < 0) destino = libres[0];

        // Los canales reservados se quedan donde están; los demás libres van al destino.
        int[] mapa = new int[CANALES];
        for (int c = 0; c < CANALES; c++) mapa[c] = c;
        // With libres {2,3,4,5}, destino -1 and a pitch bend on 3, destino becomes 2 and the map
        // is 2→2, 3→3, 4→2, 5→2. Channels not in libres keep their own number.
        for (int c : libres) mapa[c] = reservados[c] ? c : destino;

        MidiTrack pistaNueva = new MidiTrack();
        TreeSet<Integer> usados = new TreeSet<Integer>();
        // Valores de CC#64 (sustain) de la pista, para copiarlos a los demás canales.
        ArrayList<long[]> legato = new ArrayList<long[]>();
        for (MidiEvent ev : pista.getEvents()) {
            if (ev instanceof ProgramChange) continue;  // se pone al inicio, uno por canal
            // Estos controles solo se quedan en los canales con solape real.
            if (ev instanceof Controller && esControlLegato((Controller) ev)) {
                int c = ((Controller) ev).getChannel();
                // The check uses the channel before remapping. These controls are also dropped
                // when their channel is out of range.
                if (c < 0 || c >= CANALES || !solapado[c]) continue;
            }
            if (ev instanceof ChannelEvent) {
                int c = ((ChannelEvent) ev).getChannel();
                if (c >= 0 && c < CANALES) {
                    ev = enCanal((ChannelEvent) ev, mapa[c]);
                    usados.add(mapa[c]);
                }
                if (ev instanceof Controller
                        && ((Controller) ev).getControllerType() == 64) {
                    // Only tick and value are kept; the copies get their channel below.
                    legato.add(new long[] {
                            ev.getTick(), ((Controller) ev).getValue() });
                }
            }
            pistaNueva.insertEvent(ev);
        }
        // The track's own ProgramChange events were dropped, so each used channel gets programa at
        // tick 0.
        for (int c : usados) {
            pistaNueva.insertEvent(new ProgramChange(0, c, programa));
            // Los canales distintos del de libres[0] repiten los CC#64 de la pista.
            if (c != mapa[libres[0]])
                for (long[] cc : legato) pistaNueva.insertEvent(new Controller(cc[0], c, 64, (int) cc[1]));
        }
        // Pista sin eventos de canal: igualmente un ProgramChange en el destino.
        if (usados.isEmpty()) {
            pistaNueva.insertEvent(new ProgramChange(0, destino, programa));
        }
        return pistaNueva;
    }

    /** Copia del evento en otro canal, para no tocar la pista de origen. */
    private static ChannelEvent enCanal(ChannelEvent ev, int canal) {
        long t = ev.getTick();
        if (ev instanceof NoteOn)
            return new NoteOn(t, canal, ((NoteOn) ev).getNoteValue(), ((NoteOn) ev).getVelocity());
        if (ev instanceof NoteOff)
            return new NoteOff(t, canal, ((NoteOff) ev).getNoteValue(), ((NoteOff) ev).getVelocity());
        if (ev instanceof Controller)
            return new Controller(t, canal, ((Controller) ev).getControllerType(), ((Controller) ev).getValue());
        if (ev instanceof PitchBend)
            return new PitchBend(t, canal, ((PitchBend) ev).getLeastSignificantBits(), ((PitchBend) ev).getMostSignificantBits());
        if (ev instanceof ChannelAftertouch)
            return new ChannelAftertouch(t, canal, ((ChannelAftertouch) ev).getAmount());
        // ProgramChange no llega aquí; queda el aftertouch de nota.
        return new NoteAftertouch(t, canal, ((NoteAftertouch) ev).getNoteValue(), ((NoteAftertouch) ev).getAmount());
    }

    /**
     * Elige {@code cuerdas} canales, los menos usados por las pistas a partir de la
     * segunda, sin el de percusión.
     */
    public static int[] reparte(List<MidiTrack> pistas, int cuerdas) {
        return reparte(pistas, cuerdas, null);
    }

    /**
     * Lo mismo, pero los canales de {@code salvo} solo se usan si los demás no bastan.
     */
    public static int[] reparte(List<MidiTrack> pistas, int cuerdas, Set<Integer> salvo) {
        int[] cuantas = new int[CANALES];
        // La primera pista no cuenta.
        if (pistas != null) {
            // Only tracks from index 1 on add load.
            for (int n = 1; n < pistas.size(); n++) {
                for (int c : canalesDe(pistas.get(n))) cuantas[c]++;
            }
        }
        List<Integer> libres = new ArrayList<Integer>();
        for (int c = 0; c < CANALES; c++) {
            if (c != CANAL_PERCUSION && (salvo == null || !salvo.contains(c)))
                libres.add(c);
        }
        Collections.sort(libres, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                // Loads are at most the number of tracks, so the subtraction cannot overflow. Ties
                // go to the lower channel.
                if (cuantas[a] != cuantas[b]) return cuantas[a] - cuantas[b];
                return a - b;
            }
        });
        // Si no caben, se añaden los de salvo, ordenados por carga como los demás; aun así
        // los canales se repiten cuando faltan.
        if (libres.size() < cuerdas && salvo != null) {
            List<Integer> resto = new ArrayList<Integer>();
            for (int c : salvo) {
                if (c < 0 || c >= CANALES || c == CANAL_PERCUSION || libres.contains(c)) continue;
                resto.add(c);
            }
            Collections.sort(resto, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    if (cuantas[a] != cuantas[b]) return cuantas[a] - cuantas[b];
                    return a - b;
                }
            });
            libres.addAll(resto);
        }
        int[] r = new int[cuerdas];
        for (int i = 0; i < cuerdas; i++) {
            // Channels repeat only when fewer are available than cuerdas; with 3 available and
            // cuerdas 4, the first one is used twice.
            r[i] = libres.get(i % libres.size());
        }
        // The result is ascending by channel number, not by load.
        Arrays.sort(r);
        return r;
    }
}
