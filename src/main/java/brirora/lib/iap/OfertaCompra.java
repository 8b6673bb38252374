package brirora.lib.iap;

/** Oferta con descuento de la compra premium, tal como la da la tienda. */
public class OfertaCompra {
    private final String precio;
    private final String precioCompleto;
    private final int porcentaje;
    private final long finMillis;
    private final String campana;
    /** Token de la oferta para lanzar su compra. */
    final String token;

    OfertaCompra(String precio, String precioCompleto, int porcentaje, long finMillis, String campana, String token) {
        this.precio = precio;
        this.precioCompleto = precioCompleto;
        this.porcentaje = porcentaje;
        this.finMillis = finMillis;
        this.campana = campana;
        this.token = token;
    }

    /** Precio con el descuento. */
    public String getPrecio() {
        return precio;
    }

    /** Precio sin descuento. */
    public String getPrecioCompleto() {
        return precioCompleto;
    }

    public int getPorcentaje() {
        return porcentaje;
    }

    /** Fin de la oferta (epoch ms); 0 si no tiene fin. */
    public long getFinMillis() {
        return finMillis;
    }

    /** Id de la oferta en la tienda. */
    public String getCampana() {
        return campana;
    }
}
