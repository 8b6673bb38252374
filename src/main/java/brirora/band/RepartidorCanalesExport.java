package brirora.band;

import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.ProgramChange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Reparte los canales MIDI de salida al exportar.
 *
 *  - Las voces de las tomas de percusión van al canal de percusión.
 *  - Las demás voces con notas conservan su canal si sigue libre; si no, toman
 *    el primer canal libre (sin contar el de percusión).
 *  - Si ya no queda ninguno, se comparte canal: primero uno donde no se solape
 *    con ninguna voz, luego uno donde solo se solape con voces del mismo
 *    programa y, por último, el menos cargado. Una toma nunca comparte canal
 *    consigo misma.
 */
public class RepartidorCanalesExport {

    /**
     * Channel 9 is never handed out to a non-percussion voice. Step 2 never keeps it as an own
     * channel, and primerCanalLibre, canalSinSolape, canalMismoInstrumento and canalMenosCargado
     * all skip it.
     */
    public static final int CANAL_PERCUSION = 9;
    public static final int CANALES = 16;

    public final String informe;

    // canales de salida de cada voz: canalesAsignados[toma][canalOriginal] -> canal de salida
    private final int[][] canalesAsignados;
    /**
     * Indexed like canalesAsignados, by take and original channel.
     */
    private final boolean[][] compartidas;
    private final boolean[][] limpias;
    private final boolean[][] fantasmas;
    private final int numTomas;

    // voces de la toma (toma, canal), con su intervalo de notas en ticks y su programa original
    private final List pares = new ArrayList();
    /**
     * Parallel to pares, so index i in pares, intervalos, programas, sinNotas and
     * conNotasPercusion is the same voice. The interval {Long.MAX_VALUE, Long.MIN_VALUE} means no
     * notes, and it never overlaps anything in seSolapan.
     */
    private final List intervalos = new ArrayList(); // long[]{inicio, fin}
    /**
     * Programs are boxed Integers compared with equals. -1 means the take has no ProgramChange,
     * and two such voices count as the same program.
     */
    private final List programas = new ArrayList();

    /**
     * @param pistas tracks del MIDI (el 0 no es una toma)
     * @param esPercusion por toma: ¿es percusión?
     */
    public RepartidorCanalesExport(List<MidiTrack> pistas, boolean[] esPercusion) {
        this(pistas, esPercusion, null);
    }

    /** Voces sin notas o apartadas por limpiaAlFinal. */
    private final List sinNotas = new ArrayList();
    /**
     * Voces con notas de tomas marcadas en limpiaAlFinal: se reparten después
     * de las demás.
     */
    private final List conNotasPercusion = new ArrayList();

    /**
     * @param limpiaAlFinal por toma: ¿sus voces con notas se reparten al final?
     */
    public RepartidorCanalesExport(List<MidiTrack> pistas, boolean[] esPercusion, boolean[] limpiaAlFinal) {
        // Track 0 is not a take, so take t reads pistas.get(t + 1). An empty list gives -1 takes,
        // and the array allocation throws.
        numTomas = pistas.size() - 1;
        canalesAsignados = new int[numTomas][CANALES];
        compartidas = new boolean[numTomas][CANALES];
        limpias = new boolean[numTomas][CANALES];
        fantasmas = new boolean[numTomas][CANALES];
        for (int t = 0; t < numTomas; t++)
            for (int c = 0; c < CANALES; c++)
                canalesAsignados[t][c] = -1;

        // 1) recoger todas las voces de todas las tomas, con su intervalo de
        //    notas y su programa (el primero de la toma si la voz no trae uno).
        for (int t = 0; t < numTomas; t++) {
            int programaToma = -1;
            for (MidiEvent e : pistas.get(t + 1).getEvents()) {
                // The fallback program is the first ProgramChange of the track on any channel.
                if (e instanceof ProgramChange) { programaToma = ((ProgramChange) e).getProgramNumber(); break; }
            }
            for (int canal : CanalesPorCuerda.canalesDe(pistas.get(t + 1))) {
                int programa = programaToma;
                long inicio = Long.MAX_VALUE, fin = Long.MIN_VALUE;
                boolean conNotas = false;
                for (MidiEvent e : pistas.get(t + 1).getEvents()) {
                    if (!(e instanceof ChannelEvent) || ((ChannelEvent) e).getChannel() != canal) continue;
                    if (e instanceof ProgramChange) {
                        programa = ((ProgramChange) e).getProgramNumber();
                        continue;
                    }
                    // NoteOff with note value 0 is skipped. Only a NoteOn with velocity above 0
                    // sets conNotas, but any other event on the channel, controllers included,
                    // still widens the interval.
                    if (e instanceof NoteOff && ((NoteOff) e).getNoteValue() == 0) continue;
                    if (e instanceof NoteOn && ((NoteOn) e).getVelocity() > 0) conNotas = true;
                    inicio = Math.min(inicio, e.getTick());
                    fin = Math.max(fin, e.getTick());
                }
                // Voices with notes of a take flagged in limpiaAlFinal are kept out of steps 2 to
                // 4 as if silent. Their interval is cleared as well, so they never overlap
                // anything, even after step 4b places them.
                boolean soloPercusion = conNotas && limpiaAlFinal != null && limpiaAlFinal[t];
                boolean sinNotas = !conNotas || soloPercusion;
                if (sinNotas) {
                    inicio = Long.MAX_VALUE;
                    fin = Long.MIN_VALUE;
                }
                pares.add(new int[]{t, canal});
                intervalos.add(new long[]{inicio, fin});
                programas.add(programa);
                this.sinNotas.add(sinNotas);
                conNotasPercusion.add(soloPercusion && conNotas);
            }
        }

        // 2) voces con notas: percusión fija al canal 9; las demás canal propio
        //    si sigue libre.
        List<List<Integer>> ocupantes = new ArrayList<List<Integer>>(); // por canal: voces ya asignadas
        for (int c = 0; c < CANALES; c++) ocupantes.add(new ArrayList<Integer>());
        // asignacion[i] is the output channel of voice i, or -1 until assigned. ocupantes holds
        // only voices with notes; silent voices from step 5 get a channel but are never added, so
        // they never count toward load or overlap.
        int[] asignacion = new int[pares.size()];
        Arrays.fill(asignacion, -1);

        // Voice order decides. An earlier voice keeps its own channel, and a later voice with the
        // same original channel must look elsewhere. Percussion takes all go to channel 9,
        // whatever it already holds.
        for (int i = 0; i < pares.size(); i++) {
            int t = ((int[]) pares.get(i))[0], c = ((int[]) pares.get(i))[1];
            if (((Boolean) sinNotas.get(i))) continue; // sin notas: más abajo
            if (esPercusion[t]) {
                asignaCanal(i, CANAL_PERCUSION, asignacion, ocupantes);
            } else if (c != CANAL_PERCUSION && ocupantes.get(c).isEmpty()) {
                asignaCanal(i, c, asignacion, ocupantes);
            }
        }

        // 4) el resto: un canal libre o, si no queda, el donde menos se solape
        StringBuilder reparticion = new StringBuilder();
        int respetadas = 0, nuevas = 0;
        // Runs after step 2, so every voice that could keep its own channel has done so before
        // free channels are handed out.
        for (int i = 0; i < pares.size(); i++) {
            int t = ((int[]) pares.get(i))[0], c = ((int[]) pares.get(i))[1];
            if (((Boolean) sinNotas.get(i))) continue;
            if (asignacion[i] >= 0) {
                if (!esPercusion[t]) respetadas++;
                continue;
            }
            // A free channel is not shared, so it counts as respetadas even though it differs from
            // the original.
            int limpio = primerCanalLibre(ocupantes);
            if (limpio >= 0) {
                asignaCanal(i, limpio, asignacion, ocupantes);
                respetadas++;
                continue;
            }
            // sin canales libres: sin solape, luego mismo instrumento, luego el menos cargado
            String criterio = "sin solape";
            int mejor = canalSinSolape(i, asignacion, ocupantes);
            if (mejor < 0) {
                criterio = "mismo instrumento";
                mejor = canalMismoInstrumento(i, asignacion, ocupantes);
            }
            if (mejor < 0) {
                criterio = "menos cargado";
                // canalMenosCargado never returns -1, so mejor is a valid channel from here on.
                mejor = canalMenosCargado(i, asignacion, ocupantes);
            }
            // Both the incoming voice and every voice already on the chosen channel are marked
            // shared. ocupantes is read before asignaCanal, so conQuien lists only the earlier
            // voices.
            compartidas[t][((int[]) pares.get(i))[1]] = true;
            StringBuilder conQuien = new StringBuilder();
            for (int j : ocupantes.get(mejor)) {
                compartidas[((int[]) pares.get(j))[0]][((int[]) pares.get(j))[1]] = true;
                conQuien.append(conQuien.length() == 0 ? "" : ",").append(((int[]) pares.get(j))[0]);
            }
            if (reparticion.length() != 0) reparticion.append(", ");
            reparticion.append("toma ").append(t)
                    .append(" al canal ").append(mejor)
                    .append(" con [").append(conQuien).append("] (")
                    .append(criterio).append(")");
            asignaCanal(i, mejor, asignacion, ocupantes);
            nuevas++;
        }

        // 4b) las voces con notas apartadas por limpiaAlFinal: al canal de
        //     percusión si la toma es de percusión; si no, a un canal libre.
        //     Sin canal libre siguen como voces sin notas.
        for (int i = 0; i < pares.size(); i++) {
            // Runs after step 4, so these voices only get what is left. A non-percussion one takes
            // a channel only if one is still free and never shares.
            if (!((Boolean) conNotasPercusion.get(i))) continue;
            int cffin;
            // Percussion takes go to channel 9 even when it is occupied.
            if (esPercusion[((int[]) pares.get(i))[0]]) cffin = CANAL_PERCUSION;
            else cffin = primerCanalLibre(ocupantes);
            if (cffin >= 0) {
                asignaCanal(i, cffin, asignacion, ocupantes);
                sinNotas.set(i, Boolean.FALSE); // desde ahora va como una voz más
            }
        }

        // 5) las voces sin notas que quedan: el canal donde ya está su toma, o la
        //    percusión para las de batería; último recurso, el menos cargado.
        for (int i = 0; i < pares.size(); i++) {
            // A silent voice follows the first other voice of its take that has a channel, so the
            // take does not spread onto extra channels. It joins no ocupantes list, so it shares
            // without being marked shared.
            if (!((Boolean) sinNotas.get(i))) continue;
            int cffin = -1;
            int tomaSin = ((int[]) pares.get(i))[0];
            if (esPercusion[tomaSin]) cffin = CANAL_PERCUSION;
            else {
                for (int j = 0; j < pares.size() && cffin < 0; j++) {
                    if (j != i && ((int[]) pares.get(j))[0] == tomaSin && asignacion[j] >= 0) cffin = asignacion[j];
                }
            }
            // Reached only by a non-percussion take with no assigned voice. With an empty interval
            // there are no overlaps, so this picks the least loaded channel.
            if (cffin < 0) cffin = canalMenosCargado(i, asignacion, ocupantes);
            asignacion[i] = cffin;
        }
        // fantasmas flags every voice still silent here: voices without notes, and flagged voices
        // that step 4b could not place.
        int fantasmasContadas = 0;
        for (int i = 0; i < pares.size(); i++) {
            canalesAsignados[((int[]) pares.get(i))[0]][((int[]) pares.get(i))[1]] = asignacion[i];
            if (((Boolean) sinNotas.get(i))) {
                fantasmas[((int[]) pares.get(i))[0]][((int[]) pares.get(i))[1]] = true;
                fantasmasContadas++;
            }
        }

        // 6) ¿alguna voz puede poner cero al acabar? Solo las compartidas que no
        //    se solapan con ninguna otra voz con notas de su canal de salida.
        for (int i = 0; i < pares.size(); i++) {
            int t = ((int[]) pares.get(i))[0], c = ((int[]) pares.get(i))[1];
            // A voice qualifies only if it has notes and was marked shared in step 4. Voices
            // placed by step 4b are never marked shared.
            if (((Boolean) sinNotas.get(i)) || !compartidas[t][c]) {
                limpias[t][c] = false;
                continue;
            }
            boolean segura = true;
            // Overlap is judged against the final contents of the output channel, so voices that
            // arrived later in step 4 also count.
            for (int j : ocupantes.get(asignacion[i])) {
                if (j != i && !((Boolean) sinNotas.get(j)) && seSolapan(i, j)) { segura = false; break; }
            }
            limpias[t][c] = segura;
        }

        StringBuilder info = new StringBuilder();
        info.append(numTomas).append(" tomas, ")
                .append(pares.size()).append(" voces: ")
                .append(respetadas).append(" con canal propio, ")
                .append(nuevas).append(" compartidas");
        if (fantasmasContadas > 0) info.append(", ").append(fantasmasContadas).append(" sin notas o calladas");
        if (reparticion.length() != 0) info.append(": ").append(reparticion);
        informe = info.toString();
    }

    private void asignaCanal(int voz, int cffin, int[] asignacion, List<List<Integer>> ocupantes) {
        asignacion[voz] = cffin;
        ocupantes.get(cffin).add(voz);
    }

    /** Primer canal sin ocupar, sin contar el de percusión, o -1. */
    private static int primerCanalLibre(List<List<Integer>> ocupantes) {
        for (int c = 0; c < CANALES; c++)
            if (c != CANAL_PERCUSION && ocupantes.get(c).isEmpty()) return c;
        return -1;
    }

    /**
     * El canal con menos solapes con voces de otro programa (a igualdad, el
     * menos cargado) que no tenga ya una voz de la misma toma.
     */
    private int canalMenosCargado(int voz, int[] asignacion, List<List<Integer>> ocupantes) {
        // Ranks by overlaps with voices of another program, then by number of voices. For example,
        // a channel with one clashing voice loses to one with two same-program voices. Returns 0
        // when every channel but 9 already holds a voice of this take.
        int mejor = -1, menorSolape = 0;
        for (int c = 0; c < CANALES; c++) {
            if (c == CANAL_PERCUSION || tieneTomaEnCanal(voz, c, ocupantes)) continue;
            int solape = solapesEnCanal(voz, c, ocupantes);
            if (mejor < 0 || solape < menorSolape ||
                    (solape == menorSolape && ocupantes.get(c).size() < ocupantes.get(mejor).size())) {
                mejor = c;
                menorSolape = solape;
            }
        }
        return mejor >= 0 ? mejor : 0; // ninguno disponible: el 0
    }

    /** Un canal donde solo se solape con voces de su mismo programa, o -1. */
    private int canalMismoInstrumento(int voz, int[] asignacion, List<List<Integer>> ocupantes) {
        // solapesEnCanal ignores same-program overlaps, so 0 means every overlapping voice on c
        // shares the program. The first such channel in order wins.
        for (int c = 0; c < CANALES; c++)
            if (c != CANAL_PERCUSION && !tieneTomaEnCanal(voz, c, ocupantes)
                    && solapesEnCanal(voz, c, ocupantes) == 0) return c;
        return -1;
    }

    /** Un canal donde no se solape con ninguna voz presente, o -1. */
    private int canalSinSolape(int voz, int[] asignacion, List<List<Integer>> ocupantes) {
        // Takes the first fitting channel from 0 to 15, not the emptiest.
        for (int c = 0; c < CANALES; c++) {
            if (c == CANAL_PERCUSION || tieneTomaEnCanal(voz, c, ocupantes)) continue;
            boolean sinSolape = true;
            for (int j : ocupantes.get(c)) if (seSolapan(voz, j)) { sinSolape = false; break; }
            if (sinSolape) return c;
        }
        return -1;
    }

    private int solapesEnCanal(int voz, int c, List<List<Integer>> ocupantes) {
        int solape = 0;
        for (int j : ocupantes.get(c))
            if (seSolapan(voz, j) && !programas.get(j).equals(programas.get(voz))) solape++;
        return solape;
    }

    private boolean tieneTomaEnCanal(int voz, int c, List<List<Integer>> ocupantes) {
        int toma = ((int[]) pares.get(voz))[0];
        for (int j : ocupantes.get(c))
            if (((int[]) pares.get(j))[0] == toma) return true;
        return false;
    }

    /**
     * Intervals are inclusive, and touching counts as overlap. [0, 480] overlaps a voice starting
     * at 481 but not one starting at 482. A silent voice's {MAX, MIN} interval fails both tests.
     */
    private boolean seSolapan(int a, int b) {
        long[] ia = (long[]) intervalos.get(a), ib = (long[]) intervalos.get(b);
        return ia[0] <= ib[1] + 1 && ib[0] <= ia[1] + 1;
    }

    /** Último tick con actividad en un canal de un track, o 0 si está mudo. */
    public static long ultimoTick(MidiTrack track, int canal) {
        // As in step 1, NoteOff with note value 0 is ignored. A channel whose only activity is at
        // tick 0 also returns 0.
        long fin = 0;
        for (MidiEvent e : track.getEvents()) {
            if (e instanceof NoteOff && ((NoteOff) e).getNoteValue() == 0) continue;
            if (e instanceof ChannelEvent && ((ChannelEvent) e).getChannel() == canal)
                fin = Math.max(fin, e.getTick());
        }
        return fin;
    }

    /** Canal de salida para la voz <code>canal</code> de la toma <code>toma</code>. */
    public int canalDe(int toma, int canal) {
        // Out-of-range arguments pass through, with a negative channel becoming 0.
        if (toma < 0 || toma >= numTomas || canal < 0 || canal >= CANALES) return Math.max(0, canal);
        int cffin = canalesAsignados[toma][canal];
        // -1 means the take had no such voice, so the original channel is kept.
        return cffin >= 0 ? cffin : canal;
    }

    /** Los canales en los que una toma reparte sus voces. */
    public List<Integer> canalesSalida(int toma) {
        // TreeSet drops duplicates and sorts, so a channel shared by several voices appears once,
        // in ascending order.
        TreeSet<Integer> canales = new TreeSet<Integer>();
        if (toma >= 0 && toma < numTomas)
            for (int c = 0; c < CANALES; c++)
                if (canalesAsignados[toma][c] >= 0) canales.add(canalesAsignados[toma][c]);
        return new ArrayList<Integer>(canales);
    }

    /** ¿Alguna voz de la toma en este canal de salida está en un canal compartido? */
    public boolean compartida(int toma, int canalSalida) {
        // Several original channels can map to one output channel; any shared one is enough.
        for (int c = 0; c < CANALES; c++)
            if (canalesAsignados[toma][c] == canalSalida && compartidas[toma][c]) return true;
        return false;
    }

    /** ¿Esta voz concreta (toma + canal original) está en un canal compartido? */
    public boolean compartidaOriginal(int toma, int canal) {
        return toma >= 0 && toma < numTomas && canal >= 0 && canal < CANALES && compartidas[toma][canal];
    }

    /** ¿La voz quedó sin notas o callada? */
    public boolean esFantasma(int toma, int canal) {
        return toma >= 0 && toma < numTomas && canal >= 0 && canal < CANALES && fantasmas[toma][canal];
    }

    /** Primer tick con notas de alguna voz en el canal de salida de una toma. */
    public long inicioSalida(int toma, int canalSalida) {
        long inicio = Long.MAX_VALUE;
        for (int c = 0; c < CANALES; c++)
            if (toma >= 0 && toma < numTomas && canalesAsignados[toma][c] == canalSalida)
                inicio = Math.min(inicio, inicioIntervalo(toma, c));
        return inicio == Long.MAX_VALUE ? 0 : inicio;
    }

    /** Inicio del intervalo de una voz, o Long.MAX_VALUE si no tiene notas. */
    private long inicioIntervalo(int toma, int canal) {
        for (int i = 0; i < pares.size(); i++)
            if (((int[]) pares.get(i))[0] == toma && ((int[]) pares.get(i))[1] == canal)
                return ((long[]) intervalos.get(i))[0];
        return Long.MAX_VALUE;
    }

    /**
     * Tick de la primera nota de una voz, o 0 si la voz no tiene ni una.
     */
    public long inicioVoz(int toma, int canal) {
        for (int i = 0; i < pares.size(); i++)
            if (((int[]) pares.get(i))[0] == toma && ((int[]) pares.get(i))[1] == canal) {
                long inicio = ((long[]) intervalos.get(i))[0];
                // A silent or flagged voice has the cleared interval and reads as 0.
                return inicio == Long.MAX_VALUE ? 0 : inicio;
            }
        return 0;
    }

    /** ¿Esta voz concreta puede poner cero nada más terminar? */
    public boolean limpiaAlAcabar(int toma, int canalSalida) {
        // Several original voices can map to canalSalida; one clean voice is enough.
        for (int c = 0; c < CANALES; c++)
            if (canalesAsignados[toma][c] == canalSalida && limpias[toma][c]) return true;
        return false;
    }
}
