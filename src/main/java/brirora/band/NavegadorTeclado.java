/*
 * Draws a horizontal scrollbar styled as a piano keyboard and lets the user drag its thumb. onDraw
 * paints, in order, a dark background, white keys, black keys placed by walking the semitones,
 * octave numbers, a gloss, then, only when haceFalta holds, dims everything outside the thumb,
 * outlines the thumb in the accent color and draws the frame last. totalSize, visibleSize and
 * position are set through ponMedidas and ponPosicion and read by both onDraw and onTouchEvent,
 * which share one mapping between position and the thumb's left edge; a drag writes position back
 * and reports it to the AlMover listener. Gradients depend only on the height and are cached until
 * onSizeChanged clears them.
 */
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

/**
 * Barra de desplazamiento horizontal con diseno de teclado de piano. Cuando no cabe todo, un
 * cursor en color acento marca la parte visible y lo demas queda oscurecido. Se desplaza
 * arrastrando; avisa al oyente con la nueva posicion.
 */
public class NavegadorTeclado extends View {

    // Todo pintado de cero.
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    // Las cinco teclas negras de cada octava
    private static boolean isBlackKey(int semitone) {
        // Semitone 0 is a C, so within each octave of 12 the five listed offsets are the black
        // keys.
        int n = semitone % 12;
        return n == 1 || n == 3 || n == 6 || n == 8 || n == 10;
    }

    /**
     * Counts white keys in semitones 0 to semitones-1; for 85 that is 7 full octaves of 7 white
     * keys plus the C at semitone 84, giving 50.
     */
    private static int countWhiteKeys(int semitones) {
        int n = 0;
        for (int i = 0; i < semitones; i++) {
            if (!isBlackKey(i)) n++;
        }
        return n;
    }

    // Semitonos que abarca el teclado y cuantas teclas blancas suman
    private int semitones = 85;
    /**
     * keyCount must always match semitones; ponSemitonos updates both together.
     */
    private int keyCount = countWhiteKeys(85);
    private float dragOffset;
    private int totalSize;
    private int visibleSize;
    private int position;
    private int accentColor = 0xFF4DD0E1;
    private AlMover listener;

    // Shaders cacheados; se rehacen al cambiar de tamaño
    private LinearGradient whiteKeyGradient;
    private LinearGradient blackKeyGradient;
    private LinearGradient backgroundGradient;
    private LinearGradient topShadowGradient;
    private LinearGradient glossGradient;

    public NavegadorTeclado(Context context) {
        super(context);
    }

    public NavegadorTeclado(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The thumb takes the visible share of the width but never less than 0.9 times the height;
     * with w=500, visibleSize=100, totalSize=1000 and h=40 it is max(36, 50) = 50. Callers reach
     * it only after haceFalta, so totalSize is positive.
     */
    private float thumbWidth() {
        return Math.max(getHeight() * 0.9f, (float) (getWidth() * visibleSize) / totalSize);
    }

    // Marco: un trazo oscuro por fuera y un filete claro por dentro
    private void drawBorder(Canvas canvas, int w, int h, float radius) {
        // Leaves fillPaint in STROKE style, which the reset at the start of the next onDraw
        // clears.
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(Math.max(1f, h * 0.05f));
        fillPaint.setColor(0x8C000000);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        fillPaint.setStrokeWidth(Math.max(0.8f, h * 0.03f));
        fillPaint.setColor(0x2EFFFFFF);
        rect.set(1, 1, w - 1, h - 1);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }

    public boolean haceFalta() {
        return totalSize > visibleSize && visibleSize > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The keyCount check keeps the key width division below from dividing by zero.
        if (w == 0 || h == 0 || keyCount == 0) return;
        // reset drops the shader, style and stroke width left by the previous frame, and also the
        // anti-alias flag, hence re-enabling it.
        fillPaint.reset();
        fillPaint.setAntiAlias(true);

        float radius = h * 0.22f;

        // Shaders cacheados (ver los campos arriba)
        if (whiteKeyGradient == null) {
            whiteKeyGradient = new LinearGradient(0, 0, 0, h,
                    new int[]{0xFFFDFCFF, 0xFFF4F1FA, 0xFFD9D5E0},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
            // The black key gradient ends at the same 0.5765504*h used for blackH, so it spans
            // exactly one black key body.
            blackKeyGradient = new LinearGradient(0, 0, 0, h * 0.5765504f,
                    0xFF6B6874, 0xFF16141B, Shader.TileMode.CLAMP);
            backgroundGradient = new LinearGradient(0, 0, 0, h,
                    0xFF201D28, 0xFF09080C, Shader.TileMode.CLAMP);
            topShadowGradient = new LinearGradient(0, 0, 0, h * 0.18f,
                    0x8C000000, 0, Shader.TileMode.CLAMP);
            glossGradient = new LinearGradient(0, 0, 0, h * 0.5f,
                    0x1FFFFFFF, 0, Shader.TileMode.CLAMP);
        }

        // Fondo recortado con esquinas redondeadas
        rect.set(0, 0, w, h);
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(backgroundGradient);
        canvas.drawRect(0, 0, w, h, fillPaint);

        // Teclas blancas, separadas por un hueco (keyGap), con una rayita clara al pie
        float keyW = w / (float) keyCount;
        float keyGap = Math.max(0.6f, keyW * 0.10f);
        float keyR = Math.min(keyW * 0.30f, h * 0.13f);
        fillPaint.setShader(whiteKeyGradient);
        for (int i = 0; i < keyCount; i++) {
            float left = i * keyW;
            // The top edge starts at -keyR so the top rounded corners fall outside the key and
            // only the bottom corners look rounded; trimming keyGap from the right lets the dark
            // background show as a separator.
            rect.set(left, -keyR, left + keyW - keyGap, h);
            canvas.drawRoundRect(rect, keyR, keyR, fillPaint);
        }
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(Math.max(0.8f, h * 0.035f));
        fillPaint.setColor(0xFFFFFFFF);
        for (int i = 0; i < keyCount; i++) {
            float left = i * keyW;
            float leftMargin = keyR * 0.6f;
            float y = h * 0.955f;
            canvas.drawLine(left + leftMargin, y, left + keyW - keyGap - leftMargin, y, fillPaint);
        }
        fillPaint.setStyle(Paint.Style.FILL);
        // setAlpha keeps the shader output opaque, since the paint alpha scales whatever the
        // shader draws.
        fillPaint.setAlpha(255);
        fillPaint.setShader(topShadowGradient);
        canvas.drawRect(0, 0, w, h * 0.18f, fillPaint);
        fillPaint.setShader(null);

        // Teclas negras: cada una se asienta en el canto entre las blancas que la rodean
        float blackW = keyW * 0.721875f;
        float blackH = h * 0.5765504f;
        float blackR = Math.min(blackW * 0.35f, blackH * 0.18f);
        float shadowOff = Math.max(0.8f, blackW * 0.12f);
        int whiteKeysCount = 0;
        // whiteKeysCount holds the white keys passed so far, so each black key centres on the gap
        // after that many white keys; for semitone 1 the count is 1 and the centre is keyW -
        // keyGap/2, the middle of the gap between the first two white keys.
        for (int semi = 0; semi < semitones; semi++) {
            if (!isBlackKey(semi)) {
                whiteKeysCount++;
                continue;
            }
            float center = whiteKeysCount * keyW - keyGap / 2f;
            float left = center - blackW / 2f;
            float right = center + blackW / 2f;
            // The shadow is a plain colour because the shader was cleared before the loop and at
            // the end of each pass.
            fillPaint.setColor(0x4D000000); // Sombra
            rect.set(left + shadowOff, -blackR, right + shadowOff, blackH + shadowOff * 1.4f);
            canvas.drawRoundRect(rect, blackR, blackR, fillPaint);

            // Cuerpo con degradado y franja al pie
            fillPaint.setAlpha(255);
            fillPaint.setShader(blackKeyGradient);
            rect.set(left, -blackR, right, blackH);
            canvas.drawRoundRect(rect, blackR, blackR, fillPaint);
            fillPaint.setShader(null);
            fillPaint.setColor(0xFF4A4754);
            // The lighter strip covers the bottom 16 percent of the black key.
            rect.set(left, blackH - blackH * 0.16f, right, blackH);
            canvas.drawRoundRect(rect, blackR, blackR, fillPaint);

            // Brillo tenue en el borde superior
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(Math.max(0.7f, h * 0.03f));
            fillPaint.setColor(0x66FFFFFF);
            canvas.drawLine(left + blackR * 0.4f, h * 0.045f, right - blackR * 0.4f, h * 0.045f, fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // Numero de octava al pie de cada DO, solo si las teclas tienen ancho suficiente
        if (keyW >= 5f) {
            textPaint.setColor(0xFF0378A3);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            // The label grows with the key width but is capped at half the height.
            textPaint.setTextSize(Math.min(keyW * 1.3f, h * 0.50f));
            float baseY = h * 0.97f;
            int octave = 1;
            int whiteIdx = 0;
            for (int semi = 0; semi < semitones; semi++) {
                if (isBlackKey(semi)) continue;
                // Each semitone that is a multiple of 12 is a C and gets the next octave number;
                // with 85 semitones that gives labels 1 to 8, the last on the final key.
                if (semi % 12 == 0) {
                    float tx = whiteIdx * keyW + (keyW - keyGap) / 2f;
                    // Que la etiqueta no quede bajo las esquinas redondeadas
                    float labelPad = radius * 0.9f;
                    // Clamps the label centre to at least labelPad from either end, which matters
                    // mostly for the first and last keys.
                    tx = Math.max(labelPad, Math.min(w - labelPad, tx));

                    canvas.drawText(String.valueOf(octave), tx, baseY, textPaint);
                    octave++;
                }
                whiteIdx++;
            }
        }

        // Brillo sobre las teclas
        fillPaint.setAlpha(255);
        fillPaint.setShader(glossGradient);
        canvas.drawRect(0, 0, w, h * 0.5f, fillPaint);
        fillPaint.setShader(null);
        // Ends the clip, but path keeps the rounded outline for the dimming clip below.
        canvas.restore();

        // Sin cursor: solo el marco
        if (!haceFalta()) {
            drawBorder(canvas, w, h, radius);
            return;
        }

        float thumb = thumbWidth();
        float range = w - thumb;
        // Maps position to the thumb's left edge; with totalSize=1000, visibleSize=100,
        // position=450, w=500 and thumb=50, fraction is 0.5, range 450 and left 225. The clamp
        // keeps the thumb inside the bar when position is outside 0 to maxPosition.
        float fraction = totalSize > visibleSize ? (float) position / (totalSize - visibleSize) : 0f;
        float left = Math.max(0f, Math.min(range, fraction * range));

        // Oscurece lo que queda fuera de la parte visible
        canvas.save();
        canvas.clipPath(path);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x9E000000);
        // Two rectangles, one each side of the thumb, dim the parts out of view, clipped to the
        // rounded outline.
        canvas.drawRect(0, 0, left, h, fillPaint);
        canvas.drawRect(left + thumb, 0, w, h, fillPaint);
        canvas.restore();
        rect.set(left, 0, left + thumb, h);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(Math.max(1.5f, h * 0.055f));
        fillPaint.setColor(accentColor);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);

        // El marco queda por encima de todo
        drawBorder(canvas, w, h, radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Todo depende de h: rehacer los gradientes si cambio de tamaño
        whiteKeyGradient = null;
        glossGradient = null;
        topShadowGradient = null;
        backgroundGradient = null;
        blackKeyGradient = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with nothing to scroll leaves the gesture to other views.
        if (!haceFalta()) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            // ACTION_UP is consumed; cancel and any other action return false.
            return action == MotionEvent.ACTION_UP;
        }
        float thumb = thumbWidth();
        float range = getWidth() - thumb;
        // range is zero or less when the minimum thumb width fills the bar, so no position can be
        // derived.
        if (range <= 0) return true;
        int maxPosition = totalSize - visibleSize;
        if (action == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over the gesture while the thumb is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            float fraction = maxPosition > 0 ? (float) position / maxPosition : 0f;
            float left = Math.max(0f, Math.min(range, fraction * range));
            float x = event.getX();
            // Tocando sobre el cursor solo se recuerda el agarre; fuera, el cursor salta centrado al dedo
            if (x >= left && x <= left + thumb) {
                dragOffset = x - left;
                return true;
            }
            dragOffset = thumb / 2f;
        }
        float x = event.getX() - dragOffset;
        float left = Math.max(0f, Math.min(range, x));
        // Inverse of the drawing map; with dragOffset 25, x=300 gives left 275, and with range 450
        // and maxPosition 900, pos = round(550) = 550.
        int pos = Math.round(maxPosition * (left / range));
        position = pos;
        invalidate();
        // The listener hears every DOWN and MOVE that reaches here, even when pos has not changed.
        if (listener != null) listener.mueveA(pos);
        return true;
    }

    public void ponColorAcento(int color) {
        accentColor = color;
        invalidate();
    }

    public void ponMedidas(int total, int visibles) {
        // Skips the redraw when both sizes are unchanged.
        if (totalSize == total && visibleSize == visibles) return;
        totalSize = total;
        visibleSize = visibles;
        invalidate();
    }

    public void ponOyente(AlMover listener) {
        this.listener = listener;
    }

    /**
     * No clamping here; onDraw clamps the thumb when it draws.
     */
    public void ponPosicion(int posicion) {
        if (position == posicion) return;
        position = posicion;
        invalidate();
    }

    /** Cambia el numero de semitonos que abarca el teclado. */
    public void ponSemitonos(int total) {
        // Non-positive counts are ignored. The cached gradients stay valid because they depend
        // only on the height.
        if (total <= 0 || semitones == total) return;
        semitones = total;
        keyCount = countWhiteKeys(total);
        invalidate();
    }

    /**
     * Receives the new position after each drag step in onTouchEvent.
     */
    public interface AlMover {
        void mueveA(int posicion);
    }
}
