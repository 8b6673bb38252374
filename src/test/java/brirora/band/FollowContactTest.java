/*
 * Robolectric test of the FollowContact screen. The follow button must start PantallaSocial, and
 * the rate button must start an intent whose data is the store details URI for the app's package.
 * A positive tiempo_anuncio must then be stored in the Preferencias preferences.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import brirora.band.live.rock.R;
import brirora.lib.social.PantallaSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowContactTest {

    @Test
    public void seguirAbreLaPantallaSocialYValorarLaTienda() {
        FollowContact pantalla = Robolectric.buildActivity(FollowContact.class).setup().get();
        pantalla.findViewById(R.id.botonFollow).performClick();
        assertEquals(PantallaSocial.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
        pantalla.findViewById(R.id.botonRate).performClick();
        // getNextStartedActivity takes started intents in order, so this returns the rate intent
        // only if the follow click started just one activity.
        Intent tienda = shadowOf(pantalla).getNextStartedActivity();
        assertEquals("market://details?id=brirora.band.live.rock", tienda.getDataString());
        assertTrue(pantalla.getSharedPreferences("Preferencias", 0).getLong("tiempo_anuncio", 0) > 0);
    }
}
