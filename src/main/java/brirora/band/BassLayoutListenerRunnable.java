package brirora.band;

/**
 * Tras colocar las cuerdas del bajo (BassLayoutListener) calcula las zonas de toque; hasta
 * entonces el mastil no responde.
 */
class BassLayoutListenerRunnable implements Runnable {
    final BassLayoutListener oyente;

    BassLayoutListenerRunnable(BassLayoutListener oyente) {
        this.oyente = oyente;
    }

    @Override
    public void run() {
        oyente.bass.computeCells(oyente.animar);
    }
}
