package brirora.band;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * Una sola cola de peticiones de Volley para toda la app. Se monta con HurlStack en vez de
 * Volley.newRequestQueue, que arrastra la pila HttpClient de Apache que Android ya no trae; sin
 * caché, como piden las peticiones de la app.
 */
public class VolleySingleton {

    private static VolleySingleton instancia;
    private final RequestQueue cola;

    private VolleySingleton(Context context) {
        cola = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        cola.start();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instancia == null) instancia = new VolleySingleton(context);
        return instancia;
    }

    public <T> void addToRequestQueue(Request<T> peticion) {
        cola.add(peticion);
    }
}
