package brirora.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Aviso "síguenos": lista de redes; al elegir una se abre su página. Se ofrece cada
 * {@value #DIAS_ENTRE_AVISOS} días hasta que el usuario elige alguna.
 */
public final class PideSeguir {

    /** Recibe el nombre corto de la red elegida ("youtube", "instagram"...). */
    public interface OnRedElegida {
        void alElegir(String red);
    }

    public static final int DIAS_ENTRE_AVISOS = 7;

    private static final String PREFERENCIAS = "lib_social";
    private static final String CLAVE_ULTIMO = "lib_social_pide_seguir_ultimo";
    private static final String CLAVE_HECHO = "lib_social_pide_seguir_hecho";

    private static final String[] REDES = {"youtube", "instagram", "tiktok", "facebook", "discord"};
    private static final String[] NOMBRES = {"YouTube", "Instagram", "TikTok", "Facebook", "Discord"};
    private static final String[] URLS = {
            "https://www.youtube.com/channel/UC0000000000000000000000",
            "https://www.instagram.com/studiodemo/",
            "https://www.tiktok.com/@studiodemo",
            "https://www.facebook.com/StudioDemo",
            "https://discord.gg/exampleinvite"};

    private PideSeguir() {
    }

    private static SharedPreferences preferencias(Context contexto) {
        return contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /** true si toca ofrecerlo: nunca se eligió una red y pasó la espera desde el último aviso. */
    public static boolean toca(Activity activity) {
        SharedPreferences prefs = preferencias(activity);
        long espera = DIAS_ENTRE_AVISOS * 24L * 60 * 60 * 1000;
        return !prefs.getBoolean(CLAVE_HECHO, false)
                && System.currentTimeMillis() - prefs.getLong(CLAVE_ULTIMO, 0L) >= espera;
    }

    /** Muestra el aviso; devuelve false si la activity ya no puede mostrar diálogos. */
    public static boolean muestra(final Activity activity, final OnRedElegida alElegir) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        preferencias(activity).edit().putLong(CLAVE_ULTIMO, System.currentTimeMillis()).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lib_social_pide_seguir)
                .setItems(NOMBRES, (dialogo, cual) -> {
                    preferencias(activity).edit().putBoolean(CLAVE_HECHO, true).apply();
                    if (alElegir != null) alElegir.alElegir(REDES[cual]);
                    Social.openUrl(activity, URLS[cual], "lib_social_pide_seguir");
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
