package brirora.lib.anuncios.consentimiento;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Consentimiento de anuncios con UMP. Lo que el usuario acepto (GDPR) se lee de las claves
 * IABTCF_* que el formulario guarda en las preferencias por defecto.
 */
public class ControladorConsentimiento {
    private static final String TAG = "Consentimiento";

    public ControladorConsentimiento() {
    }

    /**
     * Actualiza el consentimiento, muestra el formulario si hace falta y, si se pueden pedir
     * anuncios, ejecuta alTerminar.
     */
    public void asegura(Activity actividad, Runnable alTerminar) {
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(actividad);
        Runnable siPuede = () -> {
            if (info.canRequestAds()) alTerminar.run();
            else Log.w(TAG, "Sin consentimiento: no se piden anuncios.");
        };
        info.requestConsentInfoUpdate(actividad, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(actividad, error -> {
                    if (error != null) Log.w(TAG, "Formulario de consentimiento: " + error.getMessage());
                    siPuede.run();
                }),
                error -> {
                    // Sin respuesta vale el consentimiento de la sesion anterior.
                    Log.w(TAG, "No se pudo actualizar el consentimiento: " + error.getMessage());
                    siPuede.run();
                });
    }

    public boolean puedePedir(Activity actividad) {
        return UserMessagingPlatform.getConsentInformation(actividad).canRequestAds();
    }

    /** Fuera del GDPR siempre; dentro, con los propositos 1, 3 y 4 aceptados. */
    public boolean puedeMostrarPersonalizados(Activity actividad) {
        return !esGDPR(actividad) || (aceptado(actividad, 1) && aceptado(actividad, 3) && aceptado(actividad, 4));
    }

    public boolean esGDPR(Context contexto) {
        return prefs(contexto).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    /** Vuelve a mostrar el formulario de opciones de privacidad; alTerminar se ejecuta al cerrarlo. */
    public void mostrarOpcionesPrivacidad(Activity actividad, Runnable alTerminar) {
        UserMessagingPlatform.showPrivacyOptionsForm(actividad, error -> {
            if (error != null) Log.w(TAG, "Opciones de privacidad: " + error.getMessage());
            if (alTerminar != null) alTerminar.run();
        });
    }

    /** Con GDPR y sin el proposito 1 (guardar en el dispositivo) no llega ningun anuncio. */
    public boolean sinFillPorConsentimiento(Context contexto) {
        return esGDPR(contexto) && !aceptado(contexto, 1);
    }

    // IABTCF_PurposeConsents: un caracter '1' o '0' por proposito, empezando por el 1.
    private boolean aceptado(Context contexto, int proposito) {
        String consentidos = prefs(contexto).getString("IABTCF_PurposeConsents", "");
        return consentidos.length() >= proposito && consentidos.charAt(proposito - 1) == '1';
    }

    private SharedPreferences prefs(Context contexto) {
        return PreferenceManager.getDefaultSharedPreferences(contexto);
    }
}
