package brirora.lib.social;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Oferta "invita a un amigo y desbloquea una función durante 24 horas".
 *
 * Disponibilidad por tiempo: se basa en SharedPreferences("lib_social"), clave
 * "lib_social_ultimo_desbloqueo_invitando" (milisegundos epoch). Mientras pasen menos de
 * {@value #HORAS_ENTRE_DESBLOQUEOS} h desde el último desbloqueo, no se puede volver a invitar.
 */
public final class OfertaInvitar {

    /** Horas mínimas entre invitaciones con desbloqueo efectivo. */
    public static final int HORAS_ENTRE_DESBLOQUEOS = 24;

    /**
     * True si ha pasado el tiempo de espera desde el último desbloqueo invitando.
     */
    public static boolean disponible(Context context) {
        // Zero counts as available, so the cooldown ends exactly at the 24 h mark. A never-stored
        // timestamp also reads as available.
        return remainingCooldownMillis(context) <= 0L;
    }

    /**
     * Muestra la oferta de invitar a un amigo para desbloquear una función.
     *
     * @param activity         activity anfitriona del diálogo y del selector de compartir.
     * @param onUnlocked       invocado al desbloquear, cuando el usuario elige una app en el selector.
     * @param vipAction        invocado si el usuario toca la opción VIP de la oferta. Si es null, la
     *                         opción VIP no se muestra.
     * @param preInviteAction  opcional. Se ejecuta al tocar "invitar", antes de abrir el selector.
     *                         Si es null no se llama.
     * @return true si se mostró la oferta; false si la activity no es válida o si está en espera y
     *         no hay acción VIP.
     */
    public static boolean muestra(Activity activity, Runnable onUnlocked, @Nullable Runnable vipAction) {
        return muestra(activity, onUnlocked, vipAction, null);
    }

    /**
     * Same as the three-argument overload, plus an optional action that runs after "invite" is
     * tapped and before the chooser opens.
     */
    public static boolean muestra(Activity activity, Runnable onUnlocked, @Nullable Runnable vipAction, @Nullable Runnable preInviteAction) {
        // A dialog needs a live window. A finishing or destroyed activity gets false and nothing
        // is shown.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        boolean disponible = disponible(activity);
        // In cooldown with no VIP action, the dialog could only offer "later", so it is not shown
        // at all.
        if (!disponible && vipAction == null) {
            return false;  // sin caminos útiles que ofrecer
        }

        // No parent is passed because the dialog window supplies the layout parameters for the
        // panel.
        View view = LayoutInflater.from(activity).inflate(R.layout.lib_social_oferta_invitar, null);
        TextView texto = view.findViewById(R.id.lib_social_oferta_texto);
        View invitar = view.findViewById(R.id.lib_social_oferta_invitar);
        View vip = view.findViewById(R.id.lib_social_oferta_vip);
        View luego = view.findViewById(R.id.lib_social_oferta_luego);

        if (!disponible) {
            // Espera activa: se explica el tiempo restante y se oculta el botón de invitar.
            texto.setText(activity.getString(R.string.lib_social_oferta_espera, formatHoursLeft(remainingCooldownMillis(activity))));
            invitar.setVisibility(View.GONE);
        }
        if (vipAction == null) {
            // Sin acción VIP: la oferta se queda en invitar/luego.
            vip.setVisibility(View.GONE);
        }

        AlertDialog dialogo = new AlertDialog.Builder(activity).setView(view).create();
        if (dialogo.getWindow() != null) {
            // Quitar el fondo por defecto deja que se vean las esquinas redondeadas del panel.
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        invitar.setOnClickListener(click -> {
            // The dialog closes first. Then the pre-invite action runs, and only after it returns
            // does the chooser open.
            dialogo.dismiss();
            if (preInviteAction != null) {
                preInviteAction.run();
            }
            launchInviteShare(activity, onUnlocked);
        });
        vip.setOnClickListener(click -> {
            dialogo.dismiss();
            if (vipAction != null) {
                vipAction.run();
            }
        });
        luego.setOnClickListener(click -> dialogo.dismiss());

        // The width is set after show(), because showing the dialog applies its own window size.
        dialogo.show();

        // Ancho del diálogo: 420 dp como máximo y nunca más del 90% del ancho de pantalla.
        if (dialogo.getWindow() != null) {
            // Example: density 2.0 and a 1080 px screen give min(840, 972) = 840 px. On a 720 px
            // screen the result is 648 px.
            int anchoMax = Math.min(
                    (int) (420 * activity.getResources().getDisplayMetrics().density),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f));
            dialogo.getWindow().setLayout(anchoMax, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Implementación de la invitación -> desbloqueo por tiempo
    // -------------------------------------------------------------------------

    /** Receiver del selector vigente; se desregistra al elegir app o al destruirse la activity. */
    private static BroadcastReceiver receiver;
    /** Contexto aplicación con el que se registró 'receiver' (para unregister exacto). */
    private static Context context;
    /** Callback de destrucción de la activity host; se desregistra junto al receiver. */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /** Application host con la que se registró 'lifecycleCallbacks'. */
    private static Application application;

    /** Deja el estado limpio (suelta receiver y callback). */
    static void resetState() {
        // Used by the receiver and by the host's destroy callback, so each pending invitation is
        // released exactly once by whichever comes first.
        clearRegistrations();
    }

    /**
     * Tras elegir app: muestra el toast "¡Hecho!" al reanudarse una activity (300 ms si la app pasó
     * a segundo plano, 3 s si no). Si la activity se pausa antes, se cancela hasta la siguiente
     * reanudación.
     */
    private static void scheduleDoneToast(Activity host) {
        // The one-element arrays are mutable holders that the lambda and the anonymous callback
        // can share.
        Application app = host.getApplication();
        Handler handler = new Handler(Looper.getMainLooper());
        Activity[] resumed = new Activity[1];
        Application.ActivityLifecycleCallbacks[] callback = new Application.ActivityLifecycleCallbacks[1];
        boolean[] returnedFromShare = {false};
        final Runnable doneRunnable = () -> {
            // The callback unregisters itself, so at most one toast is shown per unlock.
            app.unregisterActivityLifecycleCallbacks(callback[0]);
            if (resumed[0] != null && !resumed[0].isFinishing()) {
                Toast.makeText(resumed[0], R.string.lib_social_oferta_hecho, Toast.LENGTH_LONG).show();
            }
        };
        callback[0] = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                resumed[0] = activity;
                // Each resume posts a new toast, and each pause removes it. Once any activity has
                // stopped (the app was left for the share target), the delay drops to 300 ms.
                handler.postDelayed(doneRunnable, returnedFromShare[0] ? 300 : 3000);
            }
            @Override public void onActivityStopped(Activity activity) { returnedFromShare[0] = true; }
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) { handler.removeCallbacks(doneRunnable); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
        app.registerActivityLifecycleCallbacks(callback[0]);
    }

    /**
     * Horas restantes como texto corto ("12 h"). Redondea hacia arriba y nunca muestra menos de 1 h.
     */
    static String formatHoursLeft(long millis) {
        // Ceiling division: 1 ms gives 1 h, 3,600,000 gives 1 h, and 3,600,001 gives 2 h. Zero or
        // negative input also gives 1 h because of the max.
        long horas = Math.max(1L, (millis + 3600_000L - 1L) / 3600_000L);
        return horas + " h";
    }

    /**
     * Lanza el chooser de compartir con un PendingIntent que emite INVITACION_ELEGIDA al elegir
     * destino. Al elegir una app registra el momento del desbloqueo
     * (lib_social_ultimo_desbloqueo_invitando) y ejecuta 'onUnlocked'; si el broadcast llega sin
     * app elegida, no se desbloquea.
     */
    static void launchInviteShare(Activity activity, Runnable onUnlocked) {
        // Receiver con app context, registrado antes de abrir el chooser. Un
        // ActivityLifecycleCallbacks en Application lo desregistra al destruirse la activity.
        Context appContext = activity.getApplicationContext();
        // Only one invitation is pending at a time. A new launch drops the previous receiver and
        // callback before registering new ones.
        clearRegistrations();
        Activity host = activity;
        BroadcastReceiver destino = new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                // The receiver unregisters itself first, so a broadcast is acted on at most once.
                resetState();
                ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                // With no chosen component, no timestamp is stored and onUnlocked is not run, so
                // the offer stays available.
                if (chosen == null) {
                    Toast.makeText(appContext, R.string.lib_social_oferta_elige_app, Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences.Editor editor = appContext.getSharedPreferences("lib_social", Context.MODE_PRIVATE).edit();
                editor.putLong("lib_social_ultimo_desbloqueo_invitando", System.currentTimeMillis());
                // commit() writes synchronously, so a disponible() call made right after this
                // already sees the cooldown.
                editor.commit();
                onUnlocked.run();
                // Confirmación ("¡Hecho!") al volver a la app.
                scheduleDoneToast(host);
            }
        };
        // The receiver is not exported. The broadcast below carries this package name, so it still
        // arrives here.
        ContextCompat.registerReceiver(appContext, destino,
                new IntentFilter("brirora.lib.social.INVITACION_ELEGIDA"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        receiver = destino;
        context = appContext;
        Application application = activity.getApplication();
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity activity) {
                // Only destruction of the activity that launched the chooser clears the state.
                // Other activities are ignored.
                if (activity == host) {
                    resetState();
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        };
        // The class name is needed because the local variable 'application' hides the static
        // field.
        OfertaInvitar.application = application;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        Intent broadcast = new Intent("brirora.lib.social.INVITACION_ELEGIDA").setPackage(appContext.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across launches.
        // It is mutable on API 31+ so the chooser can add EXTRA_CHOSEN_COMPONENT.
        PendingIntent sender = PendingIntent.getBroadcast(appContext, 0, broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        Intent compartir = new Intent(Intent.ACTION_SEND);
        compartir.setType("text/plain");
        compartir.putExtra(Intent.EXTRA_TEXT, buildInviteText(activity));
        activity.startActivity(Intent.createChooser(compartir, activity.getString(R.string.lib_social_share_with), sender.getIntentSender()));
    }

    /** Milisegundos que quedan para volver a poder invitar-desbloquear (0 o negativo = ya vale). */
    static long remainingCooldownMillis(Context context) {
        SharedPreferences sp = context.getSharedPreferences("lib_social", Context.MODE_PRIVATE);
        // A default of 0 means "never unlocked". The elapsed time is then far beyond the window,
        // and the result is negative.
        long ultimo = sp.getLong("lib_social_ultimo_desbloqueo_invitando", 0L);
        long msDesdeUltimo = System.currentTimeMillis() - ultimo;
        long ventana = (long) HORAS_ENTRE_DESBLOQUEOS * 3_600_000L;
        // If the clock is earlier than the stored time, the elapsed time is negative and min caps
        // the result at the full window. Example: an unlock 2 h ago leaves 79,200,000 ms (22 h).
        return Math.min(ventana - msDesdeUltimo, ventana);
    }

    /** Desregistra el receiver del selector (si lo hay) y el callback de ciclo de vida. */
    private static void clearRegistrations() {
        // Guards against unregistering when nothing is registered; both fields are set and cleared
        // together.
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        context = null;
        if (lifecycleCallbacks != null && application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleCallbacks = null;
        application = null;
    }

    /**
     * Texto que recibe el destino elegido en el chooser: la invitación a probar la app + enlace de
     * Play.
     */
    static String buildInviteText(Context context) {
        PackageManager pm = context.getPackageManager();
        String paquete = context.getPackageName();
        String nombre = "";
        try {
            // If the label lookup fails, the invitation is still built, only without the app name.
            ApplicationInfo info = pm.getApplicationInfo(paquete, 0);
            nombre = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The referrer value is percent-encoded so that its own '=' and '&' stay inside a single
        // store-link parameter.
        String utm = "referrer=utm_source%3D" + paquete + "%26utm_medium%3Dlib_social%26utm_campaign%3Dinvita_desbloquea";
        return context.getString(R.string.lib_social_download).trim()
                + " " + nombre + " "
                + "https://play.google.com/store/apps/details?id=" + paquete + "&" + utm;
    }
}
