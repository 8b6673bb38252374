package brirora.lib.anuncios;

import android.content.Context;

/**
 * Acelera las esperas para depuración: las divide entre un factor fijo.
 * <p>
 * Solo se acelera en una app debuggable; en cualquier otro caso el factor es 1.
 */
public final class TiempoDebug {

    /**
     * Worth 1 (no speed-up) until configura is called.
     */
    private static volatile int factorAcelerado = 1;

    /** Fija el factor efectivo: el pedido por el integrador solo vale si la app es debuggable.
     *  Se llama desde {@link GestorAnuncios#init}. */
    static void configura(int divisorPedido, Context contexto) {
        // Divisor <= 1 or a non-debuggable app leaves 1; 10 in a debuggable app gives 10.
        factorAcelerado = (divisorPedido <= 1 || !Registro.esDebuggable(contexto)) ? 1 : divisorPedido;
        // Only shows if Registro is already configured, as in init().
        if (factorAcelerado > 1) Registro.log(
                "TIEMPOS ACELERADOS x%d: todas las esperas se dividen entre %d. SOLO en debug.",
                factorAcelerado, factorAcelerado);
    }

    /** {@code true} si hay tiempos acelerados en este momento (solo posible en una app debuggable). */
    public static boolean activo() {
        return factorAcelerado > 1;
    }

    /**
     * Espera dividida entre el factor activo. Los valores no positivos y
     * {@code Long.MAX_VALUE} se devuelven sin cambios.
     */
    public static long aplica(long tiempoAutorizado) {
        // Integer division: 60000 at x10 → 6000, but 5 at x10 → 0.
        if (factorAcelerado > 1 && tiempoAutorizado > 0 && tiempoAutorizado != Long.MAX_VALUE)
            return tiempoAutorizado / factorAcelerado;
        return tiempoAutorizado;
    }

    /** Divisor activo (para la pasada del log); 1 = sin acelerar. */
    public static int divisor() {
        return factorAcelerado;
    }
}
