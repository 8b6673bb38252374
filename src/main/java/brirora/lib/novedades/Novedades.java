package brirora.lib.novedades;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Aviso de novedades: un título y filas (icono, título, texto). Se muestra una sola vez por id.
 */
public final class Novedades {

    /** Presenta la vista (p. ej. en un diálogo); devuelve true si se llegó a mostrar. */
    public interface Presentador {
        boolean muestra(View vista);
    }

    private static final String PREFERENCIAS = "novedades_lib";

    private final Activity activity;
    private final String id;
    private int titulo;
    private final List<int[]> filas = new ArrayList<>();
    private boolean ocupado;

    private Novedades(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public static Novedades con(Activity activity, String id) {
        return new Novedades(activity, id);
    }

    public Novedades titulo(int titulo) {
        this.titulo = titulo;
        return this;
    }

    public Novedades fila(int icono, int titulo, int texto) {
        filas.add(new int[]{icono, titulo, texto});
        return this;
    }

    /** Con true la pantalla está ocupada y el aviso espera a otra ocasión. */
    public Novedades ocupado(boolean ocupado) {
        this.ocupado = ocupado;
        return this;
    }

    /** true si toca mostrarlo: no se ha mostrado aún con este id y no hay nada en curso. */
    public boolean toca() {
        return !ocupado && !activity.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .getBoolean(id, false);
    }

    /** Si toca, construye la vista y se la pasa al presentador; sólo cuenta como vista si éste la mostró. */
    public boolean muestraSiProcede(Presentador presentador) {
        if (!toca() || !presentador.muestra(construyeVista())) return false;
        activity.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
        return true;
    }

    private View construyeVista() {
        float densidad = activity.getResources().getDisplayMetrics().density;
        int margen = (int) (16 * densidad);
        LinearLayout raiz = new LinearLayout(activity);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(margen, margen, margen, 0);
        if (titulo != 0) {
            TextView cabecera = new TextView(activity);
            cabecera.setText(titulo);
            cabecera.setTextSize(20);
            cabecera.setTypeface(Typeface.DEFAULT_BOLD);
            cabecera.setPadding(0, 0, 0, margen);
            raiz.addView(cabecera);
        }
        for (int[] fila : filas) {
            LinearLayout linea = new LinearLayout(activity);
            linea.setGravity(Gravity.CENTER_VERTICAL);
            linea.setPadding(0, 0, 0, margen);
            ImageView icono = new ImageView(activity);
            icono.setImageResource(fila[0]);
            int lado = (int) (40 * densidad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
            lp.rightMargin = margen;
            linea.addView(icono, lp);
            LinearLayout textos = new LinearLayout(activity);
            textos.setOrientation(LinearLayout.VERTICAL);
            TextView tituloFila = new TextView(activity);
            tituloFila.setText(fila[1]);
            tituloFila.setTypeface(Typeface.DEFAULT_BOLD);
            TextView texto = new TextView(activity);
            texto.setText(fila[2]);
            textos.addView(tituloFila);
            textos.addView(texto);
            linea.addView(textos, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            raiz.addView(linea);
        }
        return raiz;
    }
}
