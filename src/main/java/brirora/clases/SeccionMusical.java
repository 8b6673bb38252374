package brirora.clases;

import java.util.List;

/**
 * Un tramo de una pista entre dos separadores: sus notas (o niveles de audio) como barras,
 * y su inicio y fin en ms. El índice del separador en la pista se recibe pero nadie lo lee.
 */
public class SeccionMusical {

	// ritmo de la caja de ritmos que abre la sección, si lo hay
	public String ritmoId;
	public int ritmoRepeticiones;
	public long ritmoTick;

	private List<Barra> barras;
	private final double tInicio, tFin;

	public SeccionMusical(List<Barra> barras, double msInicio, double msFin, int indiceSeparador) {
		this.barras = barras;
		this.tInicio = msInicio;
		this.tFin = msFin;
	}

	public List<Barra> getBarras() {
		return barras;
	}

	public void setBarras(List<Barra> barras) {
		this.barras = barras;
	}

	public double gettInicio() {
		return tInicio;
	}

	public double gettFin() {
		return tFin;
	}
}
