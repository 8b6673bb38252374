/*
 * Draws a halo and a dot over every lit fret in the EstadoMastil state, on the string lines whose
 * vertical fractions VistaCuerdas gives for the instrument type. Nothing is drawn until the state
 * has been set. In chord mode the horizontal position comes from VistaCuerdas' bend calculation
 * instead of the fret grid, and left-handed mode mirrors the grid position. While the state
 * reports activity, each draw schedules the next frame.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Capa superior del mastil: pinta un marcador en cada traste pulsado o sonando, sobre su cuerda
 * (desplazado con el bend). En modo acordes el marcador va donde se pulsa la cuerda.
 */
public class VistaMarcadores extends View {

    private EstadoMastil estadoMastil;
    private VistaCuerdas vistaCuerdas;
    private int tipo = VistaCuerdas.TIPO_GUITARRA;
    /**
     * Chord mode is when modo equals this value.
     */
    private int valorModoAcordes = 2;
    private int modo = 0;
    private boolean zurdo = false;

    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VistaMarcadores(Context context) {
        super(context);
        setWillNotDraw(false);
        relleno.setColor(Color.rgb(255, 196, 64));
        halo.setColor(Color.argb(90, 255, 196, 64));
    }

    public void ponEstado(EstadoMastil e)            { estadoMastil = e; }
    public void ponVistaCuerdas(VistaCuerdas v)      { vistaCuerdas = v; }
    public void ponTipo(int t)                       { tipo = t; invalidate(); }
    public void ponValorModoAcordes(int v)           { valorModoAcordes = v; }
    public void ponModoZurdo(boolean z)              { zurdo = z; invalidate(); }
    public void ponModo(int m)                       { modo = m; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (estadoMastil == null) return;
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;

        float[] porcentajes = VistaCuerdas.damePorcentajes(tipo);
        // Capped by both the state and the table, so porcentajes is never indexed past its end.
        int cuerdas = Math.min(estadoMastil.numeroCuerdas, porcentajes.length);
        float celda = w / EstadoMastil.TRASTES;
        // 28% of the gap between the first two string lines: with h = 400 and a gap of 0.1, the
        // dot radius is 11.2 px and the halo radius 17.9 px. The table needs at least two entries.
        float radio = h * (porcentajes[1] - porcentajes[0]) * 0.28f;

        for (int cuerda = 0; cuerda < cuerdas; cuerda++) {
            // La cuerda 0 (la mas grave) es la de abajo
            float y = porcentajes[cuerdas - 1 - cuerda] * h + estadoMastil.bendVisual[cuerda];
            for (int traste = 0; traste < EstadoMastil.TRASTES; traste++) {
                // Lit frets are stored flat, string by string: string * TRASTES + fret.
                if (!estadoMastil.encendido(cuerda * EstadoMastil.TRASTES + traste)) continue;
                float x;
                if (modo == valorModoAcordes && vistaCuerdas != null) {
                    x = vistaCuerdas.calculaBendX(cuerda, estadoMastil.bendXs[cuerda]);
                } else {
                    // Centre of the fret's cell. Fret 0 sits at celda / 2, and in left-handed mode
                    // at w - celda / 2.
                    x = traste * celda + celda / 2f;
                    if (zurdo) x = w - x;
                }
                // The halo goes first so the solid dot covers its centre.
                canvas.drawCircle(x, y, radio * 1.6f, halo);
                canvas.drawCircle(x, y, radio, relleno);
            }
        }
        // Mientras un traste de reproduccion se apaga hay que seguir pintando
        if (estadoMastil.hayActividad()) postInvalidateOnAnimation();
    }
}
