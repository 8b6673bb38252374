/*
 * Robolectric tests of the main band screen in landscape. Each test launches BandActivity, waits
 * until its interface is ready, then drives buttons, touches and the screens they open, and checks
 * what the app shows. Launches within one test share the same application and its saved data, so
 * projects, preferences and shown-once flags from earlier launches affect later ones.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import brirora.band.live.rock.R;
import brirora.lib.bannervip.PantallaVIP;
import brirora.lib.iap.GestorCompras;
import brirora.lib.showcase.MaterialShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class BandActivityTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through its full setup and blocks until it sets interfazLista, so no
     * button is touched before the interface exists.
     */
    private BandActivity arranca() throws InterruptedException {
        BandActivity band = Robolectric.buildActivity(BandActivity.class).setup().get();
        Espera.hasta(() -> band.interfazLista);
        return band;
    }

    /**
     * Waits until a MaterialShowcaseView appears anywhere in the window, then returns the text of
     * its title view, which tells which tutorial step is showing.
     */
    private static String tituloTutorial(BandActivity band) throws InterruptedException {
        Espera.hasta(() -> Espera.primera(band.getWindow().getDecorView(), MaterialShowcaseView.class) != null);
        MaterialShowcaseView vista = Espera.primera(band.getWindow().getDecorView(), MaterialShowcaseView.class);
        return ((TextView) vista.findViewById(brirora.lib.showcase.R.id.showcase_titulo)).getText().toString();
    }

    @Test
    public void trasLaPresentacionNuevoYAbrirLlevanASusPantallasYAbrirCargaElProyecto() throws Exception {
        // The final assertion expects getTimeSignatureA to be 3, which only loading this saved
        // project can bring back.
        app.creaProyecto("cancion");
        app.ponValoresProyecto(false, 97, 3, 4, 0);
        app.guardaProyectoDesdeApp();
        Espera.tareas();
        app.porProyectoNull();

        BandActivity band = arranca();
        assertTrue(band.findViewById(R.id.btDrums).isShown());
        band.btnNuevo.performClick();
        // The intent started by Nuevo is only inspected; CrearProyecto itself is never run.
        assertEquals(CrearProyecto.class.getName(), shadowOf(band).getNextStartedActivity().getComponent().getClassName());

        band.btnAbrir.performClick();
        Intent abrir = shadowOf(band).getNextStartedActivity();
        // The intent from Abrir drives a real FragmentoSesiones, whose first row must carry the
        // saved project's name. Clicking it sets that screen's result, which is then handed back
        // to band as the system would deliver it.
        FragmentoSesiones sesiones = Robolectric.buildActivity(FragmentoSesiones.class, abrir).setup().get();
        TextView fila = (TextView) ((ViewGroup) sesiones.listContainer.getChildAt(0)).getChildAt(0);
        assertEquals("cancion", fila.getText().toString());
        fila.performClick();
        shadowOf(band).receiveResult(abrir, shadowOf(sesiones).getResultCode(), shadowOf(sesiones).getResultIntent());
        Espera.tareas();
        assertEquals(band.getString(R.string.proyecto_cargado), ShadowToast.getTextOfLatestToast());
        assertEquals(3, app.proyecto.getTimeSignatureA());
    }

    @Test
    public void elTutorialYLasNovedadesSalenUnaVez() throws Exception {
        // Each arranca is a new launch over the same app data. The first shows the start tutorial,
        // the second the MIDI tutorial, the third the what's-new dialog, and the fourth none of
        // these.
        BandActivity primera = arranca();
        assertEquals(primera.getString(R.string.showcase_start_to_play), tituloTutorial(primera));
        BandActivity segunda = arranca();
        assertEquals(segunda.getString(R.string.showcase_now_you_can_connect_midi), tituloTutorial(segunda));

        arranca();
        Espera.hasta(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog novedades = ShadowDialog.getLatestDialog();
        ArrayList<View> titulo = new ArrayList<>();
        novedades.getWindow().getDecorView().findViewsWithText(titulo, app.getString(R.string.whats_new_title), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(titulo.isEmpty());
        novedades.dismiss();

        // The one-second wait gives a late showcase time to appear, and assertSame proves no
        // dialog was shown after the dismissed one.
        BandActivity cuarta = arranca();
        Espera.ms(1000);
        assertNull(Espera.primera(cuarta.getWindow().getDecorView(), MaterialShowcaseView.class));
        assertSame(novedades, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unToqueCanceladoEnUnInstrumentoNoLoAbreYUnoSoltadoSi() throws Exception {
        BandActivity band = arranca();
        View bateria = band.findViewById(R.id.btDrums);
        long t = SystemClock.uptimeMillis();
        // The same touch is sent twice, first ending in CANCEL and then in UP. Exactly one started
        // activity, Drum, must result, which shows the canceled touch opened nothing.
        for (int fin : new int[]{MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP}) {
            bateria.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            bateria.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, fin, 10, 10, 0));
        }
        Intent abierta = shadowOf(band).getNextStartedActivity();
        assertEquals(Drum.class.getName(), abierta.getComponent().getClassName());
        assertNull(shadowOf(band).getNextStartedActivity());
    }

    @Test
    public void premiumAbreElCartelConSuPrecioYComprarAcabaSinPagar() throws Exception {
        // The price stored under precioPremium is what the VIP screen must print in conPrecio.
        app.getSharedPreferences("Preferencias", 0).edit().putString("precioPremium", "2,99 €").apply();
        BandActivity band = arranca();
        band.btnPremium.performClick();
        Intent vip = shadowOf(band).getNextStartedActivity();
        PantallaVIP pantalla = Robolectric.buildActivity(PantallaVIP.class, vip).setup().get();
        assertEquals("2,99 €", ((TextView) pantalla.findViewById(R.id.conPrecio)).getText().toString());

        // Comprar returns its result to band without any payment, so after the short wait the user
        // must still not be premium and the premium button must stay visible.
        pantalla.findViewById(R.id.comprarVip).performClick();
        shadowOf(band).receiveResult(vip, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
        Espera.ms(300);
        assertFalse(GestorCompras.get().esPremium());
        assertTrue(band.btnPremium.isShown());
    }
}
