/*
 * Draws a 3 by 4 grid of drum pads and reports each touch as a pad number through Oyente.golpe.
 * padOrder maps each grid position to a pad number, while layoutPad and indexAt convert between
 * positions and cell rectangles, mirroring columns in left-handed mode. A long press arms a drag
 * that swaps pads as the finger crosses cells, and the final order is saved to and restored from
 * SharedPreferences. onDraw eases each pad toward its cell and fades a hit flash over 240 ms,
 * asking for more frames while anything still moves or glows. The shared rect is scratch space
 * used by layoutPad, drawPad and the long-press task.
 */
package brirora.band;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import lib.batalsoft.libmidi.R;

/**
 * Vista de 12 pads de bateria rectangulares (3 filas x 4 columnas).
 * Los pads se pueden mover por pulsacion larga (se guarda el orden en Preferencias).
 *
 * En modo zurdo los pads se espejan horizontalmente (col 0 queda a la derecha);
 * el orden guardado y las etiquetas quedan igual. Se controla externamente con setZurdo().
 */
public class VistaPadsBateria extends View {

    /**
     * Pad numbers by grid position, row by row. Numbers 8 and 13 have no pad of their own;
     * enciende folds them onto 0 and 1.
     */
    private static final int[] DEFAULT_ORDER =
            { 12, 6, 7, 10, 2, 3, 4, 11, 0, 1, 9, 5 };
    private final int[] padOrder = DEFAULT_ORDER.clone();
    private boolean leftHanded;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Indexed by pad number 0..13, like animX and animY, not by grid position.
     */
    private final long[] lastHitTime = new long[14];
    private Oyente listener;

    /**
     * Drawn top-left corner of each pad, kept per pad number so that a pad which changes cell
     * glides from where it was.
     */
    private final float[] animX = new float[14];
    private final float[] animY = new float[14];
    /**
     * While false, the next onDraw snaps every pad to its cell instead of animating.
     */
    private boolean positionsInitialized;
    private boolean dragging;
    private int dragIndex = -1;
    /**
     * Grid position under the first finger while a long press is pending; -1 when none is.
     */
    private int pendingIndex = -1;
    private float touchX;
    private float touchY;
    private float downX;
    private float downY;
    /**
     * Offset of the finger from the picked pad's top-left, so the pad does not jump under the
     * finger.
     */
    private float grabOffsetX;
    private float grabOffsetY;
    /**
     * Lift effect of the dragged pad, from 0 to 1, raised by 0.2 per frame.
     */
    private float selectScale;

    private static int colorFor(int pad) {
        switch (pad) {
            case 0:
                return 0xFF0EA5E9;
            case 1:
                return 0xFF38BDF8;
            case 2:
            case 3:
            case 4:
                return 0xFF818CF8;
            case 5:
            case 9:
                return 0xFF2DD4BF;
            case 11:
                return 0xFFA5B4FC;
            default:
                return 0xFF7DD3FC;
        }
    }

    /**
     * Numbers without a label return an empty string, which loadPadOrder treats as invalid.
     */
    private static String labelFor(int pad) {
        switch (pad) {
            case 0:  return "KICK";
            case 1:  return "SNARE";
            case 2:  return "TOM 1";
            case 3:  return "TOM 2";
            case 4:  return "TOM 3";
            case 5:  return "OPEN HAT";
            case 6:  return "CRASH 2";
            case 7:  return "RIDE";
            case 9:  return "HI-HAT";
            case 10: return "CHINA";
            case 11: return "COWBELL";
            case 12: return "CRASH";
            default: return "";
        }
    }

    public interface Oyente {
        void golpe(int nota, long tiempo);
    }

    /**
     * Fires 450 ms after a first-finger press unless a move beyond the slop, a release or another
     * finger cancels it. It starts the drag at the pending position and records the grab offset
     * from that cell's rectangle.
     */
    private final Runnable longPressRunnable = () -> {
        int i = pendingIndex;
        if (i < 0) {
            return;
        }
        dragging = true;
        dragIndex = i;
        selectScale = 0f;
        layoutPad(i);
        grabOffsetX = touchX - rect.left;
        grabOffsetY = touchY - rect.top;
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    };

    public VistaPadsBateria(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // If the font cannot be loaded, the paint keeps its default typeface.
        try {
            Typeface montserrat = ResourcesCompat.getFont(context, R.font.montserrat_medium);
            if (montserrat != null) {
                textPaint.setTypeface(montserrat);
            }
        } catch (Exception ignored) {
        }
        loadPadOrder();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /**
     * A stored order is used only if it has exactly 12 comma-separated integers, each distinct, in
     * 0..13 and with a label. Any other value, or a parse error, keeps DEFAULT_ORDER. Entries are
     * checked into a temporary array first, so a bad entry never leaves padOrder half changed.
     */
    private void loadPadOrder() {
        String stored = prefs().getString("bateria_pads_orden", null);
        if (stored == null) {
            return;
        }
        String[] parts = stored.split(",");
        if (parts.length != padOrder.length) {
            return;
        }
        int[] parsed = new int[padOrder.length];
        boolean[] used = new boolean[14];
        try {
            for (int i = 0; i < parts.length; i++) {
                int value = Integer.parseInt(parts[i].trim());
                if (value < 0 || value >= used.length || used[value] || labelFor(value).isEmpty()) {
                    return;
                }
                used[value] = true;
                parsed[i] = value;
            }
        } catch (NumberFormatException e) {
            return;
        }
        System.arraycopy(parsed, 0, padOrder, 0, padOrder.length);
    }

    private void savePadOrder() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < padOrder.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(padOrder[i]);
        }
        // Written in the format loadPadOrder reads, e.g. "12,6,7,..."; apply writes it in the
        // background.
        prefs().edit().putString("bateria_pads_orden", sb.toString()).apply();
    }

    /**
     * Gap between pads and at the edges: 3.5% of the shorter side.
     */
    private float computePadMargin() {
        return Math.min(getWidth(), getHeight()) * 0.035f;
    }

    /** Coloca rect en la celda de la posicion pos (0..11). */
    private void layoutPad(int pos) {
        // Each cell spans a quarter of the width minus one margin. The rect starts one margin
        // inside its cell and ends on the cell's far edge, leaving one margin between pads and at
        // every border. Example: 400 x 300 gives margin 10.5 and cells of 97.375 x 96.5, so
        // position 5 (row 1, col 1) spans 107.875, 107 to 194.75, 193.
        float margin = computePadMargin();
        float cw = (getWidth() - margin) / 4f;
        float ch = (getHeight() - margin) / 3f;
        int col = pos % 4;
        int row = pos / 4;
        if (leftHanded) {
            col = 3 - col;
        }
        rect.set(margin + col * cw, margin + row * ch, (col + 1) * cw,
                (row + 1) * ch);
    }

    private int indexAt(float x, float y) {
        float margin = computePadMargin();
        float cw = (getWidth() - margin) / 4f;
        float ch = (getHeight() - margin) / 3f;
        // A view with no size yet has zero-sized cells, so no pad is hit.
        if (cw <= 0 || ch <= 0) {
            return -1;
        }
        // Coordinates are clamped into the grid, so touches in the outer margins count as the
        // nearest pad. The column mirroring is the same as in layoutPad, which keeps the two
        // consistent.
        int col = Math.max(0, Math.min(3, (int) (x / cw)));
        int row = Math.max(0, Math.min(2, (int) (y / ch)));
        if (leftHanded) {
            col = 3 - col;
        }
        return row * 4 + col;
    }

    /**
     * Activa o desactiva el modo zurdo (pads espejados horizontalmente).
     * Invalida la vista para que se redibuje con la nueva posicion.
     */
    public void setZurdo(boolean zurdo) {
        this.leftHanded = zurdo;
        // Pads jump straight to their mirrored cells instead of sliding across.
        positionsInitialized = false;
        invalidate();
    }

    public void enciende(int nota) {
        // Notes 13 and 8 light pads 1 and 0, and numbers outside 0..13 are ignored. Only the flash
        // is shown; the listener is not called.
        if (nota == 13) {
            nota = 1;
        }
        if (nota == 8) {
            nota = 0;
        }
        if (nota < 0 || nota >= lastHitTime.length) {
            return;
        }
        lastHitTime[nota] = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps a pending long press from starting a drag after the view leaves the window.
        removeCallbacks(longPressRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        boolean active = false;
        // The dragged pad is skipped here and drawn after the loop so that it appears on top.
        for (int pos = 0; pos < padOrder.length; pos++) {
            int pad = padOrder[pos];
            layoutPad(pos);
            if (!positionsInitialized) {
                animX[pad] = rect.left;
                animY[pad] = rect.top;
            }
            if (dragging && pos == dragIndex) {
                continue;
            }
            float dx = rect.left - animX[pad];
            float dy = rect.top - animY[pad];
            // Each frame closes 30% of the remaining distance and snaps once within 1 px; e.g. a
            // 100 px gap becomes 70, 49, then 34.3 px.
            if (Math.abs(dx) < 1f && Math.abs(dy) < 1f) {
                animX[pad] = rect.left;
                animY[pad] = rect.top;
            } else {
                animX[pad] += dx * 0.3f;
                animY[pad] += dy * 0.3f;
                active = true;
            }
            active |= drawPad(canvas, pad, animX[pad], animY[pad], rect.width(), rect.height(), now, 0f);
        }
        // Set only after every pad has had its chance to snap on this frame.
        positionsInitialized = true;

        if (dragging && dragIndex >= 0) {
            int pad = padOrder[dragIndex];
            layoutPad(dragIndex);
            float cw = rect.width();
            float ch = rect.height();
            // The dragged pad follows the finger directly rather than easing.
            animX[pad] = touchX - grabOffsetX;
            animY[pad] = touchY - grabOffsetY;
            if (selectScale < 1f) {
                selectScale = Math.min(1f, selectScale + 0.2f);
                active = true;
            }
            // Fully lifted, dxRect is 0.05, so the pad grows by 5% of its size on each side,
            // becoming 10% wider and taller around the same centre.
            float s = selectScale;
            float dxRect = 0.05f * s;
            float left = animX[pad] - dxRect * cw;
            float top = animY[pad] - dxRect * ch;
            float wf = 1f + dxRect * 2f;
            drawPad(canvas, pad, left, top, cw * wf, ch * wf, now, s);
        }

        // Keeps frames coming while a pad moves, flashes or is still lifting.
        if (active) {
            postInvalidateOnAnimation();
        }
    }

    /** Pinta un pad. Devuelve true si queda un destello de golpe activo. */
    private boolean drawPad(Canvas canvas, int pad, float left, float top,
                            float cw, float ch, long now, float selectScale) {
        // rect is overwritten with the pad's drawn bounds. The flash fades linearly: 60 ms after a
        // hit alpha is 0.75, and it reaches 0 at 240 ms. A lifted pad shows no flash.
        float margin = computePadMargin();
        float corner = margin * 1.5f;
        rect.set(left, top, left + cw, top + ch);

        float alpha = 1f - ((now - lastHitTime[pad]) / 240f);
        if (alpha < 0f || alpha > 1f || selectScale > 0f) {
            alpha = 0f;
        }

        // Fill layers: a dark translucent base, then a vertical gradient of the pad colour from
        // almost clear at the top to the shade alpha at the bottom. Both get denser as the pad is
        // lifted (base 175 to 235, shade 80 to 144).
        int rgb = colorFor(pad);
        fillPaint.setShader(null);
        fillPaint.setColor(0xFF050A0A);
        fillPaint.setAlpha(175 + (int) (60f * selectScale));
        canvas.drawRoundRect(rect, corner, corner, fillPaint);
        int shade = 80 + (int) (64f * selectScale);
        fillPaint.setShader(new LinearGradient(0f, rect.top, 0f, rect.bottom,
                0x05000000 | (rgb & 0xFFFFFF), (shade << 24) | (rgb & 0xFFFFFF),
                Shader.TileMode.CLAMP));
        fillPaint.setAlpha(255);
        canvas.drawRoundRect(rect, corner, corner, fillPaint);
        fillPaint.setShader(null);
        // A solid pad-colour overlay at up to 220 alpha shows the hit.
        if (alpha > 0f) {
            fillPaint.setColor(rgb);
            fillPaint.setAlpha((int) (220f * alpha));
            canvas.drawRoundRect(rect, corner, corner, fillPaint);
        }

        float stroke = Math.max(3f, margin * 0.2f);
        float glow = Math.max(alpha, selectScale);
        // Glow rings are drawn widest first. At i = 4 the ring is 5.4 strokes wide and faintest;
        // at i = 1 it is 2.1 strokes wide and four times as opaque. With no glow that is 14 to 56
        // alpha, and at full glow 40 to 160.
        for (int i = 4; i >= 1; i--) {
            strokePaint.setColor(rgb);
            strokePaint.setAlpha((int) ((14f + 26f * glow) * (5 - i)));
            strokePaint.setStrokeWidth(stroke * (1f + i * 1.1f));
            canvas.drawRoundRect(rect, corner, corner, strokePaint);
        }
        // A solid outline in the pad colour, then a thin white line on top of it, finish the edge.
        strokePaint.setColor(rgb);
        strokePaint.setAlpha(255);
        strokePaint.setStrokeWidth(stroke);
        canvas.drawRoundRect(rect, corner, corner, strokePaint);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setAlpha(190);
        strokePaint.setStrokeWidth(stroke * 0.3f);
        canvas.drawRoundRect(rect, corner, corner, strokePaint);

        String label = labelFor(pad);
        // Text is 15% of the pad height, scaled down in proportion when the label is wider than
        // 84% of the pad.
        float textSize = ch * 0.15f;
        textPaint.setTextSize(textSize);
        float max = cw * 0.84f;
        float measured = textPaint.measureText(label);
        if (measured > max) {
            textPaint.setTextSize(max * textSize / measured);
        }
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setShadowLayer(textSize * 0.55f, 0f, 0f, rgb);
        // The baseline centres the glyphs vertically using ascent and descent.
        float baseline = rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(label, rect.centerX(), baseline, textPaint);
        return alpha > 0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size means new cells, so pads snap rather than glide.
        positionsInitialized = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();

        // During a drag every event is consumed here, and the first pointer's coordinates move the
        // pad.
        if (dragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchX = e.getX();
                touchY = e.getY();
                layoutPad(dragIndex);
                // The centre of the dragged pad, clamped inside the view, picks the target cell.
                // Swapping moves the pad that was there into the vacated cell, where it eases in,
                // and dragIndex follows the dragged pad.
                float cx = touchX - grabOffsetX + rect.width() / 2f;
                float cy = touchY - grabOffsetY + rect.height() / 2f;
                cx = Math.max(0f, Math.min(getWidth() - 1, cx));
                cy = Math.max(0f, Math.min(getHeight() - 1, cy));
                int target = indexAt(cx, cy);
                if (target >= 0 && target != dragIndex) {
                    int tmp = padOrder[dragIndex];
                    padOrder[dragIndex] = padOrder[target];
                    padOrder[target] = tmp;
                    dragIndex = target;
                }
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Release or cancel ends the drag and saves the order.
                dragging = false;
                dragIndex = -1;
                pendingIndex = -1;
                savePadOrder();
                invalidate();
            }
            return true;
        }

        // Every new finger plays its pad at once with the event time, including a press that later
        // turns into a long press. Only the first finger arms the long press, and any further
        // finger cancels it.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int idx = indexAt(e.getX(e.getActionIndex()), e.getY(e.getActionIndex()));
            removeCallbacks(longPressRunnable);
            pendingIndex = -1;
            if (action == MotionEvent.ACTION_DOWN && idx >= 0) {
                pendingIndex = idx;
                touchX = e.getX();
                touchY = e.getY();
                downX = touchX;
                downY = touchY;
                postDelayed(longPressRunnable, 450);
            }
            if (idx < 0) {
                return true;
            }
            lastHitTime[padOrder[idx]] = SystemClock.uptimeMillis();
            if (listener != null) {
                listener.golpe(padOrder[idx], e.getEventTime());
            }
            postInvalidateOnAnimation();
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (pendingIndex >= 0) {
                touchX = e.getX();
                touchY = e.getY();
                // Moving more than 4% of the shorter side before the long press fires cancels it,
                // so sliding taps do not start a drag.
                float slop = Math.min(getWidth(), getHeight()) * 0.04f;
                if (Math.abs(touchX - downX) > slop || Math.abs(touchY - downY) > slop) {
                    removeCallbacks(longPressRunnable);
                    pendingIndex = -1;
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_UP) {
            // Any lifted finger cancels a pending long press.
            removeCallbacks(longPressRunnable);
            pendingIndex = -1;
            return true;
        }
        // All events are claimed so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setOyente(Oyente oyente) {
        this.listener = oyente;
    }
}
