/*
 * Plain JUnit test of PatronRitmo, with no Android runtime. A pattern with two 16-step rows is
 * converted to JSON and back, and the copy is compared field by field. Its hits over two
 * repetitions are then checked for tick order, swing offset and velocity.
 */
package brirora.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PatronRitmoTest {

    @Test
    public void elJsonDaElMismoPatronYSusGolpesSeRepiten() throws Exception {
        PatronRitmo p = new PatronRitmo();
        p.id = "r1";
        p.estilo = "rock";
        p.acceso = "premium";
        p.swing = 30;
        p.filas.add(new PatronRitmo.Fila(36, new byte[]{100, 0, 0, 0, 0, 0, 0, 0, 90, 0, 0, 0, 0, 0, 0, 0}));
        p.filas.add(new PatronRitmo.Fila(38, new byte[]{0, 0, 0, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70}));

        PatronRitmo copia = PatronRitmo.deJson(p.aJson());
        assertEquals("r1", copia.id);
        assertEquals("premium", copia.acceso);
        // nombre was never set, so it comes back null.
        assertNull(copia.nombre);
        assertEquals(30, copia.swing);
        assertEquals(16, copia.numeroPasos());
        assertEquals(38, copia.filas.get(1).nota);
        assertArrayEquals(p.filas.get(1).pasos, copia.filas.get(1).pasos);

        // dos vueltas de un compás de 4/4 a 480 ticks por negra: 1920 ticks cada una; el paso 15
        // (impar) se retrasa 120 * 30 / 300 = 12 ticks por el swing
        assertEquals(1920, copia.ticksPatron(480));
        List<Long> ticks = new ArrayList<>();
        for (PatronRitmo.Golpe g : copia.golpes(2, 480)) ticks.add(g.tick);
        // Kick steps 0 and 8 give 0 and 960, snare step 4 gives 480 and step 15 gives 15 * 120 +
        // 12 = 1812; the second lap adds 1920 to each, and hits come out sorted by tick.
        assertEquals(List.of(0L, 480L, 960L, 1812L, 1920L, 2400L, 2880L, 3732L), ticks);
        // Index 3 is the snare on step 15, whose velocity was 70.
        assertEquals(70, copia.golpes(2, 480).get(3).velocidad);
    }
}
