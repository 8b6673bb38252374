package brirora.clases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TreeSet;

public class AcordesTest {

    // notas al aire de la guitarra, de la cuerda más grave a la más aguda
    private static final int[] AL_AIRE = {40, 45, 50, 55, 59, 64};
    private static final int[][] INTERVALOS = {{0, 4, 7}, {0, 3, 7}, {0, 3, 6}};

    @Test
    public void cadaFormaDeGuitarraSuenaJustoLasNotasDeSuAcorde() {
        assertArrayEquals(new int[]{0, 2, 2, 1, 0, 0}, ClaseUtilidadGuitarra.dameAcorde(0)); // Mi
        assertArrayEquals(new int[]{-1, 0, 2, 2, 1, 0}, ClaseUtilidadGuitarra.dameAcorde(16)); // La menor
        for (int idx = 0; idx < 36; idx++) {
            int raiz = (4 + idx / 3) % 12; // Mi = 4 (clase de nota desde Do)
            TreeSet<Integer> esperadas = new TreeSet<>(), suenan = new TreeSet<>();
            for (int i : INTERVALOS[idx % 3]) esperadas.add((raiz + i) % 12);
            int[] trastes = ClaseUtilidadGuitarra.dameAcorde(idx);
            for (int c = 0; c < 6; c++) if (trastes[c] >= 0) suenan.add((AL_AIRE[c] + trastes[c]) % 12);
            assertEquals("acorde " + idx, esperadas, suenan);
        }
    }

    @Test
    public void laRejillaDelPianoDaElAcordeDeLaColumnaEnLaInversionDeLaFila() {
        // nota base Sol (3): columna 0 = Sol mayor, fila 4 = estado fundamental desde Sol3 (tecla 31)
        assertArrayEquals(new int[]{31, 35, 38}, ClaseUtilidadPiano.dameArrayNotasAcordes(0, 4, 3));
        assertArrayEquals(new int[]{35, 38, 43}, ClaseUtilidadPiano.dameArrayNotasAcordes(0, 3, 3));
        assertArrayEquals(new int[]{26, 31, 35}, ClaseUtilidadPiano.dameArrayNotasAcordes(0, 5, 3));
        // columna 1 = ii: La menor
        assertArrayEquals(new int[]{33, 36, 40}, ClaseUtilidadPiano.dameArrayNotasAcordes(1, 4, 3));
        // columna 6 = vii°: Fa# disminuido, que da la vuelta a la tabla de 36
        assertArrayEquals(new int[]{30, 33, 36}, ClaseUtilidadPiano.dameArrayNotasAcordes(6, 4, 3));
    }
}
