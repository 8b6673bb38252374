/*
 * Holds one music project's settings (tempo, count-in, time signature, MIDI resolution, metronome,
 * EQ bands, reverb, chorus, compressor and delay parameters with their on and ever-used flags) and
 * an ordered list of Pista tracks, and writes itself with Java serialization to "<name>.prj" in
 * the app's files directory. The list keeps MIDI tracks first and audio tracks after them:
 * agregaPistaMidi inserts at the MIDI count, and damePosicionAudio subtracts that count. Per-track
 * accessors check the index first and return a default or do nothing when it is out of range. Two
 * int markers gate one-time steps on loaded projects.
 */
package brirora.band;

import android.content.Context;

import brirora.clases.ClaseUtilidad;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Proyecto implements Serializable{

	/**
	 * Kept fixed so that streams written before fields were added still deserialize; fields
	 * missing from a stream then load as 0, false or null.
	 */
	private static final long serialVersionUID = 1L;

	private String nombreProyecto;

	private int bpmProyecto;
	private int countInProyecto;

	private boolean chorusActivo;

	private boolean compressActivo;
	private boolean delayActivo;
	private int resolucionMidi;
	private boolean metronomoActivo;
	private boolean chorusActivadoAlgunaVez;
	private boolean compressActivadoAlgunaVez;
	private boolean delayActivadoAlgunaVez;
	private boolean reverbActivadoAlgunaVez;
	private boolean eqActivadoAlgunaVez;
	private boolean muteaFXEnInstrumentos;
	private boolean proyectoImportadoMIDI;
	private int timeSignatureA;
	private int timeSignatureB;

	private int[] bandasEQ;

	private int tipoReverb;

	private int delayDelay;
	private int delayFeedback;
	private int delayMix;

	private int compressGain;
	private int compresThreshold;
	private float compressRatio;
	private float compressAttack;
	private float compressRelease;
	private float chorusWetMix;
	private float chorusDryMix;
	private float chorusFeedback;
	private int chorusRate;
	private int chorusMinDelay;
	private int chorusMaxDelay;
	/**
	 * Raw list of Pista objects, so every read casts. Order is all MIDI tracks, then all audio
	 * tracks, and the track index used by the methods below is the position in this list.
	 */
	private ArrayList pistas;
	/**
	 * 1 means presets were already reviewed; any value below 1 makes necesitaRevisarPresets750
	 * return true.
	 */
	private int presetsRevisados;
	/**
	 * 1 means volumes were already migrated; below 1 lets migraVolumenes square them once.
	 */
	private int volumenesMigrados;
	
	/**
	 * A new project starts with both markers at 1, so neither one-time step runs on it. Effect
	 * parameters keep Java defaults (0, false) and bandasEQ stays null until setBandasEq is
	 * called.
	 */
	public Proyecto(String nombreProyecto){
		this.nombreProyecto = nombreProyecto;
		presetsRevisados = 1;
		pistas = new ArrayList();
		volumenesMigrados = 1;
	}

	/**
	 * Método de seguridad para evitar errores si llamamos a un método con
	 * un número de pista que no existe. También devuelve false si la lista
	 * de pistas no está inicializada.
	 * @param numero
	 * @return
	 */
	private boolean isValidTrackIndex(int numero){
		// Example: with 3 tracks, indexes 0 to 2 are valid and 3 or -1 return false.
		if((pistas == null) || numero <0 || numero >= pistas.size()) return false;
		else return true;
	}

	/**
	 * Lets the anonymous Runnable in saveProject reach the enclosing instance as
	 * Proyecto.this.dameProyecto().
	 */
	Proyecto dameProyecto(){
		return this;
	}

	/**
	 * Runs the write inline when the caller is already on the application's executor thread,
	 * otherwise queues it with ejecutaTask. In the queued case the object is serialized later,
	 * with whatever state it has at that moment. Failures are printed and reported as non-fatal,
	 * never thrown, so the caller gets no sign that saving failed.
	 */
	void saveProject(final Context context){
		MyApplication globalState =  (MyApplication) context.getApplicationContext();

		Runnable saveRunnable = new Runnable(){
			  public void run() {
				  // The file name comes from nombreProyecto at the moment of writing, so after
				  // setNombreProyecto a save goes to a different file.
				  File file = new File(context.getFilesDir(), nombreProyecto + ".prj");
				  try {
					  SafeFiles.writeObjectSafely(Proyecto.this.dameProyecto(), file);
				  } catch (Exception e) {
					  e.printStackTrace();

					  // Registrar error no fatal
					  ClaseUtilidad.reportaNoFatal("guardar proyecto", e);
				  }
			  }};

		if (globalState.enHiloEjecutor()) {
			saveRunnable.run();
		} else {
			globalState.ejecutaTask(saveRunnable);
		}
	}

	
	/**
	 * Appending at the end keeps audio tracks behind the MIDI tracks; pos equals size, so this is
	 * a plain append.
	 */
	public void agregaPistaAudio(int pistaAudio, int instrumentoAsociado, float volumen, boolean mute, boolean solo, boolean audio){
		if(pistas == null) pistas = new ArrayList();
		Pista pista = new Pista(pistaAudio,instrumentoAsociado,volumen,mute,solo,audio);
		int pos = pistas.size();
		pistas.add(pos,pista);
	}
	
	/* Agrega una pista MIDI detrás de las demás pistas MIDI */
	public void agregaPistaMidi(int pistaMidi, int instrumentoAsociado, float volumen, boolean mute, boolean solo, boolean audio){
        ClaseUtilidad.Logg("Agregada pista midi " + pistaMidi + " / " + instrumentoAsociado);
		// Inicializar la lista de pistas si es nula
		if(pistas == null) pistas = new ArrayList();
		
		Pista pista = new Pista(pistaMidi,instrumentoAsociado,volumen,mute,solo,audio);
		
		// Inserting at the MIDI count places the track after the last MIDI one. Example: [M, M, A]
		// has 2 MIDI tracks, so the new track goes to index 2, giving [M, M, M, A].
		int pos = dameNumeroPistasMidi();
		pistas.add(pos,pista); //El array es ordenado, con las pistas MIDI al principio
	}
	
	public int dameNumeroPistasAudio(){
		if(pistas == null) return 0; 
		int contador = 0;
		for(int i = 0 ; i< pistas.size();i++){
			if(((Pista) pistas.get(i)).isAudio()) contador++;
		}
		return contador;
	}
	
	public int dameNumeroPistasMidi(){
		if(pistas == null) return 0;
		// Same result as the loop on an empty list; it just skips it.
		if(pistas.size() ==0) return 0;
		int contador = 0;
		for(int i = 0 ; i< pistas.size();i++){
			if(!((Pista) pistas.get(i)).isAudio()) contador++;
		}
		return contador;
	}
	
	public int dameNumeroPistasTotales(){
		if(pistas == null) return 0;
		return pistas.size();
	}
	
	/**
	 * Returns null for any index outside the list, so callers must check before use.
	 */
	public Pista damePista(int posicion){
		if((pistas == null) || posicion <0 || posicion >= pistas.size()) return null;
		return (Pista) pistas.get(posicion);
	}

	/**
	 * Devuelve la lista de pistas asociada al proyecto (necesario para
	 * poder enumerarlas con un For Each).
	 * @return
	 */
	public ArrayList<Pista> damePistas(){
		// Hands out the internal list itself: changes made through it alter the project directly
		// and are not kept in MIDI-then-audio order.
		return pistas;
	}
	
	public int damePosicionAudio(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return 0;
		// Converts a list index into a position among audio tracks. Example: with 3 MIDI tracks,
		// index 4 gives 1. A bad index also returns 0, which is indistinguishable from the first
		// audio track.
		return numeroPista - dameNumeroPistasMidi();
	}
	
	public int damePresetPista(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return 0;
		return ((Pista) pistas.get(numeroPista)).getInstrumento();
	}

	/**
	 * The copy takes number numeroPista and is inserted at that index, so the original moves one
	 * place right and gets numeroPista + 1. The copy gets the instrument, volume, mute, solo and
	 * type, plus send levels 0 to 2.
	 */
	public void duplicaPistaMidi(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return;
		Pista pista = (Pista) pistas.get(numeroPista);
		pista.setPista(numeroPista + 1); //Desplazamos una pista a la derecha
		Pista nueva = new Pista(numeroPista, pista.getInstrumento(), pista.getVolumen(), pista.isMute(), pista.isSolo(), pista.isAudio());
		for(int i = 0; i<=2; i++){
			nueva.setMezcla(i, pista.getMezcla(i));
		}
		pistas.add(numeroPista,nueva); //Lo añadimos en su posición con las demás MIDI
	}
	
	/**
	 * Later tracks shift down by one, so any index a caller kept for them now points one track
	 * further.
	 */
	public void eliminaPista(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return;
		pistas.remove(numeroPista);
	}
	
	public int[] getBandasEq() {
		return bandasEQ;
	}
	
	public int getBpmProyecto(){
		return bpmProyecto;
	}
	
	public float getChorusDryMix() {
		return chorusDryMix;
	}

	public float getChorusFeedback() {
		return chorusFeedback;
	}

	public int getChorusMaxDelay() {
		return chorusMaxDelay;
	}
	
	public int getChorusMinDelay() {
		return chorusMinDelay;
	}

	public int getChorusRate() {
		return chorusRate;
	}
	
	public float getChorusWetMix() {
		return chorusWetMix;
	}

	public int getCompresThreshold(){
		return compresThreshold;
	}
	
	public float getCompressAttack(){
		return compressAttack;
	}
	
	public int getCompressGain(){
		return compressGain;
	}
	
	public float getCompressRatio(){
		return compressRatio;
	}
	
	public float getCompressRelease(){
		return compressRelease;
	}
	
	public int getCountInProyecto(){
		return countInProyecto;
	}
	
	public int getDelayDelay(){
		return delayDelay;
	}
	
	public int getDelayFeedback(){
		return delayFeedback;
	}
	
	public int getDelayMix(){
		return delayMix;
	}	
	
	public String getNombreProyecto(){
		return nombreProyecto;
	}
	
	public double getOffsetPista(int numeroPista) {
		if(!isValidTrackIndex(numeroPista)) return 0.0;
		return ((Pista) pistas.get(numeroPista)).getOffsetSegundos();
	}
	
	public int getResolucionMidi() {
		return resolucionMidi;
	}	
	
	public int getTimeSignatureA() {  
		return timeSignatureA;
	}

	public int getTimeSignatureB() {  
		return timeSignatureB;
	}
	
	public int getTipoReverb(){
		return tipoReverb;
	}
	
	/**
	 * Returns -1 for a bad index, unlike the other track getters, which return 0 or false.
	 */
	public int getTrackMezcla(int numeroPista, int canal){ 
            // Canales pueden ser 0 (reverb), 1 (chorus) y 2 (delay) 
	    if(!isValidTrackIndex(numeroPista)) return -1;
            return ((Pista) pistas.get(numeroPista)).getMezcla(canal);
	}
	
	public float getTrackVolume(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return 0;
		return ((Pista) pistas.get(numeroPista)).getVolumen();
	}
	
	/**
	 * Stops at the first track with solo on; false on an empty list.
	 */
	public boolean hayAlgunSolo(){
		if(pistas == null) return false;
		for(int i = 0 ; i< pistas.size();i++){
			if(((Pista) pistas.get(i)).isSolo()) return true;
		}
		return false;
	}
	
	public boolean isActivadoAlgunaVezChorus(){
		return chorusActivadoAlgunaVez;
	}
	
	public boolean isActivadoAlgunaVezCompress() {
		return compressActivadoAlgunaVez;
	}
	
	public boolean isActivadoAlgunaVezDelay() {
		return delayActivadoAlgunaVez;
	}
	
	public boolean isActivadoAlgunaVezEQ() {
		return eqActivadoAlgunaVez;
	}
	
	public boolean isActivadoAlgunaVezReverb() {
		return reverbActivadoAlgunaVez;
	}
	
	public boolean isChorusActivo(){
		return chorusActivo;
	}
	
	public boolean isCompressActivo() {
		return compressActivo;
	}
	
	public boolean isDelayActivo() {
		return delayActivo;
	}
	
	public boolean isMetronomoActivo(){
		return metronomoActivo;
	}
	
	public boolean isMuteaFXEnInstrumentos() {
		return muteaFXEnInstrumentos;
	}
	
	/**
	 * Same check and result as isTrackAudio.
	 */
	public boolean isPistaAudio(int numeroPista) {
		if(!isValidTrackIndex(numeroPista)) return false;
		return ((Pista) pistas.get(numeroPista)).isAudio();
	}
	
	public boolean isProyectoImportadoMIDI() {  
		return proyectoImportadoMIDI;
	}

	/**
	 * Verifica si la pista indicada es de audio o no
	 * @param numeroPista
	 * @return
	 */
	public boolean isTrackAudio(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return false;
		return ((Pista) pistas.get(numeroPista)).isAudio();
	}
	
	public boolean isTrackMute(int numeroPista){
		if(pistas == null) return false;
		// Same bounds test as isValidTrackIndex, written inline.
		if(numeroPista >= pistas.size() || numeroPista <0) return false;
		return ((Pista) pistas.get(numeroPista)).isMute();
	}
	
	public boolean isTrackSolo(int numeroPista){
		if(!isValidTrackIndex(numeroPista)) return false;
		return ((Pista) pistas.get(numeroPista)).isSolo();
	}

	/**
	 * Marca que ya revisamos los presets, para que no se vuelvan a revisar.
	 */
	public void marcaPresetsRevisados(){
		presetsRevisados = 1;
	}

	/**
	 * Migra los volúmenes de las pistas MIDI elevándolos al cuadrado.
	 * Solo se hace una vez por proyecto.
	 */
	public void migraVolumenes(){
		// Si ya se migraron los volúmenes, salir
		if (volumenesMigrados >= 1) return;

		// En caso contrario, hacer la operación
		if (pistas != null) {
			// Only MIDI tracks with volume strictly between 0 and 1 change, e.g. 0.5 becomes 0.25.
			// Squaring 0 or 1 would leave them unchanged anyway, and values above 1 are not
			// touched.
			for (Object pObj : pistas) {
				Pista p = (Pista) pObj;
				if (!p.isAudio() && p.getVolumen() < 1 && p.getVolumen() > 0) {
					// Elevar al cuadrado
					p.setVolumen(p.getVolumen() * p.getVolumen());
				}
			}
		}

		// Set even when the list is null; without it a second call would square the volumes again
		// (0.25 to 0.0625).
		volumenesMigrados = 1;
	}

	/**
	 * Verifica si debemos revisar/resolver los presets de los proyectos
	 * 
	 * @return  True si falta revisar los presets; false si ya lo hemos hecho.
	 */
	public boolean necesitaRevisarPresets750(){
		// Stays true until marcaPresetsRevisados sets the marker to 1.
		if(presetsRevisados < 1) 
			return true;
		else return false;
	}

	public void setActivadoAlgunaVezChorus(boolean activo){
		chorusActivadoAlgunaVez = activo;
	}
	
	public void setActivadoAlgunaVezCompress(boolean activo) {
		compressActivadoAlgunaVez = activo;
	}

	public void setActivadoAlgunaVezDelay(boolean activo) {
		delayActivadoAlgunaVez = activo;
	}

	public void setActivadoAlgunaVezEQ(boolean activo) {
		eqActivadoAlgunaVez = activo;
	}
	
	public void setActivadoAlgunaVezReverb(boolean activo) {
		reverbActivadoAlgunaVez = activo;
	}
	
	/**
	 * Stores the caller's array itself, and getBandasEq returns that same array, so edits on
	 * either side are shared.
	 */
	public void setBandasEq(int[] bandasEQ) {
		this.bandasEQ = bandasEQ;
	}
	
	/**
	 * Logs every tempo change before storing it; no range check is made.
	 */
	public void setBpmProyecto(int bpmProyecto){
		ClaseUtilidad.Logg("dentro de proyecto nuevos bpm son  " + bpmProyecto);
		this.bpmProyecto = bpmProyecto;
	}

	public void setChorusActivo(boolean chorusActivo){
		this.chorusActivo = chorusActivo;
	}
	
	public void setChorusDryMix(float chorusDryMix) {
		this.chorusDryMix = chorusDryMix;
	}

	public void setChorusFeedback(float chorusFeedback) {
		this.chorusFeedback = chorusFeedback;
	}

	public void setChorusMaxDelay(int chorusMaxDelay) {
		this.chorusMaxDelay = chorusMaxDelay;
	}

	public void setChorusMinDelay(int chorusMinDelay) {
		this.chorusMinDelay = chorusMinDelay;
	}

	public void setChorusRate(int chorusRate) {
		this.chorusRate = chorusRate;
	}

	public void setChorusWetMix(float chorusWetMix) {
		this.chorusWetMix = chorusWetMix;
	}
	
	public void setCompresThreshold(int compresThreshold){
		this.compresThreshold = compresThreshold;
	}
	
	public void setCompressActivo(boolean compressActivo){
		this.compressActivo = compressActivo;
	}

	public void setCompressAttack(float compressAttack){
		this.compressAttack = compressAttack;
	}
	
	public void setCompressGain(int compressGain){
		this.compressGain = compressGain;
	}
	
	public void setCompressRatio(float compressRatio){
		this.compressRatio = compressRatio;
	}
	
	public void setCompressRelease(float compressRelease){
		this.compressRelease = compressRelease;
	}
	
	public void setCountInProyecto(int countInProyecto){
		this.countInProyecto = countInProyecto;
	}
	
	public void setDelayActivo(boolean delayActivo){
		this.delayActivo = delayActivo;
	}
	
	public void setDelayDelay(int delayDelay){
		this.delayDelay = delayDelay;
	}
	
	public void setDelayFeedback(int delayFeedback){
		this.delayFeedback = delayFeedback;
	}
	
	public void setDelayMix(int delayMix){
		this.delayMix = delayMix;
	}
	
	public void setMetronomoActivo(boolean metronomoActivo){
		this.metronomoActivo = metronomoActivo;
	}

	public void setMuteaFXEnInstrumentos(boolean muteaFXEnInstrumentos) {  
		this.muteaFXEnInstrumentos = muteaFXEnInstrumentos;
	}
	
	/**
	 * Also changes the file name used by the next saveProject.
	 */
	public void setNombreProyecto(String nombreProyecto){
		this.nombreProyecto = nombreProyecto;
	}
	
	/**
	 * A bad index is ignored silently, so nothing is stored.
	 */
	public void setOffsetPista(int numeroPista, double offset) {
		if(!isValidTrackIndex(numeroPista)) return;
		((Pista) pistas.get(numeroPista)).setOffsetSegundos(offset);
	}
	
	
	public void setProyectoImportadoMIDI(boolean proyectoImportadoMIDI) {  
		this.proyectoImportadoMIDI = proyectoImportadoMIDI;
	}		
	
	public void setResolucionMidi(int resolucionMidi) {
		this.resolucionMidi = resolucionMidi;
	}

	public void setTimeSignatureA(int timeSignatureA) {  
		this.timeSignatureA = timeSignatureA;
	}
	
	public void setTimeSignatureB(int timeSignatureB) {  
		this.timeSignatureB = timeSignatureB;
	}

	public void setTipoReverb(int tipoReverb) {
		this.tipoReverb = tipoReverb;
	}
	
	/**
	 * Método para alterar el nivel del bus de FX asociado al canal correspondiente.
	 * @param numeroPista
	 * @param canal    0 -Reverb, 1 - Chorus, 2 - Delay
	 * @param nivel
	 */
	public void setTrackMezcla(int numeroPista,int canal, int nivel){
		// Only the track index is checked here; canal goes to Pista as given.
		if(!isValidTrackIndex(numeroPista)) return;
		((Pista) pistas.get(numeroPista)).setMezcla(canal, nivel);
	}

	public void setTrackMute(int numeroPista,boolean valor) {
		if(!isValidTrackIndex(numeroPista)) return;
		((Pista) pistas.get(numeroPista)).setMute(valor);
	}

	public void setTrackSolo(int numeroPista,boolean valor) {
		if(!isValidTrackIndex(numeroPista)) return;
		((Pista) pistas.get(numeroPista)).setSolo(valor);		
	}	
	
	public void setTrackVolume(int numeroPista, float volumen) {
		if(!isValidTrackIndex(numeroPista)) return;
		((Pista) pistas.get(numeroPista)).setVolumen(volumen);
	}
	
	/**
	 * Si la pista no es válida, regresa false
	 */
	public boolean tieneTrackMezcla(int numeroPista){
		// False for a bad index, so a caller cannot tell a missing track from a track without mix
		// sends.
		if(!isValidTrackIndex(numeroPista)) return false;
		return ((Pista) pistas.get(numeroPista)).tieneMezcla();
	}
}
