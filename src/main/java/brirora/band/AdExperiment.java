package brirora.band;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.frecuencia.EscaladoProgresivoInteracciones;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Experimento de publicidad con Remote Config: a las instalaciones nuevas se les
 * puede multiplicar la espera entre intersticiales y desactivar el app open.
 *
 * Estados: 0 sin decidir, 1 esperando valor, 2 fijado, 3 no participa.
 */
abstract class AdExperiment {
    private static final String PREFS   = "ExperimentoAnuncios";
    private static final String KEY_STATE = "estado";
    private static final String KEY_TRIES = "intentos";
    private static final String KEY_MULT  = "multiplicador";
    private static final String KEY_OPEN  = "app_open";
    private static final long MAX_TRIES = 5;
    /** Espera base, en segundos, del escalado progresivo de intersticiales. */
    private static final long BASE_DELAY_SECONDS = 240;

    static void prepareAds(Activity activity) {
    }

    private static void updateAdConfig(Context context) {
        GestorAnuncios manager = GestorAnuncios.get();
        manager.actualizaConfig(
                new AnunciosConfig.Builder(manager.config())
                        .estrategiaEscalado(new EscaladoProgresivoInteracciones(0.2F, getMultiplier(context) * BASE_DELAY_SECONDS * 1000L))
                        .appOpenActivo(isAppOpenEnabled(context))
                        .build());
    }

    /**
     * Pasa al gestor de anuncios los tiempos de espera del servidor, con la
     * espera de los intersticiales multiplicada por el factor de este usuario.
     */
    static void applyServerTimes(Context context, long interstitialTimes, long openTimes, long initialInterstitialTimes) {
        long override = getDebugInterstitial(context);
        if (override > 0) {
            log("PRUEBAS: intersticial " + override + " en vez de " + interstitialTimes + " del servidor");
            interstitialTimes = override;
        }
        long multiplier = getMultiplier(context);
        log("tiempos del servidor: intersticial " + interstitialTimes + " x" + multiplier
                + ", appOpen " + openTimes + ", inicial " + initialInterstitialTimes);
        // Only the interstitial wait is multiplied; the app open and initial waits pass through as
        // given.
        GestorAnuncios.get().actualizaTiempos(
                interstitialTimes * multiplier, openTimes, initialInterstitialTimes);
    }

    /**
     * Indica si el app open está activo para este usuario: siempre, salvo que
     * el experimento ya fijado lo haya desactivado.
     */
    static boolean isAppOpenEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Outside state 2 the stored flag is ignored and app open stays on.
        return preferences.getInt(KEY_STATE, 0) != 2
                || preferences.getBoolean(KEY_OPEN, true);
    }

    /**
     * Arranca el experimento. Solo participan las instalaciones nuevas; las
     * actualizaciones quedan fuera.
     */
    static void startExperiment(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int state = preferences.getInt(KEY_STATE, 0);
        if (state == 0) {
            // The state is decided once and stored; later starts reuse it.
            state = isNewInstall(context) ? 1 : 3;
            preferences.edit().putInt(KEY_STATE, state).apply();
        }
        log("arranca: estado=" + state + " (0 sin decidir, 1 esperando valor, 2 fijado, 3 no participa)"
                + "  mult=" + getMultiplier(context) + "  appOpen=" + isAppOpenEnabled(context)
                + "  intentos=" + preferences.getInt(KEY_TRIES, 0));

        // Aplica la configuración de anuncios con el estado actual.
        updateAdConfig(context);

        // Tries are counted before each fetch, so at most five fetches start. If all of them fail,
        // the state stays 1 and the multiplier stays 1.
        if (state == 1 && preferences.getInt(KEY_TRIES, 0) < MAX_TRIES) {
            // The completion listener keeps this context, so the application context is passed
            // instead of the caller's.
            fetchRemoteConfig(context.getApplicationContext());
        }
    }

    /**
     * Una instalación nueva no tiene ninguna actualización por detrás.
     */
    private static boolean isNewInstall(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Equal install and update times mean the app was never updated. A failed lookup
            // counts as not new, which leaves the user out.
            return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        } catch (Exception e) {
        }
        return false;
    }

    private static void log(String line) {
    }

    /**
     * Espera de intersticial forzada para pruebas; 0 si no hay ninguna.
     */
    private static long getDebugInterstitial(Context context) {
        return 0L;
    }

    private static long getMultiplier(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only a fixed experiment (state 2) applies the stored multiplier; every other state uses
        // 1.
        return preferences.getInt(KEY_STATE, 0) == 2 ? preferences.getLong(KEY_MULT, 1L) : 1L;
    }

    private static void fetchRemoteConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The try is counted before the result is known, so a fetch that never completes still
        // uses one up.
        preferences.edit().putInt(KEY_TRIES, preferences.getInt(KEY_TRIES, 0) + 1).apply();
        log("pide la configuracion a Remote Config (intento "
                + preferences.getInt(KEY_TRIES, 0) + ")");

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("multiplicador_intersticial", 1L);
        defaults.put("app_open", true);
        // These values are used when the fetch brings none for a key.
        remoteConfig.setDefaultsAsync(defaults);

        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // Intento fallido: se reintentará en el siguiente inicio, en
                // tanto queden intentos.
                log("Remote Config sin respuesta: " + task.getException());
                return;
            }
            // Tope del multiplicador: entre 1 y 10.
            long multiplier = Math.max(1, Math.min(10, remoteConfig.getLong("multiplicador_intersticial")));
            boolean appOpen = remoteConfig.getBoolean("app_open");
            // Tiempos actuales, para volver a aplicarlos con el nuevo multiplicador.
            AnunciosConfig current = GestorAnuncios.get().config();
            long interstitialTimes = current.esperaBaseIntersticial;
            long openTimes = current.esperaAppOpen;
            long initialInterstitialTimes = current.esperaInicialIntersticial;
            log("Remote Config: multiplicador=" + multiplier + " appOpen=" + appOpen
                    + "  (de " + remoteConfig.getValue("multiplicador_intersticial").getSource()
                    + ": 0 defecto local, 1 por defecto, 2 servidor)");
            // State 2 is stored only after a successful fetch, together with its values.
            preferences.edit()
                    .putInt(KEY_STATE, 2)
                    .putLong(KEY_MULT, multiplier)
                    .putBoolean(KEY_OPEN, appOpen)
                    .apply();
            // Entra en vigor ya, en esta misma sesión.
            updateAdConfig(context);
            applyServerTimes(context, interstitialTimes, openTimes, initialInterstitialTimes);
        });
    }
}
