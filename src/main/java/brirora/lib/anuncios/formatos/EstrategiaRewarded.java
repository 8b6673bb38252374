package brirora.lib.anuncios.formatos;

import android.app.Activity;

import brirora.lib.anuncios.callbacks.OnRecompensaListener;

/** Carga y muestra el rewarded sobre una SDK concreta. */
interface EstrategiaRewarded {
    boolean hayDisponible();

    EstadoCarga estadoCarga();

    void precargaSiNecesario();

    /** true si se muestra; onDismiss se ejecuta al cerrarlo. */
    boolean muestra(Activity activity, OnRecompensaListener listener, Runnable onDismiss);
}
