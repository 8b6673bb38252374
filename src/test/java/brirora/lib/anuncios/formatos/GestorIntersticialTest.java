package brirora.lib.anuncios.formatos;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import brirora.lib.anuncios.frecuencia.RelojAnuncios;
import brirora.lib.anuncios.GestorAnuncios;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestorIntersticialTest {

    @Test
    public void respetaEsperasEscaladoYTopeDeSesion() {
        Application app = RuntimeEnvironment.getApplication();
        long hora = 3_600_000L;
        long ahora = System.currentTimeMillis();
        SharedPreferences prefs = app.getSharedPreferences("anuncios_lib", 0);
        prefs.edit().putBoolean("migrado_desde_app", true).putLong("primera_ejecucion", ahora - hora).commit();
        RelojAnuncios reloj = new RelojAnuncios(app);
        GestorIntersticial intersticial = new GestorIntersticial(app, GestorAnuncios.get().config(), reloj, () -> true);

        // Pasada la espera inicial toca, pero la SDK no tiene anuncio.
        assertEquals(ResultadoIntersticial.SIN_ANUNCIO, intersticial.muestraSiProcede(null));
        // Recien mostrado: espera base (y separacion minima).
        reloj.marcaIntersticial();
        assertEquals(ResultadoIntersticial.NO_TOCA, intersticial.muestraSiProcede(null));
        // 150 s despues: vale para la espera base (100 s) pero no con 5 ya mostrados (200 s).
        prefs.edit().putLong("ultimo_intersticial", ahora - 150_000L).putLong("ultimo_fullscreen", ahora - 150_000L)
                .putInt("inters_sesion", 5).commit();
        assertEquals(ResultadoIntersticial.NO_TOCA, intersticial.muestraSiProcede(null));
        prefs.edit().putInt("inters_sesion", 0).commit();
        assertEquals(ResultadoIntersticial.SIN_ANUNCIO, intersticial.muestraSiProcede(null));
        // Tope de 10 por sesion, hasta que 30 min sin actividad abren otra.
        prefs.edit().putLong("ultimo_intersticial", ahora - hora).putInt("inters_sesion", 10).commit();
        assertEquals(ResultadoIntersticial.NO_TOCA, intersticial.muestraSiProcede(null));
        prefs.edit().putLong("ultima_actividad_sesion", ahora - 31 * 60_000L).commit();
        assertEquals(ResultadoIntersticial.SIN_ANUNCIO, intersticial.muestraSiProcede(null));
    }
}
