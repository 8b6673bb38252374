package brirora.band;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rejilla de la caja de ritmos: una fila por pieza de bateria y una columna por paso. Cada casilla
 * guarda la velocidad del golpe (0 = sin golpe). Tocar una casilla pone o quita el golpe y avisa al
 * oyente; el paso que suena se resalta.
 */
public class VistaRejillaRitmo extends View {

    public interface Oyente {
        void alCambiar();
        void alTocarPieza(int fila, int paso);
    }

    // Piezas que ofrece la rejilla (notas General MIDI de bateria): bombo, caja, charles cerrado y
    // abierto, timbales, platos
    static final int[] PIEZAS = {36, 38, 42, 46, 48, 47, 45, 49, 57, 51};
    // Velocidad de un golpe puesto a mano
    static final byte VELOCIDAD_GOLPE = 100;

    private PatronRitmo patron;
    private Oyente oyente;
    private int pasoActual = -1;

    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF casilla = new RectF();

    public VistaRejillaRitmo(Context context) {
        super(context);
    }

    public VistaRejillaRitmo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Anade al patron, vacias, las piezas de la rejilla que no tenga. */
    public static void completaPiezas(PatronRitmo p) {
        int pasos = p.numeroPasos();
        for (int nota : PIEZAS) {
            boolean esta = false;
            for (PatronRitmo.Fila f : p.filas) if (f.nota == nota) { esta = true; break; }
            if (!esta) p.filas.add(new PatronRitmo.Fila(nota, new byte[pasos]));
        }
    }

    public void ponPatron(PatronRitmo p) {
        patron = p;
        invalidate();
    }

    public void ponPasoActual(int paso) {
        if (paso == pasoActual) return;
        pasoActual = paso;
        invalidate();
    }

    public void ponOyente(Oyente o) {
        oyente = o;
    }

    private int numeroPasos() {
        return patron == null ? 0 : patron.numeroPasos();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int filas = patron == null ? 0 : patron.filas.size();
        int pasos = numeroPasos();
        if (filas == 0 || pasos == 0) return;
        float anchoPaso = getWidth() / (float) pasos;
        float altoFila = getHeight() / (float) filas;
        float hueco = Math.min(anchoPaso, altoFila) * 0.08f;
        int pasosPulso = Math.max(1, patron.pasosPorPulso);

        for (int paso = 0; paso < pasos; paso++) {
            // Pulsos alternos con fondo algo mas claro; el paso que suena, resaltado
            int fondo = ((paso / pasosPulso) % 2 == 0) ? Color.argb(40, 255, 255, 255) : Color.argb(20, 255, 255, 255);
            if (paso == pasoActual) fondo = Color.argb(90, 255, 255, 255);
            for (int f = 0; f < filas; f++) {
                byte[] golpes = patron.filas.get(f).pasos;
                int velocidad = paso < golpes.length ? Math.min(127, golpes[paso] & 0xFF) : 0;
                casilla.set(paso * anchoPaso + hueco, f * altoFila + hueco,
                        (paso + 1) * anchoPaso - hueco, (f + 1) * altoFila - hueco);
                pintura.setColor(fondo);
                canvas.drawRoundRect(casilla, hueco * 2, hueco * 2, pintura);
                if (velocidad > 0) {
                    // La intensidad del color sigue a la velocidad del golpe
                    pintura.setColor(Color.argb(80 + velocidad * 175 / 127, 255, 160, 40));
                    canvas.drawRoundRect(casilla, hueco * 2, hueco * 2, pintura);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int accion = e.getActionMasked();
        if (accion != MotionEvent.ACTION_DOWN && accion != MotionEvent.ACTION_POINTER_DOWN) return true;
        int filas = patron == null ? 0 : patron.filas.size();
        int pasos = numeroPasos();
        if (filas == 0 || pasos == 0 || getWidth() == 0 || getHeight() == 0) return true;
        int i = e.getActionIndex();
        int paso = (int) (e.getX(i) / getWidth() * pasos);
        int fila = (int) (e.getY(i) / getHeight() * filas);
        if (paso < 0 || paso >= pasos || fila < 0 || fila >= filas) return true;
        byte[] golpes = patron.filas.get(fila).pasos;
        if (paso >= golpes.length) return true;
        golpes[paso] = golpes[paso] == 0 ? VELOCIDAD_GOLPE : 0;
        invalidate();
        if (oyente != null) {
            oyente.alCambiar();
            oyente.alTocarPieza(fila, paso);
        }
        return true;
    }
}
