package brirora.lib.anuncios.callbacks;

/**
 * Condicion, evaluada en vivo, para poder pedir anuncios (consentimiento resuelto y SDK lista).
 * Un guard null equivale a no tener condicion.
 */
@FunctionalInterface
public interface GuardConsentimiento {
    boolean puede();
}
