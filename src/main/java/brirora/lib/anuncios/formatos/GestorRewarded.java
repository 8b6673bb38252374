package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.app.Application;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.callbacks.OnRecompensaListener;
import brirora.lib.anuncios.frecuencia.RelojAnuncios;

/**
 * Formato Rewarded: lo pide el usuario, asi que no lo limitan las esperas del reloj. La carga y el
 * mostrado los lleva la estrategia next-gen; aqui se recuerda lo pedido antes de poder pedir
 * anuncios, para reintentarlo al habilitarlos.
 */
public class GestorRewarded {
    private final EstrategiaRewarded estrategia;
    private final GuardConsentimiento consentimiento;
    private final RelojAnuncios reloj;
    private volatile boolean solicitado = false;

    public GestorRewarded(Application app, AnunciosConfig config, GuardConsentimiento consentimiento, RelojAnuncios reloj) {
        this.estrategia = new RewardedNextGenStrategy(app, config, consentimiento);
        this.consentimiento = consentimiento;
        this.reloj = reloj;
    }

    public boolean hayDisponible() {
        return estrategia.hayDisponible();
    }

    public EstadoCarga estadoCarga() {
        return estrategia.estadoCarga();
    }

    public void precargaSiNecesario() {
        if (bloqueado()) return;
        estrategia.precargaSiNecesario();
    }

    /**
     * true si se muestra; onDismiss se ejecuta al cerrarlo. Cuenta como pantalla completa en el
     * reloj, para respetar la separacion con el siguiente intersticial.
     */
    public boolean muestra(Activity actividad, OnRecompensaListener listener, Runnable onDismiss) {
        if (bloqueado()) return false;
        boolean mostrado = estrategia.muestra(actividad, listener, onDismiss);
        if (mostrado) reloj.PonTiempoUltimoAnuncio();
        return mostrado;
    }

    /** Rehace la precarga que se pidio cuando aun no se podian pedir anuncios. */
    public void reintentaSiSolicitado() {
        if (!solicitado) return;
        solicitado = false;
        Registro.log("REWARDED reintento de la precarga pedida antes de habilitar anuncios");
        precargaSiNecesario();
    }

    // Sin consentimiento o SDK todavia: se apunta para reintentarlo al habilitar.
    private boolean bloqueado() {
        if (consentimiento == null || consentimiento.puede()) return false;
        solicitado = true;
        return true;
    }
}
