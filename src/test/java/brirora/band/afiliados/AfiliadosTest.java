/*
 * Checks under Robolectric that Afiliados is offered with three keyboards for a SIM country of
 * "de". It is withheld when both SIM and network say "br", and withheld for "us" once the
 * isPremium preference is true.
 */
package brirora.band.afiliados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AfiliadosTest {

    @Test
    public void soloEnLosPaisesDeLaListaYSinPremium() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telefono = shadowOf(app.getSystemService(TelephonyManager.class));
        telefono.setSimCountryIso("de");
        assertTrue(Afiliados.disponible(app));
        assertEquals(3, Afiliados.teclados(app).size());

        // Both SIM and network country are set to "br", so the check holds whichever of the two
        // Afiliados reads.
        telefono.setSimCountryIso("br");
        telefono.setNetworkCountryIso("br");
        assertFalse(Afiliados.disponible(app));

        telefono.setSimCountryIso("us");
        // commit writes synchronously, so the very next call already sees the premium flag.
        app.getSharedPreferences("Preferencias", 0).edit().putBoolean("isPremium", true).commit();
        assertFalse(Afiliados.disponible(app));
    }
}
