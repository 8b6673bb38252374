package brirora.lib.anuncios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import brirora.lib.anuncios.formatos.EstadoCarga;
import brirora.lib.anuncios.formatos.GestorRewarded;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GestorAnunciosTest {

    private static void arranca(Activity actividad) throws InterruptedException {
        boolean[] terminado = {false};
        GestorAnuncios.get().arranca(actividad, () -> terminado[0] = true);
        // La SDK se inicializa en otro hilo y avisa en el principal.
        for (int i = 0; i < 500 && !terminado[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(GestorAnuncios.get().puedeSolicitarAnuncios());
    }

    @Test
    public void arrancaSinConsentimientoPendienteYSinAnunciosQueServir() throws Exception {
        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        arranca(actividad);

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

    @Test
    public void alVolverAPrimerPlanoPideUnAppOpen() throws Exception {
        // lo que Android hace al arrancar el proceso: el provider de androidx.startup arranca ProcessLifecycleOwner
        Robolectric.setupContentProvider(InitializationProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // las trazas de la capa de anuncios dicen que peticiones salen
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Registro.configura(true, null, app);
        // GestorAnuncios es unico en el proceso y aqui dura lo que la JVM: lo creo la Application de una
        // prueba anterior, y su App Open sigue las pantallas de esa; se le dan las de esta
        app.registerActivityLifecycleCallbacks(GestorAnuncios.get().appOpen());
        ActivityController<Activity> pantalla = Robolectric.buildActivity(Activity.class).setup();
        arranca(pantalla.get());
        GestorAnuncios.get().actualizaConfig(new AnunciosConfig.Builder(GestorAnuncios.get().config())
                .esperaAppOpen(1L).esperaInicialAppOpen(1L).separacionMinima(0L).build());

        // a segundo plano (ProcessLifecycleOwner avisa 700 ms despues) y de vuelta
        pantalla.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Thread.sleep(5);
        ShadowLog.clear();
        pantalla.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag(Registro.TAG_POR_DEFECTO).stream()
                .anyMatch(traza -> traza.msg.contains("APP OPEN FALLO")));
    }
}
