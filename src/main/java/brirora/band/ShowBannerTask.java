package brirora.band;

import java.util.TimerTask;

import brirora.band.live.rock.R;

/**
 * Tarea del Timer del mini reproductor: pasado el retardo, pone el banner en la barra superior
 * desde el hilo de la interfaz.
 */
class ShowBannerTask extends TimerTask {

    private final MiniPlayerActivity actividad;

    ShowBannerTask(MiniPlayerActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void run() {
        actividad.runOnUiThread(() -> {
            if (actividad.isFinishing() || actividad.isDestroyed()) return;
            actividad.controladorBanner.attach(actividad.barraSuperior, actividad,
                    actividad.getResources().getString(R.string.id_admob_main_gp));
        });
    }
}
