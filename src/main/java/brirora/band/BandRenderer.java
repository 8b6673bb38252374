/*
 * Paints a wide horizontal band image on an Android Canvas in a fixed 2073 by 284 logical space,
 * scaled to whatever bitmap size is requested. A BandLayout supplies the geometry: edge and band
 * rows, the curved outlines at the left end, the bracket columns and the light position. A
 * BandTheme supplies colours and switches, and themeFor pairs each of the two static layouts with
 * a theme factory. renderBitmap calls the draw helpers in a fixed back-to-front order, and each
 * helper it calls returns with the shared Paint in FILL style and no shader. Particles and card
 * haze come from seeded Random instances, so the same layout and theme give the same picture each
 * time.
 */
package brirora.band;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

/**
 * Declared abstract and used only through its static methods and nested classes; every coordinate
 * below is in logical units, not pixels.
 */
abstract class BandRenderer {

    /**
     * renderBitmap scales the canvas by the real size divided by these two values, so every
     * coordinate in this class, including the hard-coded ones, is in these units.
     */
    private static final float LOGICAL_RENDER_WIDTH = 2073f;
    private static final float LOGICAL_RENDER_HEIGHT = 284f;

    /**
     * Column positions in steps of 82.92, which drawBars, drawBlockRow and drawSlantedTiles
     * multiply out to get x centres; for example, 3.5 gives 290.22 and 21.5 gives 1782.78.
     */
    private static final float[] columnOffsets = {
        3.5f,
        5.5f,
        7.5f,
        9.5f,
        15.5f,
        17.5f,
        19.5f,
        21.5f
    };

    /**
     * Columns that get a different shape: two knobs in drawBars, a taller block in drawBlockRow
     * and a taller tile in drawSlantedTiles. 12.5 and 24.5 map to x 1036.5 and 2031.54.
     */
    private static final float[] halfColumnOffsets = {
        12.5f,
        24.5f
    };

    /**
     * Positions for both six-colour card palettes; LinearGradient needs colour and position arrays
     * of equal length, so each palette must keep six entries.
     */
    private static final float[] gradientStops = {0.00f, 0.22f, 0.42f, 0.62f, 0.84f, 1.00f};

    /**
     * Card palette used by drawCard when the theme's warmPalette is false.
     */
    private static final int[] defaultGradientColors = new int[]{
            -1038,
            -858414,
            -1779250,
            -1056028,
            -3160390,
            -1515568
    };

    /**
     * Card palette used by drawCard when the theme's warmPalette is true.
     */
    private static final int[] alternateGradientColors = new int[]{
            -264732,
            -923441,
            -1516354,
            -857904,
            -2306643,
            -1186872
    };

    /**
     * Shared, mutable layouts filled in by the static block. themeFor compares against
     * defaultLayout by reference, so only this exact object gets the default theme, and changing a
     * field here affects every later render.
     */
    static final BandLayout alternateLayout = new BandLayout();
    static final BandLayout defaultLayout = new BandLayout();

    static {
        // alternateLayout has ten-point curves and curveMode 1, which draws a round button at the
        // light position.
        BandLayout middleLayout = alternateLayout;
        middleLayout.kind = 0;
        middleLayout.topEdge = 18f;
        middleLayout.bandTop = 23.5f;
        middleLayout.bandBottom = 265.5f;
        middleLayout.lowerEdge = 271f;
        // leftX and rightX bound the side bracket; rightX also limits the body's particle layer
        // and starts the left edge fade.
        middleLayout.leftX = 70f;
        middleLayout.rightX = 84f;
        // VistaCuerdas: la sombra conica de la cuerda llega hasta la cejuela (offset) y la sombra
        // sobre el diapason empieza tras ella (spacing), en la referencia de 2073.
        middleLayout.offset = middleLayout.leftX;
        middleLayout.spacing = middleLayout.rightX;
        // topCurve starts at topEdge (18) at x 68 and rises toward y 4 at the left edge, with
        // points ordered by falling x as sampleCurve expects.
        middleLayout.topCurve = new float[][]{
            {68f, 18f},
            {60f, 18f},
            {50f, 17f},
            {40f, 16f},
            {30f, 15f},
            {20f, 13f},
            {12f, 10f},
            {6f, 7f},
            {2f, 5f},
            {0f, 4f}
        };
        // lowerCurve starts at lowerEdge (271) and bends down to the full height of 284 at x 0.
        middleLayout.lowerCurve = new float[][]{
            {68f, 271f},
            {60f, 271f},
            {50f, 271f},
            {40f, 272f},
            {30f, 273f},
            {20f, 276f},
            {12f, 278f},
            {6f, 281f},
            {2f, 283.5f},
            {0f, 284f}
        };
        // Value 1 selects drawCircleButton in drawBody; any other value selects drawTeardrop.
        middleLayout.curveMode = 1;
        // Centre and radius of the round button, which sits left of leftX inside the curved end.
        middleLayout.lightX = 34.5f;
        middleLayout.lightY = 144f;
        middleLayout.lightRadius = 7.5f;
        // Knob radius as a fraction of band height: 0.041 × (265.5 - 23.5) ≈ 9.92 units for this
        // layout.
        middleLayout.grainScale = 0.041f;
        // Fractions of band height for the two knobs at each halfColumnOffsets column: 23.5 + 0.34
        // × 242 ≈ 105.8 and 23.5 + 0.67 × 242 ≈ 185.6.
        middleLayout.lowerRatio = 0.340f;
        middleLayout.upperRatio = 0.670f;

        // defaultLayout has nine-point curves and curveMode 0, which draws the teardrop at the
        // light position.
        BandLayout secondLayout = defaultLayout;
        secondLayout.kind = 1;
        secondLayout.topEdge = 18f;
        secondLayout.bandTop = 24f;
        secondLayout.bandBottom = 262f;
        secondLayout.lowerEdge = 269f;
        secondLayout.leftX = 69f;
        secondLayout.rightX = 84f;
        // VistaCuerdas: la sombra conica de la cuerda llega hasta la cejuela (offset) y la sombra
        // sobre el diapason empieza tras ella (spacing), en la referencia de 2073.
        secondLayout.offset = secondLayout.leftX;
        secondLayout.spacing = secondLayout.rightX;
        secondLayout.topCurve = new float[][]{
            {68f, 18f},
            {52f, 18f},
            {44f, 17f},
            {36f, 16f},
            {28f, 14f},
            {20f, 12f},
            {12f, 8f},
            {6f, 3f},
            {0f, 0f}
        };
        // This curve dips to 281 and then rises back to 276 at x 0, so the lower outline bulges
        // before the left edge.
        secondLayout.lowerCurve = new float[][]{
            {68f, 269f},
            {52f, 269f},
            {44f, 271f},
            {36f, 275f},
            {28f, 279f},
            {20f, 281f},
            {12f, 280f},
            {6f, 278f},
            {0f, 276f}
        };
        secondLayout.curveMode = 0;
        secondLayout.lightX = 33f;
        secondLayout.lightY = 146f;
        // The teardrop is sized by this radius: its top is lightRadius above lightY, at y 129.
        secondLayout.lightRadius = 17f;
        secondLayout.grainScale = 0.041f;
        // Wider knob spread than alternateLayout: 24 + 0.236 × 238 ≈ 80.2 and 24 + 0.793 × 238 ≈
        // 212.7.
        secondLayout.lowerRatio = 0.236f;
        secondLayout.upperRatio = 0.793f;
    }

    /**
     * Chooses by reference identity: defaultLayout gets createDefault, and any other layout,
     * including alternateLayout, gets createAlternate. A new theme is built on each call, so
     * callers may change the result without affecting later renders.
     */
    static BandTheme themeFor(BandLayout layout) {
        return layout == defaultLayout ? BandTheme.createDefault() : BandTheme.createAlternate();
    }

    /**
     * Renders at exactly the logical size, so the canvas scale in renderBitmap is 1 and one unit
     * equals one pixel.
     */
    static Bitmap renderForLayout(BandLayout layout, boolean mirrored, boolean includeComplexShading) {
        return renderBitmap(
            (int) LOGICAL_RENDER_WIDTH,
            (int) LOGICAL_RENDER_HEIGHT,
            layout,
            themeFor(layout),
            mirrored,
            includeComplexShading
        );
    }

    /**
     * Draws back to front, with later steps painting over earlier ones, so reordering them changes
     * the image. The canvas is scaled separately on each axis to fit width and height, and
     * Bitmap.createBitmap throws for a zero or negative size.
     */
    static Bitmap renderBitmap(int width, int height, BandLayout layout, BandTheme theme, boolean mirrored, boolean includeComplexShading) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / LOGICAL_RENDER_WIDTH, height / LOGICAL_RENDER_HEIGHT);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawEdgeBands(canvas, paint, layout, theme);
        drawBottomBand(canvas, paint, layout, theme);
        canvas.save();
        // Clipping the first particle pass to the band rows keeps glows and sparks placed beyond
        // it off the edge strips; save and restore drop the clip again.
        canvas.clipRect(0f, layout.bandTop, LOGICAL_RENDER_WIDTH, layout.bandBottom);
        // A new Random with the theme seed makes this pass repeat exactly and match the second
        // pass drawn inside the body.
        drawParticles(canvas, paint, layout, theme, new Random(seedFor(theme)));
        canvas.restore();
        // drawHighlight fills the band with backgroundColor after the particles, so how much of
        // them stays visible depends on that colour's alpha.
        drawHighlight(canvas, paint, layout, theme);
        
        // renderMode 1 gives blocks and 2 gives slanted tiles; any other value gives knobs. Grid
        // lines follow in every case.
        if (includeComplexShading) {

            switch (theme.renderMode) {
                case 1:
                    drawBlockRow(canvas, paint, layout, theme);
                    break;
                case 2:
                    drawSlantedTiles(canvas, paint, layout, theme);
                    break;
                default:
                    drawBars(canvas, paint, layout, theme);
                    break;
            }

            drawGridLines(canvas, paint, layout, theme);
        }

        // Stripes are drawn only for a non-zero accentColor. Neither factory sets that field, so
        // the shown themes skip this step.
        if (theme.accentColor != 0) {
            drawEdgeStripes(canvas, paint, layout, theme);
        }

        // The body and bracket come late so they cover the band shading at the left end.
        drawBody(canvas, paint, layout, theme);
        // Edge fades come last so they darken everything already drawn in their spans.
        drawEdgeFades(canvas, paint, layout);

        if (mirrored) {
            // Flip horizontally around the bitmap centre
            Bitmap mirroredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas mirroredCanvas = new Canvas(mirroredBitmap);
            mirroredCanvas.scale(-1f, 1f, width / 2f, height / 2f);
            mirroredCanvas.drawBitmap(bitmap, 0f, 0f, null);
            // The unmirrored bitmap is recycled here, so only the returned mirrored copy is usable
            // afterwards.
            bitmap.recycle();
            return mirroredBitmap;
        }
        return bitmap;
    }

    /**
     * Builds a closed outline from topCurve and the reversed lowerCurve and fills it with one
     * solid colour. It then fills an inset copy with a vertical gradient and replays the particles
     * inside that copy. Finally it adds the glow strips, an optional outline, the light shape and
     * the bracket.
     */
    private static void drawBody(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        float[][] upperCurve = layout.topCurve;
        float[][] lowerCurve = layout.lowerCurve;

        // The insets equal the edge strip thicknesses: 23.5 - 18 = 5.5 and 271 - 265.5 = 5.5 for
        // alternateLayout, and 6 and 7 for defaultLayout.
        float topEdgeThickness = layout.bandTop - layout.topEdge;
        float bottomEdgeThickness = layout.lowerEdge - layout.bandBottom;

        paint.setStyle(Paint.Style.FILL);
        
        // Reversing lowerCurve makes the path run from x 68 to 0 along the top and back from 0 to
        // 68 along the bottom, giving one loop that does not cross itself.
        float[][] reversedLower = new float[lowerCurve.length][];
        
        for (int i = 0; i < lowerCurve.length; i++) {
            reversedLower[i] = lowerCurve[lowerCurve.length - 1 - i];
        }

        Path outerPolygonPath = new Path();
        
        addSmoothCurve(outerPolygonPath, upperCurve, true);
        addSmoothCurve(outerPolygonPath, reversedLower, false);
        
        outerPolygonPath.close();
        
        // The underlay uses the middle entry of lineColors (index 2 of 5 in the alternate theme)
        // or fallbackColor; the inset fill covers it everywhere except the rim between the two
        // paths.
        paint.setColor(theme.lineColors != null ? theme.lineColors[theme.lineColors.length / 2] : theme.fallbackColor);
        canvas.drawPath(outerPolygonPath, paint);
        
        float[][] upperInsetCurve = offsetCurve(upperCurve, topEdgeThickness);
        // A negative offset moves the bottom curve up, so the inset path stays inside the outer
        // one.
        float[][] lowerInsetCurve = offsetCurve(reversedLower, -bottomEdgeThickness);
        
        Path contentClip = new Path();
        
        addSmoothCurve(contentClip, upperInsetCurve, true);
        addSmoothCurve(contentClip, lowerInsetCurve, false);
        
        contentClip.close();

        if (theme.lineColors != null) {
        
            // lineColors and lineStops go into one LinearGradient, so they must have the same
            // length.
            applyShader(paint, new LinearGradient(
                0f,
                layout.topEdge,
                0f,
                layout.lowerEdge,
                theme.lineColors, theme.lineStops, Shader.TileMode.CLAMP
            ));
            
        } else {
            paint.setColor(theme.fallbackColor);
        }
        
        canvas.drawPath(contentClip, paint);
        paint.setShader(null);

        canvas.save();
        canvas.clipPath(contentClip);
        // Below full opacity, the particles go through an offscreen layer composited at layerAlpha
        // × 255 (0.4 gives 102). The layer ends at rightX, which lies past the body's largest x of
        // 68.
        if (theme.layerAlpha < 1f) {
            canvas.saveLayerAlpha(0f, 0f, layout.rightX, LOGICAL_RENDER_HEIGHT, (int) (theme.layerAlpha * 255));
            // Using the same seed as the first pass makes the body show the same particle pattern
            // as the band, not a new one.
            drawParticles(canvas, paint, layout, theme, new Random(seedFor(theme)));
            canvas.restore();
        } else {
            drawParticles(canvas, paint, layout, theme, new Random(seedFor(theme)));
        }
        canvas.restore();

        // The fallback lists take the edge glow colours, with the bottom three in reverse order.
        int[] upperPassColors = theme.bodyColors;
        if (upperPassColors == null) {
            upperPassColors = new int[]{theme.topGlowColor1, theme.topGlowColor2, theme.topGlowColor3};
        }

        int[] lowerPassColors = theme.bodyAltColors;
        if (lowerPassColors == null) {
            lowerPassColors = new int[]{theme.bottomGlowColor3, theme.bottomGlowColor2, theme.bottomGlowColor1};
        }

        // Each strip spans from a curve to the same curve shifted by the edge thickness. The stop
        // lists put the middle colour at 15% for the top strip and at 60% for the bottom strip.
        drawGradientStrip(canvas, paint, upperCurve, topEdgeThickness, true, upperPassColors, new float[]{0.00f, 0.15f, 1.00f});
        drawGradientStrip(canvas, paint, lowerCurve, -bottomEdgeThickness, false, lowerPassColors, new float[]{0.00f, 0.60f, 1.00f});

        // An outlineColor of 0 turns the outline off; createAlternate sets 0, so only the default
        // theme strokes the inner top curve.
        if (theme.outlineColor != 0) {
            Path outline = new Path();
            addSmoothCurve(outline, offsetCurve(upperCurve, topEdgeThickness), true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f);
            paint.setColor(theme.outlineColor);
            canvas.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        if (layout.curveMode == 1) {
            drawCircleButton(canvas, paint, layout.lightX, layout.lightY, layout.lightRadius);
        } else {
            drawTeardrop(canvas, paint, layout.lightX, layout.lightY, layout.lightRadius);
        }

        // The bracket is drawn after the body and strips, so it covers what they painted between
        // leftX and rightX.
        drawSideBracket(canvas, paint, layout, theme);
    }

    /**
     * Adds a smoothed polyline: each interior point is a quadratic control point, and each segment
     * ends at the midpoint to the following point. The path therefore passes through the first and
     * last points but only near the middle ones. For (68,18),(60,18),(50,17), the first quadTo
     * uses control (60,18) and ends at (55,17.5). start picks moveTo to open a path or lineTo to
     * join the current one; an empty array throws.
     */
    private static void addSmoothCurve(Path path, float[][] points, boolean start) {
        float[] first = points[0];
        if (start) {
            path.moveTo(first[0], first[1]);
        } else {
            path.lineTo(first[0], first[1]);
        }

        for (int index = 1; index < points.length - 1; index++) {
            float[] control = points[index];
            float[] end = points[index + 1];
            path.quadTo(control[0], control[1], (control[0] + end[0]) / 2f, (control[1] + end[1]) / 2f);
        }

        path.lineTo(points[points.length - 1][0], points[points.length - 1][1]);
    }

    /**
     * Fills the strip between outerCurve and a shifted copy of it with a gradient that follows the
     * curve. The strip is clipped, then painted in 72 vertical slices, each with its own vertical
     * gradient anchored at the curve's local y. topToBottom true puts colors[0] on outerCurve;
     * false puts it on the shifted curve.
     */
    private static void drawGradientStrip(
            Canvas canvas,
            Paint paint,
            float[][] outerCurve,
            float offset,
            boolean topToBottom,
            int[] colors,
            float[] stops
    ) {
        Path clip = new Path();
        addSmoothCurve(clip, outerCurve, true);
        float[][] reversed = new float[outerCurve.length][];
        for (int index = 0; index < outerCurve.length; index++) {
            reversed[index] = outerCurve[outerCurve.length - 1 - index];
        }
        addSmoothCurve(clip, offsetCurve(reversed, offset), false);
        clip.close();

        canvas.save();
        canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL);
        // Slices are 1.2 wide on a 1-unit step and padded by 2 above and below, so neighbours
        // overlap and no hairline gaps appear; the clip trims the excess. The range -1..70 covers
        // the curves' x span of 0..68.
        for (float x = -1f; x <= 70f; x += 1f) {
            float outerY = sampleCurve(outerCurve, x);
            float innerY = outerY + offset;
            float top = topToBottom ? outerY : innerY;
            float bottom = topToBottom ? innerY : outerY;
            applyShader(paint, new LinearGradient(0f, top, 0f, bottom, colors, stops, Shader.TileMode.CLAMP));
            canvas.drawRect(x, Math.min(top, bottom) - 2f, x + 1.2f, Math.max(top, bottom) + 2f, paint);
        }
        paint.setShader(null);
        canvas.restore();
    }

    /**
     * Paints the top and bottom edge strips to the right edge. They start 8 units left of the
     * first topCurve point, which is x 60 for both layouts, so the body drawn later covers their
     * left ends.
     */
    private static void drawEdgeBands(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        paint.setStyle(Paint.Style.FILL);
        float sideShadingStart = layout.topCurve[0][0] - 8f;

        applyShader(paint, new LinearGradient(0f, layout.topEdge, 0f, layout.bandTop,
            new int[]{theme.topGlowColor1, theme.topGlowColor2, theme.topGlowColor3}, new float[]{0.00f, 0.40f, 1.00f}, Shader.TileMode.CLAMP));
        canvas.drawRect(sideShadingStart, layout.topEdge, LOGICAL_RENDER_WIDTH, layout.bandTop, paint);

        applyShader(paint, new LinearGradient(0f, layout.bandBottom, 0f, layout.lowerEdge,
            new int[]{theme.bottomGlowColor1, theme.bottomGlowColor2, theme.bottomGlowColor3}, new float[]{0.00f, 0.40f, 1.00f}, Shader.TileMode.CLAMP));
        canvas.drawRect(sideShadingStart, layout.bandBottom, LOGICAL_RENDER_WIDTH, layout.lowerEdge, paint);
        
        paint.setShader(null);
    }

    /**
     * Fills the band rows with the main vertical gradient, then draws a 1-unit line just below
     * bandTop. A null gradientColors falls back to colorStop1..6, and a null gradientStops falls
     * back to a fixed six-stop list. LinearGradient throws if the two lengths differ, so set both
     * arrays or neither.
     */
    private static void drawBottomBand(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        paint.setStyle(Paint.Style.FILL);
        
        int[] colors = theme.gradientColors == null
            ? new int[]{theme.colorStop1, theme.colorStop2, theme.colorStop3, theme.colorStop4, theme.colorStop5, theme.colorStop6}
            : theme.gradientColors;
        float[] stops = theme.gradientStops == null
            ? new float[]{0.00f, 0.06f, 0.40f, 0.88f, 0.96f, 1.00f}
            : theme.gradientStops;

        applyShader(paint, new LinearGradient(0f, layout.bandTop, 0f, layout.bandBottom, colors, stops, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, layout.bandTop, LOGICAL_RENDER_WIDTH, layout.bandBottom, paint);
        paint.setShader(null);

        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(theme.edgeLineColor);
        canvas.drawLine(0f, layout.bandTop + 1f, LOGICAL_RENDER_WIDTH, layout.bandTop + 1f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the bracket between leftX and rightX. It consists of a shadow fading right over 11
     * units from rightX, a 2.5-unit strip left of leftX, a rounded gradient body 1 unit taller
     * than the edges at each end, a top line and a right-hand line. It ends with one tick per
     * position from getScaledPercentages.
     */
    private static void drawSideBracket(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        float left = layout.leftX;
        float right = layout.rightX;
        float thin = 2.5f;
        paint.setStyle(Paint.Style.FILL);
        applyShader(paint, new LinearGradient(right, 0f, right + 11f, 0f,
            new int[]{0x8C000000, 0x33000000, 0x00000000}, new float[]{0.00f, 0.45f, 1.00f}, Shader.TileMode.CLAMP));
        canvas.drawRect(right, layout.bandTop, right + 11f, layout.bandBottom, paint);
        paint.setShader(null);

        paint.setColor(-1724769784);
        canvas.drawRect(left - thin, layout.topEdge, left, layout.lowerEdge, paint);
        applyShader(paint, new LinearGradient(left, 0f, right, 0f,
                new int[]{theme.bracketColorB, theme.bracketColorA, theme.bracketColorA, theme.bracketColorC},
                new float[]{0.00f, 0.18f, 0.70f, 1.00f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(left, layout.topEdge - 1f, right, layout.lowerEdge + 1f), 3f, 3f, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f);
        paint.setColor(theme.bracketLineColor);
        canvas.drawLine(left + 1f, layout.topEdge, right - 1f, layout.topEdge, paint);
        paint.setStrokeWidth(2f);
        paint.setColor(0x4D000000);
        canvas.drawLine(right - 1f, layout.topEdge, right - 1f, layout.lowerEdge, paint);
        paint.setStyle(Paint.Style.FILL);

        float[] tickCenters = getScaledPercentages(layout);
        for (int index = 0; index < tickCenters.length; index++) {
            float y = tickCenters[index];
            // The tick half-height is VistaCuerdas.grosorRelativo scaled by 284, halved and padded
            // by 2.6; a value of 0.01 would give 0.01 × 284 / 2 + 2.6 = 4.02.
            float half = VistaCuerdas.grosorRelativo(layout.kind, index) * LOGICAL_RENDER_HEIGHT / 2f + 2.6f;
            paint.setColor(theme.tickFillColor);
            // Each tick has three stacked parts: a 2.4-unit fill above, a gradient centre 2 × half
            // tall, and a 1.4-unit line below. The same index goes to grosorRelativo, so it must
            // accept every index of the damePorcentajes array for that kind.
            canvas.drawRect(left, y - half - 2.4f, right, y - half, paint);
            applyShader(paint, new LinearGradient(0f, y - half, 0f, y + half,
                new int[]{theme.tickAccentColorA, theme.tickAccentColorB, theme.tickAccentColorA}, new float[]{0.00f, 0.50f, 1.00f}, Shader.TileMode.CLAMP));
            canvas.drawRect(left, y - half, right, y + half, paint);
            paint.setShader(null);
            paint.setColor(theme.tickBottomColor);
            canvas.drawRect(left, y + half, right, y + half + 1.4f, paint);
        }
    }

    /**
     * Multiplies the values from VistaCuerdas.damePorcentajes by 284, so they are fractions of the
     * full image height rather than of the band; 0.5 maps to y 142.
     */
    private static float[] getScaledPercentages(BandLayout layout) {
        float[] base = VistaCuerdas.damePorcentajes(layout.kind);
        float[] scaled = new float[base.length];
        for (int index = 0; index < base.length; index++) {
            scaled[index] = base[index] * LOGICAL_RENDER_HEIGHT;
        }
        return scaled;
    }

    /**
     * Builds a new array with each y moved by yOffset and each x kept, so the layout's own curve
     * arrays are never changed.
     */
    private static float[][] offsetCurve(float[][] curve, float yOffset) {
        float[][] offset = new float[curve.length][2];
        for (int index = 0; index < curve.length; index++) {
            offset[index][0] = curve[index][0];
            offset[index][1] = curve[index][1] + yOffset;
        }
        return offset;
    }

    /**
     * theme.seed picks the particle recipe: glows, then grass, then sparks for seeds 2 and 3. Each
     * step draws numbers from the shared random in turn, so changing any count or the order
     * changes every particle after it.
     */
    private static void drawParticles(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme, Random random) {
        int grassDensity = 14;
        float grassHeightScale = 0.60f;

        switch (theme.seed) {
            // Seed 2, used by createAlternate, gives 16 glows, grass alpha scaled by 1.25, and 420
            // sparks up to 3 + 10 units long.
            case 2:
                grassDensity = 16;
                grassHeightScale = 1.25f;
                drawGlows(canvas, paint, layout, theme, random, 16);
                drawGrass(canvas, paint, layout, theme, random, grassHeightScale);
                drawSparks(canvas, paint, layout, theme, random, 420, 10f);
                break;
            // Seed 3 gives 12 glows, grass alpha scaled by 1.75, and 520 sparks up to 18 units
            // long.
            case 3:
                grassDensity = 12;
                grassHeightScale = 1.75f;
                drawGlows(canvas, paint, layout, theme, random, grassDensity);
                drawGrass(canvas, paint, layout, theme, random, grassHeightScale);
                drawSparks(canvas, paint, layout, theme, random, 520, 15f);
                break;
            // Seed 4 gives 9 glows and faint grass (alpha × 0.30), with no sparks.
            case 4:
                grassDensity = 9;
                grassHeightScale = 0.30f;
                drawGlows(canvas, paint, layout, theme, random, grassDensity);
                drawGrass(canvas, paint, layout, theme, random, grassHeightScale);
                break;
            // Any other seed, including createDefault's 0, gives 14 glows and grass alpha × 0.60,
            // with no sparks.
            default:
                drawGlows(canvas, paint, layout, theme, random, grassDensity);
                drawGrass(canvas, paint, layout, theme, random, grassHeightScale);
                break;
        }

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws count soft ellipses. Each is a circle of radius 140..460 squashed vertically by
     * scaling y by squash / radius. cy stays in the middle 80% of the span from getStartX to
     * getEndX, which is 10..279 for alternateLayout, so cy falls in about 36.9..252.1.
     */
    private static void drawGlows(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme, Random random, int count) {
        float range = getEndX(layout) - getStartX(layout);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            float cx = random.nextFloat() * LOGICAL_RENDER_WIDTH;
            float cy = getStartX(layout) + (0.10f + random.nextFloat() * 0.80f) * range;
            float radius = 140f + random.nextFloat() * 320f;
            float squash = (0.18f + random.nextFloat() * 0.45f) * range;
            int color = random.nextBoolean() ? theme.dustColorA : theme.dustColorB;
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(1f, squash / radius);
            // color & 0x00FFFFFF keeps the RGB and clears the alpha, so each glow fades to
            // transparent instead of to black.
            applyShader(paint, new RadialGradient(0f, 0f, radius, new int[]{color, color & 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(0f, 0f, radius, paint);
            paint.setShader(null);
            canvas.restore();
        }
    }

    /**
     * Steps a position from getStartX to getEndX in random amounts. At each step it draws either a
     * tuft of 3..8 strokes spaced 0.8..2.3 apart or one stroke, then leaves a gap of 2.2..8.7
     * after a tuft or 1.2..4.4 after a single stroke. The position becomes drawWaveStroke's
     * anchorX, the baseline that waveY adds to. bladesUsed counts groups, not strokes, and stops
     * at 460.
     */
    private static void drawGrass(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme, Random random, float heightScale) {
        float height = layout.bandBottom - layout.bandTop;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float x = getStartX(layout);
        int bladesUsed = 0;
        while (x < getEndX(layout) && bladesUsed < 460) {
            boolean tuft = random.nextFloat() < 0.55f;
            int bladesInTuft = tuft ? 3 + random.nextInt(6) : 1;
            for (int i = 0; i < bladesInTuft && x < getEndX(layout); i++) {
                drawWaveStroke(canvas, paint, theme, random, x, height, heightScale, tuft);
                x += 0.8f + random.nextFloat() * 1.5f;
            }
            x += tuft ? 2.2f + random.nextFloat() * 6.5f : 1.2f + random.nextFloat() * 3.2f;
            bladesUsed++;
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws one wavy line as 120-unit straight segments whose y comes from waveY. The colour is
     * glowColorA with 22% chance, else glowColorB with 18% of the rest (about 14% overall), else
     * tileColorLight. Each end is cut short with 30% chance: the start to within 0..1243.8, or the
     * end to within 829.2..2073.
     */
    private static void drawWaveStroke(Canvas canvas, Paint paint, BandTheme theme, Random random, float anchorX, float height, float heightScale, boolean tuft) {
        // Tufted strokes get a random slope of up to ±3% of band height over the full width,
        // single strokes up to ±7%; for a 242-unit band that is ±7.26 or ±16.94.
        float shift = (random.nextFloat() - 0.5f) * height * (tuft ? 0.06f : 0.14f);
        float primaryAmp = 0.8f + random.nextFloat() * 2.2f;
        float secondaryAmp = 0.3f + random.nextFloat() * 0.9f;
        float primaryWave = 600f + random.nextFloat() * 1600f;
        float secondaryWave = 90f + random.nextFloat() * 220f;
        float primaryPhase = random.nextFloat() * 6.283f;
        float secondaryPhase = random.nextFloat() * 6.283f;
        // Multiplying two uniform values skews thickness toward its 0.45 minimum; the maximum is
        // 1.95.
        float thickness = (0.45f + random.nextFloat() * random.nextFloat() * 1.5f);
        int color;
        if (random.nextFloat() < 0.22f) {
            color = theme.glowColorA;
        } else if (random.nextFloat() < 0.18f) {
            color = theme.glowColorB;
        } else {
            color = theme.tileColorLight;
        }
        // color >>> 24 takes the alpha byte without sign extension; with heightScale 1.25, an
        // alpha of 200 becomes min(255, 250) = 250.
        int alpha = (int) Math.min(255f, (color >>> 24) * heightScale);
        float drawStartX = -30f;
        float drawEndX = LOGICAL_RENDER_WIDTH + 30f;
        if (random.nextFloat() < 0.30f) {
            drawStartX = random.nextFloat() * LOGICAL_RENDER_WIDTH * 0.60f;
        }
        if (random.nextFloat() < 0.30f) {
            drawEndX = LOGICAL_RENDER_WIDTH - random.nextFloat() * LOGICAL_RENDER_WIDTH * 0.60f;
        }
        float previousX = drawStartX;
        float previousY = waveY(previousX, anchorX, shift, primaryAmp, secondaryAmp, primaryWave, secondaryWave, primaryPhase, secondaryPhase);
        // The first segment ends 120 past drawStartX; if the trimmed end is within 120 of the
        // start, the line draws nothing.
        for (float waveX = drawStartX + 120f; waveX <= drawEndX; waveX += 120f) {
            float waveY = waveY(waveX, anchorX, shift, primaryAmp, secondaryAmp, primaryWave, secondaryWave, primaryPhase, secondaryPhase);
            // taper varies from 0.5 to 1.6 along the line. It widens the stroke and scales alpha
            // by 0.825..1.65, then clamps the result to 0..255. setColor resets alpha from the
            // colour, so setAlpha has to follow it.
            float taper = 0.5f + 1.1f * (float) Math.abs(Math.sin(waveX / 340f + primaryPhase));
            paint.setColor(color);
            paint.setAlpha((int) Math.max(0f, Math.min(255f, alpha * (0.45f + 0.75f * taper))));
            paint.setStrokeWidth(taper * thickness);
            canvas.drawLine(previousX, previousY, waveX, waveY, paint);
            previousX = waveX;
            previousY = waveY;
        }
    }

    /**
     * Returns the stroke's y at position x: the anchor, plus a linear drift that is 0 at x 0 and
     * shift at x 2073, plus two sine waves. Because angle is x × 2π, the waves have periods of
     * primaryWave and secondaryWave units; with primaryWave 1000, one primary cycle spans x
     * 0..1000.
     */
    private static float waveY(float x, float anchorX, float shift, float primaryAmp, float secondaryAmp, float primaryWave, float secondaryWave, float primaryPhase, float secondaryPhase) {
        double angle = x * (2.0 * Math.PI);
        return anchorX
            + shift * (x / LOGICAL_RENDER_WIDTH)
            + primaryAmp * (float) Math.sin(angle / primaryWave + primaryPhase)
            + secondaryAmp * (float) Math.sin(angle / secondaryWave + secondaryPhase);
    }

    /**
     * Draws count short, nearly horizontal strokes across the full width and the
     * getStartX..getEndX rows. Each length is 3 plus up to maxLength, skewed short by a product of
     * two uniform values, and the far end drifts up or down by at most 10% of the length.
     */
    private static void drawSparks(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme, Random random, int count, float maxLength) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(theme.sparkColor);
        for (int i = 0; i < count; i++) {
            float x = random.nextFloat() * LOGICAL_RENDER_WIDTH;
            float y = getStartX(layout) + random.nextFloat() * (getEndX(layout) - getStartX(layout));
            float length = 3f + random.nextFloat() * random.nextFloat() * maxLength;
            float drift = (random.nextFloat() - 0.5f) * length * 0.2f;
            paint.setStrokeWidth(0.7f + random.nextFloat() * 1.1f);
            canvas.drawLine(x, y, x + length, y + drift, paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The result serves as a y value: drawGlows and drawSparks place particles from 8 units above
     * topEdge, and drawGrass starts its anchors there.
     */
    private static float getStartX(BandLayout layout) {
        return layout.topEdge - 8f;
    }

    /**
     * Returns 8 units below lowerEdge, for example 271 + 8 = 279 for alternateLayout.
     */
    private static float getEndX(BandLayout layout) {
        return layout.lowerEdge + 8f;
    }

    /**
     * Draws one knob: a partial arc from -40° sweeping 140° clockwise across the right side and
     * bottom, a disc with a radial gradient centred up and left of the middle, a rim stroke, and a
     * small highlight oval at upper left.
     */
    private static void drawKnob(Canvas canvas, Paint paint, float cx, float cy, float radius, BandTheme theme) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(theme.knobStrokeColor);
        canvas.drawArc(new RectF(cx - radius - 0.8f, cy - radius - 0.8f, cx + radius + 0.8f, cy + radius + 0.8f), -40f, 140f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        applyShader(paint, new RadialGradient(cx - radius * 0.25f, cy - radius * 0.3f, radius * 1.1f,
            new int[]{theme.knobColorInner, theme.knobColorCenter, theme.knobColorOuter}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(theme.knobRimColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.knobHighlightColor);
        canvas.drawOval(new RectF(cx - radius * 0.55f, cy - radius * 0.6f, cx - radius * 0.05f, cy - radius * 0.3f), paint);
    }

    /**
     * Knob radius is band height × grainScale. Each columnOffsets column gets one knob at
     * mid-band, and each halfColumnOffsets column gets two, at lowerRatio and upperRatio. For
     * alternateLayout, column 3.5 puts a knob at (290.22, 144.5).
     */
    private static void drawBars(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        float height = layout.bandBottom - layout.bandTop;
        float radius = height * layout.grainScale;
        for (float column : columnOffsets) {
            drawKnob(canvas, paint, column * 82.92f, layout.bandTop + 0.5f * height, radius, theme);
        }
        for (float column : halfColumnOffsets) {
            float x = column * 82.92f;
            drawKnob(canvas, paint, x, layout.bandTop + layout.lowerRatio * height, radius, theme);
            drawKnob(canvas, paint, x, layout.bandTop + layout.upperRatio * height, radius, theme);
        }
    }

    /**
     * Draws the round button used for curveMode 1: a shifted half-alpha black shadow, a disc lit
     * from upper left, a rim, and an X whose arms reach 0.55 × radius. Each arm of the X has a
     * thin semi-transparent white stroke 0.6 right and 1.2 below it.
     */
    private static void drawCircleButton(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        canvas.drawCircle(cx + 1f, cy + 1.6f, radius + 0.6f, paint);
        applyShader(paint, new RadialGradient(cx - radius * 0.35f, cy - radius * 0.4f, radius * 1.5f,
            new int[]{0xFFFFFFFF, -3552048, -8552315, -11908016},
            new float[]{0f, 0.35f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.9f);
        paint.setColor(0x99000000);
        canvas.drawCircle(cx, cy, radius, paint);
        float arm = radius * 0.55f;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1.8f);
        paint.setColor(-652074202);
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, paint);
        paint.setStrokeWidth(0.7f);
        paint.setColor(0x99FFFFFF);
        canvas.drawLine(cx - arm + 0.6f, cy - arm + 1.2f, cx + arm + 0.6f, cy + arm + 1.2f, paint);
        canvas.drawLine(cx - arm + 0.6f, cy + arm + 1.2f, cx + arm + 0.6f, cy - arm + 1.2f, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws one block per column, centred on the band's middle row and 41.46 wide. columnOffsets
     * blocks are 62% of band height and halfColumnOffsets blocks 74%; for alternateLayout, 0.62 ×
     * 242 ≈ 150.
     */
    private static void drawBlockRow(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        float blockHeight = layout.bandBottom - layout.bandTop;
        float blockWidth = 41.46f;
        for (float column : columnOffsets) {
            drawRoundedBlock(canvas, paint, column * 82.92f, layout.bandTop + 0.5f * blockHeight, blockWidth, blockHeight * 0.62f, theme);
        }
        for (float column : halfColumnOffsets) {
            drawRoundedBlock(canvas, paint, column * 82.92f, layout.bandTop + 0.5f * blockHeight, blockWidth, blockHeight * 0.74f, theme);
        }
    }

    /**
     * The truncated centre x becomes the card's random key, so each block keeps the same haze from
     * render to render.
     */
    private static void drawRoundedBlock(Canvas canvas, Paint paint, float centerX, float centerY, float width, float height, BandTheme theme) {
        RectF rect = new RectF(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
        Path path = new Path();
        path.addRoundRect(rect, 2.5f, 2.5f, Path.Direction.CW);
        drawCard(canvas, paint, path, rect, (long) centerX, theme.warmPalette);
    }

    /**
     * Tile corners use fixed y values, not the layout rows. columnOffsets tiles span 93..185 on
     * the left side and 73..204 on the right; halfColumnOffsets tiles span 84..191 and 62..213.
     */
    private static void drawSlantedTiles(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        for (float column : columnOffsets) {
            drawSlantedTile(canvas, paint, column * 82.92f, 93f, 185f, 73f, 204f, theme);
        }
        for (float column : halfColumnOffsets) {
            drawSlantedTile(canvas, paint, column * 82.92f, 84f, 191f, 62f, 213f, theme);
        }
    }

    /**
     * Builds a 36-unit-wide quadrilateral with vertical sides. For both callers the right side is
     * taller than the left, so a bounds rectangle based on the right side's y range encloses the
     * tile; it also sets the direction of drawCard's gradient.
     */
    private static void drawSlantedTile(Canvas canvas, Paint paint, float centerX, float leftTop, float leftBottom, float rightTop, float rightBottom, BandTheme theme) {
        float halfWidth = 18f;
        float left = centerX - halfWidth;
        float right = centerX + halfWidth;
        Path path = new Path();
        path.moveTo(left, leftTop);
        path.lineTo(right, rightTop);
        path.lineTo(right, rightBottom);
        path.lineTo(left, leftBottom);
        path.close();
        drawCard(canvas, paint, path, new RectF(left, rightTop, right, rightBottom), (long) centerX, theme.warmPalette);
    }

    /**
     * Draws 23 vertical dividers at x = i × 82.92 for i from 2 to 24 (165.84 to 1990.08). Each
     * divider is five strokes from x-2 to x+5 with stepped widths and colours. With accent stripes
     * on, lines stop 2.7 inside the band so they do not cross the stripes; otherwise they run 1
     * unit past each band edge.
     */
    private static void drawGridLines(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        float inset = theme.accentColor != 0 ? 2.7f : -1f;
        float yTop = layout.bandTop + inset;
        float yBottom = layout.bandBottom - inset;
        float colGap = 82.92f;
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 2; i < 25; i++) {
            float x = i * colGap;
            paint.setStrokeWidth(3f);
            paint.setColor(0x40000000);
            canvas.drawLine(x + 5f, yTop, x + 5f, yBottom, paint);
            paint.setStrokeWidth(6f);
            paint.setColor(-9802640);
            canvas.drawLine(x + 0.5f, yTop, x + 0.5f, yBottom, paint);
            paint.setStrokeWidth(4f);
            paint.setColor(-4604734);
            canvas.drawLine(x, yTop, x, yBottom, paint);
            paint.setStrokeWidth(1.5f);
            paint.setColor(-723722);
            canvas.drawLine(x - 1f, yTop, x - 1f, yBottom, paint);
            paint.setStrokeWidth(1f);
            paint.setColor(-13096151);
            canvas.drawLine(x - 2f, yTop, x - 2f, yBottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the teardrop used for curveMode 0. Three cubic curves run from (1, cy) at the left
     * edge up to the top of a circle of radius around (cx, cy), round its right side, and back to
     * (1, cy). The path is filled as a shadow shifted by (1.5, 2), then opaque black, then with a
     * radial gradient. It is then stroked with a linear gradient, and two highlight ovals go on
     * top.
     */
    private static void drawTeardrop(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        Path path = new Path();
        path.moveTo(1f, cy);
        path.cubicTo(5f, cy - 13f, cx - radius * 0.6f, cy - radius, cx, cy - radius);
        path.cubicTo(cx + radius * 0.9f, cy - radius, cx + radius, cy + radius * 0.55f, cx - radius * 0.1f, cy + radius * 0.92f);
        path.cubicTo(cx - radius * 0.9f, cy + radius * 0.7f, 5f, cy + 11f, 1f, cy);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x4D000000);
        canvas.save();
        canvas.translate(1.5f, 2f);
        canvas.drawPath(path, paint);
        canvas.restore();
        paint.setColor(0xFF000000);
        canvas.drawPath(path, paint);
        applyShader(paint, new RadialGradient(cx - radius * 0.35f, cy - radius * 0.5f, radius * 1.6f,
            new int[]{-11908530, -15461354, -16777216}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f);
        applyShader(paint, new LinearGradient(cx - radius, cy - radius, cx + radius * 0.4f, cy + radius,
            new int[]{-854794, 1723448514, 0x00FFFFFF}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66FFFFFF);
        canvas.drawOval(new RectF(cx - radius * 0.55f, cy - radius * 0.62f, cx + radius * 0.15f, cy - radius * 0.18f), paint);
        paint.setColor(0x26FFFFFF);
        canvas.drawOval(new RectF(cx - radius * 0.2f, cy + radius * 0.25f, cx + radius * 0.5f, cy + radius * 0.55f), paint);
    }

    /**
     * Paints one card: an offset shadow, then a diagonal gradient from the bounds' top left to
     * bottom right. Haze lobes and slanted bands follow, clipped to the shape, and finally an
     * unclipped outline. key seeds a separate Random, so the haze depends only on key and
     * warmPalette, not on the particle passes.
     */
    private static void drawCard(Canvas canvas, Paint paint, Path path, RectF bounds, long key, boolean warmPalette) {
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.translate(1.5f, 2.2f);
        paint.setColor(0x66000000);
        canvas.drawPath(path, paint);
        canvas.restore();
        applyShader(paint, new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
            warmPalette ? alternateGradientColors : defaultGradientColors, gradientStops, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        canvas.save();
        canvas.clipPath(path);
        Random cardRandom = new Random(key);
        float width = bounds.width();
        float height = bounds.height();
        // warmPalette cards get 13 lobes and others 9; every fourth lobe (indexes 3, 7, 11) uses a
        // separate tint.
        int hazeLobes = warmPalette ? 13 : 9;
        for (int lobe = 0; lobe < hazeLobes; lobe++) {
            float cx = bounds.left + cardRandom.nextFloat() * width;
            float cy = bounds.top + cardRandom.nextFloat() * height;
            float radius = width * (0.25f + 0.45f * cardRandom.nextFloat());
            int tint;
            if (lobe % 4 == 3) {
                tint = 513783196;
            } else {
                tint = warmPalette ? 1086493276 : 784833130;
            }
            // Null positions spread the two colours evenly, and the outer colour has its alpha
            // cleared so each lobe fades out.
            applyShader(paint, new RadialGradient(cx, cy, radius, new int[]{tint, tint & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        int bandCount = 7;
        for (int b = 0; b < bandCount; b++) {
            // Band centres sit at (b + 0.5) / 7 of the height, from about 0.071 to 0.929. Both
            // ends start on that row, and the drift moves the left end down and the right end up
            // by 0.14 × height, so each line rises by 0.28 × height from left to right.
            float fraction = (b + 0.5f) / bandCount;
            float bandWidth = 1f + cardRandom.nextFloat() * 1.8f;
            paint.setStrokeWidth(bandWidth);
            if (warmPalette) {
                paint.setColor(b % 2 == 0 ? 352321535 : 208363086);
            } else {
                paint.setColor(b % 2 == 0 ? 822083583 : 527130190);
            }
            float top = bounds.top + fraction * height;
            float bottom = bounds.top + fraction * height;
            float drift = 0.14f * height;
            canvas.drawLine(bounds.left - 2f, top + drift, bounds.right + 2f, bottom - drift, paint);
        }
        // Restoring before the outline removes the clip, so the 1-unit stroke is not cut in half
        // along the edge.
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0x73000000);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills the band with backgroundColor, then overlays a soft horizontal highlight between 30%
     * and 52% of band height. The highlight fades from transparent to highlightColor at 41% and
     * back. For alternateLayout this spans y 96.1..149.3, with the peak at 122.7.
     */
    private static void drawHighlight(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.backgroundColor);
        canvas.drawRect(0f, layout.bandTop, LOGICAL_RENDER_WIDTH, layout.bandBottom, paint);
        float height = layout.bandBottom - layout.bandTop;
        applyShader(paint, new LinearGradient(0f, layout.bandTop + height * 0.30f, 0f, layout.bandTop + height * 0.52f,
            new int[]{0x00FFFFFF, theme.highlightColor, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, layout.bandTop + height * 0.30f, LOGICAL_RENDER_WIDTH, layout.bandTop + height * 0.52f, paint);
        paint.setShader(null);
    }

    /**
     * Adds 4.5-unit stripes just inside bandTop and bandBottom, each a two-colour gradient that
     * becomes accentColor toward the band's interior, with a 1-unit line along each stripe's inner
     * edge.
     */
    private static void drawEdgeStripes(Canvas canvas, Paint paint, BandLayout layout, BandTheme theme) {
        float stripeHeight = 4.5f;
        paint.setStyle(Paint.Style.FILL);
        applyShader(paint, new LinearGradient(0f, layout.bandTop, 0f, layout.bandTop + stripeHeight,
            new int[]{0xFFFFF8E8, theme.accentColor}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, layout.bandTop, LOGICAL_RENDER_WIDTH, layout.bandTop + stripeHeight, paint);
        paint.setShader(null);
        applyShader(paint, new LinearGradient(0f, layout.bandBottom - stripeHeight, 0f, layout.bandBottom,
            new int[]{theme.accentColor, -2504802}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, layout.bandBottom - stripeHeight, LOGICAL_RENDER_WIDTH, layout.bandBottom, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(1294604812);
        canvas.drawLine(0f, layout.bandTop + stripeHeight, LOGICAL_RENDER_WIDTH, layout.bandTop + stripeHeight, paint);
        canvas.drawLine(0f, layout.bandBottom - stripeHeight, LOGICAL_RENDER_WIDTH, layout.bandBottom - stripeHeight, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Darkens two spans of the band. The first runs from rightX to 456.06 and fades out to the
     * right. The second runs from the right edge back to 1990.08 and fades out to the left,
     * because its gradient runs from 2073 toward the smaller x.
     */
    private static void drawEdgeFades(Canvas canvas, Paint paint, BandLayout layout) {
        paint.setStyle(Paint.Style.FILL);
        applyShader(paint, new LinearGradient(layout.rightX, 0f, 456.06f, 0f,
            new int[]{341457438, 0x00000000}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(layout.rightX, layout.bandTop, 456.06f, layout.bandBottom, paint);
        paint.setShader(null);
        applyShader(paint, new LinearGradient(LOGICAL_RENDER_WIDTH, 0f, 1990.08f, 0f,
            new int[]{0x12000000, 0x00000000}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(1990.08f, layout.bandTop, LOGICAL_RENDER_WIDTH, layout.bandBottom, paint);
        paint.setShader(null);
    }

    /**
     * Sets alpha to 255 before each shader, because Paint alpha also scales shader output; an
     * alpha left by setAlpha or by a translucent setColor would otherwise dim the gradient.
     */
    private static void applyShader(Paint paint, Shader shader) {
        paint.setAlpha(255);
        paint.setShader(shader);
    }

    /**
     * Samples a curve whose points are ordered by falling x. An x at or right of the first point
     * gives the first y, an x between two points eases between their y values with t²(3 - 2t), and
     * an x left of every point gives the last y. For alternateLayout's topCurve, x 45 lies between
     * (50,17) and (40,16): t = 0.5 stays 0.5, giving 16.5.
     */
    private static float sampleCurve(float[][] curve, float x) {
        if (x >= curve[0][0]) return curve[0][1];
        for (int i = 0; i < curve.length - 1; i++) {
            float x0 = curve[i][0];
            float x1 = curve[i + 1][0];
            if (x <= x0 && x >= x1) {
                float t = (x0 - x) / (x0 - x1);
                t = t * t * (3f - 2f * t);
                return curve[i][1] + (curve[i + 1][1] - curve[i][1]) * t;
            }
        }
        return curve[curve.length - 1][1];
    }

    /**
     * Turns the theme seed into a Random seed: 0 gives 31, and 2 gives 2 × 977 + 31 = 1985.
     */
    private static long seedFor(BandTheme theme) {
        return theme.seed * 977L + 31L;
    }

    /**
     * Geometry for one band in logical units; the fields are mutable and the static instances are
     * shared.
     */
    static final class BandLayout {
        /**
         * Passed to VistaCuerdas to get the tick positions and thicknesses for the bracket.
         */
        int kind;
        float topEdge;
        float bandTop;
        float bandBottom;
        float lowerEdge;
        float leftX;
        float rightX;
        float offset;
        float spacing;
        /**
         * Curve points as {x, y} pairs ordered by falling x, from the body's right end at x 68 to
         * the image's left edge at x 0.
         */
        float[][] topCurve;
        float[][] lowerCurve;
        int curveMode;
        float lightX;
        float lightY;
        float lightRadius;
        float grainScale;
        float lowerRatio;
        float upperRatio;
    }

    /**
     * Colours and switches for one render; each factory call builds a new instance. Array fields
     * left null make the draw code fall back to the matching scalar fields.
     */
    static final class BandTheme {
        int colorStop1;
        int colorStop2;
        int colorStop3;
        int colorStop4;
        int colorStop5;
        int colorStop6;
        /**
         * An accentColor of 0 turns off the edge stripes and lets the grid lines run 1 unit past
         * the band.
         */
        int accentColor;
        int topGlowColor1;
        int topGlowColor2;
        int topGlowColor3;
        int bottomGlowColor1;
        int bottomGlowColor2;
        int bottomGlowColor3;
        int edgeLineColor;
        int tileColorLight;
        int glowColorA;
        int glowColorB;
        int dustColorA;
        int dustColorB;
        int sparkColor;
        int highlightColor = 0x12FFFFFF;
        int backgroundColor;
        /**
         * renderMode selects the shading in renderBitmap. seed selects the particle recipe and,
         * through seedFor, the Random seed.
         */
        int renderMode = 0;
        int seed = 0;
        /**
         * When gradientStops is null, drawBottomBand uses a fixed six-stop list; when
         * gradientColors is null, it uses colorStop1..6.
         */
        float[] gradientStops;
        int[] gradientColors;
        int knobColorCenter;
        int knobColorInner;
        int knobColorOuter;
        int knobRimColor;
        int knobHighlightColor;
        int knobStrokeColor;
        int bracketColorA;
        int bracketColorB;
        int bracketColorC;
        int bracketLineColor;
        int tickFillColor;
        int tickBottomColor;
        int tickAccentColorA;
        int tickAccentColorB;
        /**
         * When lineColors is null, drawBody fills both the underlay and the inset with
         * fallbackColor.
         */
        int[] lineColors;
        float[] lineStops;
        int fallbackColor;
        boolean warmPalette;
        /**
         * When bodyColors is null, drawBody uses the top glow colours for the upper strip; when
         * bodyAltColors is null, it uses the bottom glow colours in reverse for the lower strip.
         */
        int[] bodyColors;
        int[] bodyAltColors;
        /**
         * An outlineColor of 0 skips the inner top outline in drawBody.
         */
        int outlineColor = -2130709536;
        /**
         * When layerAlpha is below 1, drawBody replays the particles through an offscreen layer at
         * this opacity.
         */
        float layerAlpha = 1f;

        /**
         * Builds the base theme. Its array fields stay null, so every fallback uses the scalar
         * colours, and seed and renderMode stay 0, which gives the default particle recipe and
         * knobs.
         */
        static BandTheme createDefault() {
        	
            BandTheme theme = new BandTheme();
            theme.colorStop1 = -3761034;
            theme.colorStop2 = -533068;
            theme.colorStop3 = -5688;
            theme.colorStop4 = -2971521;
            theme.colorStop5 = -4352650;
            theme.colorStop6 = -4813202;
            theme.topGlowColor1 = -7450056;
            theme.topGlowColor2 = -6263980;
            theme.topGlowColor3 = -3497088;
            theme.bottomGlowColor1 = -4878995;
            theme.bottomGlowColor2 = -6854319;
            theme.bottomGlowColor3 = -8500423;
            theme.edgeLineColor = -1711279396;
            theme.tileColorLight = 347703895;
            theme.glowColorA = 285209820;
            theme.glowColorB = 212171333;
            theme.dustColorA = 346585418;
            theme.dustColorB = 385872860;
            theme.sparkColor = 511333424;
            theme.knobColorCenter = -15593715;
            theme.knobColorInner = -13619666;
            theme.knobColorOuter = -16185082;
            theme.knobRimColor = 0x66000000;
            theme.knobHighlightColor = 822083583;
            theme.knobStrokeColor = -855640368;
            theme.bracketColorA = 0xFF000000;
            theme.bracketColorB = -15264494;
            theme.bracketColorC = 0xFF000000;
            theme.bracketLineColor = 1941943974;
            theme.tickFillColor = 956301311;
            theme.tickBottomColor = 352321535;
            theme.tickAccentColorA = 0xFF000000;
            theme.tickAccentColorB = -436207616;
            theme.fallbackColor = -2772599;
            theme.backgroundColor = 264141342;
            return theme;
        }

        static BandTheme createAlternate() {
        	
            // Starts from createDefault, switches the bracket and tick colours through
            // applySharedDefaults, then overrides the band, glow, particle and body colours.
            // gradientColors and gradientStops are set together, with seven entries each.
            BandTheme theme = createDefault().applySharedDefaults();
            theme.gradientColors = new int[]{-12905981, -10475771, -10344441, -11133180, -12906240, -14153984, -15400448};
            theme.gradientStops = new float[]{0f, 0.04f, 0.10f, 0.40f, 0.64f, 0.80f, 1f};
            theme.topGlowColor1 = -1118499;
            theme.topGlowColor2 = -2040895;
            theme.topGlowColor3 = -3561076;
            theme.bottomGlowColor1 = -9546940;
            theme.bottomGlowColor2 = -1783118;
            theme.bottomGlowColor3 = -1710644;
            theme.edgeLineColor = -869660672;
            theme.tileColorLight = 673451783;
            theme.glowColorA = 232831372;
            theme.glowColorB = 505285637;
            theme.seed = 2;
            theme.dustColorA = 723389188;
            theme.dustColorB = 531988815;
            theme.sparkColor = 1025050624;
            theme.highlightColor = 251658239;
            theme.backgroundColor = 171580940;
            theme.renderMode = 2;
            theme.warmPalette = true;
            theme.fallbackColor = -13757432;
            theme.lineColors = new int[]{-14020089, -13363190, -13560312, -14808828, -15924223};
            theme.lineStops = new float[]{0f, 0.30f, 0.55f, 0.70f, 1f};
            theme.bodyColors = new int[]{-15595773, -13887733, -14019832};
            theme.bodyAltColors = new int[]{-16514559, -15858430, -15924223};
            theme.outlineColor = 0x00000000;
            theme.layerAlpha = 0.4f;
            return theme;
        }

        /**
         * Overwrites the bracket and tick colours on this instance and returns it, so it can be
         * chained after a factory call.
         */
        BandTheme applySharedDefaults() {
            bracketColorA = 0xFFFFFFFF;
            bracketColorB = -1184796;
            bracketColorC = -2303794;
            bracketLineColor = -855638017;
            tickFillColor = -1929379841;
            tickBottomColor = 1308622847;
            tickAccentColorA = -654311424;
            tickAccentColorB = -1509949440;
            return this;
        }
    }

}
