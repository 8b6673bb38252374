/*
 * Loads the project data for the video on a worker. The result goes into the caller's one-slot
 * array; any Throwable is stored as the publisher's error, leaving the slot null. The latch is
 * counted down in finally, so the waiting export thread is always released.
 */
package brirora.band;

import brirora.clases.ClaseUtilidad;

import java.util.concurrent.CountDownLatch;

/** Carga las pistas del proyecto y avisa al terminar */
class TrackLoader implements Runnable {
    final ExportTask task;
    final VideoDatos[] holder;
    final CountDownLatch latch;

    TrackLoader(ExportTask task, VideoDatos[] holder, CountDownLatch latch) {
        this.task = task;
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            holder[0] = VideoDatos.carga(task.publicador.activity.getApplicationContext(),
                    task.publicador.app, task.wavFile);
        } catch (Throwable t) {
            ClaseUtilidad.Logg("video: no se pudieron leer las pistas: " + t);
            task.publicador.error = t;
        } finally {
            latch.countDown();
        }
    }
}
