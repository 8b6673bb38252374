/*
 * Draws and edits a list of MIDI-style notes on a scrolling, zoomable grid where x is ticks and y
 * is one row per pitch or drum piece, with a ruler on top, a key column on the left and shaded
 * sections. The owner calls configura first to hand over the note list, which is then edited in
 * place, along with timing and channel; ponMarcadores, ponPiezas, ponCanalesLegato and ponOyente
 * add further settings. onTouchEvent turns touches into cursor moves, pitch previews, scrolling,
 * pinch zoom, and selecting, moving, resizing and adding notes, and reports each through the
 * Oyente callbacks. Drawing and hit-testing share one tick/row-to-pixel mapping built from
 * scrollX, scrollY, pxPerTick and rowHeight. Sections are regrouped lazily into a cache that every
 * edit clears.
 */
package brirora.band;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.res.ResourcesCompat;

import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.PitchBend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Editor piano-roll: el tiempo en horizontal, las alturas en vertical, una rejilla de compases
 * y tiempos, y secciones agrupadas por marcadores. Soporta el modo batería con filas nombradas.
 */
public class VistaPianoRoll extends View {

    /**
     * Slack in ticks added after a section's last note end to place its marker; rehaceSecciones
     * also uses it to decide merges, since a section whose marker reaches the next section's start
     * absorbs that section.
     */
    public static final long HOLGURA_MARCADOR = 100;

    /**
     * One note as the view edits it: start tick, length in ticks, pitch, velocity and channel,
     * plus expression events placed relative to the start. seccion stays -1 until a section index
     * is assigned from markerTicks or by addNoteAt.
     */
    public static class Nota {
        public long tick, duracion;
        public int altura, velocidad, canal;
        /**
         * Events attached to this note, each at an offset from the note start; drawPitchBends and
         * drawLegato read pitch-bend and controller events from here.
         */
        public final List<Expresion> expresion = new ArrayList<>();
        public int seccion = -1;

        public Nota(long t, long d, int a, int v, int c) {
            tick = t;
            duracion = d;
            altura = a;
            velocidad = v;
            canal = c;
        }

        /**
         * Copies the fields into a new Nota with its own expression list; the list is new but
         * holds the same Expresion objects.
         */
        public Nota copia() {
            Nota n = new Nota(tick, duracion, altura, velocidad, canal);
            n.expresion.addAll(expresion);
            n.seccion = seccion;
            return n;
        }
    }

    /**
     * A channel event bound to a note, with desplazamiento measured in ticks from the note's tick.
     */
    public static class Expresion {
        public final long desplazamiento;
        public final ChannelEvent evento;

        public Expresion(long d, ChannelEvent e) {
            desplazamiento = d;
            evento = e;
        }
    }

    /**
     * A group of notes built by rehaceSecciones. inicio is the earliest note tick and fin the
     * latest note end. marcadorOriginal is the marker tick for the section index, or -1. marcador
     * is the drawn right edge: the larger of fin plus HOLGURA_MARCADOR and marcadorOriginal.
     */
    public static class Seccion {
        public long inicio, fin, marcador;
        public long marcadorOriginal = -1;
        /**
         * Section indices (values of Nota.seccion) gathered into this group; it starts with one
         * and grows when overlapping groups are joined.
         */
        final List<Integer> indices = new ArrayList<>();
    }

    /**
     * Callbacks to the owner. seleccion fires on a selection change (null when cleared) and cambio
     * after an edit is committed. zoomCambiado carries the 0..1 horizontal zoom fraction, cursorA
     * a tick picked on the ruler, and tocaAltura starts or stops sounding a pitch.
     */
    public interface Oyente {
        void seleccion(Nota n);

        void cambio();

        void zoomCambiado(float f);

        void cursorA(long tick);

        void tocaAltura(int altura, boolean encendido);
    }

    /**
     * Row heights in dp that vertical zoom steps through, smallest first; pinch zoom clamps to the
     * first and last entries, and cicloZoomVertical cycles through them.
     */
    private static final float[] noteRowHeights = {12, 17, 24, 32};
    private static final float[] drumRowHeights = {22, 30, 40};
    /**
     * Note-name tables chosen by notationIndex, each indexed by pitch modulo 12; pitchLabel
     * appends the octave number.
     */
    private static final String[][] noteNameTables = {
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"},
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "H"},
            {"DO", "DO#", "RE", "RE#", "MI", "FA", "FA#", "SOL", "SOL#", "LA", "LA#", "SI"},
            {"ハ", "ハ#", "ニ", "ニ#", "ホ", "ヘ", "ヘ#", "ト", "ト#", "イ", "イ#", "ロ"},
            {"সা", "সা#", "রে", "রে#", "গা", "মা", "মা#", "পা", "পা#", "ধা", "ধা#", "নি"}
    };

    /**
     * The list given by configura, edited in place, so the owner sees every move, resize, add and
     * removal.
     */
    private List<Nota> notes = new ArrayList<>();
    private Nota selected;
    /**
     * Pitch shown on each row, top to bottom, with its label in rowLabels; null until configura
     * runs, and onDraw checks this before drawing anything but the background.
     */
    private int[] rowPitches;
    private String[] rowLabels;
    private int color = 0xFF4DD0E1;
    private int resolution = 480;
    private int timeNumerator = 4, timeDenominator = 4;
    /**
     * Snap and grid spacing in ticks, never below 1.
     */
    private long gridStep = 120;
    private boolean addMode = false;
    private boolean snap = true;
    /**
     * A value of -1 hides the playback cursor.
     */
    private long cursorTick = -1;
    /**
     * When positive, everything past this tick is shaded.
     */
    private long endTick = 0;
    private int defaultChannel = 0;
    private boolean drumMode = false;
    private int[] customPitches = null;
    private String[] customNames = null;

    /**
     * Pixels of content hidden to the left of the key column and above the ruler; clampScroll
     * keeps both non-negative and keeps scrollY within the row content.
     */
    private float scrollX = 0, scrollY = 0;
    private float keyWidth, rowHeight;
    private float rulerHeight;
    /**
     * Horizontal zoom as pixels per tick, kept between minPxPerTick and maxPxPerTick by pinching
     * and by ponZoomFraccion.
     */
    private float pxPerTick;
    private float minPxPerTick, maxPxPerTick;
    /**
     * Index of the entry in the current row-height table that rowHeight is closest to.
     */
    private int zoomRowIndex = 1;

    private final float density;
    private final int touchSlop;
    private int gestureMode = 0; // 0=nada, 1=cuadrícula, 2=nota, 3=canto izquierdo, 4=canto derecho, 5=teclas, 6=regla de cursor.
    /**
     * dragging turns true once the finger leaves the touch slop; scaling is true while a pinch is
     * active and makes onTouchEvent ignore everything else.
     */
    private boolean dragging = false, scaling = false;
    private float lastX, lastY, touchDownX, touchDownY;
    /**
     * The selected note's tick, length and pitch, saved at touch-down. Drags are computed from
     * this start state rather than accumulated, and a second finger restores it.
     */
    private long dragStartTick, dragStartDuration;
    private int dragStartPitch;

    private final ScaleGestureDetector scaleDetector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs after the long-press timeout posted on touch-down in empty grid. It adds a note only if
     * the finger is still in grid mode and has not started dragging, then clears the mode so
     * ACTION_UP does nothing more.
     */
    private final Runnable longPressAction = new Runnable() {
        @Override
        public void run() {
            if (gestureMode == 1 && !dragging) {
                addNoteAt(touchDownX, touchDownY);
                gestureMode = 0;
            }
        }
    };

    private int notationIndex = 0;
    private Oyente listener;

    private final Paint backgroundPaint = new Paint(), blackRowPaint = new Paint(), beatLinePaint = new Paint();
    private final Paint barLinePaint = new Paint(), gridPaint = new Paint(), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG), selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), cursorPaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG), rulerPaint = new Paint(), keyPaint = new Paint();
    private final Paint sectionPaint = new Paint(), sectionBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF noteRect = new RectF();
    private final Paint bendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legatoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG), handleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG), handleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Axis fixed on the first move past the touch slop: 2 for mostly vertical, 1 for horizontal.
     * Edge drags use it to choose between changing pitch and changing length.
     */
    private int gestureAxis = 1;
    /**
     * Pitch being previewed from the key column, highlighted in its row; -1 when none.
     */
    private int previewPitch = -1;
    /**
     * Marker ticks from ponMarcadores, kept sorted; a note at or before entry i belongs to section
     * i unless an earlier marker already holds it.
     */
    private long[] markerTicks = new long[0];
    private Set legatoChannels = new HashSet();
    /**
     * Segments as x0, y0, x1, y1, collected by drawLegato during onDraw and drawn after the notes
     * so they sit on top; cleared every frame.
     */
    private final List<float[]> legatoLines = new ArrayList<>();
    /**
     * Result of rehaceSecciones, reused until an edit, a marker change or seccionesCambiadas sets
     * it to null.
     */
    private List cachedSections;

    public VistaPianoRoll(Context context) {
        super(context);
        SharedPreferences prefs = context.getSharedPreferences("Preferencias", 0);
        // All sizes are dp times the display density. The zoom range runs from 0.03 to 3.0 dp per
        // tick, a ratio of 100, and dameZoomFraccion and ponZoomFraccion map it through a
        // logarithm.
        float d = getResources().getDisplayMetrics().density;
        density = d;
        // The stored notation index picks the note-name table; pitchLabel clamps it to the number
        // of tables.
        notationIndex = prefs.getInt("indiceNotacion", 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        keyWidth = 80 * d;
        rulerHeight = 28 * d;
        pxPerTick = 0.25f * d;
        minPxPerTick = 0.03f * d;
        maxPxPerTick = 3.0f * d;

        backgroundPaint.setColor(0xFF101214);
        blackRowPaint.setColor(0x14FFFFFF);
        beatLinePaint.setColor(0x40FFFFFF);
        beatLinePaint.setStrokeWidth(1.2f * d);
        barLinePaint.setColor(0x80FFFFFF);
        barLinePaint.setStrokeWidth(2 * d);
        gridPaint.setColor(0x10FFFFFF);
        gridPaint.setStrokeWidth(1);
        textPaint.setColor(0x99FFFFFF);
        textPaint.setTextSize(10 * d);
        labelPaint.setColor(0xCC000000);
        labelPaint.setTextSize(9 * d);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(2 * d);
        selectionPaint.setColor(0xFFFFFFFF);
        handleFillPaint.setColor(0xFFFFFFFF);
        cursorPaint.setColor(ResourcesCompat.getColor(getResources(), brirora.band.live.rock.R.color.color_accent, null));
        cursorPaint.setStrokeWidth(2 * d);
        rulerPaint.setColor(0xFF15181B);

        // Montserrat Medium para los números de compás y las etiquetas; si no carga se queda la fuente por defecto.
        try {
            Typeface medium = ResourcesCompat.getFont(context, lib.batalsoft.libmidi.R.font.montserrat_medium);
            if (medium != null) { textPaint.setTypeface(medium); labelPaint.setTypeface(medium); }
        } catch (Exception ignored) {
        }

        // Pinch zoom treats each axis separately using the span ratio on that axis, so a
        // horizontal pinch zooms time and a vertical pinch changes row height.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                // Starting a pinch cancels the long-press add and ends any drag, reporting cambio
                // if a note had been moved.
                handler.removeCallbacks(longPressAction);
                endGesture();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A previous span of 1 px or less leaves that axis unchanged instead of dividing
                // by a tiny span.
                float sx = detector.getPreviousSpanX() > 1 ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : 1f;
                float sy = detector.getPreviousSpanY() > 1 ? detector.getCurrentSpanY() / detector.getPreviousSpanY() : 1f;
                if (sx != 1f) {
                    // The content x under the focus point stays under the finger. For example,
                    // with the focus 100 px right of the keys and scrollX at 400, the content x is
                    // 500. Doubling pxPerTick makes it 1000, so scrollX becomes 900 and the same
                    // tick stays under the finger.
                    final float focalContentX = (detector.getFocusX() - keyWidth) + scrollX;
                    final float newTicks = Math.max(minPxPerTick, Math.min(maxPxPerTick, pxPerTick * sx));
                    final float dx = newTicks / pxPerTick;
                    pxPerTick = newTicks;

                    scrollX = Math.max(0, (focalContentX * dx) - (detector.getFocusX() - keyWidth));

                    if (listener != null)
                        listener.zoomCambiado(dameZoomFraccion());
                }
                if (sy != 1f) {
                    float[] sizes = drumMode ? drumRowHeights : noteRowHeights;
                    float minH = sizes[0] * density, maxH = sizes[sizes.length - 1] * density;
                    // The same anchoring applies vertically: the content y under the focus keeps
                    // its screen position as rows grow or shrink between the table's first and
                    // last heights.
                    final float focalContentY = (detector.getFocusY() - rulerHeight) + scrollY;
                    final float newHeight = Math.max(minH, Math.min(maxH, rowHeight * sy));
                    final float scrollExplicit = newHeight / rowHeight;
                    final float attemptedScroll = focalContentY * scrollExplicit;


                    rowHeight = newHeight;
                    scrollY = attemptedScroll - (detector.getFocusY() - rulerHeight);


                    // A pinch can give any height in the range, so zoomRowIndex is set to the
                    // nearest table entry; the next cicloZoomVertical steps on from there.
                    int best = 0;
                    for (int i = 1; i < sizes.length; i++)
                        if (Math.abs(sizes[i] * density - rowHeight) < Math.abs(sizes[best] * density - rowHeight)) best = i;
                    zoomRowIndex = best;
                }
                clampScroll();
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
    }

    /**
     * Replaces the note list and settings and rebuilds the rows for piano or drum mode. Resolution
     * and both time-signature parts are clamped to at least 1, so barTicks and beatTicks never
     * divide by zero. The grid step starts at a quarter of the resolution, 120 ticks for 480. The
     * selection is cleared without calling seleccion.
     */
    public void configura(List<Nota> n, boolean drum, int color, int resolution, int numerador, int denominador, long fin, int channel) {
        notes = n;
        drumMode = drum;
        this.color = color;
        defaultChannel = channel;
        this.resolution = Math.max(1, resolution);
        timeNumerator = Math.max(1, numerador);
        timeDenominator = Math.max(1, denominador);
        endTick = fin;
        gridStep = Math.max(1, this.resolution / 4);
        rebuildRows();
        selected = null;
        invalidate();
    }

    /* Reemplaza las alturas mostradas y sus nombres; null vuelve al estándar (modo batería). */
    public void ponPiezas(int[] alturas, String[] nombres) {
        // New rows are built only by rebuildRows, which configura calls. The names array is read
        // by the same index as the pitches, so it needs at least as many entries.
        customPitches = alturas;
        customNames = nombres;
    }

    public void ponCanalesLegato(Set<Integer> canales) {
        // A null set is stored as empty, so drawLegato can copy it without a check.
        legatoChannels = canales != null ? canales : new HashSet<Integer>();
        invalidate();
    }

    /**
     * Posted so getHeight is valid after layout. Finds the merged section holding the index and
     * scrolls so its start sits one beat right of the key column. Then centers the rounded mean
     * pitch of that section's notes vertically. Nothing happens if no section holds the index.
     */
    public void enfocaSeccion(final int indice) {
        post(new Runnable() {
            @Override
            public void run() {
                Seccion s = null;
                for (Seccion x : rehaceSecciones()) {
                    if (x.indices.contains(indice)) {
                        s = x;
                        break;
                    }
                }
                if (s == null) return;
                double sum = 0;
                int n = 0;
                for (Nota nota : notes)
                    if (s.indices.contains(nota.seccion)) {
                        sum += nota.altura;
                        n++;
                    }
                scrollX = Math.max(0, (s.inicio - beatTicks()) * pxPerTick);
                if (n > 0) scrollY = rowIndexOf((int) Math.round(sum / n)) * rowHeight - (getHeight() - rulerHeight) / 2f;
                clampScroll();
                invalidate();
            }
        });
    }

    /**
     * fx is an x position on the screen. When it falls over this view's grid, the tick is placed
     * under that same x; otherwise it goes one beat from the left edge. The section used is the
     * first whose span from inicio to marcador holds the tick. With none, the mean pitch of all
     * notes is centered.
     */
    public void enfocaTick(final long tick, final float fx) {
        post(new Runnable() {
            @Override
            public void run() {
                Seccion s = null;
                for (Seccion x : rehaceSecciones()) {
                    if (tick >= x.inicio && tick <= x.marcador) {
                        s = x;
                        break;
                    }
                }
                double sum = 0;
                int n = 0;
                for (Nota nota : notes)
                    if (s == null || s.indices.contains(nota.seccion)) {
                        sum += nota.altura;
                        n++;
                    }
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                float x = fx - loc[0];
                if (fx >= 0 && x > keyWidth && x < getWidth())
                    scrollX = Math.max(0, tick * pxPerTick - (x - keyWidth));
                else
                    scrollX = Math.max(0, (tick - beatTicks()) * pxPerTick);
                if (n > 0) scrollY = rowIndexOf((int) Math.round(sum / n)) * rowHeight - (getHeight() - rulerHeight) / 2f;
                clampScroll();
                invalidate();
            }
        });
    }

    public void ponOyente(Oyente l) {
        listener = l;
    }

    public void ponCursor(long tick) {
        cursorTick = tick;
        invalidate();
    }

    public void ponRejilla(long step) {
        gridStep = Math.max(1, step);
        invalidate();
    }

    public long dameRejilla() {
        return gridStep;
    }

    public void ponIman(boolean s) {
        snap = s;
    }

    public boolean conIman() {
        return snap;
    }

    public void ponModoAnadir(boolean a) {
        addMode = a;
    }

    public boolean enModoAnadir() {
        return addMode;
    }

    public long dameCursor() {
        return cursorTick;
    }

    public Nota dameElegida() {
        return selected;
    }

    public List<Nota> dameNotas() {
        return notes;
    }

    /**
     * Start tick of the merged section holding the index, or -1 for a negative index or when no
     * section holds it.
     */
    public long dameInicioSeccion(int indice) {
        if (indice < 0) return -1;
        for (Seccion s : rehaceSecciones()) if (s.indices.contains(indice)) return s.inicio;
        return -1;
    }

    /**
     * Right edges of the merged sections in start order, after slack and merging, so they can
     * differ from the ticks given to ponMarcadores.
     */
    public List<Long> dameMarcadoresRehechos() {
        List<Long> r = new ArrayList<>();
        for (Seccion s : rehaceSecciones()) r.add(s.marcador);
        return r;
    }

    /**
     * Leftmost visible tick; for example, scrollX of 300 px at 0.5 px per tick gives 600.
     */
    public long dameTickVisibleIzquierdo() {
        return Math.max(0, (long) (scrollX / pxPerTick));
    }

    /**
     * Horizontal zoom as a 0..1 fraction on a log scale between the limits; at the starting 0.25
     * dp per tick it is ln(8.33)/ln(100), about 0.46.
     */
    public float dameZoomFraccion() {
        return (float) (Math.log(pxPerTick / minPxPerTick) / Math.log(maxPxPerTick / minPxPerTick));
    }

    /**
     * Drops the cached sections so the next rehaceSecciones regroups the notes; needed when notes
     * or sections change outside this view.
     */
    public void seccionesCambiadas() {
        cachedSections = null;
    }

    /**
     * Scrolls to tick 0 and moves the cursor there without calling cursorA.
     */
    public void alInicio() {
        scrollX = 0;
        cursorTick = 0;
        invalidate();
    }

    /**
     * Posted so the view height is known. With no notes it centers pitch 60, or the first drum
     * row. Otherwise it puts the earliest note 16 dp right of the keys and centers the rounded
     * mean pitch. A pitch with no row gives index -1, and clampScroll brings scrollY back to 0.
     */
    public void encuadra() {
        post(new Runnable() {
            @Override
            public void run() {
                if (notes.isEmpty()) {
                    scrollX = 0;
                    scrollY = rowIndexOf(drumMode ? rowPitches[0] : 60) * rowHeight - (getHeight() - rulerHeight) / 2f;
                } else {
                    long primero = Long.MAX_VALUE;
                    double suma = 0;
                    for (Nota n : notes) {
                        primero = Math.min(primero, n.tick);
                        suma += n.altura;
                    }
                    double media = suma / notes.size();

                    scrollX = Math.max(0, primero * pxPerTick - 16 * density);
                    scrollY = rowIndexOf((int) Math.round(media)) * rowHeight - (getHeight() - rulerHeight) / 2f;
                }
                clampScroll();
                invalidate();
            }
        });
    }

    /**
     * Moves by one visible grid width per unit of direccion; scrolling left stops at 0, and there
     * is no right limit.
     */
    public void pagina(int direccion) {
        float visible = Math.max(1, getWidth() - keyWidth);
        scrollX = Math.max(0, scrollX + direccion * visible);
        invalidate();
    }

    /**
     * Steps to the next row height in the current table, wrapping to the smallest. Turning the
     * grid's vertical middle into a row position first keeps that content in place.
     */
    public void cicloZoomVertical() {
        float[] sizes = drumMode ? drumRowHeights : noteRowHeights;
        float alto = Math.max(1, getHeight() - rulerHeight);
        float centroTexto = (scrollY + alto / 2f) / rowHeight;
        zoomRowIndex = (zoomRowIndex + 1) % sizes.length;
        rowHeight = sizes[zoomRowIndex] * density;
        scrollY = centroTexto * rowHeight - alto / 2f;
        clampScroll();
        invalidate();
    }

    public void deselecciona() {
        selected = null;
        if (listener != null) listener.seleccion(null);
        invalidate();
    }

    /**
     * Removes the selected note from the shared list, clears the section cache, and reports both
     * the cleared selection and the change.
     */
    public void borraElegida() {
        if (selected == null) return;
        notes.remove(selected);
        selected = null;
        cachedSections = null;
        if (listener != null) {
            listener.seleccion(null);
            listener.cambio();
        }
        invalidate();
    }

    /**
     * Clamps to 1..127 and redraws; it does not call cambio.
     */
    public void ponVelocidadElegida(int v) {
        if (selected == null) return;
        selected.velocidad = Math.max(1, Math.min(127, v));
        invalidate();
    }

    /**
     * Inverse of dameZoomFraccion: f of 0.5 gives minPxPerTick times the square root of 100, ten
     * times the minimum. If the cursor is visible it keeps its screen x; otherwise the tick at the
     * left edge stays there. zoomCambiado is not called.
     */
    public void ponZoomFraccion(float f) {
        f = Math.max(0, Math.min(1, f));
        float nuevo = (float) (minPxPerTick * Math.pow(maxPxPerTick / minPxPerTick, f));
        float visible = Math.max(1, getWidth() - keyWidth);
        float cursorX = cursorTick >= 0 ? cursorTick * pxPerTick - scrollX : -1;
        boolean cursorEnVista = cursorX >= 0 && cursorX <= visible;
        float tickAlCentro = scrollX / pxPerTick;
        pxPerTick = nuevo;
        if (cursorEnVista)
            scrollX = Math.max(0, cursorTick * nuevo - cursorX);
        else
            scrollX = Math.max(0, tickAlCentro * nuevo);
        invalidate();
    }

    /**
     * Seconds as mm:ss, with negative values shown as zero; for example, 125.7 gives 02:05, and
     * minutes are not capped at 59.
     */
    public static String formatea(double seg) {
        return String.format(Locale.US, "%02d:%02d", (int) Math.max(0, seg) / 60, (int) Math.max(0, seg) % 60);
    }

    /**
     * Draws bend amounts as translucent bars around the row center. Each bend event holds from its
     * offset until the next event or the note end. The bar height is the offset from center,
     * scaled so a full bend spans two rows.
     */
    private void drawPitchBends(Canvas canvas, Nota nota, float left, float right, float rowTop, int alpha) {
        List<long[]> bloques = null;
        for (Expresion e : nota.expresion)
            if (e.evento instanceof PitchBend) {
                if (bloques == null) bloques = new ArrayList<>();
                bloques.add(new long[]{e.desplazamiento, ((PitchBend) e.evento).getBendAmount()});
            }
        if (bloques == null) return;
        Collections.sort(bloques, (a, b) -> Long.compare(a[0], b[0]));
        bendPaint.setStyle(Paint.Style.FILL);
        // Note colour at 45% of the note's alpha; for example, alpha 255 gives 114.
        bendPaint.setColor((color & 0x00FFFFFF) | ((alpha * 45 / 100) << 24));
        float yUso = rowTop + rowHeight / 2f;
        for (int i = 0; i < bloques.size(); i++) {
            long inicio = bloques.get(i)[0];
            long valor = bloques.get(i)[1];
            // Offsets are sorted, so the first event at or past the note length ends the loop.
            if (inicio >= nota.duracion) break;
            long fin = (i + 1 < bloques.size()) ? Math.min(bloques.get(i + 1)[0], nota.duracion) : nota.duracion;
            long lo = Math.max(0, inicio);
            if (fin <= lo) continue;
            // 8192 es el centro del pitch bend.
            float medio = ((valor - 8192L) / 8192f) * 2f;
            // Bends within 5% of center are skipped. A value of 12288 gives 1.0, a bar one row
            // tall above the center, and 4096 gives -1.0, a bar below it.
            if (Math.abs(medio) < 0.05f) continue;
            float x0 = Math.max(left, xOfTick(nota.tick + lo));
            float x1 = Math.min(right, xOfTick(nota.tick + fin));
            float y1 = yUso - medio * rowHeight;
            canvas.drawRect(x0, Math.min(yUso, y1), x1, Math.max(yUso, y1), bendPaint);
        }
    }

    /**
     * Collects slur lines without drawing them. Legato channels are those from ponCanalesLegato
     * plus any channel with a controller 68 value of 64 or more on some note. Each note on such a
     * channel looks back up to 12 notes in tick order. It wants one on the same channel, at a
     * different pitch, that starts earlier and still sounds at this note's start.
     */
    private void drawLegato(Canvas canvas, int width, int height_canvas) {
        Set<Integer> activos = new HashSet<>(legatoChannels);
        for (Nota n : notes)
            for (Expresion e : n.expresion)
                // Controlador 68: pedal de legato.
                if (e.evento instanceof Controller && ((Controller) e.evento).getControllerType() == 68 && ((Controller) e.evento).getValue() >= 64)
                    activos.add(n.canal);
        if (activos.isEmpty()) return;
        List<Nota> orden = new ArrayList<>(notes);
        Collections.sort(orden, (x, y) -> Long.compare(x.tick, y.tick));
        legatoPaint.setStyle(Paint.Style.STROKE);
        legatoPaint.setStrokeCap(Paint.Cap.ROUND);
        legatoPaint.setStrokeWidth(Math.max(2 * density, rowHeight * 0.22f));
        // The line colour is the note colour moved 60% toward white at near-full alpha; for
        // example, a component of 77 becomes 77 + 178*6/10 = 183.
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        legatoPaint.setColor(0xF0000000 | ((r + (255 - r) * 6 / 10) << 16) | ((g + (255 - g) * 6 / 10) << 8) | (b + (255 - b) * 6 / 10));
        for (int i = 0; i < orden.size(); i++) {
            Nota n = orden.get(i);
            if (!activos.contains(n.canal)) continue;
            // Only the nearest qualifying earlier note is used. The search also stops when either
            // pitch has no row or this note's start is off screen.
            for (int j = i - 1; j >= 0 && j >= i - 12; j--) {
                Nota p = orden.get(j);
                if (p.canal != n.canal || p.altura == n.altura || p.tick >= n.tick || p.tick + p.duracion < n.tick) continue;
                int rAnterior = rowIndexOf(p.altura), rActual = rowIndexOf(n.altura);
                if (rAnterior < 0 || rActual < 0) break;
                float x1 = xOfTick(n.tick);
                if (x1 < keyWidth || x1 > width) break;
                // The line starts up to 16 dp, or 1.5 rows, before this note's start, never before
                // the previous note's start. It ends half a row past the start, joining the two
                // row centers.
                float lados = Math.min(x1 - xOfTick(p.tick), Math.max(16f * density, rowHeight * 1.5f));
                legatoLines.add(new float[]{x1 - lados, yOfRow(rAnterior) + rowHeight / 2f, x1 + Math.max(4f * density, rowHeight * 0.5f), yOfRow(rActual) + rowHeight / 2f});
                break;
            }
        }
    }

    private void drawEdgeHandle(Canvas canvas, float cx, float top, float bottom) {
        /* Asa de arrastre: cápsula con rayitas de agarre y el borde del color de la nota. */
        float anchoMedio = 5.5f * density;
        shadowPaint.setColor(0x66000000);
        // The shadow is offset 1.5 dp right and 2 dp down. The border is inset 0.75 dp, half its
        // 1.5 dp stroke, so it stays inside the white fill. The grip lines are 10 dp or 35% of the
        // handle height, whichever is smaller.
        canvas.drawRoundRect(cx - anchoMedio + 1.5f * density, top + 2 * density, cx + anchoMedio + 1.5f * density, bottom + 2 * density, anchoMedio, anchoMedio, shadowPaint);
        canvas.drawRoundRect(cx - anchoMedio, top, cx + anchoMedio, bottom, anchoMedio, anchoMedio, handleFillPaint);
        handleBorderPaint.setStyle(Paint.Style.STROKE);
        handleBorderPaint.setStrokeWidth(1.5f * density);
        handleBorderPaint.setColor(color);
        canvas.drawRoundRect(cx - anchoMedio + 0.75f * density, top + 0.75f * density, cx + anchoMedio - 0.75f * density, bottom - 0.75f * density, anchoMedio, anchoMedio, handleBorderPaint);
        handleLinePaint.setColor(0x55000000);
        handleLinePaint.setStrokeWidth(1.2f * density);
        handleLinePaint.setStrokeCap(Paint.Cap.ROUND);
        float cy = (top + bottom) / 2f;
        float mitad = Math.min(10 * density, (bottom - top) * 0.35f) / 2f;
        canvas.drawLine(cx - 1.6f * density, cy - mitad, cx - 1.6f * density, cy + mitad, handleLinePaint);
        canvas.drawLine(cx + 1.6f * density, cy - mitad, cx + 1.6f * density, cy + mitad, handleLinePaint);
    }

    /**
     * Paints back to front: first the background, then the grid area, then the ruler, then the key
     * column. The grid area holds row stripes, time lines, the past-end shade, sections, notes,
     * legato lines and the cursor. Each layer is clipped to its own area, so later layers cover
     * content scrolled under them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height_canvas = getHeight();
        canvas.drawRect(0, 0, width, height_canvas, backgroundPaint);
        if (rowPitches == null) return;

        canvas.save();
        canvas.clipRect(keyWidth, rulerHeight, width, height_canvas);
        for (int i = 0; i < rowPitches.length; i++) {
            float y = yOfRow(i);
            if (y + rowHeight < rulerHeight || y > height_canvas) continue;
            // Drum rows alternate shading by index; piano rows shade black-key pitches.
            boolean black = drumMode ? (i % 2 == 1) : isBlackKey(rowPitches[i]);
            if (black) canvas.drawRect(keyWidth, y, width, y + rowHeight, blackRowPaint);
            canvas.drawLine(keyWidth, y + rowHeight, width, y + rowHeight, gridPaint);
        }

        long leftTick = tickAt(keyWidth), rightTick = tickAt(width);
        long step = gridStep;
        while (step * pxPerTick < 6 * density) step *= 2;
        for (long t = (leftTick / step) * step; t <= rightTick; t += step) {
            float x = xOfTick(t);
            // Lines on bar and beat multiples get heavier paints; at 480 resolution in 3/4, a bar
            // is 1440 ticks and a beat 480.
            boolean compas = (t % barTicks()) == 0;
            boolean tiempo = (t % beatTicks()) == 0;
            canvas.drawLine(x, rulerHeight, x, height_canvas, compas ? barLinePaint : (tiempo ? beatLinePaint : gridPaint));
        }
        if (endTick > 0)
            canvas.drawRect(xOfTick(endTick), rulerHeight, width, height_canvas, blackRowPaint);

        sectionPaint.setColor((color & 0x00FFFFFF) | 0x1C000000);
        sectionBorderPaint.setColor((color & 0x00FFFFFF) | 0xA0000000);
        sectionBorderPaint.setStrokeWidth(1.5f * density);
        for (Seccion s : rehaceSecciones()) {
            // Sections are shaded from the first note to marcador, not fin, so the slack is shaded
            // too.
            float x0 = xOfTick(s.inicio), x1 = xOfTick(s.marcador);
            if (x1 < keyWidth || x0 > width) continue;
            canvas.drawRect(x0, rulerHeight, x1, height_canvas, sectionPaint);
            canvas.drawLine(x0, rulerHeight, x0, height_canvas, sectionBorderPaint);
            canvas.drawLine(x1, rulerHeight, x1, height_canvas, sectionBorderPaint);
        }

        // The corner radius is half the row height, capped at 6 dp. Drum hits are drawn as
        // fixed-width blocks of at least 8 dp or 70% of a row.
        float rx = Math.min(rowHeight, 12 * density) / 2f;
        float retrato = Math.max(8 * density, rowHeight * 0.7f);
        // Legato segments are collected before the notes but drawn after them.
        legatoLines.clear();
        if (!drumMode) drawLegato(canvas, width, height_canvas);
        for (Nota n : notes) {
            int filaRetrato = rowIndexOf(n.altura);
            if (filaRetrato < 0) continue;
            float x0 = xOfTick(n.tick);
            float y = yOfRow(filaRetrato);
            // Piano notes shorter than a quarter grid step are drawn at that length, and the
            // rectangle is also at least 4 dp wide.
            float x1 = drumMode ? x0 + retrato : xOfTick(n.tick + Math.max(n.duracion, gridStep / 4));
            if (x1 < keyWidth || x0 > width || y + rowHeight < rulerHeight || y > height_canvas) continue;
            // Opacity from velocity: 70 at velocity 0, 255 at 127, and for example 215 at 100.
            int alpha = 70 + (int) (n.velocidad / 127f * 185f);
            if (!drumMode) drawPitchBends(canvas, n, x0, x1, y, alpha);
            notePaint.setColor((alpha << 24) | (color & 0x00FFFFFF));
            noteRect.set(x0, y + 2 * density, Math.max(x1, x0 + 4 * density), y + rowHeight - 2 * density);
            canvas.drawRoundRect(noteRect, rx, rx, notePaint);
            // The row label is written inside a piano note only if rows are at least 12 dp tall
            // and the text fits with 6 dp to spare.
            if (!drumMode && rowHeight >= 12 * density && labelPaint.measureText(rowLabels[filaRetrato]) < noteRect.width() - 6 * density)
                canvas.drawText(rowLabels[filaRetrato], noteRect.centerX(), noteRect.centerY() + 3.5f * density, labelPaint);
            if (n == selected) {
                canvas.drawRoundRect(noteRect, rx, rx, selectionPaint);
                if (!drumMode) {
                    /* Asas en ambos cantos para estirar la nota. */
                    float anchoAsa = Math.max(8 * density, rowHeight * 0.6f);
                    drawEdgeHandle(canvas, noteRect.left, noteRect.top - anchoAsa, noteRect.bottom + anchoAsa);
                    drawEdgeHandle(canvas, noteRect.right, noteRect.top - anchoAsa, noteRect.bottom + anchoAsa);
                }
            }
        }
        for (float[] l : legatoLines)
            canvas.drawLine(l[0], l[1], l[2], l[3], legatoPaint);

        if (cursorTick >= 0) {
            float x = xOfTick(cursorTick);
            canvas.drawLine(x, rulerHeight, x, height_canvas, cursorPaint);
        }
        canvas.restore();

        canvas.drawRect(keyWidth, 0, width, rulerHeight, rulerPaint);
        canvas.drawLine(keyWidth, rulerHeight, width, rulerHeight, barLinePaint);
        long barTicks = barTicks();
        canvas.save();
        canvas.clipRect(keyWidth, 0, width, rulerHeight);
        textPaint.setColor(0xDDFFFFFF);
        textPaint.setTextSize(14 * density);
        long beatT = beatTicks();
        // Beat ticks on the ruler appear only when a beat is wider than 10 dp. Bar numbers start
        // at 1; for example, tick 1920 in 4/4 at 480 is bar 2.
        boolean allSubdivisions = (beatT * pxPerTick > 10 * density);
        for (long t = (leftTick / barTicks) * barTicks; t <= rightTick; t += barTicks) {
            float x = xOfTick(t);
            canvas.drawLine(x, rulerHeight * 0.35f, x, rulerHeight, barLinePaint);
            canvas.drawText((t / barTicks) + 1 + "", x + 5 * density, rulerHeight * 0.7f, textPaint);
            if (!allSubdivisions) continue;
            for (int i = 1; i < timeNumerator; i++) {
                float xBeat = xOfTick(t + i * beatTicks());
                canvas.drawLine(xBeat, rulerHeight * 0.65f, xBeat, rulerHeight, beatLinePaint);
            }
        }
        textPaint.setColor(0x99FFFFFF);
        textPaint.setTextSize(10 * density);

        if (cursorTick >= 0) {
            float hx = xOfTick(cursorTick);
            // The cursor flag is a pentagon hanging from the top of the ruler, its point at 80% of
            // the ruler height.
            Path bandera = new Path();
            bandera.moveTo(hx - 7 * density, 0);
            bandera.lineTo(hx + 7 * density, 0);
            bandera.lineTo(hx + 7 * density, rulerHeight * 0.45f);
            bandera.lineTo(hx, rulerHeight * 0.8f);
            bandera.lineTo(hx - 7 * density, rulerHeight * 0.45f);
            bandera.close();
            canvas.drawPath(bandera, cursorPaint);
            canvas.drawLine(hx, 0, hx, rulerHeight, cursorPaint);
        }
        canvas.restore();

        canvas.drawRect(0, 0, keyWidth, height_canvas, rulerPaint);
        canvas.save();
        canvas.clipRect(0, rulerHeight, width, height_canvas);
        for (int i = 0; i < rowPitches.length; i++) {
            float y = yOfRow(i);
            if (y + rowHeight < rulerHeight || y > height_canvas) continue;
            if (drumMode) {
                boolean pulsada = (rowPitches[i] == previewPitch);
                if (pulsada) {
                    keyPaint.setColor((color & 0x00FFFFFF) | 0x66000000);
                    canvas.drawRect(0, y, keyWidth - 2 * density, y + rowHeight, keyPaint);
                }
                textPaint.setColor(pulsada ? 0xFFFFFFFF : 0xCCFFFFFF);
                textPaint.setTextSize(11 * density);
                float tope = keyWidth - 12 * density;
                // Drum names shrink in half-dp steps from 11 dp until they fit the key width less
                // 12 dp, but not below 7 dp; longer names are then cut by the row clip.
                while (textPaint.measureText(rowLabels[i]) > tope && textPaint.getTextSize() > 7 * density)
                    textPaint.setTextSize(textPaint.getTextSize() - 0.5f * density);
                canvas.save();
                canvas.clipRect(0, y, keyWidth - 2 * density, y + rowHeight);
                canvas.drawText(rowLabels[i], 6 * density, y + rowHeight / 2f + textPaint.getTextSize() * 0.35f, textPaint);
                canvas.restore();
                continue;
            }
            boolean black = isBlackKey(rowPitches[i]);
            boolean pulsado = (rowPitches[i] == previewPitch);
            // White keys fill the full key width. Black keys are drawn over them as a rounded bar
            // 58% wide, with a square left edge and a thin shadow strip to its right.
            keyPaint.setColor(pulsado && !black ? 0xFFB9E4EA : 0xFFE6E6E6);
            canvas.drawRect(0, y, keyWidth - 3 * density, y + rowHeight, keyPaint);
            if (black) {
                float bw = keyWidth * 0.58f;
                float rxT = 3 * density;
                keyPaint.setColor(pulsado ? 0xFF3A6E78 : 0xFF262626);
                noteRect.set(0, y + density, bw, y + rowHeight - density);
                canvas.drawRoundRect(noteRect, rxT, rxT, keyPaint);
                canvas.drawRect(0, y + density, rxT, y + rowHeight - density, keyPaint);
                keyPaint.setColor(0x22000000);
                canvas.drawRect(bw, y + density, bw + 2 * density, y + rowHeight - density, keyPaint);
            }
            // Every C row (pitch divisible by 12) gets a dark underline on the key and a heavier
            // line across the grid. Its name with octave is shown when rows are at least 10 dp
            // tall.
            if (rowPitches[i] % 12 == 0) {
                keyPaint.setColor(0xFF6A6A6A);
                canvas.drawRect(0, y + rowHeight - 1.5f * density, keyWidth - 3 * density, y + rowHeight, keyPaint);
                canvas.drawLine(keyWidth, y + rowHeight, width, y + rowHeight, barLinePaint);
                if (rowHeight >= 10 * density) {
                    textPaint.setColor(0xFF111111);
                    textPaint.setTextSize(10 * density);
                    canvas.drawText(pitchLabel(rowPitches[i]), keyWidth * 0.6f + 2 * density, y + rowHeight / 2f + 3.5f * density, textPaint);
                }
            }
        }
        canvas.restore();
        textPaint.setColor(0x99FFFFFF);
        textPaint.setTextSize(10 * density);
        float edge = keyWidth;
        canvas.drawLine(edge, 0, edge, height_canvas, barLinePaint);
        textPaint.setColor(0x99FFFFFF);
        textPaint.setTextSize(10 * density);
    }

    /**
     * Every event goes to the scale detector first, and while a pinch is active nothing else is
     * handled. Touch-down picks a gestureMode by area and priority, and moves apply it once past
     * the touch slop. Lifting, cancelling or a second finger ends the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (scaling) return true;

        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = x;
                touchDownX = x;
                lastY = y;
                touchDownY = y;
                dragging = false;
                // A touch on the ruler moves the cursor at once through cursorA, snapped to the
                // grid when snap is on.
                if (y < rulerHeight && x > keyWidth) {
                    gestureMode = 6;
                    if (listener != null) listener.cursorA(snapTick(tickAt(x)));
                    return true;
                }
                // A touch on the key column sounds the row's pitch; a later drag stops the sound
                // and scrolls the rows instead.
                if (x < keyWidth) {
                    int fila = rowAt(y);
                    if (fila >= 0 && fila < rowPitches.length) {
                        previewPitch = rowPitches[fila];
                        if (listener != null) listener.tocaAltura(previewPitch, true);
                        invalidate();
                    }
                    gestureMode = 5;
                    return true;
                }
                Nota bajo = noteAt(x, y);
                // Edge handles of the selected piano note are tested before the note itself. A
                // touch within 14 dp of its start or end and within one row of its center resizes
                // rather than moves.
                if (!drumMode && selected != null && rowIndexOf(selected.altura) >= 0) {
                    float centroNota = yOfRow(rowIndexOf(selected.altura)) + rowHeight / 2f;
                    if (Math.abs(y - centroNota) < rowHeight && Math.abs(x - xOfTick(selected.tick)) < 14 * density) {
                        gestureMode = 3;
                        saveDragState();
                        return true;
                    }
                    if (Math.abs(y - centroNota) < rowHeight && Math.abs(x - xOfTick(selected.tick + selected.duracion)) < 14 * density) {
                        gestureMode = 4;
                        saveDragState();
                        return true;
                    }
                }
                // A touched note becomes selected and sounds. A touch on empty grid starts a pan,
                // and outside add mode it also starts the long-press timer.
                if (bajo != null) {
                    if (bajo != selected) {
                        selected = bajo;
                        if (listener != null) listener.seleccion(bajo);
                        invalidate();
                    }
                    if (listener != null) listener.tocaAltura(bajo.altura, true);
                    gestureMode = 2;
                    saveDragState();
                } else {
                    gestureMode = 1;
                    if (!addMode) handler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // The first move past the touch slop starts dragging, cancels the long-press add,
                // and fixes gestureAxis for the rest of the gesture.
                if (!dragging && Math.hypot(x - touchDownX, y - touchDownY) > touchSlop) {
                    dragging = true;
                    handler.removeCallbacks(longPressAction);
                    gestureAxis = (Math.abs(y - touchDownY) > Math.abs(x - touchDownX)) ? 2 : 1;
                }
                if (!dragging) return true;

                if (gestureMode == 6) {
                    if (listener != null) listener.cursorA(snapTick(tickAt(x)));
                } else if (gestureMode == 5) {
                    if (previewPitch >= 0 && listener != null) listener.tocaAltura(previewPitch, false);
                    previewPitch = -1;
                    scrollY -= (y - lastY);
                    clampScroll();
                    invalidate();
                } else if (gestureMode == 1) {
                    scrollX -= (x - lastX);
                    scrollY -= (y - lastY);
                    clampScroll();
                    invalidate();
                } else if (gestureMode == 2 && selected != null) {
                    // The move is measured from the touch-down point and the saved start tick,
                    // then snapped, so rounding never builds up across events; pitch follows the
                    // vertical offset in whole rows.
                    long despl = (long) ((x - touchDownX) / pxPerTick);
                    selected.tick = Math.max(0, snapTick(dragStartTick + despl));
                    movePitchTo(y);
                    cachedSections = null;
                    invalidate();
                } else if ((gestureMode == 3 || gestureMode == 4) && selected != null && gestureAxis == 2) {
                    movePitchTo(y);
                    invalidate();
                } else if (gestureMode == 4 && selected != null) {
                    // For the right edge, the new end is snapped and the length kept to at least
                    // half a grid step. For example, with grid 120 and a note at 480 of length
                    // 240, dragging 50 ticks right gives end round(770/120)*120 = 720. The length
                    // stays 240 until the end passes 780.
                    long fin = snapTick(dragStartTick + dragStartDuration + (long) ((x - touchDownX) / pxPerTick));
                    selected.duracion = Math.max(Math.max(1, gridStep / 2), fin - selected.tick);
                    cachedSections = null;
                    invalidate();
                } else if (gestureMode == 3 && selected != null) {
                    // For the left edge, the end stays fixed at the saved start plus length. The
                    // start can come no closer to it than half a grid step and cannot go below 0.
                    long inicio = snapTick(dragStartTick + (long) ((x - touchDownX) / pxPerTick));
                    long finOrig = dragStartTick + dragStartDuration;
                    inicio = Math.min(inicio, finOrig - Math.max(1, gridStep / 2));
                    selected.tick = Math.max(0, inicio);
                    selected.duracion = Math.max(1, finOrig - selected.tick);
                    cachedSections = null;
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            }

            // A second finger stops any preview sound and aborts a note drag, restoring the saved
            // tick, length and pitch before clearing the gesture.
            case MotionEvent.ACTION_POINTER_DOWN: {
                handler.removeCallbacks(longPressAction);
                if (previewPitch >= 0) {
                    if (listener != null) listener.tocaAltura(previewPitch, false);
                    previewPitch = -1;
                    invalidate();
                }
                if (gestureMode == 2 || gestureMode == 3 || gestureMode == 4) {
                    if (selected != null) {
                        selected.tick = dragStartTick;
                        selected.duracion = dragStartDuration;
                        selected.altura = dragStartPitch;
                        cachedSections = null;
                        if (listener != null) listener.tocaAltura(selected.altura, false);
                        invalidate();
                    }
                }
                dragging = false;
                gestureMode = 0;
                return true;
            }

            // Cancel stops sounds and ends the gesture, keeping any drag result and reporting it
            // through endGesture.
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacks(longPressAction);
                if (previewPitch >= 0) {
                    if (listener != null) listener.tocaAltura(previewPitch, false);
                    previewPitch = -1;
                    invalidate();
                }
                if ((gestureMode == 2 || gestureMode == 3 || gestureMode == 4) && selected != null && listener != null)
                    listener.tocaAltura(selected.altura, false);
                endGesture();
                return true;
            }

            // On lift, a tap on empty grid adds a note in add mode or clears the selection, and a
            // finished note drag reports cambio. A tap on a note only selects it.
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacks(longPressAction);
                if (previewPitch >= 0) {
                    if (listener != null) listener.tocaAltura(previewPitch, false);
                    previewPitch = -1;
                    invalidate();
                }
                if ((gestureMode == 2 || gestureMode == 3 || gestureMode == 4) && selected != null && listener != null)
                    listener.tocaAltura(selected.altura, false);
                if (!dragging) {
                    if (gestureMode == 1 && x > keyWidth && y > rulerHeight) {
                        if (addMode)
                            addNoteAt(x, y);
                        else if (selected != null)
                            deselecciona();
                    }
                } else if ((gestureMode == 2 || gestureMode == 3 || gestureMode == 4) && listener != null)
                    listener.cambio();
                gestureMode = 0;
                return true;
            }
        }
        return true;
    }

    /**
     * Reports cambio only when a note move or resize had passed the touch slop, then clears the
     * mode.
     */
    private void endGesture() {
        if (dragging && (gestureMode == 2 || gestureMode == 3 || gestureMode == 4) && listener != null)
            listener.cambio();
        gestureMode = 0;
    }

    private void saveDragState() {
        if (selected == null) return;
        dragStartTick = selected.tick;
        dragStartDuration = selected.duracion;
        dragStartPitch = selected.altura;
    }

    /**
     * Adds a note at the touched row with velocity 100, its tick rounded down to the grid; for
     * example, tick 230 with grid 120 gives 120. The channel copies the first existing note, or
     * the configured default when there are none. Piano notes last one grid step. Drum hits last
     * half a step or resolution/8, whichever is larger: 60 at resolution 480 and grid 120.
     */
    private void addNoteAt(float x, float y) {
        int fila = rowAt(y);
        if (fila < 0 || fila >= rowPitches.length) return;
        long t0 = tickAt(x);
        long tick = snap ? (t0 / gridStep) * gridStep : t0;
        int chanel = notes.isEmpty() ? defaultChannel : notes.get(0).canal;
        long duracion = drumMode ? Math.max(gridStep / 2, resolution / 8) : gridStep;

        Nota n = new Nota(tick, duracion, rowPitches[fila], 100, chanel);
        // The section is looked up before the note is added. The cache is cleared afterwards so
        // the new note is grouped on the next rebuild.
        n.seccion = sectionIndexOf(tick);
        notes.add(n);

        selected = n;
        cachedSections = null;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The new pitch sounds for 180 ms; the stop uses the pitch captured now, so it still
        // matches if the note is dragged meanwhile.
        if (listener != null) {
            listener.tocaAltura(n.altura, true);
            final int altura = n.altura;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.tocaAltura(altura, false);
                }
            }, 180);
        }
        if (listener != null) {
            listener.seleccion(n);
            listener.cambio();
        }
        invalidate();
    }

    /**
     * The row is the drag-start row plus the whole rows moved, clamped to the grid. Rows run from
     * high to low pitch, so moving down lowers it: 40 dp down with 17 dp rows is 2 rows, two
     * semitones lower in piano mode. The sound switches only when the pitch actually changes.
     */
    private void movePitchTo(float y) {
        if (selected == null || rowPitches == null || rowPitches.length == 0) return;
        int fila = rowIndexOf(dragStartPitch) + Math.round((y - touchDownY) / rowHeight);
        fila = Math.max(0, Math.min(rowPitches.length - 1, fila));
        if (rowPitches[fila] != selected.altura && listener != null) {
            listener.tocaAltura(selected.altura, false);
            listener.tocaAltura(rowPitches[fila], true);
        }
        selected.altura = rowPitches[fila];
    }

    /**
     * Piano rows cover 21 to 108, widened to include every note pitch, one row per semitone with
     * the highest at the top; that is 88 rows by default.
     */
    private void rebuildRows() {
        if (!drumMode) {
            int maxPitch = 108, minPitch = 21;
            for (Nota n : notes) {
                maxPitch = Math.max(maxPitch, n.altura);
                minPitch = Math.min(minPitch, n.altura);
            }
            rowPitches = new int[maxPitch - minPitch + 1];
            rowLabels = new String[rowPitches.length];
            for (int i = 0; i < rowPitches.length; i++) {
                rowPitches[i] = maxPitch - i;
                rowLabels[i] = pitchLabel(rowPitches[i]);
            }
            // The current row height is kept if it lies within this mode's table; it starts at 0,
            // so the first call replaces it. Otherwise the height of the remembered zoom step is
            // used, with the index clamped to the table length.
            zoomRowIndex = Math.min(zoomRowIndex, noteRowHeights.length - 1);
            if (!rowsFit(noteRowHeights)) rowHeight = noteRowHeights[zoomRowIndex] * density;
            return;
        }

        // Drum rows are a fixed piece list, or the one from ponPiezas, deduplicated in order. Any
        // note pitch not already listed follows, labelled with its note name.
        int[] piezas = {49, 57, 52, 51, 56, 46, 42, 48, 47, 45, 38, 91, 35, 36};
        String[] nombres = {"Crash 2", "Crash", "Splash", "Ride", "Cowbell", "Hi-hat open",
                "Hi-hat closed", "Tom hi", "Tom mid", "Tom low", "Snare", "Rimshot", "Kick", "Kick 2"};
        if (customPitches != null) {
            piezas = customPitches;
            nombres = customNames;
        }
        List<Integer> alturas = new ArrayList<>();
        List<String> elementos = new ArrayList<>();
        for (int i = 0; i < piezas.length; i++)
            if (!alturas.contains(piezas[i])) {
                alturas.add(piezas[i]);
                elementos.add(nombres[i]);
            }
        for (Nota n : notes)
            if (!alturas.contains(n.altura)) {
                alturas.add(n.altura);
                elementos.add(pitchLabel(n.altura));
            }
        rowPitches = new int[alturas.size()];
        rowLabels = new String[alturas.size()];
        for (int i = 0; i < alturas.size(); i++) {
            rowPitches[i] = alturas.get(i);
            rowLabels[i] = elementos.get(i);
        }
        zoomRowIndex = Math.min(zoomRowIndex, drumRowHeights.length - 1);
        if (!rowsFit(drumRowHeights)) rowHeight = drumRowHeights[zoomRowIndex] * density;
    }

    /**
     * Half-pixel tolerance so a height computed as table entry times density is still accepted.
     */
    private boolean rowsFit(float[] sizes) {
        return rowHeight >= sizes[0] * density - 0.5f && rowHeight <= sizes[sizes.length - 1] * density + 0.5f;
    }

    /**
     * Finds a note on the touched row whose span covers the tick. The span gets a 4 dp lead before
     * the start and reaches at least 8 dp past it (for drums, the drawn block width). When several
     * match, the last in the list wins, which is also the one drawn on top.
     */
    private Nota noteAt(float x, float y) {
        int fila = rowAt(y);
        if (fila < 0 || fila >= rowPitches.length) return null;
        long tick = tickAt(x);
        float ancho = drumMode ? Math.max(8 * density, rowHeight * 0.7f) : 8 * density;
        long toleranciaTicks = (long) (ancho / pxPerTick);
        Nota mejor = null;
        for (Nota n : notes) {
            if (n.altura != rowPitches[fila]) continue;
            long topeHit = n.tick + Math.max(drumMode ? 0 : n.duracion, toleranciaTicks);
            long margen = (long) (4 * density / pxPerTick);
            if (tick >= n.tick - margen && tick <= topeHit)
                mejor = n;
        }
        return mejor;
    }

    /**
     * Linear search; -1 when the pitch has no row, which callers treat as not drawable or not
     * hittable.
     */
    private int rowIndexOf(int pitch) {
        for (int i = 0; i < rowPitches.length; i++)
            if (rowPitches[i] == pitch) return i;
        return -1;
    }

    /**
     * Floor makes positions above the first row negative rather than 0, so callers' range checks
     * reject them.
     */
    private int rowAt(float y) {
        return (int) Math.floor((y - rulerHeight + scrollY) / rowHeight);
    }

    private float yOfRow(int row) {
        return rulerHeight + row * rowHeight - scrollY;
    }

    /**
     * Inverse of xOfTick, truncated and clamped so positions left of tick 0 map to 0.
     */
    private long tickAt(float x) {
        return Math.max(0, (long) ((x - keyWidth + scrollX) / pxPerTick));
    }

    private float xOfTick(long tick) {
        return keyWidth + tick * pxPerTick - scrollX;
    }

    /**
     * Rounds to the nearest grid line, unlike the rounding down in addNoteAt; with grid 120, 170
     * becomes 120 and 185 becomes 240.
     */
    private long snapTick(long t) {
        return snap ? Math.max(0, Math.round((double) t / gridStep) * gridStep) : Math.max(0, t);
    }

    /**
     * With resolution as ticks per quarter note, a bar of 6/8 at 480 is 480*4*6/8 = 1440 ticks.
     */
    private long barTicks() {
        return (long) resolution * 4 * timeNumerator / timeDenominator;
    }

    /**
     * A beat is one denominator note; for example, 240 ticks in 6/8 at 480.
     */
    private long beatTicks() {
        return (long) resolution * 4 / timeDenominator;
    }

    /**
     * Vertical scroll stops when the last row reaches the bottom, or at 0 when all rows fit;
     * horizontal scroll stops only at 0.
     */
    private void clampScroll() {
        float contentH = rowPitches.length * rowHeight;
        scrollY = Math.max(0, Math.min(scrollY, Math.max(0, contentH - (getHeight() - rulerHeight))));
        scrollX = Math.max(0, scrollX);
    }

    /**
     * For example, 61 gives semitone 1, a black key, and 60 gives 0, a white one.
     */
    private static boolean isBlackKey(int pitch) {
        int semitone = pitch % 12;
        return semitone == 1 || semitone == 3 || semitone == 6 || semitone == 8 || semitone == 10;
    }

    /**
     * Groups notes by Nota.seccion, and as a side effect gives unassigned notes their
     * markerIndexOf. It computes each group's note span and marker, sorts by start, and merges a
     * group into the previous one when the previous marker reaches its start. For example, group 0
     * ending at 960 with marker 1000 gets marcador 1060, so group 1 starting at 1000 merges into
     * it. The result stays cached until cleared.
     */
    public List<Seccion> rehaceSecciones() {
        if (cachedSections != null) return cachedSections;
        Map<Integer, Seccion> base = new TreeMap<>();
        for (Nota n : notes) {
            if (n.seccion < 0) n.seccion = markerIndexOf(n.tick);
            Seccion s = base.get(n.seccion);
            if (s == null) {
                s = new Seccion();
                s.inicio = Long.MAX_VALUE;
                s.fin = -1;
                // An index past the last marker means notes after every marker, which get no
                // marker tick.
                s.marcadorOriginal = n.seccion < markerTicks.length ? markerTicks[n.seccion] : -1;
                s.indices.add(n.seccion);
                base.put(n.seccion, s);
            }
            s.inicio = Math.min(s.inicio, n.tick);
            s.fin = Math.max(s.fin, n.tick + Math.max(1, n.duracion));
        }
        List<Seccion> lista = new ArrayList<>(base.values());
        for (Seccion s : lista)
            s.marcador = Math.max(s.fin + HOLGURA_MARCADOR, s.marcadorOriginal);
        Collections.sort(lista, new Comparator<Seccion>() {
            @Override
            public int compare(Seccion a, Seccion b) {
                return Long.compare(a.inicio, b.inicio);
            }
        });
        // After a merge the same position is compared again with its new neighbour, so chains of
        // overlapping groups collapse into one.
        int i = 0;
        while (i + 1 < lista.size()) {
            Seccion a = lista.get(i), b = lista.get(i + 1);
            if (a.marcador >= b.inicio) {
                a.fin = Math.max(a.fin, b.fin);
                a.marcadorOriginal = Math.max(a.marcadorOriginal, b.marcadorOriginal);
                a.marcador = Math.max(a.fin + HOLGURA_MARCADOR, a.marcadorOriginal);
                a.indices.addAll(b.indices);
                lista.remove(i + 1);
            } else
                i++;
        }
        cachedSections = lista;
        return lista;
    }

    /**
     * Stores the markers sorted and gives each unassigned note the index of the first marker at or
     * after its tick; notes already assigned keep their index.
     */
    public void ponMarcadores(List<Long> marcas) {
        markerTicks = new long[marcas.size()];
        for (int i = 0; i < marcas.size(); i++) markerTicks[i] = marcas.get(i);
        Arrays.sort(markerTicks);
        for (Nota n : notes)
            if (n.seccion < 0) n.seccion = markerIndexOf(n.tick);
        cachedSections = null;
    }

    /**
     * With markers 960 and 1920, ticks 500 and 960 give 0, 1000 gives 1, and 2000 gives 2, one
     * past the last marker.
     */
    private int markerIndexOf(long tick) {
        for (int i = 0; i < markerTicks.length; i++)
            if (tick <= markerTicks[i]) return i;
        return markerTicks.length;
    }

    /**
     * Uses the first merged section, in start order, whose marcador is at or after the tick and
     * returns its first index; past all sections it falls back to the marker index.
     */
    private int sectionIndexOf(long tick) {
        for (Seccion s : rehaceSecciones())
            if (tick <= s.marcador) return s.indices.get(0);
        return markerIndexOf(tick);
    }

    /**
     * The name comes from the chosen table plus an octave number where MIDI 60 is octave 4; 60
     * gives C4 with the first table.
     */
    private String pitchLabel(int pitch) {
        return noteNameTables[Math.max(0, Math.min(noteNameTables.length - 1, notationIndex))][pitch % 12] + (pitch / 12 - 1);
    }
}
