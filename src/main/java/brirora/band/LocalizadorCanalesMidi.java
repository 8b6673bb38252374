package brirora.band;

import android.content.Context;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.ProgramChange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brirora.clases.ClaseUtilidad;

/**
 * Busca el canal MIDI para una pista nueva (o que cambia de instrumento) con el preset dado:
 * el primer canal que no use ninguna otra pista, sin el 9 (percusión GM, reservado). Si están
 * todos ocupados, el de otra pista con el mismo preset, y si no hay, el 0.
 */
public class LocalizadorCanalesMidi {

    private final String rutaMid;
    private final int preset;

    /** contexto puede ser null; rutaMid es el .mid del proyecto ("" si se pasan las pistas). */
    public LocalizadorCanalesMidi(Context contexto, String rutaMid, int preset) {
        this.rutaMid = rutaMid;
        this.preset = preset;
    }

    /** Canal para una pista nueva del .mid del proyecto. */
    public int dimeCanalActual() {
        return dimeCanalActual(-1);
    }

    /** Canal para la pista indicePistaMid del .mid: sus propios eventos no cuentan como usados. */
    public int dimeCanalActual(int indicePistaMid) {
        File f = new File(rutaMid);
        if (!f.exists()) return 0;
        try {
            List<MidiTrack> pistas = new ArrayList<>(new MidiFile(f).getTracks());
            if (indicePistaMid >= 0 && indicePistaMid < pistas.size()) pistas.remove(indicePistaMid);
            return buscaCanal(pistas.toArray(new MidiTrack[0]));
        } catch (IOException e) {
            ClaseUtilidad.reportaNoFatal("canales: no se lee el .mid", e);
            return 0;
        }
    }

    /** Canal libre entre las pistas dadas (las entradas null no cuentan). */
    public int dimeCanalActualDesdeArray(MidiTrack[] pistas) {
        return buscaCanal(pistas);
    }

    private int buscaCanal(MidiTrack[] pistas) {
        boolean[] usados = new boolean[16];
        int canalMismoPreset = -1;
        for (MidiTrack pista : pistas) {
            if (pista == null) continue;
            for (MidiEvent ev : pista.getEvents()) {
                if (!(ev instanceof ChannelEvent)) continue;
                int ch = ((ChannelEvent) ev).getChannel();
                if (ch < 0 || ch >= 16) continue;
                usados[ch] = true;
                if (canalMismoPreset == -1 && ev instanceof ProgramChange
                        && ((ProgramChange) ev).getProgramNumber() == preset) canalMismoPreset = ch;
            }
        }
        for (int c = 0; c < 16; c++) {
            if (c == 9) continue; // canal GM de percusión: reservado
            if (!usados[c]) return c;
        }
        return canalMismoPreset != -1 ? canalMismoPreset : 0;
    }
}
