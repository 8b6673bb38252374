package brirora.clases;

/**
 * Acordes de guitarra (y bajo). La tabla tiene 36 acordes: 12 raíces desde Mi (Mi, Fa, Fa#,
 * Sol, Sol#, La, La#, Si, Do, Do#, Re, Re#), cada una como mayor, menor y disminuido, así que
 * el acorde de la raíz r y la clase c (0 mayor, 1 menor, 2 disminuido) está en r*3 + c.
 */
public class ClaseUtilidadGuitarra {

    public static final int semitonos_por_escala = 12;

    /**
     * Acorde de cada uno de los diez botones, relativo a la nota base (semitonos*3 + clase):
     * I, ii, iii, IV, V, vi, vii°, y los prestados bVII, bVI y bIII.
     */
    public static final int[] offset_acordes = {0, 7, 13, 15, 21, 28, 35, 30, 24, 9};

    /** Traste de cada cuerda, de la más grave (Mi) a la más aguda; -1 = cuerda que no suena. */
    private static final int[][] ACORDES = {
            // Mi
            {0, 2, 2, 1, 0, 0}, {0, 2, 2, 0, 0, 0}, {0, 1, 2, 0, -1, -1},
            // Fa
            {1, 3, 3, 2, 1, 1}, {1, 3, 3, 1, 1, 1}, {1, 2, 3, 1, -1, -1},
            // Fa#
            {2, 4, 4, 3, 2, 2}, {2, 4, 4, 2, 2, 2}, {2, 3, 4, 2, -1, -1},
            // Sol
            {3, 2, 0, 0, 0, 3}, {3, 5, 5, 3, 3, 3}, {3, 4, 5, 3, -1, -1},
            // Sol#
            {4, 6, 6, 5, 4, 4}, {4, 6, 6, 4, 4, 4}, {4, 5, 6, 4, -1, -1},
            // La
            {-1, 0, 2, 2, 2, 0}, {-1, 0, 2, 2, 1, 0}, {-1, 0, 1, 2, 1, -1},
            // La#
            {-1, 1, 3, 3, 3, 1}, {-1, 1, 3, 3, 2, 1}, {-1, 1, 2, 3, 2, -1},
            // Si
            {-1, 2, 4, 4, 4, 2}, {-1, 2, 4, 4, 3, 2}, {-1, 2, 3, 4, 3, -1},
            // Do
            {-1, 3, 2, 0, 1, 0}, {-1, 3, 5, 5, 4, 3}, {-1, 3, 4, 5, 4, -1},
            // Do#
            {-1, 4, 6, 6, 6, 4}, {-1, 4, 6, 6, 5, 4}, {-1, 4, 5, 6, 5, -1},
            // Re
            {-1, -1, 0, 2, 3, 2}, {-1, -1, 0, 2, 3, 1}, {-1, 5, 6, 7, 6, -1},
            // Re#
            {-1, 6, 8, 8, 8, 6}, {-1, 6, 8, 8, 7, 6}, {-1, 6, 7, 8, 7, -1}
    };

    /** Los trastes del acorde idx (0..35), en una copia que el llamante puede cambiar. */
    public static int[] dameAcorde(int idx) {
        return ACORDES[idx].clone();
    }
}
