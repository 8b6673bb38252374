package brirora.band;

import android.view.View;

import brirora.clases.ClaseUtilidad;

/**
 * Aplica el modo de la guitarra (0 libre, 2 acordes) a la pantalla: botones de nota base y slide,
 * legato de las cuerdas, navegador, fondo y botones de acorde. Se lanza en su propio hilo
 * (cargaInstrumento) y pasa al hilo de la interfaz para tocar las vistas.
 */
class CargaInstrumentoGuitarra implements Runnable {
    final Guitar guitarra;
    final int modo;
    final boolean conVentana;

    CargaInstrumentoGuitarra(Guitar guitarra, int modo, boolean conVentana) {
        this.guitarra = guitarra;
        this.modo = modo;
        this.conVentana = conVentana;
    }

    @Override
    public void run() {
        if (guitarra.isFinishing()) return;
        guitarra.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Guitar g = guitarra;
                // Solo los modos 0 y 2; cualquier otro no cambia nada
                switch (modo) {
                    case 0: // modo libre
                        ClaseUtilidad.Logg("modo solo");
                        g.botonNotaBase.setVisibility(View.GONE); // la nota base solo sirve en acordes
                        g.botonSlide.setVisibility(View.VISIBLE);
                        g.app.ponLegatoCuerdas(true, g.numeroCuerdas);
                        g.actualizaNavegador();
                        g.actualizaFondo(conVentana);
                        g.ocultaBotonesAcorde();
                        break;
                    case 2: // modo acordes
                        ClaseUtilidad.Logg("establecemodo acordes");
                        g.telas[g.indiceAcorde].setChecked(true);
                        g.botonNotaBase.setVisibility(View.VISIBLE);
                        g.botonSlide.setVisibility(View.GONE);
                        g.app.ponLegatoCuerdas(false, g.numeroCuerdas); // sin legato en acordes
                        g.navegadorMastil.setVisibility(View.INVISIBLE);
                        g.actualizaTextosAcorde(g.acordeBase);
                        g.actualizaFondo(conVentana);
                        g.muestraBotonesAcorde();
                        g.compruebaVisibilidadAcorde();
                        break;
                }
            }
        });
    }
}
