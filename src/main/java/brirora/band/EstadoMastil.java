package brirora.band;

import android.os.SystemClock;

/**
 * Estado compartido del mastil que pintan VistaCuerdas y VistaMarcadores: trastes pulsados, trastes
 * que suenan al reproducir, bend de cada cuerda y su animacion.
 * Los trastes van por keycode: cuerda*25 + traste.
 */
public class EstadoMastil {

    static final int TRASTES = 25;
    // Escala con la que vibra una cuerda recien pulsada (VistaCuerdas la oscurece hasta 1.175)
    static final float ESCALA_PULSADA = 1.175f;
    // Lo que dura encendido un traste de reproduccion
    static final long MS_REPRODUCCION = 400;

    final int numeroCuerdas;
    final float[] bendObjetivo;   // bend pedido (px), por cuerda
    final float[] bendXs;         // x del bend, o -1/-2 (bordes de la zona de acordes)
    final float[] bendVisual;     // bend pintado, se acerca al objetivo en actualiza()
    final float[] escalaVisual;   // grosor relativo de la cuerda, 1 en reposo
    final boolean[] zonaBendReproduccion;

    private final int[] pulsados;            // dedos sobre cada keycode
    private final long[] finReproduccion;    // hasta cuando se ve el traste de reproduccion
    private float limiteBend = Float.MAX_VALUE;

    public EstadoMastil(int cuerdas) {
        numeroCuerdas = cuerdas;
        bendObjetivo = new float[cuerdas];
        bendXs = new float[cuerdas];
        bendVisual = new float[cuerdas];
        escalaVisual = new float[cuerdas];
        zonaBendReproduccion = new boolean[cuerdas];
        pulsados = new int[cuerdas * TRASTES];
        finReproduccion = new long[cuerdas * TRASTES];
        for (int i = 0; i < cuerdas; i++) {
            bendXs[i] = -1f;
            escalaVisual[i] = 1f;
        }
    }

    private boolean valido(int tecla) {
        return tecla >= 0 && tecla < pulsados.length;
    }

    public void enciendeTraste(int tecla) {
        if (!valido(tecla)) return;
        pulsados[tecla]++;
        escalaVisual[tecla / TRASTES] = ESCALA_PULSADA;
    }

    public void apagaTraste(int tecla) {
        if (!valido(tecla) || pulsados[tecla] == 0) return;
        pulsados[tecla]--;
    }

    public void enciendeTrasteReproduccion(int tecla) {
        if (!valido(tecla)) return;
        finReproduccion[tecla] = SystemClock.uptimeMillis() + MS_REPRODUCCION;
        escalaVisual[tecla / TRASTES] = ESCALA_PULSADA;
    }

    public void apagaCuerdaReproduccion(int cuerda) {
        if (cuerda < 0 || cuerda >= numeroCuerdas) return;
        for (int t = 0; t < TRASTES; t++) finReproduccion[cuerda * TRASTES + t] = 0;
    }

    public void ponBend(int cuerda, float bendY, float bendX) {
        if (cuerda < 0 || cuerda >= numeroCuerdas) return;
        bendObjetivo[cuerda] = bendY;
        bendXs[cuerda] = bendX;
    }

    public void ponLimiteBend(float limite) {
        limiteBend = limite;
    }

    /** Traste pulsado (el mas alto) o sonando por reproduccion en la cuerda; -1 si ninguno. */
    public int trasteSonando(int cuerda) {
        if (cuerda < 0 || cuerda >= numeroCuerdas) return -1;
        long ahora = SystemClock.uptimeMillis();
        int reproduccion = -1;
        for (int t = TRASTES - 1; t >= 0; t--) {
            int tecla = cuerda * TRASTES + t;
            if (pulsados[tecla] > 0) return t;
            if (reproduccion == -1 && finReproduccion[tecla] > ahora) reproduccion = t;
        }
        return reproduccion;
    }

    /** El keycode esta pulsado o sonando por reproduccion. */
    boolean encendido(int tecla) {
        return valido(tecla) && (pulsados[tecla] > 0 || finReproduccion[tecla] > SystemClock.uptimeMillis());
    }

    /** Un paso de animacion: el bend pintado sigue al objetivo y la vibracion se apaga. */
    public void actualiza() {
        for (int c = 0; c < numeroCuerdas; c++) {
            float objetivo = Math.max(-limiteBend, Math.min(limiteBend, bendObjetivo[c]));
            float dif = objetivo - bendVisual[c];
            bendVisual[c] = Math.abs(dif) < 0.5f ? objetivo : bendVisual[c] + dif * 0.35f;
            boolean sonando = trasteSonando(c) >= 0;
            if (!sonando && escalaVisual[c] > 1f) {
                escalaVisual[c] = Math.max(1f, escalaVisual[c] - 0.02f);
            }
        }
    }

    /** Queda algo por animar: bends en movimiento, cuerdas vibrando o trastes de reproduccion. */
    public boolean hayActividad() {
        long ahora = SystemClock.uptimeMillis();
        for (int c = 0; c < numeroCuerdas; c++) {
            float objetivo = Math.max(-limiteBend, Math.min(limiteBend, bendObjetivo[c]));
            if (bendVisual[c] != objetivo) return true;
            if (escalaVisual[c] > 1f && trasteSonando(c) < 0) return true;
        }
        for (long fin : finReproduccion) if (fin > ahora) return true;
        return false;
    }
}
