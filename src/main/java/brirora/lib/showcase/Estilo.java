package brirora.lib.showcase;

/**
 * Aspecto del contenido de un {@link MaterialShowcaseView}: cada estilo usa su layout.
 */
public enum Estilo {
    TARJETA,
    BOCADILLO,
    PANEL,
    MINIMAL
}
