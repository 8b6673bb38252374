/*
 * Draws one video frame as a header, a bar ruler and one row per track, with every timeline
 * scrolling past a playhead that stops at a fixed point. The constructor fixes the layout once:
 * the label column width, the row height and the pixels per millisecond, which come from the tempo
 * and meter. pintaMusica works out the horizontal offset and the visible millisecond range. It
 * hands these to the ruler, then to each row's label, then to the row's clipped timeline, which
 * pintaSecciones sends on to pintaAudio or pintaBarras. It then draws the cursor and the L/R
 * meters. Paints, paths and rects are shared fields, so each painter sets its shader and colour
 * before drawing, and meter smoothing carries state from one frame to the next.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import brirora.clases.Barra;
import brirora.clases.SeccionMusical;

import java.util.List;

/**
 * Estilo de video con todas las pistas apiladas.
 *
 * Por cada pista se muestra una fila con: fondo que se tine con el color de la pista segun su
 * actividad, etiqueta de color con el numero de pista, icono de la pista y el nombre dividido
 * en lineas. A la derecha va la linea de tiempo de la pista con sus secciones y sus notas (o su
 * forma de onda si es audio). Bajo las pistas se anaden los indicadores de nivel L/R.
 */
public class VideoEstiloPistas extends VideoLienzo {
	private static final int BG_BARRA = 0xFF161616;

	private final float xInicio;
	private final float anchoPistas;
	private final float yRegla;
	private final float alturaRegla;
	private final float altoPista;
	private final float yPistas;
	private final float pxPorMs;
	private final float duracionCompas;
	private final String textoInfo;
	private final float alturaCabecera;

	/**
	 * Raw levels are overwritten by datos.nivel on every frame, while the smoothed levels persist
	 * between frames so the meters can fall gradually.
	 */
	private final float[] nivelesCrudos = new float[2];
	private final float[] nivelesSuavizados = new float[2];
	/**
	 * Created on the first call to pintaNiveles; its horizontal span never changes, so the one
	 * instance is reused for both channels and for every later frame.
	 */
	private LinearGradient gLevel;

	private final Paint pincelSeccion = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pincelLinea = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every frame instead of being allocated each time; rectBarra is overwritten by
	 * several painters, so its value never outlives a single call.
	 */
	private final Path rutaOnda = new Path();
	private final RectF rectBarra = new RectF();
	private final RectF rectNumero = new RectF();
	private final Path rutaCurvas = new Path();

	public VideoEstiloPistas(Context ctx, VideoDatos datos, int ancho, int alto) {
		super(ctx, datos, ancho, alto);

		float margen = 3f * unit;
		float espacio = 1.2f * unit;

		// The header takes 17% of the height in portrait and 15% in landscape, and the ruler
		// starts right below it.
		this.alturaCabecera = alto * (vertical ? 0.17f : 0.15f);
		this.yRegla = alturaCabecera;
		this.alturaRegla = 5f * unit;
		// The label column takes 34% of the width in portrait and 20% in landscape, plus the
		// margin and the gap before the timeline.
		this.xInicio = (vertical ? ancho * 0.34f : ancho * 0.2f) + margen + espacio;
		this.anchoPistas = ancho - xInicio - margen;

		float alturaNiveles = (vertical ? 16f : 13f) * unit;
		float yInicioPistas = alturaCabecera + alturaRegla + 1.5f * unit;
		float disponible = alto - alturaNiveles - yInicioPistas;
		// At least 1, so that an empty track list does not divide by zero.
		float numPistas = Math.max(1, datos.pistas.size());
		float sugerido = disponible / numPistas;
		float maximo = (vertical ? 17f : 14f) * unit;
		// Each row gets its share of the free height, capped at 17 or 14 units and never below 3
		// units; when that floor applies, the rows together are taller than disponible.
		this.altoPista = Math.max(Math.min(sugerido, maximo), 3f * unit);
		// Centres the row block when the cap leaves spare height; when the rows overflow, the
		// offset clamps to zero.
		this.yPistas = yInicioPistas + Math.max(0, (disponible - altoPista * numPistas) / 2);

		float ventana = (vertical ? 3.5f : 6.0f);
		// Bar length in ms: 60000/bpm is one quarter note, times 4/compasB gives the beat unit,
		// times compasA beats. At 120 BPM in 4/4 that is 500·1·4 = 2000 ms; in 6/8 it is 500·0.5·6
		// = 1500 ms.
		this.duracionCompas = (float) (60000.0 / datos.bpm * 4.0 / datos.compasB * datos.compasA);
		// The track width shows 3.5 bars in portrait or 6 bars in landscape. For example, 2000 ms
		// bars across 1000 px in landscape give 1000/12000 ≈ 0.083 px per ms.
		this.pxPorMs = anchoPistas / (duracionCompas * ventana);

		pincelSeccion.setStyle(Paint.Style.STROKE);
		pincelSeccion.setStrokeWidth(Math.max(2f, 0.30f * unit));
		pincelLinea.setStyle(Paint.Style.STROKE);

		this.textoInfo = datos.bpm + " BPM \u00b7 " + datos.compasA + "/" + datos.compasB;
	}

	/** Divide el texto en dos lineas respetando espacios cuando es posible. */
	private String[] dividirTexto(String valor, float anchoMax) {
		// A null name is treated as empty, so the caller always gets at least one line.
		String cadena = valor == null ? "" : valor;
		if (texto.measureText(cadena) <= anchoMax) return new String[] { cadena };

		// Walks forward through the spaces, remembering the last one whose prefix still fits; a
		// space at index 0 ends the loop at once.
		int corte = cadena.indexOf(' ');
		int ultimoEspacio = -1;
		while (corte > 0 && texto.measureText(cadena, 0, corte) <= anchoMax) {
			ultimoEspacio = corte;
			corte = cadena.indexOf(' ', corte + 1);
		}
		// No prefix ending at a space fits, either because there are no spaces or because the
		// first word is too wide, so one shortened line is returned.
		if (ultimoEspacio < 0) {
			return new String[] { cabe(cadena, texto, anchoMax) };
		}
		String primera = cadena.substring(0, ultimoEspacio);
		// The remainder is trimmed and fitted through cabe; pintaPista checks the end of this last
		// line for an ellipsis to decide whether to shrink the font.
		String segunda = cadena.substring(ultimoEspacio + 1).trim();
		return new String[] { primera, cabe(segunda, texto, anchoMax) };
	}

	// ----- Cabecera -----

	private void pintaCabecera(Canvas c, double sec) {
		float margen = 4f * unit;
		texto.setTextAlign(Paint.Align.LEFT);
		texto.setTypeface(fuenteNegrita);
		texto.setTextSize(vertical ? 7f * unit : 6f * unit);
		texto.setColor(Color.WHITE);
		// The title baseline sits at 48% of the header height; the info line and the clock share a
		// baseline 6 units lower, at the left and right edges.
		float base = alturaCabecera * 0.48f;
		c.drawText(cabe(datos.titulo, texto, ancho - 2 * margen), margen, base, texto);

		texto.setTypeface(fuenteMedia);
		texto.setTextSize(3.4f * unit);
		texto.setColor(0xB3FFFFFF);
		c.drawText(textoInfo, margen, base + 6f * unit, texto);

		texto.setTextAlign(Paint.Align.RIGHT);
		texto.setColor(acento);
		c.drawText(minutos(sec) + " / " + minutos(duracionMusica), ancho - margen, base + 6f * unit, texto);
	}

	// ----- Regla de compases -----

	private void pintaRegla(Canvas c, double msIni, double msFin, float offsetLogico) {
		// relleno is shared with the gradient meters, so its shader is cleared before the solid
		// fill.
		relleno.setShader(null);
		relleno.setColor(0xFF111111);
		c.drawRect(xInicio, yRegla, xInicio + anchoPistas, yRegla + alturaRegla, relleno);
		pincelLinea.setStrokeWidth(Math.max(1f, 0.15f * unit));
		texto.setTypeface(fuenteMedia);
		texto.setTextAlign(Paint.Align.LEFT);
		texto.setTextSize(2.4f * unit);
		// Floor and ceil include bars that are only partly visible: with 2000 ms bars and a window
		// of 3000–15000 ms, bars 1 to 8 are tried.
		int primero = (int) Math.floor(msIni / duracionCompas);
		int ultimo = (int) Math.ceil(msFin / duracionCompas);
		float yFin = yPistas + datos.pistas.size() * altoPista;
		for (int compas = primero; compas <= ultimo; compas++) {
			float x = compas * duracionCompas * pxPorMs + xInicio - offsetLogico;
			// Skips marks left of the track area (with a 1 px tolerance) or beyond its right edge.
			if (!(x < xInicio - 1f) && !(x > xInicio + anchoPistas)) {
				// Marca en la regla y linea tenue sobre las pistas.
				pincelLinea.setColor(0x66FFFFFF);
				c.drawLine(x, yRegla, x, yRegla + alturaRegla, pincelLinea);
				pincelLinea.setColor(0x1FFFFFFF);
				c.drawLine(x, yRegla + alturaRegla, x, yFin, pincelLinea);
				texto.setColor(0x99FFFFFF);
				// Bar numbers are shown counting from 1.
				c.drawText(String.valueOf(compas + 1), x + 0.8f * unit, yRegla + alturaRegla * 0.68f, texto);
			}
		}
	}

	// ----- Curvas de sustain -----

	private void pintaCurvas(Canvas c, Barra barra, float x, float ySostenimiento,
	                         float anchoNota, float altoFila, float yFilaTop, int colorBase) {
		// Builds a stepped outline: for each bend point (ms offset, height fraction), a horizontal
		// run at the previous height, then a vertical step to the new height.
		rutaCurvas.reset();
		rutaCurvas.moveTo(x, ySostenimiento);
		float anterior = ySostenimiento;
		boolean visible = false;
		for (float[] punto : barra.getBends()) {
			float px = x + Math.max(0, Math.min(anchoNota, punto[0] * pxPorMs));
			// The height is a fraction of altoFila above the sustain line, clamped so it never
			// rises above the row top.
			float py = Math.max(yFilaTop, ySostenimiento - punto[1] * altoFila);
			if (py < ySostenimiento) visible = true;
			rutaCurvas.lineTo(px, anterior);
			rutaCurvas.lineTo(px, py);
			anterior = py;
		}
		// If no point rises above the baseline the shape would be flat, so nothing is drawn.
		if (!visible) return;
		rutaCurvas.lineTo(x + anchoNota, anterior);
		rutaCurvas.lineTo(x + anchoNota, ySostenimiento);
		rutaCurvas.close();
		// Keeps the RGB and divides the alpha by 3, so an opaque colour (alpha 255) fills at alpha
		// 85.
		relleno.setColor((colorBase & 0x00FFFFFF) | (Color.alpha(colorBase) / 3 << 24));
		c.drawPath(rutaCurvas, relleno);
		// Restores the full colour because pintaBarras draws the note rect with this same paint
		// right after.
		relleno.setColor(colorBase);
	}

	// ----- Pintado -----

	/** Una fila compacta por pista: fondo con actividad + etiqueta numerada + icono + nombre dividido en lineas. */
	private void pintaPista(Canvas c, VideoDatos.PistaVideo pista, int indice, float yTop, double ms) {
		float margen = 3f * unit;
		// Muted tracks draw their tint, label, icon and name at 35% opacity.
		float opacidad = pista.muda ? 0.35f : 1f;
		float actividad = datos.actividad(pista, ms);
		float pad = Math.max(1f, altoPista * 0.06f);

		// Fondo oscuro de la fila con un velo del color de la pista segun su actividad.
		rectBarra.set(margen, yTop + pad, xInicio - 1.2f * unit, yTop + altoPista - pad);
		relleno.setShader(null);
		relleno.setColor(conAlfa(0xFF1A1A1A, 1f));
		c.drawRoundRect(rectBarra, 1.2f * unit, 1.2f * unit, relleno);
		// The activity tint is skipped below 0.02; above that, its alpha is 0.28 × activity ×
		// opacity.
		if (actividad > 0.02f) {
			relleno.setColor(conAlfa(pista.color, 0.28f * actividad * opacidad));
			c.drawRoundRect(rectBarra, 1.2f * unit, 1.2f * unit, relleno);
		}

		// Etiqueta de color con el numero de pista.
		float anchoEtiqueta = Math.max(4f * unit, altoPista * 0.32f);
		if (vertical) anchoEtiqueta = Math.min(anchoEtiqueta, 4.5f * unit);
		rectNumero.set(rectBarra.left, rectBarra.top, rectBarra.left + anchoEtiqueta, rectBarra.bottom);
		relleno.setColor(conAlfa(pista.color, opacidad));
		c.drawRoundRect(rectNumero, 1.2f * unit, 1.2f * unit, relleno);
		// Parte recta derecha para unir con la barra.
		c.drawRect(rectNumero.right - 1.2f * unit, rectNumero.top, rectNumero.right, rectNumero.bottom, relleno);
		texto.setTextAlign(Paint.Align.CENTER);
		texto.setTypeface(fuenteNegrita);
		texto.setTextSize(Math.min(3.4f * unit, anchoEtiqueta * 0.55f));
		texto.setColor(Color.BLACK);
		// The track number counts from 1; shifting the baseline by 0.36 of the text size roughly
		// centres it vertically.
		c.drawText(String.valueOf(indice + 1), rectNumero.centerX(), rectNumero.centerY() + texto.getTextSize() * 0.36f, texto);

		// Icono de la pista, atenuado si esta muda.
		int icono = (int) Math.min(rectBarra.height() * (vertical ? 0.5f : 0.62f), 7f * unit);
		// In landscape the portrait sizing is replaced: the icon is 62% of the bar height, up to 9
		// units.
		if (!vertical) icono = (int) Math.min(rectBarra.height() * 0.62f, 9f * unit);
		// If no bitmap comes back, the name still starts after the space reserved for the icon.
		Bitmap bitmap = icono(pista.iconoFila, icono);
		float xIcono = rectNumero.right + 1.2f * unit;
		if (bitmap != null) {
			pincelBitmap.setAlpha((int) (255 * opacidad));
			c.drawBitmap(bitmap, xIcono, rectBarra.centerY() - icono / 2f, pincelBitmap);
			pincelBitmap.setAlpha(255);
		}

		// Nombre de pista en una o dos lineas, reduciendo el tamano si no cabe.
		texto.setTextAlign(Paint.Align.LEFT);
		texto.setTypeface(fuenteMedia);
		texto.setColor(conAlfa(0xFFFFFFFF, opacidad));
		float inicioTexto = xIcono + icono + 1.0f * unit;
		float maxTexto = rectBarra.right - inicioTexto - 0.8f * unit;
		String[] nombre;
		float tamanoTexto = Math.min(3.2f * unit, rectBarra.height() * 0.30f);
		// Shrinks the font by 10% per try while the last line ends in an ellipsis. Starting at 3.2
		// units it tries 3.2, 2.88 and 2.59 units, then stops, because the next size (2.33) is not
		// above 2.4.
		do {
			texto.setTextSize(tamanoTexto);
			nombre = dividirTexto(pista.nombre, maxTexto);
			tamanoTexto *= 0.90f;
		} while (nombre[nombre.length - 1].endsWith("\u2026") && tamanoTexto > 2.4f * unit);
		float espacioLinea = texto.getTextSize() * 1.15f;
		// Centres the one- or two-line block on the row's vertical centre.
		float primeraBase = rectBarra.centerY() - ((nombre.length - 1) * espacioLinea / 2f)
				+ texto.getTextSize() * 0.36f;
		for (int i = 0; i < nombre.length; i++) {
			c.drawText(nombre[i], inicioTexto, primeraBase + i * espacioLinea, texto);
		}
	}

	// ----- Marcador de picos L/R bajo las pistas -----

	private void pintaNiveles(Canvas c, double sec, float yCentro) {
		// Reads the L/R levels over a 0.05 s window at the current time.
		datos.nivel(sec, 0.05, nivelesCrudos);

		for (int canal = 0; canal < 2; canal++) {
			// The raw level is boosted by 2.2 and bent by the power 0.7, then capped at 1: a raw
			// 0.2 gives 0.44^0.7 ≈ 0.56.
			float objetivo = (float) Math.min(1.0, Math.pow(nivelesCrudos[canal] * 2.2f, 0.7));
			// The meter jumps up at once but falls by at most 0.04 per frame, so going from full
			// to empty takes 25 frames.
			nivelesSuavizados[canal] = objetivo > nivelesSuavizados[canal]
					? objetivo : Math.max(objetivo, nivelesSuavizados[canal] - 0.04f);
		}

		float inicio = xInicio;
		float fin = ancho - 3f * unit;
		float barraAltura = 1.3f * unit;
		float separacion = 0.9f * unit;

		texto.setTextAlign(Paint.Align.RIGHT);
		texto.setTypeface(fuenteMedia);
		texto.setTextSize(2.2f * unit);
		texto.setColor(0x80FFFFFF);

		for (int i = 0; i < 2; i++) {
			float yTop = yCentro + i * (barraAltura + separacion);
			// Fondo
			relleno.setShader(null);
			relleno.setColor(BG_BARRA);
			rectBarra.set(inicio, yTop, fin, yTop + barraAltura);
			c.drawRoundRect(rectBarra, barraAltura / 2f, barraAltura / 2f, relleno);
			// Relleno con degradado cian -> amarillo -> rojo
			if (gLevel == null) {
				gLevel = new LinearGradient(inicio, 0, fin, 0,
						new int[] { 0xFF00E5FF, 0xFF00E5FF, 0xFFFFFF00, 0xFFFF0000 },
						new float[] { 0f, 0.6f, 0.85f, 1f }, Shader.TileMode.CLAMP);
			}
			relleno.setShader(gLevel);
			// The gradient spans the whole track, so the fill shows cyan at low levels and reaches
			// yellow and red only as it grows longer.
			float finRelleno = inicio + (fin - inicio) * nivelesSuavizados[i];
			rectBarra.set(inicio, yTop, finRelleno, yTop + barraAltura);
			c.drawRoundRect(rectBarra, barraAltura / 2f, barraAltura / 2f, relleno);
			relleno.setShader(null);
			c.drawText(i == 0 ? "L" : "R", inicio - 1.2f * unit, yTop + barraAltura * 0.85f, texto);
		}
	}

	private void pintaBarras(Canvas c, VideoDatos.PistaVideo pista, float yTop, float altoFila,
	                          double msIni, double msFin, float offsetLogico, float opacidad, double ms) {
		List<Barra> barras = pista.barras;
		float pad = Math.max(2f, altoFila * 0.09f);
		float altoCelda = altoFila - 2 * pad;

		// Searching back by the longest bar duration catches notes that began before the window
		// but still sound inside it; the break below relies on barras being ordered by start.
		int desde = Math.max(0, VideoDatos.indexAtOrBefore(barras, msIni - pista.maxBarDuration));
		for (int i = desde; i < barras.size(); i++) {
			Barra barra = barras.get(i);
			if (barra.getMsInicio() > msFin) break;
			if (barra.getMsInicio() + barra.getDuracion() < msIni) continue;

			float x = xInicio + (float) (barra.getMsInicio() * pxPorMs) - offsetLogico;
			float ancho = Math.max(2f, (float) (barra.getDuracion() * pxPorMs));
			int escalones = Math.max(1, barra.getEscalones());
			// The bar is 1/12 of the cell high and the note steps share the rest, with the highest
			// step at the top. For altoCelda 60 and 5 steps: altoBarra 5, altoNota 13.75, note 4
			// at offset 0 and note 0 at offset 55.
			float altoBarra = altoCelda / 12f;
			float altoNota = escalones > 1 ? (altoCelda - altoBarra) / (escalones - 1) : 0f;
			float y = yTop + pad + (escalones - 1 - barra.getNota()) * altoNota;
			float velocidad = Math.max(0, Math.min(127, barra.getVelocidad()));
			// Velocity 0–127 maps to alpha 70–255.
			float alfa = velocidad * 185 / 127f + 70;
			// Las barras que estan sonando en el instante actual se pintan en blanco.
			boolean sonando = ms >= barra.getMsInicio()
					&& ms <= barra.getMsInicio() + Math.max(barra.getDuracion(), 120.0);
			relleno.setShader(null);
			relleno.setColor(sonando && !pista.muda ? 0xFFFFFFFF : conAlfa(pista.color, opacidad * alfa / 255f));

			// Bends are drawn under the bar, and only while the note is not sounding.
			if (barra.getBends() != null && !sonando) {
				pintaCurvas(c, barra, x, y + 1f, ancho, altoNota, yTop + pad, relleno.getColor());
			}
			rectBarra.set(x, y + 1f, x + ancho, y + altoBarra - 1f);
			c.drawRoundRect(rectBarra, 0.6f * unit, 0.6f * unit, relleno);
		}
	}

	private void pintaAudio(Canvas c, VideoDatos.PistaVideo pista, float yTop, float altoFila,
	                         double msIni, double msFin, float offsetLogico, float opacidad) {
		List<Barra> barras = pista.barras;
		// The sample range is widened by one on the right so the outline reaches past the edge,
		// and it is clamped to the last sample.
		int muestraInicial = Math.max(0, VideoDatos.indexAtOrBefore(barras, msIni - pista.offsetMs));
		int muestraFinal = Math.min(barras.size() - 1, VideoDatos.indexAtOrBefore(barras, msFin - pista.offsetMs) + 1);
		// With fewer than two samples in range there is no outline to draw.
		if (muestraFinal <= muestraInicial) return;

		float centro = yTop + altoFila / 2f;
		rutaOnda.reset();
		for (int i = muestraInicial; i <= muestraFinal; i++) {
			Barra muestra = barras.get(i);
			float x = xInicio + (float) ((muestra.getMsInicio() + pista.offsetMs) * pxPorMs) - offsetLogico;
			float amplitud = muestra.getNota() + 1f;
			// Amplitude levels run from 1 to 17: level 17 fills 95% of half the row height.
			float radio = (amplitud / 17f) * 0.95f * altoFila / 2f;
			// The upper edge runs left to right; the second loop returns along the mirrored lower
			// edge, closing a filled envelope.
			if (i == muestraInicial) rutaOnda.moveTo(x, centro);
			rutaOnda.lineTo(x, centro - radio);
		}
		for (int i = muestraFinal; i >= muestraInicial; i--) {
			Barra muestra = barras.get(i);
			float x = xInicio + (float) ((muestra.getMsInicio() + pista.offsetMs) * pxPorMs) - offsetLogico;
			float amplitud = muestra.getNota() + 1f;
			float radio = (amplitud / 17f) * 0.95f * altoFila / 2f;
			rutaOnda.lineTo(x, centro + radio);
		}
		rutaOnda.close();
		relleno.setShader(null);
		relleno.setColor(conAlfa(pista.color, opacidad));
		c.drawPath(rutaOnda, relleno);
	}

	private void pintaSecciones(Canvas c, VideoDatos.PistaVideo pista, float yTop,
	                             double msIni, double msFin, float offsetLogico, double ms) {
		float pad = Math.max(2f, altoPista * 0.07f);
		float y0 = yTop + pad;
		float y1 = yTop + altoPista - pad;
		float opacidad = pista.muda ? 0.35f : 1.0f;

		for (SeccionMusical seccion : pista.secciones) {
			// Section times are shifted by the track offset, the same way audio samples are.
			double inicio = seccion.gettInicio() + pista.offsetMs;
			double fin = seccion.gettFin() + pista.offsetMs;
			if (fin < msIni || inicio > msFin) continue;
			float x0 = xInicio + (float) (inicio * pxPorMs) - offsetLogico;
			float x1 = xInicio + (float) (fin * pxPorMs) - offsetLogico;
			rectBarra.set(x0, y0, x1, y1);
			relleno.setShader(null);
			relleno.setColor(conAlfa(0xFF222222, 1f));
			c.drawRoundRect(rectBarra, 1.4f * unit, 1.4f * unit, relleno);
			pincelSeccion.setColor(conAlfa(pista.color, opacidad));
			c.drawRoundRect(rectBarra, 1.4f * unit, 1.4f * unit, pincelSeccion);
		}
		// A track without notes or samples shows only its section boxes.
		if (pista.barras.isEmpty()) return;
		float pad2 = 0.5f * unit;
		// Notes or the waveform sit inside the section boxes, inset by half a unit.
		float altoFila = y1 - y0 - 2 * pad2;
		if (pista.audio) pintaAudio(c, pista, y0 + pad2, altoFila, msIni, msFin, offsetLogico, opacidad);
		else pintaBarras(c, pista, y0 + pad2, altoFila, msIni, msFin, offsetLogico, opacidad, ms);
	}

	// ----- Cuerpo del frame -----

	@Override
	protected void pintaMusica(Canvas c, double sec) {
		pintaFondo(c);
		double ms = sec * 1000.0;
		float centroPixel = (float) (ms * pxPorMs);
		// Before the playhead reaches 30% of the track width the offset is 0 and the cursor moves
		// right; after that the content scrolls under it. At 0.083 px/ms over 1000 px, 2 s puts
		// the cursor at +166 px, while at 10 s the offset is 533 and the cursor stays at +300 px.
		float offsetLogico = Math.max(0, centroPixel - anchoPistas * 0.30f);
		float x = xInicio + centroPixel - offsetLogico;
		// Converts the pixel window back to the millisecond range each painter uses for culling.
		double msIni = offsetLogico / pxPorMs;
		double msFin = (anchoPistas + offsetLogico) / pxPorMs;

		pintaCabecera(c, sec);
		pintaRegla(c, msIni, msFin, offsetLogico);

		// Todas las pistas, cada una en su propia fila, con su fondo de actividad y etiqueta
		// numerada.
		for (int i = 0; i < datos.pistas.size(); i++) {
			VideoDatos.PistaVideo pista = datos.pistas.get(i);
			float yTop = yPistas + i * altoPista;
			pintaPista(c, pista, i, yTop, ms);
			// Sustain y notas recortados a la zona visible de piano roll.
			c.save();
			c.clipRect(xInicio, yTop, xInicio + anchoPistas, yTop + altoPista);
			pintaSecciones(c, pista, yTop, msIni, msFin, offsetLogico, ms);
			c.restore();
		}

		// Cursor de interpretacion.
		float yFin = yPistas + datos.pistas.size() * altoPista;
		pincelLinea.setColor(0xFFFFFFFF);
		pincelLinea.setStrokeWidth(Math.max(2f, 0.35f * unit));
		// The cursor runs from the top of the ruler to the bottom of the last row, and its dot
		// sits in the middle of the ruler.
		c.drawLine(x, yRegla, x, yFin, pincelLinea);
		relleno.setShader(null);
		relleno.setColor(acento);
		c.drawCircle(x, yRegla + alturaRegla * 0.5f, 1.4f * unit, relleno);

		// The meters start 3 units below the last track row.
		pintaNiveles(c, sec, yFin + 3f * unit);
	}
}
