/*
 * Base for video layouts. pinta sends each timestamp either to the subclass's pintaMusica,
 * followed by a bottom watermark, or, once the music's duration has passed, to pintaTarjeta for a
 * closing card, with time counted from the end of the music. The constructor derives a size unit
 * from the canvas and loads fonts and colours with fallbacks. Helpers cover text fitting, alpha
 * scaling, easing, time formatting and cached icon bitmaps. Paint objects are shared and mutable,
 * so each routine sets what it needs and resets bitmap alpha to 255 afterwards.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import brirora.lib.social.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base de una disposicion (estilo) de video.
 */
public abstract class VideoLienzo implements VideoCodificador.Pintor {

    /** Duracion (en segundos) de la tarjeta final con el icono de la app. */
    public static final double DURACION_TARJETA = 2.5;

    protected final Context ctx;
    protected final VideoDatos datos;
    protected final int ancho;
    protected final int alto;
    /**
     * True only when the canvas is taller than it is wide; a square canvas counts as landscape.
     */
    protected final boolean vertical;
    /**
     * Length of the music part in seconds; pinta switches to the closing card at this time.
     */
    protected final double duracionMusica;

    /** Unidad de medida: 1% del lado menor del lienzo. */
    protected final float unit;

    protected final Typeface fuenteNegrita;
    protected final Typeface fuenteMedia;

    /**
     * Shared paints changed by every drawing routine; callers set colour, size, typeface and
     * alignment before each use instead of relying on earlier state.
     */
    protected final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint pincelBitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Keys have the form "resId_size"; a null value records a failed load so it is not retried.
     */
    private final Map iconCache = new HashMap();
    protected final int acento;

    private Bitmap appIcon;
    private ParticleBackground background;
    /**
     * Time of the frame being drawn; pinta sets it first and pintaFondo reads it.
     */
    private double tiempoActual;
    private final String hechoCon;
    private static final String NOMBRE_APP = "Band Live Rock";
    private static final String storeName = "Google Play";

    protected VideoLienzo(Context ctx, VideoDatos datos, int ancho, int alto) {
        this.ctx = ctx;
        this.datos = datos;
        this.ancho = ancho;
        this.alto = alto;
        this.vertical = alto > ancho;
        this.duracionMusica = datos.duracionAudio();

        // For example, 1080x1920 gives a unit of 10.8 px, so sizes scale with the shorter side.
        float base = Math.min(ancho, alto) / 100f;
        this.unit = base;

        this.fuenteNegrita = cargaFuente(R.font.montserrat_bold, Typeface.DEFAULT_BOLD);
        this.fuenteMedia = cargaFuente(lib.batalsoft.libmidi.R.font.montserrat_medium, Typeface.DEFAULT);

        this.acento = ContextCompat.getColor(ctx, brirora.band.live.rock.R.color.color_accent);
        hechoCon = ctx.getString(brirora.band.live.rock.R.string.video_hecho_con);
    }

    /**
     * Intenta cargar la fuente; si falla, cae a la del sistema.
     */
    private Typeface cargaFuente(int resId, Typeface respaldo) {
        try {
            // Both a null result and an exception fall through to the fallback typeface.
            Typeface typeface = ResourcesCompat.getFont(ctx, resId);
            if (typeface != null) return typeface;
        } catch (Exception ignored) {
            // Respaldo: mas abajo.
        }
        return respaldo;
    }

    /** Duracion total del video (musica + tarjeta final). */
    public double duracionTotal() {
        return duracionMusica + DURACION_TARJETA;
    }

    /** Recorta un texto al ancho indicado, con puntos suspensivos si hace falta. */
    protected static String cabe(String s, Paint paint, float maxAncho) {
        if (s == null) return "";
        if (paint.measureText(s) <= maxAncho) return s;
        String corto = s;
        String suf = "\u2026";
        // Removes one character at a time until the text plus the ellipsis fits. It stops at one
        // character, so the result may still be wider than maxAncho.
        while (corto.length() > 1 && paint.measureText(corto + suf) > maxAncho) {
            corto = corto.substring(0, corto.length() - 1);
        }
        return corto + suf;
    }

    /** Aplica un factor de opacidad (0..1) sobre un color. */
    protected static int conAlfa(int color, float factor) {
        // Scales the colour's own alpha instead of replacing it: 0x80FFFFFF with factor 0.5 gives
        // alpha 128 * 0.5 = 64.
        int a = (int) (Color.alpha(color) * Math.max(0f, Math.min(1f, factor)));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Fundido suave de 0 a 1 durante el primer medio segundo. */
    protected static float fundido(double tc) {
        // For example tc 0.25 gives t 0.5 and a result of 0.5; from tc 0.5 on, the result stays 1.
        float t = (float) Math.min(1, tc / 0.5);
        return t * t * (3 - 2 * t); // smoothstep
    }

    /** Tiempo formateado como m:ss. */
    protected static String minutos(double seg) {
        // Fractions are dropped and negatives clamp to 0, so 125.9 becomes "2:05".
        int s = (int) Math.max(0, seg);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    protected Bitmap icono(int resId, int size) {
        String clave = resId + "_" + size;
        Bitmap hit = (Bitmap) iconCache.get(clave);
        // containsKey tells a cached null (a failed load) apart from an entry that is not there
        // yet.
        if (hit != null || iconCache.containsKey(clave)) return hit;

        Bitmap bitmap = null;
        try {
            Drawable drawable = ResourcesCompat.getDrawable(ctx.getResources(), resId, null);
            if (drawable != null) {
                // The bitmap is at least 1x1 because createBitmap rejects a zero size; the bounds
                // still use the requested size.
                bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                drawable.setBounds(0, 0, size, size);
                drawable.draw(c);
            }
        } catch (Exception ignored) {
            bitmap = null;
        }
        // Stored even when null, so later calls with the same key return at once.
        iconCache.put(clave, bitmap);
        return bitmap;
    }

    /**
     * Draws the launcher drawable at 512x512 once; if that gives nothing, it decodes the resource
     * as a bitmap. While both fail the field stays null, and the next call tries again.
     */
    protected Bitmap iconoApp() {
        if (appIcon == null) {
            try {
                Drawable drawable = ResourcesCompat.getDrawable(ctx.getResources(),
                        brirora.band.live.rock.R.mipmap.ic_launcher, null);
                if (drawable != null) {
                    appIcon = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(appIcon);
                    drawable.setBounds(0, 0, 512, 512);
                    drawable.draw(c);
                }
            } catch (Exception ignored) {
                appIcon = null;
            }
            if (appIcon == null) {
                try {
                    appIcon = BitmapFactory.decodeResource(ctx.getResources(),
                            brirora.band.live.rock.R.mipmap.ic_launcher);
                } catch (Exception ignored) {
                    appIcon = null;
                }
            }
        }
        return appIcon;
    }

    @Override public final void pinta(Canvas lienzo, double t) {
        // Stored before drawing so the background animates with this frame's time.
        tiempoActual = t;
        // Music frames also get the watermark; the closing card receives time measured from the
        // end of the music, starting at 0.
        if (t < duracionMusica) {
            pintaMusica(lienzo, t);
            pintaGuardaPantalla(lienzo);
        } else {
            pintaTarjeta(lienzo, t - duracionMusica);
        }
    }

    /** Dibuja una frame de la parte con musica (0 .. duracionMusica). */
    protected abstract void pintaMusica(Canvas lienzo, double t);

    protected void pintaFondo(Canvas canvas) {
        // Built on first use and then reused for every later frame.
        if (background == null) {
            background = new ParticleBackground(ctx, ancho, alto);
        }
        background.draw(canvas, tiempoActual);
    }

    /**
     * Draws the app icon clipped to a circle at the given opacity; nothing is drawn without an
     * icon or when alpha is 0 or less.
     */
    protected void pintaIconoEnCirculo(Canvas canvas, float centroX, float centroY, float radio, float alpha) {
        Bitmap bitmap = iconoApp();
        if (bitmap == null || alpha <= 0f) return;
        Path clip = new Path();
        clip.addCircle(centroX, centroY, radio, Path.Direction.CW);
        // save and restore limit the circular clip to this icon alone.
        canvas.save();
        canvas.clipPath(clip);
        pincelBitmap.setAlpha((int) (255 * alpha));
        canvas.drawBitmap(bitmap, null, new RectF(centroX - radio, centroY - radio, centroX + radio, centroY + radio), pincelBitmap);
        pincelBitmap.setAlpha(255);
        canvas.restore();
    }

    /**
     * Default closing card: glow, dark disc and accent ring around the app icon, with the texts 12
     * units below the disc. Everything fades in together over the first half second.
     */
    protected void pintaTarjeta(Canvas canvas, double tc) {
        float fade = fundido(tc);
        pintaFondo(canvas);

        float cx = ancho / 2f;
        float cy = alto * (vertical ? 0.40f : 0.38f);
        float radio = (vertical ? 24 : 20) * unit;

        relleno.setShader(null);
        // Glow alpha rises from 0 to 70 with the fade.
        relleno.setColor(Color.argb((int) (70 * fade), 0x4D, 0xD0, 0xE1)); // resplandor cyan
        canvas.drawCircle(cx, cy, radio * 1.25f, relleno);

        relleno.setColor(0xFF0A1414); // interior oscuro
        canvas.drawCircle(cx, cy, radio, relleno);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(unit * 0.8f);
        ring.setColor(conAlfa(acento, fade));
        canvas.drawCircle(cx, cy, radio, ring);
        // The icon grows from 85% to 100% of 0.78 radii as it fades in.
        pintaIconoEnCirculo(canvas, cx, cy, radio * 0.78f * (0.85f + 0.15f * fade), fade);

        float ty = cy + radio + unit * 12;
        pintaTextosTarjeta(canvas, cx, ty, fade);
    }

    /**
     * Three centred lines at ty, ty + 9 units and ty + 16 units, each with opacity scaled by fade.
     */
    protected void pintaTextosTarjeta(Canvas canvas, float cx, float ty, float fade) {
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setTypeface(fuenteMedia);
        texto.setTextSize(unit * 4.2f);
        texto.setColor(Color.argb((int) (200 * fade), 255, 255, 255));
        canvas.drawText(hechoCon, cx, ty, texto);

        texto.setTypeface(fuenteNegrita);
        texto.setTextSize(unit * 7.5f);
        texto.setColor(Color.argb((int) (255 * fade), 255, 255, 255));
        canvas.drawText(NOMBRE_APP, cx, ty + unit * 9, texto);

        texto.setTypeface(fuenteMedia);
        texto.setTextSize(unit * 3.6f);
        texto.setColor(conAlfa(acento, fade * 0.9f));
        canvas.drawText(storeName, cx, ty + unit * 16, texto);
    }

    /**
     * Bottom watermark: icon and app name are measured as one block, centred horizontally and
     * placed 3.5 units above the bottom edge.
     */
    private void pintaGuardaPantalla(Canvas canvas) {
        float icono = unit * 4.2f;
        texto.setTypeface(fuenteMedia);
        texto.setTextSize(unit * 2.6f);
        texto.setColor(0xB3FFFFFF);
        texto.setTextAlign(Paint.Align.LEFT);

        float anchoTotal = icono + unit * 1.2f + texto.measureText(NOMBRE_APP);
        float x = (this.ancho - anchoTotal) / 2f;
        float y = this.alto - unit * 3.5f - icono;

        Bitmap app = iconoApp();
        if (app != null) {
            pincelBitmap.setAlpha(200);
            canvas.drawBitmap(app, null, new RectF(x, y, x + icono, y + icono), pincelBitmap);
            pincelBitmap.setAlpha(255);
        }
        // A baseline at 72% of the icon's height lines the text up roughly with the icon.
        canvas.drawText(NOMBRE_APP, x + icono + unit * 1.2f, y + icono * 0.72f, texto);
    }
}
