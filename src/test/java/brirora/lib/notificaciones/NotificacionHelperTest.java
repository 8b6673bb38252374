/*
 * Registers one repeatable reminder due four days after last use, records that use and starts the
 * interval check. It then reads Robolectric's alarm and notification shadows to confirm the alarm
 * time and that nothing is posted before the alarm fires. Firing it must post exactly one
 * notification, whose tap intent opens BandActivity with the event title as an extra.
 */
package brirora.lib.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import brirora.band.BandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificacionHelperTest {

    @Test
    public void publicaElRecordatorioASuHoraYAbreLaPantallaConSuTitulo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificacionHelper helper = new NotificacionHelper(activity, BandActivity.class);
        helper.agregarEventoNotificacion(new NotificacionEvento("Vuelve", "Te esperamos", 4)
                .setIconoDentroNotificacion(android.R.drawable.ic_dialog_info).setRepetible(true));
        helper.actualizarUltimoUso();
        helper.inicializaComprobacionIntervalos();
        // The stored last-use time is read back instead of taken from the clock, so the expected
        // trigger time matches exactly.
        long ultimoUso = activity.getSharedPreferences(NotificacionHelper.PREFERENCIAS, Context.MODE_PRIVATE)
                .getLong(NotificacionHelper.CLAVE_ULTIMO_USO, 0);
        AlarmManager alarmas = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager gestor = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).peekNextScheduledAlarm();
        // Four days: 4 × 86,400,000 ms = 345,600,000 ms after the last use.
        assertEquals(ultimoUso + 4L * 24 * 60 * 60 * 1000, alarma.triggerAtTime);
        assertTrue(shadowOf(gestor).getAllNotifications().isEmpty());
        shadowOf(alarmas).fireAlarm(alarma);
        // Idling the main looper runs what the fired alarm posted before the notification count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(gestor).getAllNotifications().size());
        Notification notificacion = shadowOf(gestor).getAllNotifications().get(0);
        Intent abre = shadowOf(notificacion.contentIntent).getSavedIntent();
        assertEquals(BandActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("Vuelve", abre.getStringExtra("notification_title"));
    }
}
