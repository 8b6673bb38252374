package brirora.band;

/** Lleva el avance del codificador a la barra (del 20 al 100) y dice si seguir */
class ProgressCallback implements VideoCodificador.Avance {
    final ExportTask task;

    ProgressCallback(ExportTask task) {
        this.task = task;
    }

    @Override
    public boolean sigue(float progreso) {
        // Encoder progress 0..1 maps to 20..100, e.g. 0.5 gives 60. Returning false stops
        // encoding.
        task.publicador.postProgress(20 + (int) (progreso * 80));
        return !task.publicador.cancelled;
    }
}
