/*
 * Operates the settings screen under Robolectric by clicking its rows, switches and bars, then
 * checks the result where it lands. Switch and bar results are read from the Preferencias shared
 * preferences and the application fields. Restoring purchases with no billing reply must show its
 * message and change nothing. Each navigation row must start the expected activity, and the VIP
 * row must finish the screen with a result flag. Each test builds a fresh Settings activity over
 * the same application object.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brirora.band.afiliados.EquipoRecomendado;
import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.lib.social.PantallaSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** La pantalla de ajustes manejada como un usuario. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The preferences file the screen writes to; the assertions read it directly instead of going
     * back through the screen.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Preferencias", 0);

    @Test
    public void interruptoresYVolumenGuardanSusPreferencias() throws Exception {
        Settings ajustes = Robolectric.buildActivity(Settings.class).setup().get();
        // grabación externa: se confirma en el diálogo
        ((View) ajustes.findViewById(R.id.swGrabacion).getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // External recording takes effect only after the positive button of its confirmation
        // dialog. Idling runs what that button posts before both the application flag and the
        // stored preference are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.externalScreenRecording);
        assertTrue(prefs.getBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, false));
        ((View) ajustes.findViewById(R.id.swNormalizar).getParent()).performClick();
        // The default passed is true, so reading false shows the switch actually wrote the value.
        assertFalse(prefs.getBoolean("normalizar_grabaciones", true));
        ajustes.findViewById(R.id.notacionLatina).performClick();
        // The Latin notation row stores notation index 2.
        assertEquals(2, prefs.getInt("indiceNotacion", 0));
        // el volumen del metrónomo se guarda al soltar la barra y la app lo lee
        SeekBar volumen = ajustes.findViewById(R.id.barraVolumenMetronomo);
        // Loads the stored volume into the application first, so the bar is compared with the
        // value in use when the screen opened.
        app.actualizaVolumenMetronomo();
        assertEquals(app.volumenMetronomo, volumen.getProgress());      // abre en el volumen que suena
        volumen.setProgress(30);
        // setProgress does not call onStopTrackingTouch, and the volume is saved only on release,
        // so the test calls it itself. The reload after it must then read 30.
        shadowOf(volumen).getOnSeekBarChangeListener().onStopTrackingTouch(volumen);
        app.actualizaVolumenMetronomo();
        assertEquals(30, app.volumenMetronomo);
    }

    @Test
    public void restaurarComprasSinPagoNoRestauraNada() throws Exception {
        Settings ajustes = Robolectric.buildActivity(Settings.class).setup().get();
        ajustes.findViewById(R.id.filaRestaurar).performClick();
        // The purchase service answers asynchronously, so the test waits until any dialog appears
        // and then reads its message.
        Espera.hasta(() -> ShadowDialog.getLatestDialog() != null);
        TextView mensaje = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(ajustes.getString(brirora.lib.iap.R.string.iap_compra_sin_respuesta), mensaje.getText().toString());
        // With nothing restored, the VIP card stays visible and the restore row is enabled again
        // for another attempt.
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.tarjetaVip).getVisibility());
        assertTrue(ajustes.findViewById(R.id.filaRestaurar).isEnabled());
    }

    @Test
    public void lasFilasAbrenSusPantallas() {
        // The SIM country is set before the activity is built, so it is already in place when the
        // screen is created.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        Settings ajustes = Robolectric.buildActivity(Settings.class).setup().get();
        ajustes.findViewById(R.id.filaSeguir).performClick();
        // Each getNextStartedActivity call takes the oldest pending intent, so the three checks
        // match the three clicks in order.
        assertEquals(PantallaSocial.class.getName(), shadowOf(ajustes).getNextStartedActivity().getComponent().getClassName());
        ajustes.findViewById(R.id.filaEquipo).performClick();
        assertEquals(EquipoRecomendado.class.getName(), shadowOf(ajustes).getNextStartedActivity().getComponent().getClassName());
        ajustes.findViewById(R.id.filaMidi).performClick();
        assertEquals(SettingsMidi.class.getName(), shadowOf(ajustes).getNextStartedActivity().getComponent().getClassName());
        // comprar VIP cierra los ajustes con pulsado_vip
        ajustes.findViewById(R.id.filaComprarVip).performClick();
        // The VIP row does not start an activity; it finishes the screen and returns pulsado_vip
        // set in the result intent.
        Intent resultado = shadowOf(ajustes).getResultIntent();
        assertTrue(ajustes.isFinishing() && resultado.getBooleanExtra("pulsado_vip", false));
    }
}
