package brirora.lib.anuncios;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Locale;

/**
 * Diagnóstico de la capa de anuncios: trazas con etiqueta fija para poder seguir
 * TODO el flujo (init, consentimiento, cada anuncio cargando/mostrándose/fallando)
 * filtrando logcat solo por {@code AAA}:
 *
 * <pre>
 *   adb logcat AAA:D *:S
 * </pre>
 *
 * Es un logger PROPIO, independiente de tu {@code Log} de app: etiqueta y
 * verbosidad las controla la lib, y en una app no debuggable no sale nada
 * aunque se pida {@code verbose = true}. La etiqueta se cambia con {@code verboseTag}
 * en la config.
 */
public final class Registro {

    /** Etiqueta por defecto de todas las trazas. */
    public static final String TAG_POR_DEFECTO = "AAA";

    // Valores efectivos, fijados en GestorAnuncios.init().
    private static volatile boolean verbose = false;
    /**
     * Worth the default until configura is called from init().
     */
    private static volatile String tag = TAG_POR_DEFECTO;

    /** Fija la verbosidad efectiva (peticion del integrador AND debuggable) y la etiqueta. */
    static void configura(boolean pedidoPorLaApp, String nuevaTag, Context contexto) {
        // It only traces if the integrator asks for it and the app is debuggable; verbose = true
        // in a non-debuggable app gives false.
        verbose = pedidoPorLaApp && esDebuggable(contexto);
        // Null or blank uses the default; otherwise trimmed, e.g. " X " → "X".
        tag = (nuevaTag == null || nuevaTag.trim().isEmpty()) ? TAG_POR_DEFECTO : nuevaTag.trim();
    }

    /** {@code true} si esta compilacion (y pedido del integrador) emite trazas. */
    public static boolean activo() {
        return verbose;
    }

    /** Etiqueta activa de todas las trazas de la lib. */
    public static String tag() {
        return tag;
    }

    /** {@code true} si la app tiene {@code FLAG_DEBUGGABLE}; ante cualquier error, {@code false}. */
    static boolean esDebuggable(Context contexto) {
        try {
            return (contexto.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Traza (mensaje con formato printf); nunca lanza, salga bien o mal el formateo. */
    public static void log(String formato, Object... args) {
        if (!verbose) return;
        try {
            // Without args the format is emitted as is, so a literal "%" does not break it.
            // Locale.US keeps the decimal point.
            String texto = args.length == 0 ? formato
                    : String.format(Locale.US, formato, args);
            Log.d(tag, "[Anuncios] " + texto);
        } catch (Exception e) {
            // Formato con fallo (parámetros que no casan) → mejor traza cruda que ninguna traza.
            Log.d(tag, "[Anuncios] " + formato);
        }
    }

    // ── Formateadores comunes de las trazas ──

    /** "ca-app-pub-xxx/123" → "…/123": el prefijo de cuenta no aporta al leer el log. */
    public static String unit(String adUnitId) {
        if (adUnitId == null) return "(ninguno)";
        int barra = adUnitId.lastIndexOf('/');
        // No slash, the id is returned whole; "a/b/123" → "…/123".
        return barra >= 0 ? "…/" + adUnitId.substring(barra + 1) : adUnitId;
    }

    /** "1442.1 s"; {@code Long.MAX_VALUE} (tope desactivado) se lee como ∞. */
    public static String seg(long milis) {
        if (milis == Long.MAX_VALUE) return "∞";
        // 1500 → "1.5 s". The division is in float, so very large values lose precision.
        return String.format(Locale.US, "%.1f s", milis / 1000f);
    }

    /** Nombre corto de una clase para las trazas, ej. "com.ejemplo.Clase" → "Clase". */
    public static String red(String nombreClase) {
        if (nombreClase == null || nombreClase.isEmpty()) return "(sin dato)";
        int punto = nombreClase.lastIndexOf('.');
        // Ends in a dot gives "", e.g. "a.b." → "".
        return punto >= 0 ? nombreClase.substring(punto + 1) : nombreClase;
    }
}
