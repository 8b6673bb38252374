package brirora.clases;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import brirora.band.live.rock.R;

/**
 * Petición de valorar la app en la tienda. Forzada (fila "Valorar" de ajustes) abre la ficha
 * directamente; si no, se pregunta una de cada VECES_PARA_PEDIR ocasiones hasta que el usuario
 * valora o dice que no.
 */
public class ControlVoto {

    /** Ocasiones (vueltas a la pantalla principal sin anuncio) entre dos preguntas. */
    static final int VECES_PARA_PEDIR = 5;
    private static final String CLAVE_VECES = "veces_voto";

    /** Devuelve true si ha mostrado la pregunta (o abierto la tienda). */
    public static boolean pideVoto(boolean forzar, Context contexto, final Activity actividad) {
        if (forzar) {
            abreFicha(actividad);
            return true;
        }
        // solo Google Play tiene ficha a la que mandar (como la fila de ajustes)
        if (ConstantesYBancos.tienda != ConstantesYBancos.ID_GOOGLE_PLAY) return false;
        final SharedPreferences prefs = contexto.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        if (prefs.getBoolean(ConstantesYBancos.claveDeterminarVotarSocial, false)) return false;
        int veces = prefs.getInt(CLAVE_VECES, 0) + 1;
        prefs.edit().putInt(CLAVE_VECES, veces).apply();
        if (veces % VECES_PARA_PEDIR != 0) return false;

        ConstantesYBancos.muestraDialogoGlass(new AlertDialog.Builder(actividad)
                .setTitle(R.string.voto_titulo)
                .setMessage(R.string.voto_mensaje)
                .setPositiveButton(R.string.voto_valorar, (d, w) -> {
                    prefs.edit().putBoolean(ConstantesYBancos.claveDeterminarVotarSocial, true).apply();
                    abreFicha(actividad);
                })
                .setNeutralButton(R.string.voto_mas_tarde, null)
                .setNegativeButton(R.string.voto_no_gracias, (d, w) ->
                        prefs.edit().putBoolean(ConstantesYBancos.claveDeterminarVotarSocial, true).apply()));
        return true;
    }

    // ficha de la app en la tienda, como FollowContact
    private static void abreFicha(Activity actividad) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + "brirora.band.live.rock"));
        try {
            actividad.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app is installed to open the link.
        }
    }
}
