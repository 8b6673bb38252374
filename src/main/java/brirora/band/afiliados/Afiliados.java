package brirora.band.afiliados;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import brirora.band.live.rock.R;
import brirora.clases.ConstantesYBancos;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.iap.GestorCompras;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enlaces de afiliado a productos (teclados, controladores, cables): lista de productos,
 * filas de la interfaz, apertura del enlace y registro de eventos en Analytics.
 */
public final class Afiliados {

    public static final String SITIO_EQUIPO = "equipo";
    public static final String SITIO_AYUDA_MIDI = "ayuda_midi";
    public static final String SITIO_AJUSTES_MIDI = "ajustes_midi";

    /** Clave de SharedPreferences con la lista de productos servida por el servidor. */
    public static final String PREF_LISTA_SERVIDOR = "afiliados_json";

    /** Tipos de producto (campo "tipo" de cada entrada). Lo que no coincida cae a "Controlador". */
    public static final String TIPO_PIANO = "piano";
    public static final String TIPO_TECLADO = "teclado";
    public static final String TIPO_CONTROLADOR = "controlador";
    public static final String TIPO_CABLE = "cable";

    /** Países en los que se muestran los enlaces de afiliado. */
    private static final Set paisesSoportados = new HashSet<>(Arrays.asList(
            "US", "CA",
            "GB", "DE", "FR", "IT", "ES",
            "NL", "PL", "SE", "AU"));

    /** Observador del ciclo de vida del proceso registrado al abrir un enlace. */
    private static DefaultLifecycleObserver lifecycleObserver;

    /** Abre el enlace del producto para el sitio dado y registra la pulsación. */
    public static void abre(Activity activity, Producto p, String sitio) {
        String url = p.enlace(sitio);
        if (url != null) {
            Bundle bundle = new Bundle();
            bundle.putString("sitio", sitio);
            bundle.putString("producto", p.asin);
            logEvent3(activity, "afiliado_pulsado", bundle); // qué enlace picó el usuario

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The link opens in its own task, outside this app's back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GestorAnuncios.get().setEligiendoArchivos(true);
                // The observer is registered before startActivity, so the process stop caused by
                // leaving for the link is already being watched.
                observeProcessStop();
                activity.startActivity(intent);
            } catch (Exception e) {
                // Opening failed, for example when no app handles the URL, so the flag set before
                // the attempt is cleared again and the observer registered for it is dropped.
                GestorAnuncios.get().setEligiendoArchivos(false);
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                    lifecycleObserver = null;
                }
                Toast.makeText(activity, activity.getString(R.string.error_opening_link), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** dp a px. */
    private static int dpToPx(Context context, int dp) {
        // Example: 14 dp at density 2.75 gives round(38.5) = 39 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Productos de la lista cuyo "tipo" coincide con alguno de los dados, en orden. */
    public static List<Producto> deTipos(List<Producto> productos, String... tipos) {
        List<String> aceptados = Arrays.asList(tipos);
        List<Producto> resultado = new ArrayList<>();
        for (Producto p : productos) {
            // The match is exact and case-sensitive. Products whose tipo is not listed are left
            // out, and the input order is kept.
            if (aceptados.contains(p.tipo)) {
                resultado.add(p);
            }
        }
        return resultado;
    }

    /**
     * ¿Mostramos enlaces de afiliado?
     * Solo en la tienda 1, sin cuenta Premium y en uno de los países soportados.
     */
    public static boolean disponible(Context context) {
        // tienda must be exactly 1. This check comes first, so other values never reach the
        // purchase or country checks.
        if (ConstantesYBancos.tienda != 1) {
            return false;
        }
        if (isPremium(context)) {
            return false;
        }
        return paisesSoportados.contains(getCountryCode(context));
    }

    private static boolean isPremium(Context context) {
        try {
            // If the purchase manager throws, that is ignored and the stored preference decides.
            if (GestorCompras.get().esPremium()) {
                return true;
            }
        } catch (Exception e) {
        }
        // This is false when the preference was never written.
        return context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("isPremium", false);
    }

    private static void logEvent3(Context context, String event, Bundle bundle) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (Exception e) {
            // el registro no puede tirar la app
        }
    }

    /** Convierte el JSON (array o {"productos":[...]}) en la lista ya parseada; vacía si falla. */
    private static List parseProductos(String raw) {
        List resultado = new ArrayList();
        try {
            String text = raw.trim();
            // This accepts a bare array or an object holding a "productos" array; anything else
            // throws and yields an empty list.
            JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("productos");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                JSONObject enlaces = item.optJSONObject("enlaces");
                // Entries without an "enlaces" object are skipped. A missing asin, nombre or tipo
                // becomes an empty string.
                if (enlaces != null) {
                    resultado.add(new Producto(item.optString("asin"), item.optString("nombre"), item.optString("tipo"), enlaces));
                }
            }
        } catch (Exception e) {
            // One malformed entry discards the whole list, not just that item, so callers fall
            // back to the other source.
            resultado.clear();
        }
        return resultado;
    }

    /** Guarda la lista servida por el servidor (solo si trae algún producto válido; si no, se queda la del assets). */
    public static void guardaListaServidor(Context context, JSONArray productos) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
        // The list is validated by parsing it the same way productos() reads it back, so only a
        // usable list is stored.
        if (productos != null && !parseProductos(productos.toString()).isEmpty()) {
            editor.putString(PREF_LISTA_SERVIDOR, productos.toString());
        } else {
            editor.remove(PREF_LISTA_SERVIDOR); // el servidor no mandó lista válida: gana el assets
        }
        editor.apply();
    }

    /**
     * País para el filtro de mercados. Orden: SIM -> red -> región del sistema.
     * Devuelve el código ISO en mayúsculas.
     */
    static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String country = tm.getSimCountryIso();// el país asociado a la SIM
                // A SIM code is used only if it is exactly two characters long; otherwise the
                // network country is tried.
                if (country == null || country.length() != 2) {
                    country = tm.getNetworkCountryIso(); // el país de la red
                }
                if (country != null && country.length() == 2) {
                    return country.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // seguimos al respaldo
        }
        // The locale's region is used as it is, uppercased, when telephony gives no two-character
        // code or throws.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    /**
     * Any value other than cable, teclado or piano gets the controller label.
     */
    private static int getTipoTextRes(String tipo) {//texto localizado del tipo de producto
        if (TIPO_CABLE.equals(tipo)) {
            return R.string.afiliados_tipo_cable;
        }
        if (TIPO_TECLADO.equals(tipo)) {
            return R.string.afiliados_tipo_teclado;
        }
        if (TIPO_PIANO.equals(tipo)) {
            return R.string.afiliados_tipo_piano;
        }
        return R.string.afiliados_tipo_controlador;
    }

    /** Icono de la fila según lo que sea (cable, piano o el controlador MIDI genérico). */
    public static int icono(String tipo) {
        if (TIPO_CABLE.equals(tipo)) {
            return R.drawable.ic_cable_usb;
        }
        if (TIPO_PIANO.equals(tipo)) {
            return R.drawable.logo_piano_small;
        }
        return R.drawable.ic_midi_outline;
    }

    /**
     * Si la app pasa a segundo plano antes de 10 minutos, marca GestorAnuncios como eligiendo
     * archivos; el observador se retira cuando la app vuelve a primer plano.
     */
    private static void observeProcessStop() {
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // Only one observer exists at a time; the one left by an earlier link is dropped before
        // the new deadline starts.
        if (lifecycleObserver != null) {
            lifecycle.removeObserver(lifecycleObserver);
        }
        // The deadline is fixed when the observer is registered: 10 * 60 * 1000 = 600000 ms. A
        // stop after it no longer sets the flag, but the observer still waits for the next start
        // to remove itself.
        long timeOut = System.currentTimeMillis() + (10 * 60 * 1000L); // plazo de 10 minutos

        lifecycleObserver = new DefaultLifecycleObserver() {
            private boolean stopped; // la app ha pasado a segundo plano

            @Override public void onStop(LifecycleOwner owner) {
                stopped = true;
                if (System.currentTimeMillis() < timeOut) {
                    GestorAnuncios.get().setEligiendoArchivos(true);
                }
            }

            @Override public void onStart(LifecycleOwner owner) {
                // Adding an observer to an already started process delivers onStart at once. That
                // start has no stop before it and is ignored, so the observer stays until the app
                // really comes back.
                if (stopped) {
                    lifecycle.removeObserver(this);
                    // The static field is cleared only if a newer link has not already replaced
                    // this observer.
                    if (lifecycleObserver == this) {
                        lifecycleObserver = null;
                    }
                }
            }
        };
        lifecycle.addObserver(lifecycleObserver);
    }

    /** Pinta en la lista una fila por cada producto que tenga enlace para el sitio, con separadores entre ellas. */
    public static void pintaFilas(Activity activity, LinearLayout lista, List<Producto> productos, String sitio) {
        lista.removeAllViews(); // borra las que hubiera
        LayoutInflater inflater = LayoutInflater.from(activity);
        boolean primera = true;//la primera no tiene línea encima.
        for (Producto p : productos) {
            if (p.enlace(sitio) == null) {//sin enlace para este sitio no aparece
                continue;
            }
            if (!primera) { //si no es la primera, separa de la anterior
                View separador = new View(activity);
                separador.setBackgroundResource(R.drawable.separador_glass);
                LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(activity, 1));
                // Each separator is 1 dp tall and inset 14 dp on both sides.
                sepParams.leftMargin = sepParams.rightMargin = dpToPx(activity, 14);
                lista.addView(separador, sepParams);
            }
            View fila = inflater.inflate(R.layout.fila_afiliado, lista, false);
            ((ImageView) fila.findViewById(R.id.iconoAfiliado)).setImageResource(icono(p.tipo));
            ((TextView) fila.findViewById(R.id.nombreAfiliado)).setText(p.nombre);
            ((TextView) fila.findViewById(R.id.tipoAfiliado)).setText(activity.getString(getTipoTextRes(p.tipo)));
            // p and sitio are captured per row, so each click opens that row's own link.
            fila.setOnClickListener(v -> abre(activity, p, sitio));
            lista.addView(fila);
            primera = false;
        }
    }

    /** Productos: la lista del servidor si la tenemos guardada; si no, la del assets. */
    public static List<Producto> productos(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        String server = prefs.getString(PREF_LISTA_SERVIDOR, null);
        if (server != null) {
            List lista = parseProductos(server);
            // A stored list that no longer parses falls through to the bundled asset.
            if (!lista.isEmpty()) {
                return lista;
            }
        }
        try (InputStream is = context.getAssets().open("afiliados/productos.json")) {
            // The result of available() is taken as the file size. The loop is needed because
            // read() may return fewer bytes than asked.
            byte[] buffer = new byte[is.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = is.read(buffer, read, buffer.length - read);
                if (n < 0) {// fin del flujo antes de llenar el buffer
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded.
            return parseProductos(new String(buffer, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new ArrayList<>(); // lista vacía si no se puede leer el fichero
        }
    }

    /** Productos de tipo piano, teclado o controlador. */
    public static List<Producto> teclados(Context context) {
        return deTipos(productos(context), TIPO_PIANO, TIPO_TECLADO, TIPO_CONTROLADOR);
    }

    /** Registra que el usuario ha visto un bloque de afiliados en un sitio concreto. */
    public static void vista(Context context, String sitio) {
        Bundle bundle = new Bundle();
        bundle.putString("sitio", sitio);
        logEvent3(context, "afiliado_visto", bundle);
    }

    /** Desmarca en GestorAnuncios el estado puesto al abrir un enlace. */
    public static void vuelta() {
        GestorAnuncios.get().setEligiendoArchivos(false);
    }

    /** Un producto de la lista: nombre, tipo y un mapa de sitio -> url. */
    public static class Producto {

        public final String asin;
        public final String nombre;
        public final String tipo;
        private final JSONObject enlaces;

        Producto(String asin, String nombre, String tipo, JSONObject enlaces) {
            this.asin = asin;
            this.nombre = nombre;
            this.tipo = tipo;
            this.enlaces = enlaces;
        }

        // url del producto para el sitio dado, o null si no tiene
        public String enlace(String sitio) {
            // This returns null only when the key is missing; non-string values come back
            // converted to text.
            return enlaces.optString(sitio, null);
        }
    }
}
