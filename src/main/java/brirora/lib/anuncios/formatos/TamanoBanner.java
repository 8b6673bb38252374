package brirora.lib.anuncios.formatos;

/** Tamanos de banner que se pueden pedir. */
public enum TamanoBanner {
    /** Adaptativo anclado para el ancho disponible. */
    ADAPTATIVO_ANCLADO,
    /** Adaptativo anclado grande para el ancho disponible. */
    ADAPTATIVO_ANCLADO_GRANDE,
    /** 300x250. */
    MREC,
    /** 320x50. */
    BANNER,
    /** 728x90. */
    LEADERBOARD
}
