package brirora.clases;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Evita que una TextView con texto largo rompa palabras a mitad de camino
 * al ajustarse al ancho.
 *
 * Comprobamos que CADA palabra (token separado por espacios) quepa en el
 * ancho disponible (con un margen del 3%). Si no cabe, bajamos el
 * {@code textSize} hasta que quepa. Si el textSize base ya cabe, no tocamos
 * nada.
 *
 * Mide el ancho de cada palabra con el Paint de la propia TextView. Solo
 * decrece textSize, nunca lo sube; no toca TextViews con autoSizeText propio.
 *
 *   <code>PalabrasEnteras.grupo(textoA, textoB, textoC);</code>
 */
public final class PalabrasEnteras {

    /**
     * Ajusta de forma UNIFORME uno o más TextViews para que ninguna palabra
     * larga se quede cortada. Todos se escalan por el MISMO factor (el del
     * más penalizado). Devuelve true si alguno cambió de tamaño.
     */
    public static boolean grupo(TextView... textViews) {
        // A negative factor means some view has no size yet, so nothing is changed and a later
        // call after layout is needed. A factor of 1 or more means every word already fits. With
        // no views the factor stays 1, so the result is false.
        float factor = factor(textViews);
        if (factor < 0f || factor >= 1f) return false;
        // One shared factor keeps the relative sizes. For example, 0.8 turns 40 px and 30 px into
        // 32 px and 24 px.
        for (TextView tv : textViews) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * factor);
        return true;
    }

    /** Factor mínimo de reducción para que los TextViews no corten palabras. */
    public static float factor(TextView... textViews) {
        float factor = 1f;
        for (TextView tv : textViews) {
            float f = computeScaleFactor(tv);
            // A single unmeasured view aborts the whole group, so a factor computed from only some
            // of the views is never applied.
            if (f < 0f) return -1f;          // TextView aún sin dimensiones fiables
            factor = Math.min(factor, f);
        }
        return factor;
    }

    /**
     * Recorre recursivamente un árbol de vistas y procesa cada TextView "normal"
     * (sin autoSizeText propio, con más de 1 línea disponible). A cada uno le
     * aplicamos {@link #computeScaleFactor} por separado; si necesitó reducción,
     * lo bajamos individualmente. Las vistas de la lista de excluidos
     * (por identidad) se saltan junto con sus hijos.
     *
     * @param root     vista raíz por la que empezar el recorrido
     * @param excluded vistas que NO queremos tocar (se saltan por == identidad)
     * @return true si se aplicó reducción a al menos un TextView (hace falta re-layout).
     */
    public static boolean arbol(View root, View... excluded) {
        return shrinkTextRecursive(root, excluded);
    }

    /**
     * Como {@link #arbol} pero UNIFORME: recoge todos los TextViews del árbol y los
     * ajusta con el MISMO factor (el del más penalizado), para que las vistas
     * hermanas se lean del mismo tamaño.
     */
    public static boolean arbolUniforme(View root, View... excluded) {
        List<TextView> vistas = new ArrayList<>();
        collectTextViews(root, vistas, excluded);
        if (vistas.isEmpty()) return false;
        return grupo(vistas.toArray(new TextView[0]));
    }

    // ------------------------------------------------------------------
    // Internos
    // ------------------------------------------------------------------

    private static void collectTextViews(View v, List<TextView> out, View... excluded) {
        // GONE views and excluded views are skipped together with their children. INVISIBLE views
        // are still collected.
        if (v == null || v.getVisibility() == View.GONE) return;
        for (View ex : excluded) if (ex == v) return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                collectTextViews(vg.getChildAt(i), out, excluded);
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.getMaxLines() <= 1) return;
            if (tv.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE) return;
            // Empty texts are left out here, although computeScaleFactor would return 1 for them
            // anyway.
            if (tv.getText() == null || tv.getText().length() == 0) return;
            out.add(tv);
        }
    }

    private static boolean shrinkTextRecursive(View v, View... excluded) {
        if (v == null || v.getVisibility() == View.GONE) return false;
        for (View ex : excluded) if (ex == v) return false;
        boolean anyApplied = false;

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (shrinkTextRecursive(vg.getChildAt(i), excluded)) anyApplied = true;
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Excluir vistas que ya gestionan su propio autoSize.
            if (tv.getMaxLines() <= 1) return false;   // single-line no wrappa palabras
            if (tv.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE) return false;

            float factor = computeScaleFactor(tv);
            // Both -1 (not yet measured) and 1 leave the view untouched. Each view shrinks by its
            // own factor, unlike arbolUniforme.
            if (factor > 0f && factor < 1f) {
                float base = tv.getTextSize() * factor;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, base);
                anyApplied = true;
            }
        }
        return anyApplied;
    }

    /**
     * Dado un TextView ya inflado y con texto, devuelve el factor por el que
     * habría que MULTIPLICAR su textSize para que la palabra más ancha quepa
     * (con el margen del 3%). Devuelve 1f si cabe (no hacen falta cambios),
     * un factor &lt; 1f si hay que encoger, o -1f si aún no tiene dimensiones.
     * No aplica nada.
     */
    private static float computeScaleFactor(TextView tv) {
        // The width excludes the compound paddings, that is, the space left for the text itself.
        int width = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
        if (tv.getWidth() == 0 || width <= 0) return -1f;   // aún sin dimensiones fiables

        CharSequence txt = tv.getText();
        if (txt == null || txt.length() == 0) return 1f;

        // Medir el ancho de cada palabra con el paint de la propia
        // TextView (incluye la fuente seteada y cualquier reescala previa).
        String[] palabras = txt.toString().split("\\s+");
        float maxPalabraPx = 0f;
        for (String palabra : palabras) {
            if (palabra.isEmpty()) continue;
            float w = tv.getPaint().measureText(palabra);
            if (w > maxPalabraPx) maxPalabraPx = w;
        }
        if (maxPalabraPx <= width) return 1f;               // cabe → no encoger

        // El factor que iguala la palabra más ancha al ancho disponible ya
        // hace caber TODAS las palabras. Le añadimos un 3% de margen.
        return (width / maxPalabraPx) * 0.97f;
    }
}
