package brirora.clases;

/**
 * Acordes de la rejilla del piano (8 columnas x 8 filas). Cada columna es un acorde de la
 * tonalidad y cada fila una inversión: la fila 4 es el acorde en estado fundamental desde la
 * octava de Mi3; subir una fila sube la nota de abajo una octava y bajar una fila baja la de
 * arriba, así las filas van de grave (7) a agudo (0) sin saltos.
 */
public class ClaseUtilidadPiano {

    /** Acorde de cada columna, relativo a la nota base como en ClaseUtilidadGuitarra: I, ii, iii, IV, V, vi, vii°, bVII. */
    public static final int[] offset_acordes_piano = {0, 7, 13, 15, 21, 28, 35, 30};

    /** Tecla de Mi3 (MIDI 52): las teclas del piano empiezan en MIDI 24. */
    private static final int TECLA_MI = 28;

    // intervalos de mayor, menor y disminuido
    private static final int[][] INTERVALOS = {{0, 4, 7}, {0, 3, 7}, {0, 3, 6}};

    /**
     * Teclas (índice de tecla, no nota MIDI) del acorde de la columna y fila dadas con la nota
     * base (0 = Mi .. 11 = Re#), o null fuera de la rejilla.
     */
    public static int[] dameArrayNotasAcordes(int columna, int fila, int notaBase) {
        if (columna < 0 || columna >= offset_acordes_piano.length || fila < 0 || fila > 7) return null;
        int indice = (offset_acordes_piano[columna] + notaBase * 3) % (ClaseUtilidadGuitarra.semitonos_por_escala * 3);
        int raiz = TECLA_MI + indice / 3;
        int[] intervalos = INTERVALOS[indice % 3];
        int inversion = 4 - fila;
        int[] teclas = new int[3];
        for (int i = 0; i < 3; i++) {
            int n = inversion + i;
            // nota n de la serie del acorde: intervalo n%3 en la octava n/3 (con suelo para negativos)
            teclas[i] = raiz + intervalos[Math.floorMod(n, 3)] + 12 * Math.floorDiv(n, 3);
        }
        return teclas;
    }
}
