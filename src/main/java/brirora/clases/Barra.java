/*
 * Holds one note as a bar: pitch, start and duration in milliseconds, velocity starting at 127,
 * steps starting at 12, added bend points, and an optional tie with a semitone offset.
 */
package brirora.clases;

import java.util.ArrayList;
import java.util.List;

public class Barra {

	public Barra(int laNota, double desdeMs, double laDuracion) {
		nota = laNota;
		msInicio = desdeMs;
		duracion = laDuracion;
	}
	
	/**
	 * Created lazily by anadeBend, so it stays null until the first bend point is added.
	 */
	private List bends;
	private int nota, velocidad = 127, escalones = 12;
	private double msInicio, duracion;
	private boolean ligada;
	private int ligadaSemitonos;
	
	// añade un punto de bend {pos, valor}
	public void anadeBend(float pos, float valor) {
		if (bends == null) {
			bends = new ArrayList();
		}
		bends.add(new float[] {pos, valor});
	}

	/**
	 * Returns null if no bend was added; each entry is a two-element array, position then value.
	 */
	public List<float[]> getBends() {
		return bends;
	}
	
	public double getDuracion() {
		return duracion;
	}
	
	public int getEscalones() {
		return escalones;
	}

	public int getLigadaDesdeSemitonos() {
		return ligadaSemitonos;
	};

	public double getMsInicio() {
		return msInicio;
	}
	
	public int getNota() {
		return nota;
	}
	
	public int getVelocidad() {
		return velocidad;
	}
	
	public boolean isLigada() {
		return ligada;
	}
	
	/**
	 * Nothing here clears the tie once set; a later call only replaces the semitone value.
	 */
	public void ponLigada(int desdeSemitonos) {
		ligada = true;
		ligadaSemitonos = desdeSemitonos;
	}
	
	public void setDuracion(double duracion) {
		this.duracion = duracion;
	}
	
	public void setEscalones(int escalones) {
		this.escalones = escalones;
	}
	
	public void setMsInicio(double msInicio) {
		this.msInicio = msInicio;
	}
	
	public void setNota(int nota) {
		this.nota = nota;
	}
	
	public void setVelocidad(int velocidad) {
		this.velocidad = velocidad;
	}
}
