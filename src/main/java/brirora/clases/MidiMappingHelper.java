package brirora.clases;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tabla de "MIDI learn" de la percusión: qué nota de un teclado o pad externo toca cada pieza.
 * Las piezas 0-13 son la batería, 14-16 los bongos y 17-21 las congas; cada grupo tiene su
 * tabla, así una misma nota puede tocar una pieza de batería y otra de congas. Se guarda en
 * preferencias ("MidiMapping", clave "nota_<nota>_<grupo>" = pieza).
 */
public class MidiMappingHelper {

    private static final String PREFERENCIAS = "MidiMapping";
    /** Primera pieza de cada grupo (batería, bongos, congas) y el final. */
    private static final int[] INICIO_GRUPO = {0, 14, 17, 22};

    private static MidiMappingHelper instancia;

    private final Context contexto;
    private final SharedPreferences preferencias;
    // pieza de cada nota por grupo; -1 sin asignar
    private final int[][] piezas = new int[INICIO_GRUPO.length - 1][128];

    MidiMappingHelper(Context contexto) {
        this.contexto = contexto.getApplicationContext();
        preferencias = this.contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        for (int g = 0; g < piezas.length; g++)
            for (int n = 0; n < 128; n++)
                piezas[g][n] = preferencias.getInt(clave(n, g), -1);
    }

    public static synchronized MidiMappingHelper getInstance(Context contexto) {
        if (instancia == null || instancia.contexto != contexto.getApplicationContext())
            instancia = new MidiMappingHelper(contexto);
        return instancia;
    }

    /** Nombre de la pieza idx (0..21). */
    public String getInstrumentName(Context ctx, int idx) {
        String[] nombres = ctx.getResources().getStringArray(brirora.band.live.rock.R.array.midi_mapping_piezas);
        return idx >= 0 && idx < nombres.length ? nombres[idx] : "";
    }

    /** Notas asignadas a la pieza, separadas por comas; "" si ninguna. */
    public synchronized String getNotesStringForInstrument(int idx) {
        int g = grupo(idx);
        if (g < 0) return "";
        StringBuilder notas = new StringBuilder();
        for (int n = 0; n < 128; n++) {
            if (piezas[g][n] != idx) continue;
            if (notas.length() > 0) notas.append(", ");
            notas.append(n);
        }
        return notas.toString();
    }

    /** La nota pasa a tocar la pieza idx (y deja la que tocaba antes en su grupo). */
    public synchronized void assignNote(int nota, int idx) {
        int g = grupo(idx);
        if (g < 0 || nota < 0 || nota > 127) return;
        piezas[g][nota] = idx;
        preferencias.edit().putInt(clave(nota, g), idx).apply();
    }

    /**
     * Pieza que toca la nota en el modo de percusión (0 batería, 1 bongos, 2 congas; los demás
     * no tienen tabla), o -1 si no está asignada.
     */
    public synchronized int getInstrumentForMode(int nota, int tipoPercusion) {
        if (tipoPercusion < 0 || tipoPercusion >= piezas.length || nota < 0 || nota > 127) return -1;
        return piezas[tipoPercusion][nota];
    }

    private static int grupo(int idx) {
        for (int g = 0; g < INICIO_GRUPO.length - 1; g++)
            if (idx >= INICIO_GRUPO[g] && idx < INICIO_GRUPO[g + 1]) return g;
        return -1;
    }

    private static String clave(int nota, int grupo) {
        return "nota_" + nota + "_" + grupo;
    }
}
