/*
 * Receives the system chooser's result broadcast and logs the picked app's package name, with the
 * intent's "red" extra, as a "video_app_elegida" event through VideoPublicador.logEvent2.
 */
package brirora.band;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Registra que app eligio el usuario en el chooser del sistema para compartir
 * el video.
 */
public class VideoEleccion extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intent) {
        ComponentName elegido;
        // A missing extra or a failed cast ends the receiver quietly, so nothing is logged without
        // a chosen component.
        try {
            elegido = (ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            if (elegido == null) return;
        } catch (Exception ignored) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("app", elegido.getPackageName());
        params.putString("red", intent.getStringExtra("red"));
        VideoPublicador.logEvent2(contexto, "video_app_elegida", params);
    }
}
