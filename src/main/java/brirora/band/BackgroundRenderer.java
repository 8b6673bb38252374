/*
 * Draws an animated backdrop sized to the screen: a tinted, mirrored image tile that scrolls
 * diagonally, a darkening vignette over it, and drifting coloured glows on top. The constructor
 * builds every bitmap once, with lengths scaled by the shorter screen side over 1080. After that,
 * draw only blits them at positions computed from the elapsed time. Glow layout comes from a
 * fixed-seed generator, so it is the same on every run.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import brirora.band.live.rock.R;

final class BackgroundRenderer {

    /**
     * One glow: its pre-rendered bitmap, its rest position, its upward speed in pixels per second,
     * and its horizontal sway amplitude and starting phase in radians.
     */
    private static final class Sprite {
        Bitmap bitmap;
        float baseX;
        float baseY;
        float speedY;
        float swayAmplitude;
        float phase;
    }

    private static final int[] palette = {0xFF4DD0E1, 0xFF8C6EFF, 0xFFFF78C8, 0xFFFFC85A};
    /**
     * Each row is one layer: count, minimum size, maximum size, centre alpha and speed, all in
     * 1080-based units. Together the three layers make 28 glows, and the larger ones are fainter
     * and faster.
     */
    private static final float[][] flakeSpecs = {
            {14, 10, 22, 70, 18},
            {9, 26, 46, 55, 30},
            {5, 60, 95, 38, 45}};

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Sprite[] sprites;
    private final Bitmap background;
    private final Bitmap vignette;
    private final int width;
    private final int height;
    private final float scale;

    BackgroundRenderer(Context context, int screenWidth, int screenHeight) {
        this.width = screenWidth;
        this.height = screenHeight;
        // scale has to be set before the three builders below, because all of them read it; on a
        // 1080x1920 screen it is 1.
        this.scale = Math.min(screenWidth, screenHeight) / 1080f;
        this.background = loadBackground(context);
        this.vignette = createVignette();
        this.sprites = createSprites();
    }

    /**
     * Mixes a little of the source channel into a fixed tone, then darkens it: channel 255 with
     * factor 0.055 gives 0.18 + 0.055 = 0.235, times 0.82 is 0.193, which is 49.
     */
    private static int shade(int channel, float factor) {
        float value = channel / 255f;
        value = value * 0.18f + factor;
        value = Math.min(1f, value);
        value *= 0.82f;
        return Math.round(value * 255f);
    }

    private Sprite[] createSprites() {
        SeededRandom random = new SeededRandom(7);
        int total = 0;
        for (float[] spec : flakeSpecs) {
            total += (int) spec[0];
        }

        Sprite[] result = new Sprite[total];
        int index = 0;
        for (float[] spec : flakeSpecs) {
            for (int i = 0; i < (int) spec[0]; i++) {
                Sprite sprite = new Sprite();
                float size = (spec[1] + random.nextFloat() * (spec[2] - spec[1])) * scale;
                int color = palette[(int) (random.nextFloat() * palette.length) % palette.length];
                sprite.bitmap = createGlow(size, color, (int) spec[3]);
                sprite.baseX = random.nextFloat() * width;
                sprite.baseY = random.nextFloat() * height;
                sprite.speedY = spec[4] * scale;
                sprite.swayAmplitude = (10f + random.nextFloat() * 30f) * scale;
                sprite.phase = random.nextFloat() * 6.28f;
                result[index++] = sprite;
            }
        }
        return result;
    }

    private Bitmap loadBackground(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the image at its own pixel size, so the target size below is the only resize.
        options.inScaled = false;

        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_fondo_splash, options);
        int targetWidth = Math.max(1, Math.round(1080f * scale));
        int targetHeight = Math.max(1, Math.round((float) targetWidth * source.getHeight() / source.getWidth()));
        // Shrinking to half size and scaling back up softens the image.
        Bitmap scaled = Bitmap.createScaledBitmap(
                source,
                Math.max(1, targetWidth / 2),
                Math.max(1, targetHeight / 2),
                true);
        scaled = Bitmap.createScaledBitmap(scaled, targetWidth, targetHeight, true);

        int[] pixels = new int[targetWidth * targetHeight];
        scaled.getPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);

        for (int y = 0; y < targetHeight; y++) {
            // t runs from 0 on the top row to 1 on the bottom, so the tint moves from blue toward
            // red down the image; a one-row image stays at 0.
            float t = targetHeight > 1 ? y / (float) (targetHeight - 1) : 0f;
            float red = (0.10f + t * 0.20f) * 0.55f;
            float green = (0.08f + t * 0.02f) * 0.55f;
            float blue = (0.32f - t * 0.10f) * 0.55f;
            for (int x = 0; x < targetWidth; x++) {
                int index = y * targetWidth + x;
                int color = pixels[index];
                pixels[index] = Color.rgb(
                        shade(Color.red(color), red),
                        shade(Color.green(color), green),
                        shade(Color.blue(color), blue));
            }
        }
        scaled.setPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);

        // The 2x2 tile holds the image plus copies mirrored horizontally, vertically and both
        // ways, so opposite edges match and repeating the tile leaves no seams.
        Bitmap tile = Bitmap.createBitmap(targetWidth * 2, targetHeight * 2, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(tile);
        Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        for (int pattern = 0; pattern < 4; pattern++) {
            Matrix matrix = new Matrix();
            boolean flipHorizontal = (pattern & 1) == 1;
            boolean flipVertical = (pattern & 2) == 2;
            float scaleX = flipHorizontal ? -1f : 1f;
            float scaleY = flipVertical ? -1f : 1f;
            matrix.setScale(scaleX, scaleY);
            // A negative scale flips around the origin, so each flipped copy is shifted by twice
            // the size to land in the right or bottom half.
            matrix.postTranslate(
                    flipHorizontal ? targetWidth * 2 : 0,
                    flipVertical ? targetHeight * 2 : 0);
            canvas.drawBitmap(scaled, matrix, tilePaint);
        }
        return tile;
    }

    private Bitmap createVignette() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        float centerX = width / 2f;
        float centerY = height / 2f;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // dx and dy run from -1 at one edge to 1 at the other. At the centre, edge 1.15
                // clamps to 1 and alpha is 0. At the middle of a side, edge is 0.6 and alpha is
                // 102. At a corner, distance is about 1.414, edge is 0.372 and alpha is 160.
                float dx = (x - centerX) / centerX;
                float dy = (y - centerY) / centerY;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                float edge = 1.15f - distance * 0.55f;
                edge = Math.max(0.35f, Math.min(1f, edge));
                int alpha = Math.round((1f - edge) * 255f);
                pixels[y * width + x] = Color.argb(alpha, 0, 0, 0);
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static Bitmap createGlow(float size, int color, int alpha) {
        // A diameter of 2.6 times size leaves room for a gradient radius of 1.28 times size; size
        // 10 gives a 26-pixel bitmap.
        int diameter = Math.max(2, Math.round(size * 2.6f));
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int rgb = color & 0x00FFFFFF;
        // The colour fades only in alpha and keeps its hue; it stays solid out to 56% of the
        // radius.
        int transparent = rgb;
        int center = (alpha << 24) | rgb;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(
                diameter / 2f,
                diameter / 2f,
                size * 1.28f,
                new int[]{center, center, transparent},
                new float[]{0f, 0.56f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(diameter / 2f, diameter / 2f, size * 1.28f, paint);
        return bitmap;
    }

    private static float wrap(float value, float modulus) {
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up: wrap(-5, 100)
        // is 95.
        float result = value % modulus;
        return result < 0 ? result + modulus : result;
    }

    void draw(Canvas canvas, double elapsedSeconds) {
        int backgroundWidth = background.getWidth();
        int backgroundHeight = background.getHeight();
        // The tile scrolls left at 14 and down at 26 pixels per second, times scale; startY stays
        // between minus the tile height and 0, so the first row covers the top edge.
        int startX = ((int) (elapsedSeconds * 14 * scale)) % backgroundWidth;
        int startY = ((int) (elapsedSeconds * 26 * scale)) % backgroundHeight - backgroundHeight;

        for (float y = startY; y < height; y += backgroundHeight) {
            for (float x = -startX; x < width; x += backgroundWidth) {
                canvas.drawBitmap(background, x, y, paint);
            }
        }

        // The vignette is drawn between the tile and the glows, so it darkens only the background.
        canvas.drawBitmap(vignette, 0, 0, null);

        float time = (float) elapsedSeconds;
        for (Sprite sprite : sprites) {
            float margin = 100f * scale;
            // Glows rise and wrap over a span one margin taller at each end, so they leave and
            // come back off-screen: with height 1920 and scale 1, y runs from -100 to 2020.
            float y = wrap(sprite.baseY - sprite.speedY * time, height + margin * 2f) - margin;
            float x = sprite.baseX + sprite.swayAmplitude * (float) Math.sin(time * 0.8 + sprite.phase);
            canvas.drawBitmap(sprite.bitmap, x - sprite.bitmap.getWidth() / 2f, y - sprite.bitmap.getHeight() / 2f, null);
        }
    }

    static final class SeededRandom {
        private int state;

        SeededRandom(int seed) {
            this.state = seed;
        }

        /**
         * Each call adds a fixed odd step to the state and mixes its bits; the top 24 bits divided
         * by 2^24 give a float in [0, 1), the same sequence for a given seed.
         */
        float nextFloat() {
            state += 0x6D2B79F5;
            int value = state;
            value = (value ^ (value >>> 15)) * (value | 1);
            value ^= value + ((value ^ (value >>> 7)) * (value | 0x3D));
            value = value ^ (value >>> 14);
            return ((value >>> 8) / 16777216f);
        }
    }
}
