package brirora.lib.anuncios.callbacks;

/** Recompensa ganada con un rewarded: cantidad y tipo, tal como los da la SDK. */
public class Recompensa {
    public final int cantidad;
    public final String tipo;

    public Recompensa(int cantidad, String tipo) {
        this.cantidad = cantidad;
        this.tipo = tipo;
    }
}
