/*
 * Runs GestorCompras against the billing stub, which connects but owns nothing and refuses to open
 * a purchase flow. A purchase attempt must end in an error callback, with neither premium nor the
 * isPremium preference set. Restoring with nothing owned reports NADA_QUE_RESTAURAR, while a
 * hand-set preference is withdrawn with RETIRADA and a pending notice. Once the stub reports
 * "premium" as owned, a refresh grants premium, notifies the rights listener and writes the
 * preference.
 */
package brirora.lib.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.SharedPreferences;

import brirora.lib.iap.callbacks.OnResultadoCompra;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestorComprasTest {

    /**
     * Read directly, so the tests check what GestorCompras persisted rather than only its
     * in-memory answer.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("Preferencias", 0);

    /**
     * The stub's owned product is a static field that outlives a test, so it is reset to null
     * after each one.
     */
    @After
    public void tiendaSinPagar() {
        BillingClient.setOwnedProductForTests(null);
    }

    private GestorCompras arrancado() {
        return GestorCompras.get();
    }

    @Test
    public void laCompraNoTerminaYNoDaPremium() {
        GestorCompras compras = arrancado();
        // A one-element array lets the anonymous callback hand the code back to the test.
        int[] codigo = {0};
        compras.setOnResultadoCompra(new OnResultadoCompra() {
            @Override public void onCompletada(String endAt) { fail(); }
            @Override public void onCancelada() { fail(); }
            @Override public void onPendiente(String mensaje) { fail(); }
            @Override public void onError(int c, int fase, String mensaje) { codigo[0] = c; }
        });
        // The assertions follow at once, so the error callback must fire before compraPremium
        // returns; the stub answers BILLING_UNAVAILABLE straight away.
        compras.compraPremium(Robolectric.buildActivity(Activity.class).setup().get());
        // Un error que no es 1 ni 7: la app avisa de que la compra no tuvo respuesta.
        assertNotEquals(0, codigo[0]);
        assertNotEquals(1, codigo[0]);
        assertNotEquals(7, codigo[0]);
        assertFalse(compras.esPremium());
        assertFalse(prefs.getBoolean("isPremium", false));
    }

    @Test
    public void restaurarSinCompraNoRestauraYRetiraElPremiumGuardado() {
        GestorCompras compras = arrancado();
        int[] estado = {-9};
        compras.compruebaCompras(e -> estado[0] = e);
        assertEquals(GestorCompras.NADA_QUE_RESTAURAR, estado[0]);

        // Una preferencia puesta a mano no pasa: la tienda no lista la compra.
        prefs.edit().putBoolean("isPremium", true).commit();
        compras.compruebaCompras(e -> estado[0] = e);
        assertEquals(GestorCompras.RETIRADA, estado[0]);
        assertFalse(prefs.getBoolean("isPremium", true));
        assertTrue(compras.hayAvisoDeRetirada());
    }

    @Test
    public void conLaTiendaPagadaEsPremiumYLaPreferenciaLoSigue() {
        BillingClient.setOwnedProductForTests("premium");
        boolean[] derechos = {false};
        GestorCompras.get().setOnEstadoDerechos((origen, conDerechos) -> derechos[0] = conDerechos);
        GestorCompras.get().refresca();
        assertTrue(GestorCompras.get().esPremium());
        assertTrue(derechos[0]);
        assertTrue(prefs.getBoolean("isPremium", false));
    }
}
