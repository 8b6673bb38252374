package brirora.band;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a held touch into repeated clicks: one click on press, then one every intervalo ms after
 * retardo, until release, cancel or the view is disabled.
 */
public class RepeatListener implements View.OnTouchListener {

    /**
     * Handler() binds to the looper of the constructing thread, so this must be built on the UI
     * thread.
     */
    private Handler manejador = new Handler();//handler para lanzar el runnable

    private int retardo, intervalo;
    private View.OnClickListener oyente;
    private View vista;//vista presionada
    private Runnable repetidor = new Runnable() {
        public void run() {
            if (vista.isEnabled()) {
                // Reposted before onClick, so the chain continues even if onClick disables the
                // view; the next run then stops it.
                manejador.postDelayed(this, intervalo);//repetimos el runnable
                oyente.onClick(vista);//llama a onClick de la vista
            } else {
                // Si ya no está habilitado, borramos los callbacks y la vista
                manejador.removeCallbacks(repetidor);
                vista.setPressed(false);
                vista=null;
            }
        }

    };

    /**
     * El constructor toma un retardo, un intervalo y un oyente como argumentos
     *
     * @param retardo        milisegundos entre el primer touch y el evento repetido
     * @param intervalo      intervalo de milisegundos para los eventos repetidos
     * @param oyente el onClick
     */
    public RepeatListener(int retardo, int intervalo, View.OnClickListener oyente) {
        if (oyente == null) {
            throw new IllegalArgumentException("null runnable");
        }
        if (retardo < 0 || intervalo < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.retardo = retardo;
        this.intervalo = intervalo;
        this.oyente = oyente;

    }

    public boolean onTouch(View view, MotionEvent evento) {
        switch (evento.getAction()) {

            // Removing first keeps a chain left from an earlier press from running twice.
            case MotionEvent.ACTION_DOWN:
                // Quitamos por si acaso:
                manejador.removeCallbacks(repetidor);
                // Llamada al repetidor tras retraso:
                manejador.postDelayed(repetidor, retardo);
                vista = view;
                // Simulamos el Down sin dedo (requerido para que se refresque la imagen):
                vista.setPressed(true);
                // Realiza el evento click
                oyente.onClick(view);
                return true;

            // Falls through, so UP and CANCEL both stop the repeats and release the view.
            case MotionEvent.ACTION_UP:
                // Detenemos la serie de acciones
            case MotionEvent.ACTION_CANCEL:
                manejador.removeCallbacks(repetidor);
                // la vista ya se soltó si el repetidor la encontró deshabilitada
                if (vista != null) {
                    vista.setPressed(false);
                }
                vista=null;
                return true;
        }

        // Other actions, such as moves, are not consumed.
        return false;
    }
}
