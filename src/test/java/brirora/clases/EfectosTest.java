/*
 * Checks how Efectos turns a Proyecto's delay and equalizer settings into its effect objects.
 * Milliseconds map to slider steps and back, percentages become fractions and the delay time
 * becomes seconds. Each band gets its centre and gain, and the delay and reverb stay null when
 * they are off.
 */
package brirora.clases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import brirora.band.Proyecto;

public class EfectosTest {

    @Test
    public void elProyectoPasaAlDelayYAlEcualizadorEnSusUnidades() {
        // la barra del delay va de 10 en 10 ms: 250 ms (el valor inicial) es el paso 25
        assertEquals(25, Efectos.progresoDelay(250));
        assertEquals(250, Efectos.msDelay(Efectos.progresoDelay(250)));

        Proyecto p = new Proyecto("fx");
        p.setDelayActivo(true);
        p.setDelayMix(30);
        p.setDelayFeedback(40);
        p.setDelayDelay(250);
        p.setActivadoAlgunaVezEQ(true);
        p.setBandasEq(new int[]{0, 0, -4, 0, 7, 0});
        Efectos efectos = new Efectos(0);
        efectos.ponTodosEfectos(p);

        // Mix 30 and feedback 40 arrive as 0.3 and 0.4, and 250 ms arrives as 0.25 s.
        assertEquals(0.3f, efectos.delay.fWetMix, 1e-6f);
        assertEquals(0.4f, efectos.delay.fFeedback, 1e-6f);
        assertEquals(0.25f, efectos.delay.fDelay, 1e-6f);
        // Band index 2 is centred at 400 Hz and index 4 at 2400 Hz, and the gains pass through
        // unchanged.
        assertEquals(400f, efectos.bandas[2].fCenter, 0f);
        assertEquals(-4f, efectos.bandas[2].fGain, 0f);
        assertEquals(2400f, efectos.bandas[4].fCenter, 0f);
        assertEquals(7f, efectos.bandas[4].fGain, 0f);
        assertNull(efectos.reverb); // tipo de reverb 0: sin reverb

        p.setDelayActivo(false);
        efectos.ponTodosEfectos(p);
        assertNull(efectos.delay);
    }
}
