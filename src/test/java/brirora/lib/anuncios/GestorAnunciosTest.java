package brirora.lib.anuncios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import brirora.lib.anuncios.formatos.EstadoCarga;
import brirora.lib.anuncios.formatos.GestorRewarded;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestorAnunciosTest {

    @Test
    public void arrancaSinConsentimientoPendienteYSinAnunciosQueServir() throws Exception {
        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] terminado = {false};
        GestorAnuncios.get().arranca(actividad, () -> terminado[0] = true);
        // La SDK se inicializa en otro hilo y avisa en el principal.
        for (int i = 0; i < 500 && !terminado[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(GestorAnuncios.get().puedeSolicitarAnuncios());

        // Con esperas de 1 ms el intersticial toca, pero no hay anuncio.
        GestorAnuncios.get().actualizaConfig(new AnunciosConfig.Builder(GestorAnuncios.get().config())
                .esperaBaseIntersticial(1L).esperaInicialIntersticial(1L).separacionMinima(0L).build());
        Thread.sleep(5);
        assertEquals(ResultadoIntersticial.SIN_ANUNCIO, GestorAnuncios.get().intersticial().muestraSiProcede(actividad));

        // Sin video, el rewarded no se muestra y su estado lleva a la alternativa.
        GestorRewarded rewarded = GestorAnuncios.get().rewarded();
        assertFalse(rewarded.muestra(actividad, recompensa -> fail(), () -> fail()));
        assertEquals(EstadoCarga.SIN_ANUNCIO, rewarded.estadoCarga());
    }
}
