package brirora.lib.selectorinstrumento;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Selector de instrumentos: se le declaran categorías e instrumentos y abre
 * {@link PantallaSelectorInstrumento}, que guarda el pack elegido bajo la clave de pack y vuelve
 * con RESULT_OK (o con "pulsado_vip" si se pulsa un VIP sin ser premium).
 */
public class SelectorInstrumento {

    static ProveedorRewarded proveedorRewarded;

    static class Categoria implements Serializable {
        final int id;
        final int nombre;
        final boolean principal;
        final int padre;

        Categoria(int id, int nombre, boolean principal, int padre) {
            this.id = id;
            this.nombre = nombre;
            this.principal = principal;
            this.padre = padre;
        }
    }

    static class Instrumento implements Serializable {
        final int idSelector;
        final int pack;
        final String nombre;
        final int icono;
        final boolean vip;
        final boolean conVideo;
        final int demo;
        final int[] categorias;

        Instrumento(int idSelector, int pack, String nombre, int icono, boolean vip,
                    boolean conVideo, int demo, int[] categorias) {
            this.idSelector = idSelector;
            this.pack = pack;
            this.nombre = nombre;
            this.icono = icono;
            this.vip = vip;
            this.conVideo = conVideo;
            this.demo = demo;
            this.categorias = categorias;
        }

        boolean esDe(int categoria) {
            for (int c : categorias) if (c == categoria) return true;
            return false;
        }
    }

    private final Activity activity;
    private final ParametrosInstrumentos parametros;
    private final ArrayList<Categoria> categorias = new ArrayList<>();
    private final ArrayList<Instrumento> instrumentos = new ArrayList<>();

    public SelectorInstrumento(Activity activity, ParametrosInstrumentos parametros) {
        this.activity = activity;
        this.parametros = parametros;
    }

    public static void setProveedorRewarded(ProveedorRewarded proveedor) {
        proveedorRewarded = proveedor;
    }

    /**
     * @param principal la categoría que reúne a todos (pestaña sólo si se pide en los parámetros).
     * @param padre     id de la categoría de la que cuelga; -1 la principal.
     */
    public void addCategoria(int id, int nombre, boolean principal, int padre) {
        categorias.add(new Categoria(id, nombre, principal, padre));
    }

    /**
     * @param idSelector id de la celda en pantalla.
     * @param pack       valor que se guarda bajo la clave de pack al elegirlo.
     * @param demo       raw que suena como muestra; 0 sin muestra.
     */
    public void anadeInstrumento(int idSelector, int pack, String nombre, int icono, boolean vip,
                                 boolean conVideo, int demo, int[] categorias) {
        instrumentos.add(new Instrumento(idSelector, pack, nombre, icono, vip, conVideo, demo, categorias));
    }

    /** Abre la pantalla con columnas celdas por fila; vuelve por onActivityResult(requestCode). */
    public void muestraPantallaInstrumentos(int requestCode, int columnas) {
        Intent intent = new Intent(activity, PantallaSelectorInstrumento.class);
        intent.putExtra(PantallaSelectorInstrumento.EXTRA_PARAMETROS, parametros);
        intent.putExtra(PantallaSelectorInstrumento.EXTRA_CATEGORIAS, categorias);
        intent.putExtra(PantallaSelectorInstrumento.EXTRA_INSTRUMENTOS, instrumentos);
        intent.putExtra(PantallaSelectorInstrumento.EXTRA_COLUMNAS, columnas);
        activity.startActivityForResult(intent, requestCode);
    }
}
