/*
 * Draws an animated backdrop: a softened, tinted, mirror-tiled copy of a splash image that drifts
 * diagonally, a fixed radial vignette, then glowing particles that rise, wrap and sway. The
 * constructor builds every bitmap once for a fixed width and height; draw() only positions them
 * from the elapsed seconds. A fixed-seed generator makes the particle layout identical on every
 * construction.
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

final class ParticleBackground
{
	/**
	 * Palette the particles pick from, uniformly, by random index.
	 */
	private static final int[] particleColors = {0xff4dd0e1, 0xff8c6eff, 0xffff78c8, 0xffffc85a};
	/**
	 * One row per particle group: count, minimum radius, maximum radius, sprite alpha, rise speed;
	 * radii and speed are later multiplied by scale.
	 */
	private static final float[][] particleSpecs = {
		{14, 10, 22, 70, 18},
		{9, 26, 46, 55, 30},
		{5, 60, 95, 38, 45},
	};

	private final int width;
	private final int height;
	private final float scale;
	private final Bitmap texture;
	private final Bitmap vignette;
	private final Particle[] particles;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	ParticleBackground(Context context, int width, int height)
	{
		this.width = width;
		this.height = height;
		// Sizes are authored for a 1080-pixel short side: 1920x1080 gives 1, 720x1280 gives about
		// 0.667.
		this.scale = Math.min(width, height) / 1080f;
		this.texture = createTexture(context);
		this.vignette = createVignette();
		this.particles = createParticles();
	}

	/**
	 * Keeps only 18% of the source channel, adds the row tint, clamps to 1, then darkens by 0.82,
	 * so output never exceeds 209; channel 255 with multiplier 0.1 gives 0.28 * 0.82 * 255,
	 * rounded to 59.
	 */
	private static int tintChannel(int channel, float multiplier)
	{
		float lifted = Math.min(1f, (channel / 255f) * 0.18f + multiplier);
		float graded = lifted * 0.82f;
		return Math.round(graded * 255f);
	}

	private Particle[] createParticles()
	{
		// The order of nextFloat calls below (radius, color, x, y, sway, phase) fixes the layout;
		// reordering them changes every particle.
		SeededRandom rng = new SeededRandom(7);
		int total = 0;
		for (float[] spec : particleSpecs)
			total += (int)spec[0];

		Particle[] result = new Particle[total];
		int index = 0;
		for (float[] spec : particleSpecs)
		{
			int count = (int)spec[0];
			for (int i = 0; i < count; i++)
			{
				float radius = (spec[1] + rng.nextFloat() * (spec[2] - spec[1])) * scale;
				// nextFloat is below 1, so the index is 0 to 3; the modulo only guards the upper
				// edge.
				int color = particleColors[(int)(rng.nextFloat() * particleColors.length) % particleColors.length];

				Particle particle = new Particle();
				particle.sprite = createGlowSprite(radius, color, (int)spec[3]);
				particle.baseX = rng.nextFloat() * width;
				particle.baseY = rng.nextFloat() * height;
				particle.speed = spec[4] * scale;
				particle.swayAmplitude = (rng.nextFloat() * 30f + 10f) * scale;
				// Phase is spread over about one full sine cycle so particles do not sway in step.
				particle.phase = rng.nextFloat() * 6.28f;
				result[index++] = particle;
			}
		}

		return result;
	}

	private Bitmap createTexture(Context context)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_fondo_splash, options);

		// reduce a la mitad y vuelve a escalar para suavizar la imagen
		int sourceTarget = Math.max(1, Math.round(1080f * scale));
		// Keeps the image's aspect ratio at the scaled width: a 1080x1920 source at scale 1 gives
		// 1080x1920.
		int sourceHeight = Math.max(1, Math.round((float)sourceTarget * source.getHeight() / source.getWidth()));
		int intermediateWidth = Math.max(1, sourceTarget / 2);
		int intermediateHeight = Math.max(1, sourceHeight / 2);

		Bitmap intermediate = Bitmap.createScaledBitmap(source, intermediateWidth, intermediateHeight, true);
		Bitmap soft = Bitmap.createScaledBitmap(intermediate, sourceTarget, sourceHeight, true);

		int[] pixels = new int[sourceTarget * sourceHeight];
		soft.getPixels(pixels, 0, sourceTarget, 0, 0, sourceTarget, sourceHeight);
		for (int y = 0; y < sourceHeight; y++)
		{
			// Depth runs 0 at the top row to 1 at the bottom, so the tint shifts from R 0.055, B
			// 0.176 at the top to R 0.165, B 0.121 at the bottom.
			float depth = sourceHeight > 1 ? (float)y / (sourceHeight - 1) : 0;
			float tintR = (0.1f + depth * 0.2f) * 0.55f;
			float tintG = (0.08f + depth * 0.02f) * 0.55f;
			float tintB = (0.32f - depth * 0.1f) * 0.55f;

			for (int x = 0; x < sourceTarget; x++)
			{
				int offset = (y * sourceTarget) + x;
				int color = pixels[offset];
				pixels[offset] = Color.rgb(
					tintChannel(Color.red(color), tintR),
					tintChannel(Color.green(color), tintG),
					tintChannel(Color.blue(color), tintB));
			}
		}

		soft.setPixels(pixels, 0, sourceTarget, 0, 0, sourceTarget, sourceHeight);

		// A 2x2 grid of mirrored copies makes opposite edges match, so draw() can repeat it
		// without visible seams.
		Bitmap tiled = Bitmap.createBitmap(sourceTarget * 2, sourceHeight * 2, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(tiled);
		Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int i = 0; i < 4; i++)
		{
			Matrix matrix = new Matrix();
			boolean mirrorX = (i & 1) == 1;
			boolean mirrorY = (i & 2) == 2;
			matrix.setScale(mirrorX ? -1 : 1, mirrorY ? -1 : 1);
			// After a negative scale the copy lies at negative coordinates; translating by twice
			// the size puts it in the right or bottom quadrant.
			matrix.postTranslate(mirrorX ? sourceTarget * 2 : 0, mirrorY ? sourceHeight * 2 : 0);
			canvas.drawBitmap(soft, matrix, tilePaint);
		}

		return tiled;
	}

	private Bitmap createVignette()
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[width * height];
		float cx = width / 2f;
		float cy = height / 2f;

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Distance is normalized per axis, so it is 1 at each edge midpoint and about
				// 1.414 at the corners.
				float dx = (x - cx) / cx;
				float dy = (y - cy) / cy;
				float amount = (float)Math.sqrt(dx * dx + dy * dy);
				// The centre stays fully transparent; edge midpoints get darkness 102 and corners
				// about 160, never above 166 because alpha is floored at 0.35.
				float alpha = Math.max(0.35f, Math.min(1f, 1.15f - amount * 0.55f));
				int dark = Math.round((1f - alpha) * 255f);
				pixels[(y * width) + x] = Color.argb(dark, 0, 0, 0);
			}
		}

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static Bitmap createGlowSprite(float radius, int color, int alpha)
	{
		// 2.6 times the radius leaves room for the 1.28 times radius gradient: radius 10 gives a
		// 26-pixel sprite with a 12.8-pixel glow.
		int size = Math.max(2, Math.round(radius * 2.6f));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int rgb = color & 0x00ffffff;
		int inner = (alpha << 24) | rgb;
		int outer = (alpha << 24) | rgb;
		// Full alpha holds to 56% of the gradient radius, then fades to the bare RGB, whose alpha
		// is zero.
		paint.setShader(new RadialGradient(size / 2f, size / 2f, radius * 1.28f, new int[] {inner, outer, rgb}, new float[] {0f, 0.56f, 1f}, Shader.TileMode.CLAMP));
		canvas.drawCircle(size / 2f, size / 2f, radius * 1.28f, paint);
		return bitmap;
	}

	/**
	 * Java's % keeps the sign of the value; -30 mod 100 gives -30, shifted here to 70.
	 */
	private static float mod(float value, float divisor)
	{
		float output = value % divisor;
		return output < 0 ? output + divisor : output;
	}

	void draw(Canvas canvas, double seconds)
	{
		// la textura se desplaza en diagonal y se repite en mosaico
		int tileWidth = texture.getWidth();
		int tileHeight = texture.getHeight();
		// The integer drift wraps at one tile, so the first column starts within one tile left of
		// the screen edge and the loops always cover the whole canvas.
		int driftX = (int)(seconds * 14 * scale) % tileWidth;
		int driftY = (int)(seconds * 26 * scale) % tileHeight;
		float startY = driftY - tileHeight;

		for (float y = startY; y < height; y += tileHeight)
		{
			for (float x = -driftX; x < width; x += tileWidth)
				canvas.drawBitmap(texture, x, y, paint);
		}

		// Drawn after the texture and before the particles, so the lights are not darkened.
		canvas.drawBitmap(vignette, 0, 0, null);

		// las luces suben, vuelven a entrar por abajo y oscilan de lado a lado
		float time = (float)seconds;
		for (Particle particle : particles)
		{
			float margin = 100 * scale;
			// Wrapping over height plus two margins lets a sprite leave fully above the top before
			// reappearing below: height 1920 at scale 1 gives y from -100 to 2020.
			float y = mod(particle.baseY - particle.speed * time, height + margin * 2f) - margin;
			// Sway period is about 7.85 seconds (2π / 0.8).
			float x = particle.baseX + particle.swayAmplitude * (float)Math.sin(time * 0.8 + particle.phase);
			canvas.drawBitmap(particle.sprite, x - particle.sprite.getWidth() / 2f, y - particle.sprite.getHeight() / 2f, null);
		}
	}

	/**
	 * Per-particle state fixed at construction; only draw() reads it.
	 */
	private static final class Particle
	{
		Bitmap sprite;
		float baseX;
		float baseY;
		float speed;
		float swayAmplitude;
		float phase;
	}

	static final class SeededRandom
	{
		private int state;

		SeededRandom(int seed)
		{
			this.state = seed;
		}

		// Mulberry32: secuencia repetible a partir de la semilla.
		float nextFloat()
		{
			state = state + 0x6D2B79F5;
			int t = state;
			int v = (t ^ (t >>> 15)) * (t | 1);
			v ^= v + ((v ^ (v >>> 7)) * (v | 61));
			int value = v ^ (v >>> 14);
			// Keeps the top 24 bits and divides by 2^24, giving a value in [0, 1).
			return (value >>> 8) / 16777216f;
		}
	}
}
