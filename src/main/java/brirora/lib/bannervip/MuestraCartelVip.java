package brirora.lib.bannervip;

import android.app.Activity;
import android.content.Intent;

/**
 * Abre {@link PantallaVIP} con los extras que lee. El resultado (RESULT_OK y "eleccion") llega
 * al onActivityResult del llamante con el código dado.
 */
public class MuestraCartelVip {

    private String descuento;

    /**
     * Datos de una oferta activa. El porcentaje va en el extra "descuento", que la pantalla pinta
     * como etiqueta (en modo suscripción); el precio de oferta lo pasa el llamante como precio.
     */
    public void oferta(String precioCompleto, int porcentaje, long finMillis, String campana) {
        descuento = porcentaje > 0 ? "-" + porcentaje + "%" : null;
    }

    /**
     * @param borrar    índices de los beneficios que se ocultan ("posicion_borrar").
     * @param desdeMenu true si lo abrió el usuario; la pantalla se ve igual en ambos casos.
     */
    public void openVipforResult(Activity activity, int requestCode, int[] borrar, String precio,
                                 boolean portrait, boolean desdeMenu) {
        Intent intent = new Intent(activity, PantallaVIP.class);
        intent.putExtra("posicion_borrar", borrar);
        intent.putExtra("precio", precio);
        intent.putExtra("portrait", portrait);
        if (descuento != null) intent.putExtra("descuento", descuento);
        activity.startActivityForResult(intent, requestCode);
    }
}
