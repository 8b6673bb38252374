/*
 * Publishes the reminder that NotificacionHelper scheduled and hands the turn to the next event.
 * onReceive rebuilds everything from the broadcast extras: the tap intent, the channel, the
 * notification, and then the rotation state in the shared preferences file. It does not set the
 * next alarm. That happens only when NotificacionHelper.inicializaComprobacionIntervalos runs
 * again.
 */
package brirora.lib.notificaciones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Publica el recordatorio que {@link NotificacionHelper} programó, cuando llega su hora, y pasa el
 * turno al evento siguiente.
 */
public class ReceptorNotificaciones extends BroadcastReceiver {

    static final String EXTRA_TITULO = "titulo";
    static final String EXTRA_TEXTO = "texto";
    static final String EXTRA_ICONO = "icono";
    static final String EXTRA_REPETIBLE = "repetible";
    static final String EXTRA_INDICE = "indice";
    static final String EXTRA_SONIDO = "sonido";
    static final String EXTRA_DESTINO = "destino";
    private static final String CANAL = "recordatorios";
    /**
     * Every reminder is posted with this fixed id, so a new one replaces the previous one rather
     * than stacking.
     */
    private static final int ID_NOTIFICACION = 1;

    @Override
    public void onReceive(Context contexto, Intent intent) {
        String titulo = intent.getStringExtra(EXTRA_TITULO);
        String destino = intent.getStringExtra(EXTRA_DESTINO);
        // Without a title or a destination class there is nothing to show or open, so nothing is
        // published and the turn does not advance.
        if (titulo == null || destino == null) return;

        // The destination comes as a class name string and is resolved inside this package.
        Intent abrir = new Intent().setComponent(new ComponentName(contexto, destino))
                .putExtra("notification_title", titulo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent alPulsar = PendingIntent.getActivity(contexto, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int sonido = intent.getIntExtra(EXTRA_SONIDO, 0);
        // A non-zero raw resource id becomes an android.resource URI, and 0 keeps the system
        // sound.
        Uri uriSonido = sonido != 0
                ? Uri.parse("android.resource://" + contexto.getPackageName() + "/" + sonido) : null;
        NotificationManager gestor = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only if it is missing. Its sound is therefore fixed the first
        // time this runs on API 26+, and later sound values do not change it.
        if (Build.VERSION.SDK_INT >= 26 && gestor.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(CANAL,
                    contexto.getApplicationInfo().loadLabel(contexto.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (uriSonido != null) {
                canal.setSound(uriSonido, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            gestor.createNotificationChannel(canal);
        }

        int icono = intent.getIntExtra(EXTRA_ICONO, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(icono != 0 ? icono : contexto.getApplicationInfo().icon)
                .setContentTitle(titulo)
                .setContentText(intent.getStringExtra(EXTRA_TEXTO))
                .setContentIntent(alPulsar)
                .setAutoCancel(true);
        if (uriSonido != null) builder.setSound(uriSonido);
        gestor.notify(ID_NOTIFICACION, builder.build());

        SharedPreferences prefs = contexto.getSharedPreferences(NotificacionHelper.PREFERENCIAS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(NotificacionHelper.CLAVE_SIGUIENTE, intent.getIntExtra(EXTRA_INDICE, 0) + 1);
        // A missing extra counts as repeatable, so it never marks anything as sent.
        if (!intent.getBooleanExtra(EXTRA_REPETIBLE, true)) {
            // The set is copied because the one returned by getStringSet must not be modified in
            // place. Sent events are keyed by title, so non-repeatable events that share a title
            // share the mark.
            Set<String> enviadas = new HashSet<>(prefs.getStringSet(NotificacionHelper.CLAVE_ENVIADAS, new HashSet<>()));
            enviadas.add(titulo);
            editor.putStringSet(NotificacionHelper.CLAVE_ENVIADAS, enviadas);
        }
        editor.apply();
    }
}
