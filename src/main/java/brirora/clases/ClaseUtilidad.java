package brirora.clases;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import brirora.band.VistaCuerdas;
import brirora.band.live.rock.BuildConfig;

/**
 * Utilidades sueltas de la app: log, errores no fatales, versión del sistema, geometría de
 * mástil y barra, diálogos, tempo y números de audio.
 */
public class ClaseUtilidad {

    /** Clave (en "Preferencias") de la grabación de pantalla con audio externo. */
    public static final String CADENA_GRABACION_EXTERNA_PANTALLA = "grabacion_externa_pantalla";

    /** Espera en ms antes de ocultar el splash de los instrumentos. */
    public static final long esperaSplashInstrumentos = 800;

    // log de depuración: solo en builds debug
    public static void Logg(String texto) {
        if (BuildConfig.DEBUG) Log.d("AAA", String.valueOf(texto));
    }

    /** Registra un error que no cierra la app: al log y a Crashlytics con su mensaje. */
    public static void reportaNoFatal(String mensaje, Throwable error) {
        Log.w("AAA", mensaje, error);
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("no_fatal", String.valueOf(mensaje));
            crashlytics.recordException(error != null ? error : new Exception(mensaje));
        } catch (Exception ignorada) {
        }
    }

    public static boolean versionMayor30() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean versionMayor33() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Siguiente número libre para "<n>.mp3": uno más que el mayor número que haya, 0 si no hay
     * ninguno. Se miran todos los nombres, porque el orden por nombre pone "9.mp3" tras "10.mp3".
     */
    public static int siguienteNumeroAudio(File[] archivos) {
        int mayor = -1;
        if (archivos != null) {
            for (File f : archivos) {
                try {
                    mayor = Math.max(mayor, Integer.parseInt(f.getName().replace(".mp3", "")));
                } catch (NumberFormatException ignorada) {
                }
            }
        }
        return mayor + 1;
    }

    /** Centro vertical de la cuerda i de la guitarra (0 = la de arriba), en fracción del mástil. */
    public static float damePorcentajeVerticalCuerdas(int i) {
        return VistaCuerdas.damePorcentajes(0)[i];
    }

    /** Igual que damePorcentajeVerticalCuerdas para las cuatro cuerdas del bajo. */
    public static float damePorcentajeVerticalCuerdasBajo(int i) {
        return VistaCuerdas.damePorcentajes(1)[i];
    }

    /** Fracción del ancho del mástil donde empieza el traste i: 25 casillas iguales. */
    public static float damePorentHorTrastes(int i) {
        return i / 25f;
    }

    /** Lado de los iconos de la barra superior en fracción de su alto (igual en toda pantalla). */
    public static float factorIconoBarra(Context contexto) {
        return 0.8f;
    }

    /**
     * Tras el layout, estrecha la miniatura si pisa los grupos de botones de los lados, sin
     * bajar de anchoMinimo.
     */
    public static void evitaSolapeMiniatura(final View miniatura, final int anchoMinimo,
                                            final View grupoIzquierda, final View grupoDerecha) {
        if (miniatura == null || grupoIzquierda == null || grupoDerecha == null) return;
        miniatura.post(() -> {
            int[] izq = new int[2], der = new int[2];
            grupoIzquierda.getLocationInWindow(izq);
            grupoDerecha.getLocationInWindow(der);
            int libre = der[0] - (izq[0] + grupoIzquierda.getWidth());
            ViewGroup.LayoutParams params = miniatura.getLayoutParams();
            if (params != null && libre > 0 && params.width > libre) {
                params.width = Math.max(anchoMinimo, libre);
                miniatura.setLayoutParams(params);
            }
        });
    }

    /** Cierra el diálogo si se está mostrando; devuelve null para soltar la referencia. */
    public static Dialog cierraDialogo(Dialog dialogo) {
        try {
            if (dialogo != null && dialogo.isShowing()) dialogo.dismiss();
        } catch (Exception ignorada) {
            // la ventana ya no estaba (actividad cerrada)
        }
        return null;
    }

    /**
     * Ms de un pulso: 60000 / bpm ajustado a la figura del denominador (4 = negra). A 120 bpm,
     * 500 ms en x/4 y 250 ms en x/8. El segundo argumento (siempre 0) no cambia el resultado.
     */
    public static double dameMsTickTack(int bpm, int sinUso, int denominador) {
        if (bpm <= 0 || denominador <= 0) return 0;
        return 60000.0 / bpm * 4.0 / denominador;
    }

    /** Nombre del instrumento del preset en el idioma del usuario; "" si no está en el catálogo. */
    public static String dameInstrumentoIdiomas(int preset, Context contexto) {
        CatalogoInstrumentos.Instrumento instrumento = CatalogoInstrumentos.porPreset(preset);
        return instrumento == null ? "" : contexto.getString(instrumento.nombreRes);
    }
}
