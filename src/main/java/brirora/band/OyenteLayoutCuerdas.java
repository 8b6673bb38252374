package brirora.band;

import android.view.ViewTreeObserver;

/**
 * Una vez colocadas las cuerdas de la guitarra (situaInstrumentos) calcula las zonas de toque,
 * situa el navegador y quita la pantalla de carga. Hasta entonces el mastil no responde.
 */
class OyenteLayoutCuerdas implements ViewTreeObserver.OnGlobalLayoutListener {
    final Guitar guitarra;
    final boolean primeraVez;

    OyenteLayoutCuerdas(Guitar guitarra, boolean primeraVez) {
        this.guitarra = guitarra;
        this.primeraVez = primeraVez;
    }

    @Override
    public void onGlobalLayout() {
        // Solo una vez por colocacion
        guitarra.imagenCuerda1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // El zurdo empieza en el otro extremo del mastil
        if (guitarra.zurdo) {
            guitarra.scrollMastil.setScrollX(guitarra.contenedorMastil.getWidth());
        }
        guitarra.calculaCuadrados(primeraVez);
        guitarra.actualizaNavegador();
        guitarra.controlAnimacion.setVisible(false, 0L);
    }
}
