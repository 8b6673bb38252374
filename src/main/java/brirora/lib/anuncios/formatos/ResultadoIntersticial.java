package brirora.lib.anuncios.formatos;

/** Lo que paso al pedir mostrar un intersticial. */
public enum ResultadoIntersticial {
    /** Se mostro. */
    MOSTRADO,
    /** Aun no toca: premium, esperas del reloj o tope de la sesion. */
    NO_TOCA,
    /** Tocaba, pero no habia anuncio listo. */
    SIN_ANUNCIO
}
