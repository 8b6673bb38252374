package brirora.band;

import brirora.band.live.rock.R;

/** Cambia el mensaje del progreso a "creando" al empezar el video */
class CreatingMessageUpdater implements Runnable {
    final ExportTask task;

    CreatingMessageUpdater(ExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the main looper through the handler; the dialog is null only if it was never
        // shown.
        if (task.publicador.progressDialog != null) {
            task.publicador.progressDialog.setMessage(
                    task.publicador.activity.getString(R.string.video_creando));
        }
    }
}
