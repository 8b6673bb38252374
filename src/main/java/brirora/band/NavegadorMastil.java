package brirora.band;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * Barra de desplazamiento horizontal con apariencia de mastil: cuerpo de madera con vetas
 * horizontales tenues, trastes e incrustaciones (barras o puntos segun la paleta). Cuando no cabe
 * todo, un cursor en color acento marca la parte visible y lo demas queda oscurecido. Se desplaza
 * arrastrando; avisa al oyente con la nueva posicion.
 */
public class NavegadorMastil extends View {

    // Posiciones de las incrustaciones, en unidades de 1/25 del ancho
    private static final float[] tickPositions = {
            3.45f, 5.45f, 7.5f, 9.5f, 15.5f, 17.5f, 19.5f, 21.5f,
    };

    // Marcas de octava (dobles o mas anchas)
    private static final float[] markPositions = {
            12.5f, 24.5f,
    };

    // Shaders cacheados por tamaño; las vetas se generan una sola vez
    private LinearGradient bodyGradient;
    /**
     * topGradient and bottomGradient are built together with bodyGradient, and the cache check
     * only looks at bodyGradient. All three must always be cleared together.
     */
    private LinearGradient topGradient;
    private LinearGradient bottomGradient;
    /**
     * Streak values are fractions of width and height, so they stay valid across size and palette
     * changes and are never cleared.
     */
    private float[] streaks;

    /**
     * Each palette is a single static instance shared by every view. The with... builders change
     * it in place, so they may only be called while building these constants.
     */
    private static final ColorScheme defaultScheme = createScheme(0xFF5D2405, 0xFF521E03, 0xFF250600)
            .withHighlight(0xE6EBD8B7, 0x73000000)
            .withBars();

    // Paleta clara para el bajo, con incrustaciones en puntos
    private static final ColorScheme lowScheme = createScheme(0xFFFDE0BE, 0xFFFADDBC, 0xFFC9A789)
            .withHighlight(0xE62C2A2B, 0x33000000)
            .withLowPalette();

    private static ColorScheme createScheme(int topColor, int midColor, int bottomColor) {
        ColorScheme scheme = new ColorScheme();
        scheme.topColor = topColor;
        scheme.midColor = midColor;
        scheme.bottomColor = bottomColor;
        return scheme;
    }

    /**
     * ponEsBajo compares this by identity, so it only ever holds one of the two static palettes.
     */
    private ColorScheme scheme = defaultScheme;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    private int totalSize;
    private int visibleSize;
    private int position;
    private int accentColor = 0xFF4DD0E1;

    private float dragOffset;
    private AlMover listener;

    public interface AlMover {
        void mueveA(int posicion);
    }

    public NavegadorMastil(Context context) {
        super(context);
    }

    public NavegadorMastil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when the content overflows and visibleSize is positive. That also guarantees
     * totalSize > 0, which thumbWidth divides by.
     */
    public boolean haceFalta() {
        return totalSize > visibleSize && visibleSize > 0;
    }

    // Ancho del cursor en pixeles: proporcional a lo visible, con un minimo segun la altura
    private float thumbWidth() {
        // Example with w=500, h=40, total 1000 and visible 100: the proportional width is 50 px
        // and the minimum is 64 px, so the thumb is 64 px. If w < 1.6h, the thumb is wider than
        // the view.
        return Math.max(getHeight() * 1.6f, (float) (getWidth() * visibleSize) / totalSize);
    }

    // Una barrita vertical de incrustacion con su sombra desplazada hacia abajo
    private void drawBar(Canvas canvas, float center, int h, float halfWidth) {
        paint.setStyle(Paint.Style.FILL);
        rect.set(center - halfWidth, h * 0.22f, center + halfWidth, h * 0.78f);
        // The shadow goes first, 0.04h lower. The same rect is then moved back for the highlight,
        // so only the shadow's lower edge shows.
        paint.setColor(scheme.shadowColor);
        rect.offset(0, h * 0.04f);
        canvas.drawRoundRect(rect, halfWidth * 0.3f, halfWidth * 0.3f, paint);
        rect.offset(0, -h * 0.04f);
        paint.setColor(scheme.highlightColor);
        canvas.drawRoundRect(rect, halfWidth * 0.3f, halfWidth * 0.3f, paint);
    }

    // Una incrustacion circular con su sombra desplazada hacia abajo
    private void drawDot(Canvas canvas, float cx, float cy, float r) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(scheme.shadowColor);
        // The shadow circle sits 0.35r lower and is painted first, so the highlight covers all but
        // its bottom.
        canvas.drawCircle(cx, cy + r * 0.35f, r, paint);
        paint.setColor(scheme.highlightColor);
        canvas.drawCircle(cx, cy, r, paint);
    }

    private void applyShader(Shader shader) {
        // Paint alpha also scales shader output. A translucent colour left by an earlier setColor
        // would otherwise dim the gradient.
        paint.setAlpha(255);
        paint.setShader(shader);
    }

    private static float[] generateStreaks() {
        java.util.Random rnd = new java.util.Random(7L); // Semilla fija: las vetas salen iguales en cada dibujo
        // There are 30 streaks of three floats each: y, start x and length, all as fractions. x
        // may start at -0.10 and end as far as 1.62, so lines run past the edges and the clip
        // trims them.
        int n = 30;
        float[] s = new float[n * 3];
        for (int i = 0; i < n; i++) {
            s[i * 3] = 0.08f + rnd.nextFloat() * 0.84f; // y
            s[i * 3 + 1] = -0.10f + rnd.nextFloat() * 1.10f; // x0
            s[i * 3 + 2] = 0.12f + rnd.nextFloat() * 0.50f; // ancho
        }
        return s;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before layout, which also avoids building zero-height gradients.
        if (w == 0 || h == 0) return;

        // Cuerpo de madera: degradado vertical recortado con esquinas redondeadas
        float radius = h * 0.28f;
        // The shaders bake in h and the palette colours. They are rebuilt here after onSizeChanged
        // or ponEsBajo clears them.
        if (bodyGradient == null) {
            bodyGradient = new LinearGradient(0, 0, 0, h,
                    new int[]{scheme.topColor, scheme.midColor, scheme.bottomColor},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            // Paños de sombra arriba y abajo
            topGradient = new LinearGradient(0, 0, 0, h * 0.30f, scheme.barTopColor, 0, Shader.TileMode.CLAMP);
            bottomGradient = new LinearGradient(0, h, 0, h * 0.62f, scheme.barBottomColor, 0, Shader.TileMode.CLAMP);
        }
        rect.set(0, 0, w, h);
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        // The path survives restore and is reused below to clip the darkening to the same rounded
        // body.
        canvas.clipPath(path);
        paint.setStyle(Paint.Style.FILL);
        applyShader(bodyGradient);
        canvas.drawRect(0, 0, w, h, paint);
        // setColor does not clear the shader; if it stayed set, the streaks would be painted with
        // the gradient.
        paint.setShader(null);

        if (streaks == null) streaks = generateStreaks();
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < streaks.length; i += 3) {
            paint.setColor((i / 3) % 3 == 0 ? scheme.streakColor : scheme.streakAltColor); // Una de cada tres vetas va en el otro color
            paint.setStrokeWidth(Math.max(0.7f, h * 0.035f));
            float y = streaks[i] * h;
            canvas.drawLine(streaks[i + 1] * w, y, (streaks[i + 1] + streaks[i + 2]) * w, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // Both gradients fade from the palette shade to transparent. The bottom one runs from h up
        // to 0.62h, so it darkens toward the lower edge.
        applyShader(topGradient);
        canvas.drawRect(0, 0, w, h * 0.30f, paint);
        applyShader(bottomGradient);
        canvas.drawRect(0, h * 0.62f, w, h, paint);
        paint.setShader(null);

        // Trastes: 24 lineas, cada una con sombra, cuerpo y un brillo corto
        float tick = Math.max(1f, h * 0.05f);
        float topY = h * 0.10f;
        float bottomY = h * 0.90f;
        paint.setStyle(Paint.Style.STROKE);
        for (int s = 1; s < 25; s++) {
            // Example w=250: frets fall at x=10, 20, ... 240, leaving the outer 1/25 bands empty.
            float x = w * s / 25f;
            paint.setStrokeWidth(tick * 1.4f);
            paint.setColor(scheme.majorTickColor);
            // The shadow is offset one tick to the right and painted first. Then come the body and
            // a thinner highlight a quarter tick to the left that only reaches 0.55h.
            canvas.drawLine(x + tick, topY, x + tick, bottomY, paint);
            paint.setStrokeWidth(tick);
            paint.setColor(scheme.tickColor);
            canvas.drawLine(x, topY, x, bottomY, paint);
            paint.setStrokeWidth(tick * 0.5f);
            paint.setColor(scheme.minorTickColor);
            canvas.drawLine(x - tick * 0.25f, topY, x - tick * 0.25f, h * 0.55f, paint);
        }

        // Incrustaciones: barras (las de octava mas anchas) o puntos (los de octava dobles)
        if (scheme.useBars) {
            // Inlays use the same 1/25 unit as frets. For example, 3.45 on w=250 lands at 34.5 px,
            // between frets 3 and 4.
            float barHalf = w * 0.30f / 25f;
            for (float p : tickPositions) drawBar(canvas, w * p / 25f, h, barHalf);
            for (float p : markPositions) drawBar(canvas, w * p / 25f, h, barHalf * 1.25f);
        } else {
            float dotR = Math.max(1.2f, h * 0.11f);
            for (float p : tickPositions) drawDot(canvas, w * p / 25f, h / 2f, dotR);
            for (float p : markPositions) {
                float dx = w * p / 25f;
                // The two octave dots at 0.28h (radius) and 0.72h sit symmetrically about the
                // centre.
                drawDot(canvas, dx, radius, dotR);
                drawDot(canvas, dx, h * 0.72f, dotR);
            }
        }

        // The outline and border below are drawn unclipped; only the darkening re-clips to the
        // path.
        canvas.restore();

        // Cursor: oscurece lo que queda fuera de la parte visible y la enmarca en color acento
        if (haceFalta()) {
            float thumb = thumbWidth();
            float range = w - thumb;
            // The clamp keeps the cursor inside the view even if ponPosicion stored an
            // out-of-range value. When the thumb is wider than the view, range is negative and
            // left becomes 0.
            float progress = totalSize > visibleSize ? (float) position / (totalSize - visibleSize) : 0f;
            float left = Math.max(0f, Math.min(range, progress * range));
            canvas.save();
            canvas.clipPath(path);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x9E000000);
            canvas.drawRect(0, 0, left, h, paint);
            canvas.drawRect(left + thumb, 0, w, h, paint);
            canvas.restore();

            rect.set(left, 0, left + thumb, h);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, h * 0.075f));
            paint.setColor(accentColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        // Borde: un trazo oscuro hacia dentro y un filete claro por fuera
        float strokeW = Math.max(1f, h * 0.060f);
        paint.setStyle(Paint.Style.STROKE);
        rect.set(strokeW * 1.5f, strokeW * 1.5f, w - strokeW * 1.5f, h - strokeW * 1.5f);
        paint.setStrokeWidth(strokeW);
        paint.setColor(0x59000000);
        canvas.drawRoundRect(rect, radius, radius, paint);

        rect.set(strokeW * 0.5f, strokeW * 0.5f, w - strokeW * 0.5f, h - strokeW * 0.5f);
        paint.setStrokeWidth(strokeW);
        paint.setColor(0x8CFFFFFF);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bodyGradient = null;
        topGradient = null;
        bottomGradient = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when nothing overflows leaves the touches to the parent.
        if (!haceFalta()) return false;
        int action = event.getActionMasked();
        // Only UP is consumed among the other actions. CANCEL and the rest return false.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return action == MotionEvent.ACTION_UP;
        }
        float thumb = thumbWidth();
        float range = getWidth() - thumb;
        // The thumb fills the whole width, so there is nothing to move, but the gesture is still
        // consumed.
        if (range <= 0) return true;
        int maxPosition = totalSize - visibleSize;
        if (action == MotionEvent.ACTION_DOWN) {
            // This keeps a scrolling parent from taking over the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            float progress = maxPosition > 0 ? (float) position / maxPosition : 0f;
            float left = Math.max(0f, Math.min(range, progress * range));
            float x = event.getX();
            // Tocando sobre el cursor solo se recuerda el agarre; fuera, el cursor salta centrado al dedo
            if (x >= left && x <= left + thumb) {
                // Returning here means a touch on the thumb neither moves it nor calls the
                // listener.
                dragOffset = x - left;
                return true;
            }
            // Falls through to the move code, so the thumb jumps to centre under the finger at
            // once.
            dragOffset = thumb / 2f;
        }
        float x = event.getX() - dragOffset;
        float left = Math.max(0f, Math.min(range, x));
        // Example total 100, visible 20: maxPosition is 80. With range 200 and left 50, the result
        // is round(80 × 0.25) = 20. The ends of the range map to 0 and maxPosition.
        int pos = Math.round(maxPosition * (left / range));
        position = pos;
        invalidate();
        // Called on every MOVE even if pos is unchanged. position is stored first, so a listener
        // calling ponPosicion with the same value causes no extra redraw.
        if (listener != null) listener.mueveA(pos);
        return true;
    }

    public void ponColorAcento(int color) {
        accentColor = color;
        invalidate();
    }

    public void ponEsBajo(boolean bajo) {
        ColorScheme nueva = bajo ? lowScheme : defaultScheme;
        // Reusing the same palette keeps the cached shaders.
        if (nueva == scheme) return;
        scheme = nueva;
        // The shaders carry palette colours; streak colours are applied at draw time.
        bodyGradient = null;
        topGradient = null;
        bottomGradient = null;
        invalidate();
    }

    public void ponMedidas(int total, int visibles) {
        // Values are not checked here; haceFalta decides whether the cursor shows.
        if (totalSize == total && visibleSize == visibles) return;
        totalSize = total;
        visibleSize = visibles;
        invalidate();
    }

    public void ponOyente(AlMover listener) {
        this.listener = listener;
    }

    public void ponPosicion(int posicion) {
        // The value is stored as given. Drawing clamps it, and the next touch computes from it.
        if (position == posicion) return;
        position = posicion;
        invalidate();
    }

    /** Paleta del mastil. */
    static final class ColorScheme {
        int topColor;
        int midColor;
        int bottomColor;
        int minorTickColor = 0xF2EEF2F5;
        int tickColor = 0xC8A8B0B6;
        int majorTickColor = 0x73140A05;
        int highlightColor = 0xD9F0E8DA;
        int shadowColor = 0x66000000;
        boolean useBars = false;
        int barTopColor = 0x59000000;
        int barBottomColor = 0x8C000000;
        int streakColor = 0x1FC98A5A;
        int streakAltColor = 0x2E1B0C04;

        /**
         * Builders change this instance and return it for chaining.
         */
        ColorScheme withBars() {
            useBars = true;
            return this;
        }

        // Tonos de paños, vetas y sombra de trastes para la paleta clara
        ColorScheme withLowPalette() {
            barTopColor = 0x40704A22;
            barBottomColor = 0x66573413;
            streakColor = 0x1AFFFFFF;
            streakAltColor = 0x30956438;
            majorTickColor = 0x59704A22;
            return this;
        }

        ColorScheme withHighlight(int highlightColor, int shadowColor) {
            this.highlightColor = highlightColor;
            this.shadowColor = shadowColor;
            return this;
        }
    }
}
