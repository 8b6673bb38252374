package brirora.lib.notificaciones;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recordatorios para volver a la app. Los eventos se turnan en el orden en que se agregan: el que
 * toca se programa a sus días desde el último uso y {@link ReceptorNotificaciones} lo publica al
 * llegar la hora. Cada uso de la app reprograma el recordatorio. A los usuarios premium no se les
 * envían.
 */
public class NotificacionHelper {

    static final String PREFERENCIAS = "notificaciones_lib";
    static final String CLAVE_ULTIMO_USO = "ultimo_uso";
    static final String CLAVE_SIGUIENTE = "siguiente";
    static final String CLAVE_ENVIADAS = "enviadas";
    private static final int CODIGO_PERMISO = 1207;
    private static final long DIA = 24L * 60 * 60 * 1000;

    private final Context contexto;
    private final Class<?> claseDestino;
    private final List<NotificacionEvento> eventos = new ArrayList<>();
    private boolean premium;
    private int sonido;

    /**
     * @param claseDestino activity que abre la notificación, con el extra "notification_title".
     */
    public NotificacionHelper(Activity activity, Class<?> claseDestino) {
        this.contexto = activity.getApplicationContext();
        this.claseDestino = claseDestino;
    }

    /** En Android 13+ pide el permiso de notificaciones si aún no se tiene. */
    public void solicitarPermisosNotificaciones(final Activity activity) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, CODIGO_PERMISO));
        }
    }

    public void setPremium(Boolean premium) {
        this.premium = Boolean.TRUE.equals(premium);
    }

    /** Sonido (raw) de las notificaciones; 0 = el del sistema. */
    public void setSound(int raw) {
        this.sonido = raw;
    }

    public void agregarEventoNotificacion(NotificacionEvento evento) {
        eventos.add(evento);
    }

    private SharedPreferences preferencias() {
        return contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    public void actualizarUltimoUso() {
        preferencias().edit().putLong(CLAVE_ULTIMO_USO, System.currentTimeMillis()).apply();
    }

    /** Programa el recordatorio que toca, o quita el programado si no hay ninguno. */
    public void inicializaComprobacionIntervalos() {
        AlarmManager alarmas = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(contexto, ReceptorNotificaciones.class);
        int indice = premium ? -1 : siguienteEvento();
        if (indice >= 0) {
            NotificacionEvento evento = eventos.get(indice);
            intent.putExtra(ReceptorNotificaciones.EXTRA_TITULO, evento.titulo)
                    .putExtra(ReceptorNotificaciones.EXTRA_TEXTO, evento.texto)
                    .putExtra(ReceptorNotificaciones.EXTRA_ICONO, evento.icono)
                    .putExtra(ReceptorNotificaciones.EXTRA_REPETIBLE, evento.repetible)
                    .putExtra(ReceptorNotificaciones.EXTRA_INDICE, indice)
                    .putExtra(ReceptorNotificaciones.EXTRA_SONIDO, sonido)
                    .putExtra(ReceptorNotificaciones.EXTRA_DESTINO, claseDestino.getName());
        }
        PendingIntent pendiente = PendingIntent.getBroadcast(contexto, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (indice < 0) {
            alarmas.cancel(pendiente);
            return;
        }
        long ultimoUso = preferencias().getLong(CLAVE_ULTIMO_USO, System.currentTimeMillis());
        alarmas.set(AlarmManager.RTC, ultimoUso + eventos.get(indice).dias * DIA, pendiente);
    }

    /** Índice del evento al que le toca, saltando los no repetibles ya enviados; -1 si no queda. */
    private int siguienteEvento() {
        SharedPreferences prefs = preferencias();
        Set<String> enviadas = prefs.getStringSet(CLAVE_ENVIADAS, new HashSet<>());
        int total = eventos.size();
        for (int i = 0; i < total; i++) {
            int k = (prefs.getInt(CLAVE_SIGUIENTE, 0) + i) % total;
            if (eventos.get(k).repetible || !enviadas.contains(eventos.get(k).titulo)) return k;
        }
        return -1;
    }
}
