package brirora.lib.anuncios.formatos;

/** Por que hay o no hay anuncio de un formato listo para mostrar. */
public enum EstadoCarga {
    /** Hay anuncio listo. */
    CARGADO,
    /** Pedido y aun sin respuesta. */
    CARGANDO,
    /** No hay anuncio: no se pidio o la SDK no trajo ninguno. */
    SIN_ANUNCIO,
    /** Pedido hace rato sin ninguna respuesta de la SDK: sin conexion. */
    SIN_CONEXION
}
