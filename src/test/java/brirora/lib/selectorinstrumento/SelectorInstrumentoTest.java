/*
 * Builds a SelectorInstrumento with two categories and two instruments, captures the intent it
 * starts for a result, and launches PantallaSelectorInstrumento from it. Clicking the free
 * instrument saves its pack under the configured key and finishes with RESULT_OK. Clicking the VIP
 * one while the user is not VIP returns pulsado_vip and leaves the saved pack unchanged.
 */
package brirora.lib.selectorinstrumento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorInstrumentoTest {

    /** La pantalla tal como la abre Drum, con un kit libre (pack 4) y uno VIP (pack 12). */
    private static PantallaSelectorInstrumento abre(Activity activity) {
        ParametrosInstrumentos parametros = new ParametrosInstrumentos();
        parametros.setCodigoRewarded("rewarded");
        parametros.setClavePack("pack_guardado_bateria");
        parametros.setClaveDialogoPersonalizado("claveDialogoPersonalizado");
        parametros.setEsVIP(false);
        parametros.setPortrait(false);
        parametros.setMostrarCategoriaPrincipal(false);
        SelectorInstrumento selector = new SelectorInstrumento(activity, parametros);
        selector.addCategoria(0, android.R.string.ok, true, -1);
        selector.addCategoria(1, android.R.string.cancel, false, 0);
        // The first number becomes the view id clicked below and the second the pack that gets
        // saved; only Synth passes true as the fifth argument, and it is the one that returns
        // pulsado_vip.
        selector.anadeInstrumento(204, 4, "Rock", android.R.drawable.ic_dialog_info, false, false, 0, new int[]{0, 1, 2});
        selector.anadeInstrumento(212, 12, "Synth", android.R.drawable.ic_dialog_info, true, false, 0, new int[]{0, 1});
        selector.muestraPantallaInstrumentos(358, 5);
        // Robolectric records the started activity instead of running it, so its intent is taken
        // here and the screen is built from it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PantallaSelectorInstrumento.class, intent).setup().get();
    }

    @Test
    public void guardaElLibreYDevuelvePulsadoVipParaElVip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PantallaSelectorInstrumento pantalla = abre(activity);
        pantalla.findViewById(204).performClick();
        assertEquals(4, activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .getInt("pack_guardado_bateria", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
        assertTrue(pantalla.isFinishing());

        pantalla = abre(activity);
        pantalla.findViewById(212).performClick();
        assertTrue(shadowOf(pantalla).getResultIntent().getBooleanExtra("pulsado_vip", false));
        // The saved pack is still 4 from the first click, so the VIP choice wrote nothing.
        assertEquals(4, activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .getInt("pack_guardado_bateria", 0));
    }
}
