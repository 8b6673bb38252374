package brirora.band;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import brirora.lib.social.R;

/**
 * Rejilla táctil de acordes (8 columnas × 8 filas). Todo el dibujo se resuelve en
 * {@link #onDraw} contra un {@link Canvas} propio, sin crear ninguna {@code View} hija.
 * El multitáctil se gestiona escuchando los punteros directamente.
 *
 * <p>La rejilla no suena por sí sola: al tocar una celda avisa al dueño ({@link AlAcorde}),
 * que decide qué voces disparar. La rejilla solo es el gesto.
 */
public class RejillaAcordes extends View {
    /** Aviso de toque sobre una celda. El dueño decide qué suena. */
    public interface AlAcorde {
        /** El puntero ha entrado en la celda (columna, fila) y dispara ya. */
        void tocaAcorde(int columna, int fila);

        /** El puntero sale de la celda, se suelta o se cancela. El dueño corta si procede. */
        void paraAcorde(int columna, int fila);
    }

    private AlAcorde listener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cellRect = new RectF();
    private final Path clipPath = new Path();

    // Estado táctil
    private final SparseIntArray pointerCells = new SparseIntArray();
    /**
     * The cell index is columna*8+fila, 0..63. A cell stays pressed while at least one pointer is
     * on it; pointerCells maps each pointer id to its cell.
     */
    private final boolean[] pressed = new boolean[64];

    // Estado de reproducción
    private final boolean[] playing = new boolean[64];

    /**
     * Full names, drawn only when firstNames or secondNames is null.
     */
    private String[] labels = new String[8];
    /** Nombre básico grande de cada columna (p. ej. "SOL"). Si es null se usa labels en entero. */
    private String[] firstNames;
    /** Sufijo de cada columna (p. ej. "7"). */
    private String[] secondNames;
    /**
     * Where it is drawn with | 0xFF000000 its alpha is ignored. The suffix text uses it as is.
     */
    private int accentColor = 0xFF4DD0E1;

    public RejillaAcordes(Context context) { super(context); initPaints(); }
    public RejillaAcordes(Context context, @Nullable AttributeSet attrs) { super(context, attrs); initPaints(); }

    // ---- Dibujo propio ----------------------------------------------------------------

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        if (width == 0 || height == 0) return;
        fillPaint.reset();
        fillPaint.setAntiAlias(true);
        // gap y r escalan con el lienzo; la cabecera ocupa la parte superior con el nombre
        // y debajo van las ocho celdas de cada columna.
        final float gap = Math.max(2f, width * 0.004f);
        // Eight columns share the width with seven gaps. E.g. width 1000 gives gap 4 and cell
        // (1000-28)/8 = 121.5.
        final float cell = (width - gap * 7) / 8f;
        final float r = Math.min(cell * 0.12f, height * 0.05f);
        final float headerH = Math.max(height * 0.11f, 1f);
        // The rows split what remains below the header, which takes 11% of the height.
        final float block = (height - headerH) / 8f;
        final float nameSize = Math.min(headerH * 0.5f, cell * 0.24f);
        final float insetPx = Math.max(cell * 0.06f, 2f);
        for (int col = 0; col < 8; col++) {
            final float left = col * (cell + gap);
            final float right = left + cell;
            cellRect.set(left, 0, right, height);
            // Lengüeta redondeada recortada y rellena con un degradado vertical.
            clipPath.reset();
            clipPath.addRoundRect(cellRect, r, r, Path.Direction.CW);
            canvas.save();
            // The clip keeps the header and cells inside the rounded tab. It is restored before
            // the outer border is drawn, so that stroke is not cut.
            canvas.clipPath(clipPath);
            fillPaint.reset();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(new LinearGradient(
                    0, 0, 0, height, 0xFF2A2733, 0xFF121017, Shader.TileMode.CLAMP));
            canvas.drawRect(left, 0, right, height, fillPaint);
            fillPaint.setShader(null);
            // Cabecera: banda translúcida sobre el degradado, separada por una línea sutil
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x59000000);
            canvas.drawRect(left, 0, right, headerH, fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(Math.max(1f, height * 0.004f));
            // Keeps the accent hue and forces alpha to 0x66, whatever alpha accentColor carries.
            fillPaint.setColor(( accentColor | 0xFF000000) & 0x66FFFFFF);
            canvas.drawLine(left, headerH, right, headerH, fillPaint);
            // Celdas de la columna; la fila 4 lleva un tono propio.
            final float gapV = Math.max(block * 0.10f, 1.5f);
            final float innerRadius = Math.min(insetPx * 1.6f, block * 0.30f);
            for (int row = 0; row < 8; row++) {
                final float top = headerH + row * block + gapV;
                final float bot = headerH + (row + 1) * block - gapV;
                // A cell is lit when it is touched or when the owner marks it as playing.
                final boolean isPressed = pressed[col * 8 + row] || playing[col * 8 + row];
                cellRect.set(left + insetPx, top, right - insetPx, bot);
                fillPaint.setAlpha(255);
                fillPaint.setStyle(Paint.Style.FILL);
                if (isPressed) {
                    fillPaint.setColor(( accentColor | 0xFF000000));
                } else if (row == 4) {
                    fillPaint.setColor(mixColor(0xFF2E4B52, 0xFF23383E, 0.5f));
                } else {
                    fillPaint.setColor(mixColor(0xFF413E4E, 0xFF191721, row / 7f));
                }
                canvas.drawRoundRect(cellRect, innerRadius, innerRadius, fillPaint);
                // brillo en el borde superior y sombra en el inferior
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(Math.max(1f, block * 0.05f));
                fillPaint.setColor(isPressed ? 0x8CFFFFFF : 0x1AFFFFFF);
                canvas.drawLine(left + insetPx + innerRadius, top + 1, right - insetPx - innerRadius, top + 1, fillPaint);
                fillPaint.setColor(0x59000000);
                canvas.drawLine(left + insetPx + innerRadius, bot, right - insetPx - innerRadius, bot, fillPaint);
            }
            canvas.restore();
            // Borde exterior sutil
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(Math.max(1f, height * 0.003f));
            fillPaint.setColor(0x3DFFFFFF);
            cellRect.set(left, 0, right, height);
            canvas.drawRoundRect(cellRect, r, r, fillPaint);

            // Nombre en dos partes: la básica (SOL, LA…) grande y el sufijo (m, 7, 9) más
            // pequeño, centrados en la cabecera. El tono indica si la columna está sonando.
            boolean colHot = false;
            for (int row = 0; row < 8; row++) {
                if (pressed[col * 8 + row] || playing[col * 8 + row]) { colHot = true; break; }
            }
            final String primera;
            final String segunda;
            if (firstNames != null && secondNames != null) {
                primera = firstNames[col] != null ? firstNames[col] : "";
                segunda = secondNames[col] != null ? secondNames[col] : "";
            } else {
                primera = labels[col] != null ? labels[col] : "";
                segunda = "";
            }
            final float gap2 = nameSize * 0.58f;
            textPaint.setTextSize(nameSize);
            float wPrimera = textPaint.measureText(primera);
            textPaint.setTextSize(gap2);
            float wGap = segunda.isEmpty() ? 0f : nameSize * 0.06f;
            float wSegunda = segunda.isEmpty() ? 0f : textPaint.measureText(segunda);
            // The width left inside the tab's corner radius on both sides.
            float avail = cell - 2f * r;
            float wTotal = wPrimera + wGap + wSegunda;
            float tsPrimera = nameSize, tsSegunda = gap2;
            // When the name is too wide, both parts shrink by the same factor so their ratio
            // holds. E.g. 150 px of text in 100 px scales by 2/3.
            if (wTotal > avail && wTotal > 0f) {
                final float factor = avail / wTotal;
                tsPrimera *= factor; tsSegunda *= factor;
                wPrimera *= factor; wGap *= factor; wSegunda *= factor;
                wTotal = avail;
            }
            final float xStart = ((left + right) / 2f) - wTotal / 2f;
            // Centrado en la cabecera: baseline = centro − (ascent+descent)/2.
            textPaint.setTextSize(tsPrimera);
            // ascent is negative, so this puts the middle of the glyph box at the header's centre.
            final float baselineY = headerH / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(colHot ? 0xFFFFFFFF : 0xFFE6F9FC);
            textPaint.setShadowLayer(tsPrimera * (colHot ? 0.55f : 0.3f), 0f, 0f,
                    ( accentColor | 0xFF000000) & (colHot ? 0xD9FFFFFF : 0x73FFFFFF));
            canvas.drawText(primera, xStart, baselineY, textPaint);
            if (!segunda.isEmpty()) {
                textPaint.setTextSize(tsSegunda);
                textPaint.setColor(accentColor);
                textPaint.setShadowLayer(tsSegunda * 0.25f, 0f, 0f,
                        ( accentColor | 0xFF000000) & 0x40FFFFFF);
                canvas.drawText(segunda, xStart + wPrimera + wGap, baselineY, textPaint);
            }
            textPaint.clearShadowLayer();
            // Restores the alignment set in initPaints.
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    // ---- Táctil multipunto: el gesto vive AQUÍ; el sonido, decide el dueño --------------

    private int cellAt(float x, float y) {
        final int w = getWidth(), h = getHeight();
        // Touches outside the view return -1, which releases the pointer. x == w or y == h still
        // count and are clamped to the last column or row.
        if (w == 0 || h == 0 || x < 0 || y < 0 || x > w || y > h) return -1;
        final float gap = Math.max(2f, w * 0.004f);
        final float col = (w - gap * 7) / 8f;
        final float headerH = h * 0.11f;
        // Touches in a gap belong to the column on the left. Touches in the header clamp to row 0.
        final int gridCol = Math.max(0, Math.min(7, (int) (x / (col + gap))));
        final int gridRow = Math.max(0, Math.min(7, (int) ((y - headerH) / ((h - headerH) / 8f))));
        return gridCol * 8 + gridRow;
    }

    private void pressCell(int pointerId, int cell) {
        pointerCells.put(pointerId, cell);
        // The owner is told only when the cell goes from free to pressed. A second finger on a
        // held cell adds no new tocaAcorde.
        if (!pressed[cell]) {
            pressed[cell] = true;
            if (listener != null) {
                listener.tocaAcorde(cell / 8, cell % 8);
            }
        }
        invalidate();
    }

    private void releasePointer(int pointerId) {
        final int cell = pointerCells.get(pointerId, -1);
        if (cell == -1) return;
        pointerCells.delete(pointerId);
        for (int i = 0; i < pointerCells.size(); i++) {
            if (pointerCells.valueAt(i) == cell) {
                // Otro dedo sigue sobre la misma celda: no cortar el sonido todavía.
                invalidate();
                return;
            }
        }
        // paraAcorde fires only once the last pointer on the cell has left.
        pressed[cell] = false;
        if (listener != null) {
            listener.paraAcorde(cell / 8, cell % 8);
        }
        invalidate();
    }

    /**
     * Sends one paraAcorde per pressed cell. Playing marks are left for the owner to clear.
     */
    public void sueltaTodo() {
        for (int i = 0; i < pressed.length; i++) {
            if (pressed[i]) {
                pressed[i] = false;
                if (listener != null) {
                    listener.paraAcorde(i / 8, i % 8);
                }
            }
        }
        pointerCells.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerId = event.getPointerId(index);
                final int cell = cellAt(event.getX(index), event.getY(index));
                if (cell != -1) pressCell(pointerId, cell);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    final int pointerId = event.getPointerId(i);
                    final int cell = cellAt(event.getX(i), event.getY(i));
                    // A pointer that stays in its cell does nothing. Moving to another cell
                    // releases the old one before pressing the new one.
                    if (cell == pointerCells.get(pointerId, -1)) continue;
                    releasePointer(pointerId);
                    if (cell != -1) pressCell(pointerId, cell);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifted pointer is released; the others keep their cells.
                releasePointer(event.getPointerId(index));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears every cell and every pointer entry.
                sueltaTodo();
                return true;
            default:
                return false;
        }
    }

    // ---- Superficie pública del dueño ----------------------------------------------------

    public void ponOyente(@Nullable AlAcorde listener) {
        this.listener = listener;
    }

    public void ponEnReproduccion(int columna, int fila, boolean on) {
        // Out-of-range coordinates are ignored.
        if (columna >= 0 && fila >= 0 && columna < 8 && fila < 8) {
            playing[columna * 8 + fila] = on;
            invalidate();
        }
    }

    public void apagaReproduccion() {
        for (int i = 0; i < playing.length; i++) playing[i] = false;
        invalidate();
    }

    /** ¿Alguna celda sigue pulsada? */
    public boolean hayAlgunaPulsada() {
        for (boolean value : pressed) {
            if (value) return true;
        }
        return false;
    }

    public void ponNombres(String[] labels) {
        if (labels != null && labels.length == 8) {
            // The array is stored as given. firstNames and secondNames are not cleared, so an
            // earlier two-part call still decides what is drawn.
            this.labels = labels;
            invalidate();
        }
    }

    /** Nombre en DOS tamaños: básica grande (SOL) + sufijo pequeño (m, 7, 9). */
    public void ponNombres(String[] primeras, String[] segundas) {
        // Null arrays or arrays of any other length are ignored, and the previous names stay.
        if (primeras != null && segundas != null && primeras.length == 8 && segundas.length == 8) {
            firstNames = primeras;
            secondNames = segundas;
            // labels conserva el nombre entero.
            String[] completos = new String[8];
            for (int i = 0; i < 8; i++) {
                completos[i] = (primeras[i] != null ? primeras[i] : "")
                        + (segundas[i] != null ? segundas[i] : "");
            }
            this.labels = completos;
            invalidate();
        }
    }

    public void ponColorAcento(int color) {
        this.accentColor = color;
        invalidate();
    }

    // ---- Utilidades ----------------------------------------------------------------------

    private static int mixColor(int color1, int color2, float ratio) {
        // ratio is clamped to 0..1 and the result is always opaque. E.g. black and white at 0.5
        // give 127 per channel, 0xFF7F7F7F.
        ratio = Math.max(0f, Math.min(1f, ratio));
        final int r = (int) (((color1 >> 16) & 0xFF) + (((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF)) * ratio);
        final int g = (int) (((color1 >> 8) & 0xFF) + (((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF)) * ratio);
        final int b = (int) ((color1 & 0xFF) + ((color2 & 0xFF) - (color1 & 0xFF)) * ratio);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private void initPaints() {
        Typeface typeface = null;
        try {
            typeface = ResourcesCompat.getFont(getContext(), R.font.montserrat_bold);
        } catch (Exception ignored) {
        }
        // Falls back to the system bold face when the font cannot be loaded.
        textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
}
