package brirora.band;

import java.io.Serializable;

/**
 * Una pista del proyecto: número, instrumento (preset), volumen, mute/solo, si es de audio, su
 * desplazamiento en segundos y sus niveles de mezcla. Se guarda dentro del .prj con Proyecto.
 */
public class Pista implements Serializable {

	/**
	 * Like Proyecto's: changing it or a field's type makes saved projects fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Valor de cada tipo de mezcla (0 pan, 1 reverb, 2 chorus, los controladores 10, 91 y 93) cuando
	 * la pista no fija el suyo: los de General MIDI.
	 */
	public static final int[] MEZCLA_DEFECTO = {64, 40, 0};

	private int pista;
	private int instrumento;
	private float volumen;
	private boolean mute;
	private boolean solo;
	private boolean audio;
	private double offsetSegundos;
	/** Nivel 0..127 de cada tipo de mezcla; -1 = no fijado (se usa el del .mid o el de defecto). */
	private int[] mezcla = {-1, -1, -1};

	public Pista(int pista, int instrumento, float volumen, boolean mute, boolean solo, boolean audio) {
		this.pista = pista;
		this.instrumento = instrumento;
		this.volumen = volumen;
		this.mute = mute;
		this.solo = solo;
		this.audio = audio;
	}

	public void setPista(int pista) {
		this.pista = pista;
	}

	public int getInstrumento() {
		return instrumento;
	}

	public float getVolumen() {
		return volumen;
	}

	public void setVolumen(float volumen) {
		this.volumen = volumen;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public boolean isSolo() {
		return solo;
	}

	public void setSolo(boolean solo) {
		this.solo = solo;
	}

	public boolean isAudio() {
		return audio;
	}

	public double getOffsetSegundos() {
		return offsetSegundos;
	}

	public void setOffsetSegundos(double offsetSegundos) {
		this.offsetSegundos = offsetSegundos;
	}

	/** Nivel del tipo de mezcla, o -1 si no está fijado o el tipo no existe. */
	public int getMezcla(int tipo) {
		if (mezcla == null || tipo < 0 || tipo >= mezcla.length) return -1;
		return mezcla[tipo];
	}

	public void setMezcla(int tipo, int nivel) {
		if (mezcla == null) mezcla = new int[]{-1, -1, -1};
		if (tipo < 0 || tipo >= mezcla.length) return;
		mezcla[tipo] = nivel;
	}

	/** true si la pista fija algún nivel de mezcla propio. */
	public boolean tieneMezcla() {
		if (mezcla == null) return false;
		for (int nivel : mezcla) if (nivel >= 0) return true;
		return false;
	}
}
