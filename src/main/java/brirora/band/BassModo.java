package brirora.band;

/**
 * Modo que BassModoRunnable aplica a la pantalla del bajo tras cargarlo.
 */
class BassModo {
    final int modo;
    final Bass bass;
    final Boolean fondo;

    BassModo(int modo, Bass bass, Boolean fondo) {
        this.modo = modo;
        this.bass = bass;
        this.fondo = fondo;
    }
}
