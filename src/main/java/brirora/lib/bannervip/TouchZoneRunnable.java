package brirora.lib.bannervip;

/**
 * Posted after the X is resized, so its touch area is computed from the new size.
 */
class TouchZoneRunnable implements Runnable {

    TouchZoneRunnable(LayoutResizeListener layoutResizeListener) {
        this.layoutResizeListener = layoutResizeListener;
    }

    final LayoutResizeListener layoutResizeListener;

    @Override
    public void run() {
        // Se ejecuta después de aplicar el nuevo tamaño de la X.
        layoutResizeListener.activity.ampliarZonaPulsableCerrar();
    }
}
