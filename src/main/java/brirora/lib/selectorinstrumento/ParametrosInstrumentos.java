package brirora.lib.selectorinstrumento;

import java.io.Serializable;

/**
 * Ajustes con los que un instrumento abre el selector.
 */
public class ParametrosInstrumentos implements Serializable {

    String codigoRewarded;
    String clavePack;
    String claveDialogoPersonalizado;
    boolean esVIP;
    boolean portrait;
    boolean mostrarCategoriaPrincipal;

    /** Bloque de anuncio rewarded; el video lo sirve el {@link ProveedorRewarded} registrado. */
    public void setCodigoRewarded(String codigoRewarded) {
        this.codigoRewarded = codigoRewarded;
    }

    /** Clave de "Preferencias" donde se guarda el pack elegido. */
    public void setClavePack(String clavePack) {
        this.clavePack = clavePack;
    }

    /** Extra que vuelve a true si hace falta revisar el consentimiento de anuncios. */
    public void setClaveDialogoPersonalizado(String claveDialogoPersonalizado) {
        this.claveDialogoPersonalizado = claveDialogoPersonalizado;
    }

    /** true si el usuario es premium: usa los VIP y no ve videos. */
    public void setEsVIP(boolean esVIP) {
        this.esVIP = esVIP;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    /** Si la categoría principal sale como pestaña. */
    public void setMostrarCategoriaPrincipal(boolean mostrarCategoriaPrincipal) {
        this.mostrarCategoriaPrincipal = mostrarCategoriaPrincipal;
    }
}
