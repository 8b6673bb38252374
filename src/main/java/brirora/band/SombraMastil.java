package brirora.band;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import brirora.clases.ClaseUtilidad;

/**
 * Sombra del mastil: pinta en negro semitransparente la silueta difuminada (canal alfa)
 * de un BitmapDrawable, escalada al tamaño de esta vista y desplazada hacia abajo.
 */
public class SombraMastil extends View {

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	private final RectF bounds = new RectF();

	/** null cuando no hay nada que pintar. */
	private Bitmap silhouette;
	/** Desplazamiento del canal alfa dentro del bitmap original y tamaño de éste. */
	private int silhouetteX, silhouetteY, sourceWidth, sourceHeight;
	/** Identidad (no contenido) del drawable origen, para no reextraer si no cambia. */
	private int sourceHash;

	/** Desplazamiento vertical fijado por ponCaida. */
	private float dropOffset;

	public SombraMastil(Context context) {
		super(context);
		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn without a silhouette, a source size or a laid-out view.
		if (silhouette == null || sourceWidth == 0 || sourceHeight == 0) return;
		if (getWidth() == 0 || getHeight() == 0) return;

		// Maps source-bitmap coordinates to view size. For example, a 200px source in a 400px view
		// gives scale 2.
		float scaleX = getWidth() / (float) sourceWidth;
		float scaleY = getHeight() / (float) sourceHeight;
		bounds.set(silhouetteX * scaleX,
				silhouetteY * scaleY + dropOffset,
				(silhouetteX + silhouette.getWidth()) * scaleX,
				(silhouetteY + silhouette.getHeight()) * scaleY + dropOffset);

		// 0xB3 alpha is about 70% black. The alpha-only bitmap is tinted with the paint color.
		paint.setColor(0xB3000000);
		canvas.drawBitmap(silhouette, null, bounds, paint);
	}

	/**
	 * Desplazamiento vertical de la sombra, en píxeles.
	 */
	public void ponCaida(float pixels) {
		dropOffset = pixels;
		invalidate();
	}

	public void tomaSiluetaDe(Drawable activeImage) {
		if (!(activeImage instanceof BitmapDrawable)) return;

		// Se reextrae solo cuando cambia el drawable (cambia el hash de identidad).
		int source = System.identityHashCode(activeImage);
		// The same drawable object with an existing silhouette skips the costly extraction.
		if (source == sourceHash && silhouette != null) return;

		Bitmap jpg = ((BitmapDrawable) activeImage).getBitmap();
		if (jpg == null || jpg.isRecycled()) return;

		BlurMaskFilter.Blur normal = mascaraNormal();
		if (normal == null) return;

		Paint pasada = new Paint();
		// The blur radius of 13 is in source pixels, before scaling to the view.
		pasada.setMaskFilter(new BlurMaskFilter(13f, normal));

		int[] offset = new int[2];
		try {
			silhouette = jpg.extractAlpha(pasada, offset);
		} catch (Throwable t) {
			ClaseUtilidad.reportaNoFatal(
					"SombraMastil.extractAlpha", t);
			silhouette = null;
			return;
		}
		silhouetteX = offset[0];
		silhouetteY = offset[1];
		sourceWidth = jpg.getWidth();
		sourceHeight = jpg.getHeight();
		sourceHash = source;
		invalidate();
	}

	private static boolean blurErrorReported;

	/** Busca el estilo NORMAL por nombre; si no está, devuelve el primero disponible. */
	private static BlurMaskFilter.Blur mascaraNormal() {
		try {
			BlurMaskFilter.Blur[] valores = BlurMaskFilter.Blur.values();
			for (BlurMaskFilter.Blur b : valores)
				if ("NORMAL".equals(b.name())) return b;
			// An empty enum yields null, and tomaSiluetaDe then returns without changes.
			return valores.length > 0 ? valores[0] : null;
		} catch (Throwable t) {
			// Se informa solo la primera vez.
			if (!blurErrorReported) {
				blurErrorReported = true;
				ClaseUtilidad.reportaNoFatal(
						"SombraMastil.estiloDifuminado", t);
			}
			return null;
		}
	}
}
