package brirora.lib.iap.callbacks;

/** Como acabo una compra lanzada con GestorCompras.compraPremium. */
public interface OnResultadoCompra {
    /** Compra hecha; endAt es el fin de los derechos, null en una compra sin caducidad. */
    void onCompletada(String endAt);

    void onCancelada();

    /** Compra aceptada pero pendiente de pago. */
    void onPendiente(String mensaje);

    /** codigo: el de Play Billing; fase: GestorCompras.FASE_LANZAMIENTO o FASE_COMPRA. */
    void onError(int codigo, int fase, String mensaje);
}
