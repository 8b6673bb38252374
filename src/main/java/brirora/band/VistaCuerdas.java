/*
 * Draws the strings of a guitar or bass as a custom view, using tables for six guitar or four bass
 * strings and reading per-string bend, bend position and scale from an EstadoMastil each frame.
 * onDraw calls estadoMastil.actualiza and works out the visible horizontal window from the linked
 * scroll view. For each string, pintaCuerdas builds the bent centreline, paints a dropped and
 * masked shadow and a tapered shadow wedge, and then calls pintaTramo for the shaded body, stripes
 * and highlights. Soft edges come from stacking strokes or fills whose opacities follow a Gaussian
 * profile computed with erf. In chord mode a dashed divider with two labels is added, and bend
 * positions snap to either side of it.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import brirora.lib.social.R;

public class VistaCuerdas extends View
{
    
    /**
     * Values accepted by ponTipo, grosorRelativo and damePorcentajes; any value other than
     * TIPO_BAJO is treated as guitar.
     */
    public static final int TIPO_GUITARRA = 0;
    public static final int TIPO_BAJO = 1;
    
    // ── Patrones de grosor ────────────────────────────────────────────────────────
    private static final float[] GROSORES_GUITARRA =
            {0.02919708f,0.023722628f,0.018248174f,0.01459854f,0.010948905f,0.00729927f};
    /**
     * Stroke thickness per string index as a fraction of view height, thickest first; onDraw
     * multiplies by getHeight, so 0.0456 of a 1000 px view is about 45.6 px. The guitar table
     * above follows the same rule.
     */
    private static final float[] GROSORES_BAJO =
            {0.045620438f,0.040145986f,0.02919708f,0.025547445f};
    /**
     * Vertical centre of each string as a fraction of height, read by drawing column rather than
     * by string index, so the first entry places the last, thinnest string at the top.
     */
    private static final float[] PORCENTAJES_GUITARRA =
            {0.11f,0.26f,0.41f,0.56f,0.71f,0.86f};
    private static final float[] PORCENTAJES_BAJO =
            {0.1362f,0.3763f,0.6149f,0.835f};
    /**
     * Shadow coefficients read by pintaCuerdas: [0] is the drop below the string and [1] the
     * shadow stroke width, both multiplied by r; [2] is the base shadow opacity and [3] the blur
     * amount times r.
     */
    private static final float[] PARAMS_BEND_GUITARRA = {0.15f, 0.03f, 0.74f, 0.04f};
    private static final float[] PARAMS_BEND_BAJO     = {0.25f, 0.04f, 0.84f, 0.04f};
    
    // ── Paleta de 11 colores ─────────────────────────────────────────────────────
    private static final int[] COLORES = {
            Color.rgb( 38,  38,  42),
            Color.rgb( 92,  93,  98),
            Color.rgb(146, 147, 152),
            Color.rgb(188, 189, 193),
            Color.rgb(212, 213, 216),
            Color.rgb(196, 197, 200),
            Color.rgb(166, 167, 171),
            Color.rgb(134, 135, 140),
            Color.rgb(108, 109, 114),
            Color.rgb( 84,  85,  90),
            Color.rgb( 46,  46,  50),
    };
    /**
     * Number of feathering layers for guitar; ponTipo raises it to 10 for bass, giving smoother
     * edges at the cost of more draw calls.
     */
    private static final int MINIMO_NUMERO_CAPAS = 5;
    
    // ═════════════════════════════════════════════════════════════════════════════
    // CAMPOS
    // ═════════════════════════════════════════════════════════════════════════════
    private EstadoMastil estadoMastil;
    /**
     * Optional scroll view whose scroll offset and width define the visible window and the divider
     * position; when null, the whole view width is used and the scroll is taken as zero.
     */
    private View scrollGuitarra;
    
    private int nivelesSombra    = MINIMO_NUMERO_CAPAS;
    private int tipoCuerda       = TIPO_GUITARRA;
    private float[] grosorV      = GROSORES_GUITARRA;
    private float[] porcentajeY  = PORCENTAJES_GUITARRA;
    private float[] paramsBend   = PARAMS_BEND_GUITARRA;
    /**
     * Chord mode is on when modo equals valorModoAcorde, which changes string dimming, bend
     * positions and whether the divider is drawn.
     */
    private int modo             = 0;
    private boolean esZurdo       = false;
    /**
     * Used to place the chord divider and its zone; while it is zero, both the divider x and the
     * zone collapse onto the scroll offset.
     */
    private int anchoPantalla    = 0;
    private int valorModoAcorde        = 2;
    /**
     * Chord entries indexed by string index; in chord mode an entry of -1 dims that string.
     */
    private int[] notasAcordeActual = null;
    
    private String textoZona1 = "", textoZona2 = "";
    
    /**
     * Paint for the diagonal stripes and the dashed divider; its path effect is set back to null
     * after the divider so the stripes are not dashed.
     */
    private final Paint countePintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textoPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared stroke paint for every shadow, body and highlight; each helper sets colour, alpha and
     * width before drawing, and only pintaSombraSimple switches it to FILL, restoring STROKE
     * afterwards.
     */
    private final Paint trazoPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * trazoPath is the current string's centreline, rebuilt for each string; trazoPathClip holds
     * its outline at string thickness, trazoPathSombra the tapered shadow polygon, and
     * trazoPathLineas the stripes or divider.
     */
    private final Path trazoPath        = new Path();
    private final Path trazoPathLineas  = new Path();
    private final Path trazoPathClip    = new Path();
    private final Path trazoPathSombra  = new Path();
    
    /**
     * Display density, used to scale the divider stroke, label size, label spacing and label
     * shadow offset.
     */
    private float density = 1f;
    
    // ═════════════════════════════════════════════════════════════════════════════
    // CONSTRUCTORES
    // ═════════════════════════════════════════════════════════════════════════════
    public VistaCuerdas(Context c) {
        super(c);
        // DST_IN keeps what is already in a layer only where the mask paint is opaque, so drawing
        // the gradient rectangle erases the shadow wherever the gradient is transparent.
        marcaraMascara.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        init(c);
    }
    public VistaCuerdas(Context c, AttributeSet a) {
        super(c, a);
        marcaraMascara.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        init(c);
    }
    
    private void init(Context c) {
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        trazoPaint.setStyle(Paint.Style.STROKE);
        trazoPaint.setStrokeCap(Paint.Cap.ROUND);
        trazoPaint.setStrokeJoin(Paint.Join.ROUND);
        countePintura.setStyle(Paint.Style.STROKE);
        countePintura.setStrokeCap(Paint.Cap.ROUND);
        textoPaint.setTextAlign(Paint.Align.CENTER);
        // If loading the font throws, the bold system typeface is used; a null result keeps the
        // paint's current typeface.
        try {
            Typeface tf = ResourcesCompat.getFont(c, R.font.montserrat_bold);
            if (tf != null) textoPaint.setTypeface(tf);
        } catch (Exception ex) {
            textoPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
    
    /**
     * Visible window = scroll offset to offset plus viewport width, widened by 15% of the viewport
     * on each side and clamped to the view; scrollX 1000 and width 800 give 880 to 1920.
     */
    private void actualizaRangoVisible(float width) {
        int scrollX = (scrollGuitarra != null) ? scrollGuitarra.getScrollX() : 0;
        int vw = (scrollGuitarra != null && scrollGuitarra.getWidth() > 0)
                ? scrollGuitarra.getWidth() : (int)width;
        float margen = vw * 0.15f;
        tramoVisibleInicio = Math.max(0f, scrollX - margen);
        tramoVisibleFin = Math.min(width, scrollX + vw + margen);
        // If the window ends up empty or inverted, the whole width is drawn instead.
        if (tramoVisibleFin <= tramoVisibleInicio) { tramoVisibleInicio = 0f; tramoVisibleFin = width; }
    }
    
    /**
     * Outside chord mode every string is active; in chord mode a string is dimmed only when its
     * entry is -1, and a null or too short array leaves it active.
     */
    private boolean isStringActive(int col) {
        if (modo != valorModoAcorde) return true;
        if (notasAcordeActual == null || col >= notasAcordeActual.length) return true;
        return notasAcordeActual[col] != -1;
    }
    
    /**
     * Turns the centreline into the outline of a stroke of the given thickness so pintaTramo can
     * clip its strips to the string's exact shape; trazoPaint is left with that stroke width.
     */
    private void construyeTrazoBase(Path src, float thickness) {
        trazoPaint.setStrokeWidth(thickness);
        trazoPathClip.reset();
        trazoPaint.getFillPath(src, trazoPathClip);
    }
    
    // Relleno con borde difuminado: anillos de trazo con opacidad gaussiana acumulada
    private void pintaSombraEnCapas(Canvas canvas, Path borde, int color, float maxAlpha, float grado) {
        // Feathers a filled shape by drawing rings from the outermost, widest stroke inward; each
        // stroke reaches dNorm beyond the edge, and its target opacity is half of maxAlpha times
        // the Gaussian tail 1 - erf(d/(sigma·√2)). With grado 4, sigma is 2 and the outer ring
        // reaches 6 px with a target of about 0.0013·maxAlpha.
        if (maxAlpha <= 0f) return;
        // With no blur the shape is simply filled once at maxAlpha.
        if (grado <= 0f) { pintaSombraSimple(canvas, borde, color, maxAlpha); return; }
        final float sigma = grado * 0.5f;
        final float escala = (float)(sigma * Math.sqrt(2.0));
        float cubierto = 0f;
        for (int i = nivelesSombra; i >= 1; i--) {
            float dNorm = 3.0f * sigma * i / nivelesSombra;
            float aTotal = maxAlpha * 0.5f * (1f - erf(dNorm / escala));
            // cubierto is the opacity already built up where all rings overlap; a ring whose
            // target is not higher would add nothing, so it is skipped.
            if (aTotal <= cubierto) continue;
            float libre = 1f - cubierto;
            // Source-over of alpha a on coverage c gives c + a(1 - c), so this alpha lifts the
            // coverage exactly to aTotal; for example, c 0.2 and a target of 0.5 give a = 0.375.
            float alpha = (aTotal - cubierto) / libre;
            float blur  = Math.max(0.5f, dNorm * 2f);
            pintaSombraAnillo(canvas, borde, color, alpha, blur);
            cubierto += alpha * libre;
        }
        // The closing fill raises the interior to maxAlpha and is skipped when the rings already
        // reach it.
        if (maxAlpha > cubierto) {
            pintaSombraSimple(canvas, borde, color, (maxAlpha - cubierto) / (1f - cubierto));
        }
    }
    
    // Trazo con borde difuminado: capas de trazo de ancho creciente con opacidad gaussiana acumulada
    private void pintaTrazoEnCapas(Canvas canvas, Path borde, int color, float maxAlpha, float ancho, float grado) {
        // Feathers a stroke of width ancho: layer i reaches (i+1)/nivelesSombra of the half width
        // plus 3·sigma, and its target is blurredErf at that distance. With ancho 4, grado 2 and 5
        // layers, sigma is 1, the reaches are 5, 4, 3, 2 and 1 px, and the targets rise from about
        // 0.0013 to 0.95 of maxAlpha, the innermost using distance 0. No closing fill follows.
        if (ancho <= 0f || maxAlpha <= 0f) return;
        // With no blur a single plain stroke of width ancho is drawn.
        if (grado <= 0f) { pintaSombraAnillo(canvas, borde, color, maxAlpha, ancho); return; }
        float sigma = grado * 0.5f;
        float mitadAncho = ancho * 0.5f;
        float alcance = mitadAncho + 3.0f * sigma;
        float cubierto = 0f;
        for (int i = nivelesSombra - 1; i >= 0; i--) {
            float grosorCapa = (i + 1) * alcance / nivelesSombra;
            float aTotal = blurredErf(i == 0 ? 0f : grosorCapa, mitadAncho, sigma) * maxAlpha;
            if (aTotal <= cubierto) continue;
            float libre = 1f - cubierto;
            float alpha = (aTotal - cubierto) / libre;
            pintaSombraAnillo(canvas, borde, color, alpha, Math.max(0.5f, grosorCapa * 2f));
            cubierto += alpha * libre;
        }
    }
    
    /**
     * Strokes the path with width radioBlur centred on it, with alpha clamped into 0..255; no blur
     * filter is used, and the softness comes only from stacking these strokes.
     */
    private void pintaSombraAnillo(Canvas canvas, Path borde, int color, float alpha, float radioBlur) {
        if (alpha <= 0f || radioBlur <= 0f) return;
        trazoPaint.setColor(color);
        trazoPaint.setAlpha(Math.max(0, Math.min(255, (int)(alpha * 255f))));
        trazoPaint.setStrokeWidth(radioBlur);
        canvas.drawPath(borde, trazoPaint);
    }
    
    /**
     * Fills the path, then sets STROKE back because every other helper expects trazoPaint to
     * stroke.
     */
    private void pintaSombraSimple(Canvas canvas, Path borde, int color, float maxAlpha) {
        trazoPaint.setStyle(Paint.Style.FILL);
        trazoPaint.setColor(color);
        trazoPaint.setAlpha(Math.max(0, Math.min(255, (int)(maxAlpha * 255f))));
        canvas.drawPath(borde, trazoPaint);
        trazoPaint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Polynomial approximation of the error function applied to the absolute value, with the sign
     * put back at the end since erf is odd; the result is about 0 at zero and approaches ±1 for
     * large arguments.
     */
    static float erf(float x) {
        float sign = x < 0 ? -1f : 1f;
        float ax = Math.abs(x);
        final float a1 =  0.2548296f, a2 = -0.28449672f, a3 =  1.4214138f;
        final float a4 = -1.4531521f, a5 =  1.0614054f, p  =  0.3275911f;
        float t = 1f / (1f + p * ax);
        float poly = ((((a5*t+a4)*t+a3)*t+a2)*t+a1)*t;
        return sign * (1f - poly * (float)Math.exp(-ax * ax));
    }
    
    /**
     * Strings that get the diagonal stripes in pintaTramo: every bass string, and guitar indices 0
     * to 2, which are the three thickest in GROSORES_GUITARRA.
     */
    private boolean esCuerdaLlisa(int col) { return tipoCuerda == TIPO_BAJO || col < 3; }
    
    private void pintaCuerdas(
            Canvas canvas, int idx, float gPx, float yBase, float width, float yFin,
            float x_bendPx, float bendXPx, int alpha)
    {
        // yFin is the view height, and r, fixed at 0.24 of it, scales every shadow parameter, so
        // shadows keep their proportions when the view resizes.
        final float REL_RADIO = 0.24f;
        
        float r  = yFin * REL_RADIO;
        
        // A non-finite bend is treated as no bend, and any bend is then limited to ±yFin.
        if (Float.isNaN(x_bendPx) || Float.isInfinite(x_bendPx)) x_bendPx = 0f;
        x_bendPx = Math.max(-yFin, Math.min(yFin, x_bendPx));
        
        trazoPath.reset();
        trazoPath.moveTo(0, yBase);
        // Bends under 0.1 px are drawn as a straight line. Otherwise two cubics meet at the peak
        // (bx, yBase + bend): control points at the peak's height give it a flat tangent, and
        // those at yBase keep both ends level. bx is kept one pixel inside the view.
        if (Math.abs(x_bendPx) > 0.1f && width > 0) {
            float bx = Math.max(1, Math.min(width - 1, bendXPx));
            float by = yBase + x_bendPx;
            trazoPath.cubicTo(bx * 0.5f, yBase, bx - bx * 0.25f, by, bx, by);
            float bxR = width - bx;
            trazoPath.cubicTo(bx + bxR * 0.25f, by, bx + bxR * 0.5f, yBase, width, yBase);
        } else {
            trazoPath.lineTo(width, yBase);
        }
        
        final float OVERLAP = 2.0f;
        // Vertical band covering the string and its bend plus two thicknesses of margin, limited
        // to the view height with that margin; it bounds the layers and stripes below.
        float recYMin = Math.max(-gPx * OVERLAP, Math.min(yBase, yBase + x_bendPx) - gPx * OVERLAP);
        float recYMax = Math.min(yFin + gPx * OVERLAP, Math.max(yBase, yBase + x_bendPx) + gPx * OVERLAP);
        
        // For a 1000 px guitar view with no bend, r is 240, so dy is 36, radioSombra 7.2,
        // alphaSombra 0.74 and grado 9.6. A 100 px bend on a 2000 px width adds 12 to dy and 5 to
        // the radius and removes 0.075 from the alpha, which never drops below 0.10.
        float dy     = paramsBend[0] * r + 0.12f * x_bendPx;
        float radioSombra = paramsBend[1] * r + Math.abs(x_bendPx) * 0.05f;
        float alphaSombra = Math.max(0.10f, paramsBend[2] - (Math.abs(x_bendPx) / width) * 1.5f);
        float grado = r * paramsBend[3];
        // Bass shadows are at least 0.6 of the string thickness wide, more blurred, and a quarter
        // fainter.
        if (tipoCuerda == TIPO_BAJO) {
            radioSombra = Math.max(radioSombra, 0.6f * gPx + Math.abs(x_bendPx) * 0.05f);
            grado += gPx * 0.7f;
            alphaSombra *= 0.75f;
        }
        
        float recYMinSombra = recYMin - grado * 2f;
        float recYMaxSombra = recYMax + dy + grado * 2f;
        // The dropped shadow goes into an offscreen layer so the DST_IN mask erases only that
        // shadow and not strings already painted.
        int capaSobra = canvas.saveLayer(0, recYMinSombra, width, recYMaxSombra, null);
        canvas.translate(0, dy);
        pintaTrazoEnCapas(canvas, trazoPath, Color.BLACK, alphaSombra * alpha / 255f, radioSombra, grado);
        canvas.translate(0, -dy);
        
        // The mask is transparent up to fadeInicio and opaque from fadeFin on, with a ramp of at
        // least 2.5 px, so the dropped shadow is erased before fadeInicio; in left-handed mode
        // both positions are mirrored from the right edge, and CLAMP extends the end colours past
        // the ramp.
        float radRatio = getSpacingRatio();
        float fadeInicio = radRatio * width;
        float desvanecimiento = Math.max(2.5f, width * 0.0015f);
        float fadeFin = fadeInicio + desvanecimiento;
        float maskX1 = esZurdo ? (width - fadeInicio) : fadeInicio;
        float maskX2 = esZurdo ? (width - fadeFin)    : fadeFin;
        marcaraMascara.setShader(new LinearGradient(
                maskX1, 0f, maskX2, 0f,
                new int[]{Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, recYMinSombra, width, recYMaxSombra, marcaraMascara);
        canvas.restoreToCount(capaSobra);
        
        // The wedge runs from the left edge (the right edge when left-handed) across the offset
        // ratio of the width minus at least 1.5 px, and is drawn only when longer than 2 px. Its
        // centre slides from 0.15·dy to dy below the string, and its thickness narrows from 1.7 to
        // 1.0 times radioSombra over 15 samples.
        float offsetRatio = getOffsetRatio();
        float sombraWidth = offsetRatio * width - Math.max(1.5f, width * 0.0015f);
        if (sombraWidth > 2f) {
            int STEPS = 14;
            trazoPathSombra.reset();
            // The top edge is traced outward and the bottom edge back, so closing the path gives a
            // single polygon.
            for (int t = 0; t <= STEPS; t++) {
                float frac = (float) t / STEPS;
                float xFlecha = sombraWidth * frac;
                float xq = esZurdo ? (width - xFlecha) : xFlecha;
                float yq = yBase + (0.85f * frac + 0.15f) * dy;
                float ahusamiento = radioSombra * (1.7f - frac * 0.7f);
                float halfQuad = ahusamiento * 0.5f;
                if(t == 0)
                    trazoPathSombra.moveTo(xq, yq - halfQuad);
                else
                    trazoPathSombra.lineTo(xq, yq - halfQuad);
            }
            for (int t = STEPS; t >= 0; t--) {
                float frac = (float) t / STEPS;
                float xFlecha = sombraWidth * frac;
                float xq = esZurdo ? (width - xFlecha) : xFlecha;
                float yq = yBase + (0.85f * frac + 0.15f) * dy;
                float ahusamiento = radioSombra * (1.7f - frac * 0.7f);
                float halfQuad = ahusamiento * 0.5f;
                trazoPathSombra.lineTo(xq, yq + halfQuad);
            }
            trazoPathSombra.close();
            // A fresh layer bounded to the wedge makes the coverage arithmetic of the layered
            // passes start from empty pixels.
            int layerBend = canvas.saveLayer(
                    esZurdo ? (width - sombraWidth) : 0, recYMin - grado*4,
                    esZurdo ? width : sombraWidth,       recYMax + dy + grado*4, null);
            // Bass feathers the wedge by rebuilding it layer by layer at half opacity; guitar
            // feathers the single polygon at 0.38 opacity with 2.2 times the blur.
            if (tipoCuerda == TIPO_BAJO) {
                pintaBendEnCapas(canvas, sombraWidth, width, yBase, dy, radioSombra, grado, alphaSombra * alpha / 255f * 0.5f);
            } else {
                pintaSombraEnCapas(canvas, trazoPathSombra, Color.BLACK,
                        alphaSombra * alpha / 255f * 0.38f, grado * 2.2f);
            }
            canvas.restoreToCount(layerBend);
        }
        
        // The body is drawn last so it sits on top of both shadows.
        pintaTramo(canvas, trazoPath, gPx, alpha, recYMin, recYMax, width, esCuerdaLlisa(idx));
    }
    
    private void pintaBarras(
            Canvas canvas, float recTop, float recBot, float wScale,
            float step, float skewRatio, int color, float alpha, float thick, float xOffset)
    {
        // Draws parallel slanted lines across recTop..recBot; each line leans by skewRatio times
        // the band height and is shifted by xOffset. wScale is only checked to be positive.
        if (alpha <= 0f || thick <= 0f || wScale <= 0f) return;
        // Paso mínimo entre rayas
        if (step < 0.75f) step = 0.75f;
        float recH = recBot - recTop;
        if (recH <= 0f) return;
        
        float ladoExt = skewRatio * recH;
        float margen  = Math.abs(ladoExt);
        // Solo se recorre el tramo visible
        float xStart = (float)(Math.floor((tramoVisibleInicio - margen) / step) * step);
        float limit = tramoVisibleFin + margen;
        
        // Límite de rayas por trazado
        int LIMITE_RAYAS = 6000;
        int numRayas = (int)((limit - xStart) / step) + 1;
        // When more than 6000 lines would be needed, nothing is drawn at all.
        if (numRayas > LIMITE_RAYAS) return;
        
        trazoPathLineas.reset();
        for (float xBase = xStart; xBase < limit; xBase += step) {
            trazoPathLineas.moveTo(xBase + ladoExt + xOffset, recTop);
            trazoPathLineas.lineTo(xBase + xOffset,            recBot);
        }
        
        countePintura.setColor(color);
        countePintura.setAlpha(Math.max(0, Math.min(255, (int)(alpha * 255f))));
        countePintura.setStrokeWidth(thick);
        countePintura.setPathEffect(null);
        canvas.drawPath(trazoPathLineas, countePintura);
    }
    
    private void pintaTramo(
            Canvas canvas, Path borde, float gPx, int alpha,
            float recTop, float recBot, float screenWidth, boolean llisa)
    {
        // Body: a dark outline slightly wider than the string, eleven shaded strips clipped to its
        // outline, optional stripes, then two white highlights above the centre.
        float opacidad = alpha / 255f;
        pintaSombraAnillo(canvas, borde, Color.BLACK, opacidad * 0.55f, gPx * 1.06f);
        canvas.save();
        // Clipping keeps the widened strips and the stripes inside the string; the matching
        // restore removes the clip before the highlights are drawn.
        construyeTrazoBase(borde, gPx);
        canvas.clipPath(trazoPathClip);
        int NC = COLORES.length;
        // Each strip is gPx/11 high and is shifted so the strip centres span the thickness; with
        // gPx 22 the offsets run from -10 to +10 in steps of 2. Strokes 1.6 times the strip height
        // overlap to hide seams, and the palette, dark to light to dark, gives a rounded look.
        float stripH = gPx / NC;
        for (int i = 0; i < NC; i++) {
            canvas.save();
            canvas.translate(0, -gPx / 2f + (i + 0.5f) * stripH);
            pintaSombraAnillo(canvas, borde, COLORES[i], opacidad, stripH * 1.6f);
            canvas.restore();
        }
        // ── Reflejos y sombras ───────────────────────────────────────────────────
        if (llisa) {
            // Stripe spacing follows thickness with a 1.2 px minimum, and the white lines are
            // offset half a step so they alternate with the black ones.
            float step    = Math.max(1.2f, gPx * 0.17f);
            float skewRat = 0.10f;
            pintaBarras(canvas, recTop, recBot, screenWidth, step, skewRat,
                    Color.BLACK, opacidad * 0.30f, step * 0.28f, 0f);
            pintaBarras(canvas, recTop, recBot, screenWidth, step, skewRat,
                    Color.WHITE, opacidad * 0.16f, step * 0.30f, step * 0.50f);
        }
        canvas.restore();
        
        canvas.save();
        // Highlights sit 0.2 of the thickness above the centreline, and striped strings get weaker
        // ones.
        canvas.translate(0, -gPx * 0.20f);
        pintaSombraAnillo(canvas, borde, Color.WHITE,
                (llisa ? 0.14f : 0.18f) * opacidad, gPx * 0.30f);
        pintaSombraAnillo(canvas, borde, Color.WHITE,
                (llisa ? 0.38f : 0.60f) * opacidad, gPx * 0.10f);
        canvas.restore();
    }
    
    /**
     * Draws a dark copy one density-scaled pixel lower as a shadow, then the white text on top.
     */
    private void pintaLabel(Canvas canvas, String label, float x, float y) {
        textoPaint.setColor(Color.BLACK);
        textoPaint.setAlpha(200);
        canvas.drawText(label, x, y + density, textoPaint);
        textoPaint.setColor(Color.WHITE);
        textoPaint.setAlpha(165);
        canvas.drawText(label, x, y, textoPaint);
    }

    /**
     * Dashed vertical line from 10% to 90% of the height at the divider x, with dashes of 2% of
     * the height, gaps of 4%, and alpha 38 out of 255.
     */
    private void dibujaLineaDivisoria(Canvas canvas, float w, float h) {
        float xDiv = dameXLineaDivisoria();
        
        trazoPathLineas.reset();
        trazoPathLineas.moveTo(xDiv, h * 0.10f);
        trazoPathLineas.lineTo(xDiv, h * 0.90f);
        
        countePintura.setColor(Color.BLACK);
        countePintura.setAlpha(38);
        countePintura.setStrokeWidth(3.5f * density);
        countePintura.setPathEffect(new DashPathEffect(new float[]{h * 0.02f, h * 0.04f}, 0));
        canvas.drawPath(trazoPathLineas, countePintura);
        countePintura.setPathEffect(null);

        // Labels go 62.5 dp to each side of the divider near the top, and the two texts swap sides
        // in left-handed mode.
        if (!textoZona1.isEmpty() || !textoZona2.isEmpty()) {
            float txtSize = 10f * density;
            textoPaint.setTextSize(txtSize);
            textoPaint.setLetterSpacing(0.15f);
            float gap = 62.5f * density;
            float yTxt = h * 0.025f + txtSize * 0.5f;
            
            String labelLeft = esZurdo ? textoZona2 : textoZona1;
            String labelRight = esZurdo ? textoZona1 : textoZona2;

            pintaLabel(canvas, labelLeft, xDiv - gap, yTxt);
            pintaLabel(canvas, labelRight, xDiv + gap, yTxt);
        }
    }

    /**
     * Turns a stored bend x, which may be a negative sentinel, into the pixel x of the bend peak
     * for string col.
     */
    public float calculaBendX(int col, float absoluteBendX) {
        float w = getWidth();
        float sec = w / 25f; // 25 celdas de ancho
        
        // In chord mode the result snaps to an edge of a zone reaching 7.5% of anchoPantalla on
        // each side of the divider: -2 gives xEnd, -1 gives xStart (swapped when left-handed), 0
        // resolves like -1, and any other x picks the edge on its side of the divider.
        if (modo == valorModoAcorde) {
            float xDiv = dameXLineaDivisoria();
            float dA = anchoPantalla * 0.075f; // 15% total
            float xStart = xDiv - dA;
            float xEnd = xDiv + dA;

            if (absoluteBendX == -2f) {
                return esZurdo ? xStart : xEnd;
            } else if (absoluteBendX == -1f) {
                return esZurdo ? xEnd : xStart;
            } else if (absoluteBendX == 0f) {
                absoluteBendX = esZurdo ? xEnd : xStart;
            }
            
            return (absoluteBendX < xDiv) ? xStart : xEnd;
        } else {
            // Outside chord mode, a negative x places the bend in the middle of the fret cell
            // sounding on that string, with the width split into 25 cells; width 2500 and fret 3
            // give 350, or 2150 when left-handed. With no state or no sounding fret, the centre is
            // used.
            if (absoluteBendX < 0) {
                int traste = (estadoMastil != null) ? estadoMastil.trasteSonando(col) : -1;
                if (traste >= 0) {
                    float xCalculado = traste * sec + sec / 2f;
                    return esZurdo ? (w - xCalculado) : xCalculado;
                }
                return w / 2f;
            }
            return absoluteBendX;
        }
    }

    /**
     * The divider lies 75% of anchoPantalla past the scroll offset (25% when left-handed), so it
     * is expressed in this view's coordinates at the current scroll position.
     */
    public float dameXLineaDivisoria() {
        int scrollX = (scrollGuitarra != null) ? scrollGuitarra.getScrollX() : 0;
        // 75% normal, 25% zurdo
        return esZurdo ? (scrollX + anchoPantalla * 0.25f) 
                       : (scrollX + anchoPantalla * 0.75f);
    }

    /**
     * Horizontal window actually drawn, recomputed each frame by actualizaRangoVisible;
     * pintaBarras limits its stripes to it.
     */
    private float tramoVisibleInicio=0.0f;
    private float tramoVisibleFin=0.0f;
    /**
     * Mask paint for the dropped shadow; as a field initializer it already exists when the
     * constructors set its transfer mode.
     */
    private final Paint marcaraMascara = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until ponEstado supplies a state, and actualiza runs before any
        // per-string array is read.
        if (estadoMastil == null) return;
        estadoMastil.actualiza();
        
        float  h    = getHeight();
        float  width = getWidth();
        if (h <= 0 || width <= 0) return;
        
        // numeroCuerdas must not exceed the length of the active tables (6 for guitar, 4 for
        // bass), because it indexes grosorV and porcentajeY directly.
        int totalColumnas = estadoMastil.numeroCuerdas;
        actualizaRangoVisible(width);
        // Clipping to the visible window and its margins skips off-screen pixels.
        canvas.clipRect(tramoVisibleInicio, 0, tramoVisibleFin, h);
        for (int col = 0; col < totalColumnas; col++) {
            // Columns run from the last string index down to 0, so the thickest string is drawn
            // last and lies on top; its y comes from porcentajeY[col].
            int idx = (totalColumnas - 1) - col;
            float gPx    = grosorV[idx] * h;
            float yBase  = porcentajeY[(totalColumnas - 1) - idx] * h;
            float bendYPx = estadoMastil.bendVisual[idx];
            float bendXPx = calculaBendX(idx, estadoMastil.bendXs[idx]);
            // Strings muted in chord mode drop to alpha 64.
            int alpha = isStringActive(idx) ? 255 : 64;
            float escala = estadoMastil.escalaVisual[idx];
            // A scale above 1 darkens the string by up to 25%: 1.0875 gives a factor of 0.125,
            // turning 255 into 223, while scales at or below 1 leave alpha unchanged.
            float factorOscuro = Math.max(0f, Math.min(1f, (escala - 1.0f) / 0.17499995f)) * 0.25f;
            alpha = (int)(alpha * (1.0f - factorOscuro));
            canvas.save();
            // Scaling vertically about yBase thickens the string in place without moving its
            // baseline.
            canvas.scale(1f, escala, 0f, yBase);
            pintaCuerdas(canvas, idx, gPx, yBase, width, h, bendYPx, bendXPx, alpha);
            canvas.restore();
        }
        if (modo == valorModoAcorde) dibujaLineaDivisoria(canvas, width, h);
        // Requests another frame while the state reports activity or until the ponRefrescoInterno
        // deadline passes; after that, drawing waits for the next invalidate.
        if (estadoMastil.hayActividad() || SystemClock.uptimeMillis() < refrescoHasta) postInvalidateOnAnimation();
        
    }
    
    /**
     * Bass reads defaultLayout and guitar alternateLayout, and the value is divided by 2073 to
     * give a fraction that pintaCuerdas multiplies by the width; getSpacingRatio below does the
     * same.
     */
    private float getOffsetRatio() {
        return ((tipoCuerda == TIPO_BAJO) ? BandRenderer.defaultLayout : BandRenderer.alternateLayout).offset / 2073f;
    }

    private float getSpacingRatio() {
        return ((tipoCuerda == TIPO_BAJO) ? BandRenderer.defaultLayout : BandRenderer.alternateLayout).spacing / 2073f;
    }

    private void pintaBendEnCapas(Canvas canvas, float bendWidth, float width,
                                    float yBase, float dy, float radio, float grado, float maxAlpha) {
        // Feathers the tapered wedge by rebuilding it for each layer: layer ci scales both the
        // wedge half thickness and a 3·sigma margin by t = (ci+1)/nivelesSombra, and fills it at
        // the blurred target for that distance. halfAncho is the half thickness at the taper's
        // average of 1.35·radio; with 10 layers, t runs from 1.0 down to 0.1, and the innermost
        // layer uses distance 0.
        if (maxAlpha <= 0f) return;
        if (bendWidth <= 2f) return;
        
        float sigma      = Math.max(0.5f, grado * 0.5f);
        float halfAncho  = 1.35f * radio * 0.5f;
        int   STEPS      = 14;
        
        float cubierto = 0f;
        for (int ci = nivelesSombra - 1; ci >= 0; ci--) {
            float t      = (float)(ci + 1) / nivelesSombra;
            float extra  = 3.0f * sigma;
            float swidth = (halfAncho + extra) * t;
            if (ci == 0) swidth = 0f;
            float aTotal  = blurredErf(swidth, halfAncho, sigma) * maxAlpha;
            if (aTotal <= cubierto) continue;
            float libre = 1f - cubierto;
            float alpha = (aTotal - cubierto) / libre;
            
            trazoPathSombra.reset();
            for (int i = 0; i <= STEPS; i++) {
                float frac     = (float)i / STEPS;
                float xm       = esZurdo ? (width - bendWidth * frac) : bendWidth * frac;
                float yq       = yBase + (0.85f * frac + 0.15f) * dy;
                float halfQuad = ((1.7f - frac * 0.7f) * radio * 0.5f + extra) * t;
                if(i == 0)
                    trazoPathSombra.moveTo(xm, yq - halfQuad);
                else
                    trazoPathSombra.lineTo(xm, yq - halfQuad);
            }
            for (int i = STEPS; i >= 0; i--) {
                float frac     = (float)i / STEPS;
                float xm       = esZurdo ? (width - bendWidth * frac) : bendWidth * frac;
                float yq       = yBase + (0.85f * frac + 0.15f) * dy;
                float halfQuad = ((1.7f - frac * 0.7f) * radio * 0.5f + extra) * t;
                trazoPathSombra.lineTo(xm, yq + halfQuad);
            }
            trazoPathSombra.close();
            pintaSombraSimple(canvas, trazoPathSombra, Color.BLACK, alpha);
            cubierto += alpha * libre;
        }
    }
    
    /**
     * Opacity at distance x from the centre of a solid band of half width hw after a Gaussian blur
     * of sigma, as 0.5·(erf((hw−x)/(σ√2)) + erf((hw+x)/(σ√2))); at x = hw it is close to one half
     * when hw is much larger than sigma, and it falls toward zero beyond.
     */
    static float blurredErf(float x, float hw, float sigma) {
        float scale = (float)(sigma * Math.sqrt(2.0));
        float a = erf((hw - x) / scale);
        float b = erf((hw + x) / scale);
        return 0.5f * (a + b);
    }
    
    /**
     * ponEstado, ponScrollGuitarra, ponTextosZonas and ponValorModoAcordes only store their value
     * without invalidating, so their effect shows on the next draw.
     */
    public void ponEstado(EstadoMastil e)               { estadoMastil = e; }
    public void ponScrollGuitarra(View sv)              { scrollGuitarra = sv; }
    public void ponModo(int m)                          { modo = m; invalidate(); }
    public void ponModoZurdo(boolean zurdo)             { esZurdo = zurdo; invalidate(); }
    public void ponTextosZonas(String izq, String der)  { textoZona1 = izq; textoZona2 = der; }
    public void ponNotasAcordeActual(int[] n)           { notasAcordeActual = n; invalidate(); }
    public void ponValorModoAcordes(int v)              { valorModoAcorde = v; }
    public void ponAnchoPantalla(int w)                 { anchoPantalla = w; invalidate(); }
    // Sigue pintando durante ms milisegundos aunque el estado no tenga actividad.
    public void ponRefrescoInterno(int ms)              { refrescoHasta = SystemClock.uptimeMillis() + ms; invalidate(); }
    /**
     * Uptime deadline checked in onDraw; 0 never extends drawing.
     */
    private long refrescoHasta = 0;
    
    /**
     * Swaps all per-string tables and the layer count together, so thickness, position and shadow
     * coefficients always belong to the same instrument.
     */
    public void ponTipo(int tipo) {
        tipoCuerda    = tipo;
        nivelesSombra = (tipoCuerda == TIPO_BAJO) ? 10 : MINIMO_NUMERO_CAPAS;
        if (tipoCuerda == TIPO_BAJO) {
            grosorV     = GROSORES_BAJO;
            porcentajeY = PORCENTAJES_BAJO;
            paramsBend  = PARAMS_BEND_BAJO;
        } else {
            grosorV     = GROSORES_GUITARRA;
            porcentajeY = PORCENTAJES_GUITARRA;
            paramsBend  = PARAMS_BEND_GUITARRA;
        }
        invalidate();
    }
    
    /**
     * Reverses the string number into a table index and clamps it: for guitar, string 0 gives
     * index 5 (0.0073), and string 9 clamps to index 0 (0.0292).
     */
    public static float grosorRelativo(int tipo, int cuerda) {
        float[] gw = tipo == TIPO_BAJO ? GROSORES_BAJO : GROSORES_GUITARRA;
        int idx = (gw.length - 1) - cuerda;
        return gw[Math.max(0, Math.min(gw.length - 1, idx))];
    }
    
    /**
     * Returns the static table itself, not a copy.
     */
    public static float[] damePorcentajes(int tipo) {
        return tipo == TIPO_BAJO ? PORCENTAJES_BAJO : PORCENTAJES_GUITARRA;
    }
}
