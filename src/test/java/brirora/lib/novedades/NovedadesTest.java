/*
 * Checks that a Novedades with a given id shows only once. It does not show while marked busy, and
 * it does not count as seen when the show callback returns false. It counts once the callback
 * returns true, and each id keeps its own seen state.
 */
package brirora.lib.novedades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NovedadesTest {

    private static Novedades novedades(Activity activity, String id) {
        return Novedades.con(activity, id)
                .titulo(android.R.string.ok)
                .fila(android.R.drawable.ic_dialog_info, android.R.string.ok, android.R.string.cancel);
    }

    @Test
    public void seMuestranUnaVezPorId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(novedades(activity, "n1").ocupado(true).toca());
        // Sin llegar a mostrarse no cuentan como vistas.
        assertFalse(novedades(activity, "n1").muestraSiProcede(vista -> false));
        assertTrue(novedades(activity, "n1").toca());

        View[] mostrada = new View[1];
        // The callback stores the view it receives and returns true only if one was passed.
        assertTrue(novedades(activity, "n1").muestraSiProcede(vista -> (mostrada[0] = vista) != null));
        assertNotNull(mostrada[0]);
        assertFalse(novedades(activity, "n1").toca());
        assertFalse(novedades(activity, "n1").muestraSiProcede(vista -> true));
        // A different id has its own seen state, so it is still due.
        assertTrue(novedades(activity, "n2").toca());
    }
}
