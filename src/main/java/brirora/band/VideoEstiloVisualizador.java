/*
 * Renders each frame of a video layout: a ring of 72 spectrum bars around a dark disc that shows
 * elapsed and total time, placed beside (landscape) or above (portrait) a centred grid of track
 * tiles. The constructor fixes all geometry and precomputes a Hann window and logarithmic band
 * edges. On every frame, updateBands pulls 2048 samples from datos, windows them, runs an in-place
 * FFT and updates band levels that persist between frames. pintaMusica then draws the background,
 * title, ring, tiles and progress bar. pintaTarjeta keeps the ring moving while the clock fades
 * out and the app icon and closing texts fade in.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Disposicion "Visualizador": el disco con el espectro de 72 barras queda a la
 * izquierda (en vertical, centrado arriba) y el panel de pistas en una cuadricula
 * simetrica a la derecha (en vertical, centrada abajo). Icono en cada pista y
 * tiempo enorme sobre fondo de particulas.
 */
public class VideoEstiloVisualizador extends VideoLienzo {

    /**
     * FFT length; it must stay a power of two because fft halves it down to size 2. At the assumed
     * 48 kHz rate each bin spans 48000/2048 = 23.4375 Hz.
     */
    private static final int FFT_SIZE = 2048;
    /**
     * Each band drives two mirrored bars in the ring, bar j and bar 71-j.
     */
    private static final int NUM_BANDS = 36; // 72 barras simetricas
    /**
     * Used only to turn band edge frequencies into bin indices; it is not read from the audio.
     */
    private static final double SAMPLE_RATE = 48000.0;

    /**
     * Scratch buffers reused on every frame: datos.muestras refills fftReal, then fft overwrites
     * both arrays in place.
     */
    private final float[] hannWindow = new float[FFT_SIZE];
    private final float[] fftReal = new float[FFT_SIZE];
    private final float[] fftImaginary = new float[FFT_SIZE];
    /**
     * Band b covers bins from bandLowBin[b] up to but not including bandLowBin[b+1], so 36 bands
     * need 37 edges.
     */
    private final int[] bandLowBin = new int[NUM_BANDS + 1];
    /**
     * Smoothed level in 0..1 per band, carried from frame to frame; the ring reads it, and so does
     * the average of the six lowest bands.
     */
    private final float[] bandLevels = new float[NUM_BANDS];
    /**
     * Decaying activity level per track, indexed like datos.pistas; it has at least one slot.
     */
    private final float[] trackLevels;

    private final float centerX;
    private final float centerY;
    private final float radius;
    private final int columns;
    private final float areaWidth;
    private final float marginLeft;
    private final float topY;
    private final float cellSize;
    private final String bpmText;

    private final RectF bounds = new RectF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoEstiloVisualizador(Context ctx, VideoDatos datos, int ancho, int alto) {
        super(ctx, datos, ancho, alto);

        // The floor of 1 keeps the column math from dividing by zero with no tracks; drawTracks
        // returns early in that case.
        int numTracks = Math.max(1, datos.pistas.size());
        if (vertical) {
            centerX = ancho / 2f;
            centerY = alto * 0.38f;
            radius = unit * 22;
            // Portrait grid: up to 4 tracks share one row, 5 to 8 use 4 columns, more use 5; for
            // example 6 tracks give 4 columns and 2 rows.
            columns = numTracks <= 4 ? numTracks : (numTracks <= 8 ? 4 : 5);
            areaWidth = ancho - unit * 12;
            marginLeft = unit * 6;
            topY = alto * 0.62f;
        } else {
            centerX = ancho * 0.29f;
            centerY = alto * 0.5f;
            radius = unit * 22;
            // Landscape grid: for example 7 tracks give 4 columns, so 2 rows with 3 tiles in the
            // last row.
            columns = numTracks <= 3 ? numTracks : (numTracks <= 6 ? 3 : (numTracks <= 12 ? 4 : 5));
            areaWidth = ancho * 0.42f;
            marginLeft = ancho * 0.53f;
            // Estimates the grid height as rows times 1.25 cells, the same row ratio drawTracks
            // uses. It then centres the grid vertically, 6 units lower, but never starts it above
            // 22 units from the top.
            int rows = (numTracks + columns - 1) / columns;
            float cellW = areaWidth / columns;
            float cell = Math.min(cellW, unit * 22);
            float blockHeight = rows * cell * 1.25f;
            topY = Math.max(unit * 22, alto / 2f - blockHeight / 2f + unit * 6);
        }
        // The cell side is the column width, capped at 21 units in portrait and 22 in landscape.
        cellSize = Math.min(areaWidth / columns, vertical ? unit * 21 : unit * 22);

        trackLevels = new float[numTracks];
        for (int i = 0; i < FFT_SIZE; i++) {
            // Hann window: 0 at both ends and near 1 in the middle, which narrows spectral leakage
            // so a tone stays within few bins.
            hannWindow[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1)));
        }
        double minFreq = 50;
        double maxFreq = 14000;
        for (int band = 0; band <= NUM_BANDS; band++) {
            // Edges are spaced evenly on a log scale from 50 Hz to 14 kHz, about 1.17 times per
            // band. Edge 0 lands on bin round(50/23.4375) = 2 and edge 36 on bin 597.
            double frequency = minFreq * Math.pow(maxFreq / minFreq, band / (double) NUM_BANDS);
            int bin = (int) Math.round(frequency / (SAMPLE_RATE / FFT_SIZE));
            bandLowBin[band] = Math.max(1, bin);
        }
        // Low edges round to the same bin (edge 1 is about 58.5 Hz, bin 2 again), so each edge is
        // pushed one past the one before and every band keeps at least one bin.
        for (int band = 1; band <= NUM_BANDS; band++) {
            if (bandLowBin[band] <= bandLowBin[band - 1]) {
                bandLowBin[band] = bandLowBin[band - 1] + 1;
            }
        }
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        bpmText = datos.bpm + " BPM";
    }

    /**
     * Fills the buffer with samples for the given time, windows it, transforms it and updates
     * bandLevels; each frame calls it before drawing the ring.
     */
    private void updateBands(double elapsed) {
        datos.muestras(elapsed, fftReal);
        for (int i = 0; i < FFT_SIZE; i++) {
            fftReal[i] *= hannWindow[i];
            // The imaginary part has to be cleared because fft left the previous frame's values
            // there.
            fftImaginary[i] = 0f;
        }
        fft(fftReal, fftImaginary);
        for (int band = 0; band < NUM_BANDS; band++) {
            float magnitude = 0f;
            // The band takes its largest bin magnitude, not the sum; bins at or above 1024
            // (Nyquist) are skipped.
            for (int bin = bandLowBin[band]; bin < bandLowBin[band + 1] && bin < FFT_SIZE / 2; bin++) {
                float m = (float) Math.sqrt(fftReal[bin] * fftReal[bin] + fftImaginary[bin] * fftImaginary[bin]);
                if (m > magnitude) magnitude = m;
            }
            // Dividing by FFT_SIZE/4 = 512 maps a full-scale sine through a Hann window to about 0
            // dB; the 1e-9 floor keeps log10 finite on silence.
            float db = (float) (20.0 * Math.log10(Math.max(1e-9, magnitude / (FFT_SIZE / 4f))));
            // Adds a tilt of up to about 5.8 dB for higher bands, then maps -54..-4 dB onto 0..1;
            // for example band 0 at -29 dB gives (-29 + 54) / 50 = 0.5.
            float normalized = (db + band * 6f / NUM_BANDS + 54f) / 50f;
            normalized = Math.max(0f, Math.min(1f, normalized));
            float previous = bandLevels[band];
            // Fast rise, slow fall: moving from 0.2 toward 1.0 gives 0.76 in one frame, while
            // moving from 0.8 toward 0 gives 0.75, so a bar drops at most 0.05 per frame.
            bandLevels[band] = normalized > previous
                    ? previous + (normalized - previous) * 0.7f
                    : Math.max(normalized, previous - 0.05f);
        }
    }

    /**
     * Iterative radix-2 FFT that works in place on both arrays; the length must be a power of two.
     * It first puts entries in bit-reversed index order, then merges butterflies of size 2, 4 and
     * so on up to the full length.
     */
    private static void fft(float[] real, float[] imaginary) {
        int count = real.length;
        // j holds the bit reversal of i and is advanced by adding 1 from the top bit down: clear
        // set bits until a zero bit is found, then set that bit. Swapping only when i < j
        // exchanges each pair once.
        for (int i = 1, j = 0; i < count; i++) {
            int bit = count >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                float tmp = real[i]; real[i] = real[j]; real[j] = tmp;
                tmp = imaginary[i]; imaginary[i] = imaginary[j]; imaginary[j] = tmp;
            }
        }
        for (int size = 2; size <= count; size <<= 1) {
            // The negative angle makes this the forward transform; the twiddle starts at 1 and is
            // rotated by this step through multiplication instead of calling cos and sin for each
            // k.
            double angle = -2 * Math.PI / size;
            float wRealStep = (float) Math.cos(angle);
            float wImagStep = (float) Math.sin(angle);
            int half = size >> 1;
            for (int start = 0; start < count; start += size) {
                float wReal = 1f, wImag = 0f;
                for (int k = 0; k < half; k++) {
                    int a = start + k, b = a + half;
                    float tReal = wReal * real[b] - wImag * imaginary[b];
                    float tImag = wReal * imaginary[b] + wImag * real[b];
                    real[b] = real[a] - tReal; imaginary[b] = imaginary[a] - tImag;
                    real[a] += tReal; imaginary[a] += tImag;
                    float nextReal = wReal * wRealStep - wImag * wImagStep;
                    wImag = wReal * wImagStep + wImag * wRealStep;
                    wReal = nextReal;
                }
            }
        }
    }

    /**
     * Linear interpolation per RGB channel with t clamped to 0..1; the result is always opaque and
     * ignores the inputs' alpha.
     */
    private static int blendColor(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        return Color.rgb(
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    private void drawCenter(Canvas canvas, double elapsed, float averageLevel) {
        drawCenterPanel(canvas, elapsed, averageLevel, 1f);
    }

    /**
     * Draws a glow whose size and strength follow the low-band average, a dark disc and the 72
     * bars. Unless panelAlpha is 0 or less, it then draws the large time with the total duration
     * below it.
     */
    private void drawCenterPanel(Canvas canvas, double timeText, float averageLevel, float panelAlpha) {
        // With averageLevel 0 the ring is 1.05 radii, and at 1 it is 1.3; the gradient fades to
        // transparent at 1.6 times that.
        float ring = radius * (1.05f + 0.25f * averageLevel);
        relleno.setShader(new RadialGradient(centerX, centerY, ring * 1.6f,
                new int[]{conAlfa(acento, 0.35f + 0.4f * averageLevel), conAlfa(acento, 0f)},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, ring * 1.6f, relleno);
        // Clears the shader so later fills on the shared paint use plain colours.
        relleno.setShader(null);
        relleno.setColor(0xFF0A1414);
        canvas.drawCircle(centerX, centerY, radius * 0.94f, relleno);

        int segments = 72;
        // Stroke is 55% of the arc length per bar, at least 3 px, which leaves small gaps between
        // bars.
        linePaint.setStrokeWidth(Math.max(3f, (float) (2 * Math.PI * radius / segments) * 0.55f));
        for (int j = 0; j < segments; j++) {
            // Mirrors the bands: j 0..35 use bands 0..35 and j 36..71 use 35..0, so the lowest
            // band sits on both sides of the top and the highest on both sides of the bottom.
            int band = j < segments / 2 ? j : segments - 1 - j;
            float level = bandLevels[band];
            // Bars start at the top (-π/2, since y grows downward) and go clockwise, each centred
            // in its 5° slot.
            double angle = -Math.PI / 2 + (2 * Math.PI * (j + 0.5)) / segments;
            // Bar length runs from 1.2 units at silence to 18.2 units at full level.
            float length = unit * (1.2f + 17 * level);
            linePaint.setColor(blendColor(acento, Color.WHITE, level * 0.6f));
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            canvas.drawLine(centerX + cos * radius, centerY + sin * radius,
                    centerX + cos * (radius + length), centerY + sin * (radius + length), linePaint);
        }
        // The bars keep drawing on the closing card even after the text has faded out.
        if (panelAlpha <= 0f) return;

        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTypeface(fuenteNegrita);
        texto.setTextSize(unit * 9f);
        texto.setColor(conAlfa(0xFFFFFFFF, panelAlpha));
        canvas.drawText(minutos(timeText), centerX, centerY + unit * 2.5f, texto);
        texto.setTypeface(fuenteMedia);
        texto.setTextSize(unit * 3.2f);
        texto.setColor(conAlfa(0x80FFFFFF, panelAlpha));
        canvas.drawText(minutos(duracionMusica), centerX, centerY + unit * 8.5f, texto);
    }

    /**
     * Places tiles row by row in a grid of columns and centres a short last row. Each tile's glow,
     * border opacity and icon size follow a decaying activity level; elapsedMs is in milliseconds,
     * as datos.actividad receives it.
     */
    private void drawTracks(Canvas canvas, double elapsedMs) {
        int numTracks = datos.pistas.size();
        if (numTracks == 0) return;
        float columnWidth = areaWidth / columns;
        float rowHeight = cellSize * 1.25f;
        int rows = (numTracks + columns - 1) / columns;
        for (int i = 0; i < numTracks; i++) {
            VideoDatos.PistaVideo track = datos.pistas.get(i);
            int row = i / columns;
            int column = i % columns;
            // For example, 7 tracks in 4 columns leave 3 in the last row, so startX moves right by
            // half a column to centre them.
            int itemsInRow = (row == rows - 1) ? numTracks - row * columns : columns;
            float startX = marginLeft + (areaWidth - itemsInRow * columnWidth) / 2f;
            float x = startX + column * columnWidth + columnWidth / 2f;
            float y = topY + row * rowHeight + cellSize / 2f;

            float actividad = datos.actividad(track, elapsedMs);
            // Jumps straight up to new activity but falls by at most 0.06 per frame.
            trackLevels[i] = actividad > trackLevels[i] ? actividad : Math.max(actividad, trackLevels[i] - 0.06f);
            float level = trackLevels[i];
            float alphaFactor = track.muda ? 0.3f : 1f;
            float half = cellSize * 0.42f;

            bounds.set(x - half, y - half, x + half, y + half);
            // Near-zero levels skip the glow, so no gradient is created for them.
            if (level > 0.02f) {
                relleno.setShader(new RadialGradient(x, y, half * 1.7f,
                        new int[]{conAlfa(track.color, 0.55f * level * alphaFactor), conAlfa(track.color, 0f)},
                        null, Shader.TileMode.CLAMP));
                canvas.drawCircle(x, y, half * 1.7f, relleno);
                relleno.setShader(null);
            }
            relleno.setShader(null);
            relleno.setColor(0x1AFFFFFF);
            canvas.drawRoundRect(bounds, 2.5f * unit, 2.5f * unit, relleno);
            linePaint.setStrokeWidth(Math.max(2f, unit * 0.3f));
            linePaint.setStyle(Paint.Style.STROKE);
            // Inactive tiles get a faint white border; its opacity never goes below 35% so idle
            // tiles stay outlined.
            linePaint.setColor(conAlfa(level > 0.02f ? track.color : 0x33FFFFFF, alphaFactor * Math.max(0.35f, level)));
            canvas.drawRoundRect(bounds, 2.5f * unit, 2.5f * unit, linePaint);
            // Puts the shared linePaint back to fill style before the ring and progress bar reuse
            // it.
            linePaint.setStyle(Paint.Style.FILL);

            int iconSize = (int) (half * 1.45f);
            Bitmap icon = icono(track.iconoInstrumento, iconSize);
            if (icon != null) {
                // scaledSize is half the side length; the icon grows by up to 12% with activity.
                float scaledSize = iconSize * (1f + 0.12f * level) / 2f;
                pincelBitmap.setAlpha((int) (255 * alphaFactor));
                canvas.drawBitmap(icon, null,
                        new RectF(x - scaledSize, y - scaledSize, x + scaledSize, y + scaledSize), pincelBitmap);
                pincelBitmap.setAlpha(255);
            }

            texto.setTextAlign(Paint.Align.CENTER);
            texto.setTypeface(fuenteMedia);
            texto.setTextSize(Math.min(unit * 2.6f, cellSize * 0.13f));
            texto.setColor(conAlfa(0xFFFFFFFF, 0.8f * alphaFactor));
            // The name is cut with an ellipsis to 95% of the column width and drawn below the
            // tile.
            canvas.drawText(cabe(track.nombre, texto, columnWidth * 0.95f), x, y + half + unit * 3.6f, texto);
        }
    }

    private void drawProgressBar(Canvas canvas, double elapsed) {
        float x0 = unit * 6;
        float y0 = alto - unit * (vertical ? 13 : 10);
        float x1 = ancho - x0;
        // Share of the music played, capped at 1; the 0.001 s floor avoids dividing by zero for
        // empty audio.
        float progress = (float) Math.min(1, elapsed / Math.max(0.001, duracionMusica));
        linePaint.setStrokeWidth(unit * 0.7f);
        linePaint.setColor(0x26FFFFFF);
        canvas.drawLine(x0, y0, x1, y0, linePaint);
        linePaint.setColor(acento);
        canvas.drawLine(x0, y0, x0 + (x1 - x0) * progress, y0, linePaint);
        relleno.setShader(null);
        relleno.setColor(0xFFFFFFFF);
        canvas.drawCircle(x0 + (x1 - x0) * progress, y0, unit * 1.1f, relleno);
    }

    private void drawTitle(Canvas canvas) {
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTypeface(fuenteNegrita);
        texto.setTextSize(unit * 7f);
        texto.setColor(0xFFFFFFFF);
        // The title is centred over the track grid in landscape and across the full width in
        // portrait.
        float cx = vertical ? ancho / 2f : marginLeft + areaWidth / 2f;
        float y = alto * (vertical ? 0.1f : 0.14f);
        float maxWidth = vertical ? ancho - unit * 10 : areaWidth;
        canvas.drawText(cabe(datos.titulo, texto, maxWidth), cx, y, texto);
        texto.setTypeface(fuenteMedia);
        texto.setTextSize(unit * 3.4f);
        texto.setColor(0x99FFFFFF);
        canvas.drawText(bpmText, cx, y + unit * 5.5f, texto);
    }

    @Override protected void pintaMusica(Canvas canvas, double elapsed) {
        pintaFondo(canvas);
        updateBands(elapsed);
        float averageLevel = 0f;
        // The mean of the six lowest bands makes the ring's glow pulse.
        for (int i = 0; i < 6; i++) averageLevel += bandLevels[i];
        averageLevel /= 6f;

        drawTitle(canvas);
        drawCenter(canvas, elapsed, averageLevel);
        // Seconds are turned into milliseconds for the track activity lookup.
        drawTracks(canvas, elapsed * 1000.0);
        drawProgressBar(canvas, elapsed);
    }

    /**
     * Closing card: the spectrum keeps being sampled at times past the end of the music. The clock
     * fades out (1 - fade) while the app icon, growing from 85% to 100%, and the card texts fade
     * in.
     */
    @Override protected void pintaTarjeta(Canvas canvas, double tc) {
        pintaFondo(canvas);
        updateBands(duracionMusica + tc);
        float averageLevel = 0f;
        for (int i = 0; i < 6; i++) averageLevel += bandLevels[i];
        averageLevel /= 6f;
        float fade = fundido(tc);

        drawTitle(canvas);
        drawCenterPanel(canvas, duracionMusica, averageLevel, 1f - fade);
        pintaIconoEnCirculo(canvas, centerX, centerY, radius * 0.8f * (0.85f + 0.15f * fade), fade);
        if (vertical) {
            // Card texts take the grid's place: below the disc in portrait, on the right half in
            // landscape.
            pintaTextosTarjeta(canvas, ancho / 2f, topY + unit * 6, fade);
        } else {
            pintaTextosTarjeta(canvas, marginLeft + areaWidth / 2f, alto / 2f - unit * 4, fade);
        }
    }
}
