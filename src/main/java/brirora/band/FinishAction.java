/*
 * Runs on the main thread at the end of an export: it lets the screen turn off again, closes the
 * progress dialog if it is still showing and the activity is not finishing, and on success opens
 * the dialog with the ways to publish the finished video.
 */
package brirora.band;

import android.view.WindowManager;

/** Cierra el progreso al terminar y, si salio bien, muestra el video */
class FinishAction implements Runnable {
    final ExportTask task;
    final boolean success;

    FinishAction(ExportTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        task.publicador.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if (task.publicador.progressDialog != null && task.publicador.progressDialog.isShowing()
                    && !task.publicador.activity.isFinishing()) {
                task.publicador.progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        if (success) {
            task.publicador.showResultDialog(task.outputFile);
        }
    }
}
