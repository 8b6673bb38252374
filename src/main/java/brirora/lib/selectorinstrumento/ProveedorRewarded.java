package brirora.lib.selectorinstrumento;

import android.app.Activity;
import android.content.Context;

/**
 * Video con recompensa para los instrumentos que se abren con video. Lo registra la app con
 * {@link SelectorInstrumento#setProveedorRewarded}.
 */
public interface ProveedorRewarded {

    boolean hayDisponible();

    /** Muestra el video; alCompletar al ganar la recompensa. false si no se pudo mostrar. */
    boolean muestra(Activity activity, Runnable alCompletar, Runnable alFallar);

    /** Alternativa sin video (p. ej. invitar a un amigo); false si no se ofreció. */
    boolean ofreceSinVideo(Activity activity, Runnable alAceptar);

    void precarga();

    /** true si no hay anuncios por el consentimiento dado. */
    boolean requiereRevisarConsentimiento(Context context);
}
