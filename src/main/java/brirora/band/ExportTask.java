/*
 * Runs a video export on a background thread in stages. It polls the application's mix progress
 * until the mix finishes, fails or is cancelled, then checks free space and waits on a TrackLoader
 * task for the project data. It then hands the mixed WAV and a layout to the encoder. The dialog
 * bar uses 0–20 for mixing and 20–100 for encoding, and fase records the stage in case of failure.
 * Whatever the outcome, the finally block deletes the WAV, removes any partial video, clears the
 * exporting flag, logs an analytics event and posts FinishAction to the main thread.
 */
package brirora.band;

import android.os.Bundle;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.concurrent.CountDownLatch;

// Espera la mezcla del audio, carga las pistas y codifica el video en segundo plano
class ExportTask implements Runnable {
    /**
     * Shared with the main thread: its cancelled flag, error, handler and progress dialog are used
     * from both threads.
     */
    final VideoPublicador publicador;
    final File wavFile;
    final VideoCodificador encoder;
    final File outputFile;
    final int style;
    final int width, height;
    final boolean vertical;
    final int quality;
    /**
     * Wall-clock time of the request, used to report how many seconds the whole creation took,
     * mixing included.
     */
    final long startMillis;
    /**
     * Only reported in analytics and Crashlytics keys; it does not change how the export runs.
     */
    final boolean wavPrevio;

    ExportTask(VideoPublicador publicador, File wavFile, VideoCodificador encoder, File outputFile,
               int style, int w, int h, boolean vertical, int quality, long tCrea, boolean wavPrevio) {
        this.publicador = publicador;
        this.wavFile = wavFile;
        this.encoder = encoder;
        this.outputFile = outputFile;
        this.style = style;
        this.width = w;
        this.height = h;
        this.vertical = vertical;
        this.quality = quality;
        this.startMillis = tCrea;
        this.wavPrevio = wavPrevio;
    }

    @Override
    public void run() {
        // Stays false on every early return, so the finally block treats those exits as failures
        // and deletes any output file.
        boolean ok = false;
        double durationSec = 0;
        String fase = "mezcla"; // fase en la que falla, para las estadisticas
        try {
            int progress = 0;
            // Polls every 100 ms and scales mix progress 0–100 onto 0–20 of the bar, so 55 shows
            // as 11.
            while (!publicador.cancelled) {
                progress = publicador.app.dameProgreso();
                if (progress >= 100 || progress < 0) break; // terminada (100) o fallida (negativo)
                publicador.postProgress((int) (progress * 0.2f));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (publicador.cancelled) {
                // If the mix has not reached 100 when the user cancels, it is stopped so it does
                // not keep running.
                if (publicador.app.dameProgreso() < 100) publicador.app.cancelaMezcla(true); // se pudo quedar a medias
                return;
            }
            // Resets the shared counter once the mix result has been read, so the next export
            // starts polling from 0.
            publicador.app.ponProgreso(0);
            if (progress < 0 || !wavFile.exists() || publicador.app.proyecto == null) {
                publicador.showToast(R.string.error);
                return;
            }
            // Espacio necesario: duracion del wav (192000 bytes por segundo) por el tamaño del video, mas 50 megas
            double usable = Math.max(0, wavFile.length() - 44) / 192000.0 + 2.5;
            long need = (long) (usable * encoder.bytesPorSegundo() * 1.1) + 50L * 1024 * 1024;
            // A file with no parent directory skips the space check.
            if (outputFile.getParentFile() != null && outputFile.getParentFile().getUsableSpace() < need) {
                fase = "espacio";
                publicador.showToast(R.string.video_sin_espacio);
                return;
            }
            fase = "pistas";
            // The one-slot array carries the loaded data back from TrackLoader. The latch blocks
            // until that task ends, and TrackLoader counts it down in finally, so this thread also
            // resumes after a failure.
            final VideoDatos[] holder = new VideoDatos[1];
            CountDownLatch latch = new CountDownLatch(1);
            publicador.app.ejecutaTask(new TrackLoader(this, holder, latch));
            latch.await();
            // Null means loading threw, and TrackLoader has already stored the cause in
            // publicador.error.
            if (holder[0] == null) {
                publicador.showToast(R.string.error);
                return;
            }
            if (publicador.cancelled) return;
            fase = "video";
            // Changes the dialog text on the main thread before the long encode starts.
            publicador.handler.post(new CreatingMessageUpdater(this));
            VideoLienzo layout;
            if (style == VideoPublicador.ESTILO_VISUALIZADOR) {
                layout = new VideoEstiloVisualizador(publicador.activity.getApplicationContext(), holder[0], width, height);
            } else {
                layout = new VideoEstiloPistas(publicador.activity.getApplicationContext(), holder[0], width, height);
            }
            // Passed to the encoder and, on success, reported rounded to whole seconds.
            durationSec = layout.duracionTotal();
            // ProgressCallback maps encoder progress onto 20–100 and returns false once the user
            // has cancelled.
            ok = encoder.codifica(wavFile, outputFile, durationSec, layout, new ProgressCallback(this));
            // A cancelled encode ends without a toast; a real failure keeps the encoder's own
            // error if it set one.
            if (!ok && !publicador.cancelled) {
                if (encoder.error != null) publicador.error = encoder.error;
                publicador.showToast(R.string.error);
            }
        } catch (Exception e) {
            // Any unexpected exception is logged, kept for the failure report and shown as an
            // error toast; the finally block still runs.
            ClaseUtilidad.Logg("video: " + e);
            publicador.error = e;
            publicador.showToast(R.string.error);
        } finally {
            // El audio intermedio ya no hace falta
            if (wavFile.exists()) wavFile.delete();
            // Un video a medias se borra
            if (!ok && outputFile.exists()) outputFile.delete();
            // Cleared on every path so muestraOpciones accepts a new export.
            VideoPublicador.exporting = false;
            final Bundle params = new Bundle();
            params.putString("estilo", style == VideoPublicador.ESTILO_VISUALIZADOR ? "visualizador" : "pistas");
            params.putString("formato", vertical ? "vertical" : "horizontal");
            // Quality 0 and 1 map to the low and medium labels; any other value is reported as
            // high.
            params.putString("calidad", quality == 0 ? "baja" : quality == 1 ? "media" : "alta");
            if (ok) {
                params.putLong("segundos", Math.round(durationSec));
                params.putLong("tarda", (System.currentTimeMillis() - startMillis) / 1000);
                VideoPublicador.logEvent2(publicador.activity, "video_creado", params);
            } else {
                // On failure, the last stage reached tells whether the export broke during mixing,
                // the space check, loading or encoding.
                params.putString("paso", fase);
                params.putString("wav_previo", wavPrevio ? "si" : "no");
                params.putString("espacio", VideoPublicador.sizeLabel(
                        outputFile.getParentFile() != null ? outputFile.getParentFile().getUsableSpace() : -1));
                // Cancellations carry no error summary and are never sent to Crashlytics.
                if (!publicador.cancelled) {
                    params.putString("error", VideoPublicador.errorSummary(publicador.error));
                    if (publicador.error != null) {
                        // El fallo va a Crashlytics con la fase y si habia wav previo
                        try {
                            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                            instance.setCustomKey("video_paso", fase);
                            instance.setCustomKey("video_wav_previo", wavPrevio);
                            instance.recordException(publicador.error);
                        } catch (Exception crear) {
                        }
                    }
                }
                VideoPublicador.logEvent2(publicador.activity, publicador.cancelled ? "video_cancelado" : "video_fallo", params);
            }
            // Posted last, so the dialog closes only after file cleanup and logging are done.
            publicador.handler.post(new FinishAction(this, ok));
        }
    }
}
