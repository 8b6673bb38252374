package brirora.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Una sola cola de peticiones de Volley para toda la app, creada con el contexto de la aplicación.
 */
public class VolleySingleton {

    private static VolleySingleton instancia;
    private final RequestQueue cola;

    private VolleySingleton(Context context) {
        cola = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instancia == null) instancia = new VolleySingleton(context);
        return instancia;
    }

    public <T> void addToRequestQueue(Request<T> peticion) {
        cola.add(peticion);
    }
}
