package brirora.lib.anuncios.formatos;

/**
 * Estado de carga de un formato a partir de los avisos de la SDK, para decir al llamador por que
 * no hay anuncio.
 */
class SeguimientoCarga {
    /** Pedido sin ninguna respuesta tras este tiempo: se da por falta de conexion. */
    private static final long SIN_RESPUESTA_MS = 30_000L;

    private EstadoCarga estado = EstadoCarga.SIN_ANUNCIO;
    private long pedidoEn = 0L;

    synchronized void pedido() {
        estado = EstadoCarga.CARGANDO;
        pedidoEn = System.currentTimeMillis();
    }

    synchronized void cargado() {
        estado = EstadoCarga.CARGADO;
    }

    synchronized void fallo() {
        estado = EstadoCarga.SIN_ANUNCIO;
    }

    // La SDK repone sola el anuncio que sale: cuenta como un pedido nuevo.
    synchronized void reponiendo() {
        pedido();
    }

    // Nada pedido: la siguiente peticion vuelve a empezar.
    synchronized void consumido() {
        estado = EstadoCarga.SIN_ANUNCIO;
    }

    synchronized EstadoCarga estado(boolean hayDisponible) {
        if (hayDisponible) return EstadoCarga.CARGADO;
        if (estado == EstadoCarga.CARGANDO && System.currentTimeMillis() - pedidoEn > SIN_RESPUESTA_MS) {
            return EstadoCarga.SIN_CONEXION;
        }
        // Cargado pero no disponible (ya usado o sin consentimiento): no hay anuncio.
        return estado == EstadoCarga.CARGADO ? EstadoCarga.SIN_ANUNCIO : estado;
    }
}
