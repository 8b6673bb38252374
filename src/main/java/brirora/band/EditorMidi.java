package brirora.band;

import android.content.Context;

import brirora.clases.ClaseUtilidad;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.ProgramChange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor del .mid ya existente del proyecto: edita SECCIONES, acotadas por el
 * marcador NoteOff(note=0).
 */
public final class EditorMidi {

	public static final int SIN_ERROR = 0;
	public static final int SECCION_NO_EXISTE = 1; // marcador inválido o fuera de rango
	public static final int NO_ESCRITO = 2;        // el .mid no se pudo escribir

	private final Context context;
	private final MyApplication app;
	private boolean changed;
	private int error;

	public EditorMidi(Context context) {
		this.context = context;
		this.app = (MyApplication) context.getApplicationContext();
		changed = false;
		error = SIN_ERROR;
	}

	/** Misma ruta que el resto de la app: filesDir + "/" + nombreProyecto + ".mid". */
	private File getMidiFile() {
		return new File(context.getFilesDir() + "/" + app.getNombreProyecto() + ".mid");
	}

	/** Un marcador de sección es un NoteOff de nota 0 (separador de secciones). */
	public static boolean esMarcador(MidiEvent e) {
		return e instanceof NoteOff && ((NoteOff) e).getNoteValue() == 0;
	}

	/**
	 * Pista editable del proyecto: la pista claseCodigo está en el track
	 * claseCodigo + 1 del .mid.
	 */
	public static MidiTrack pistaDelProyecto(MidiFile mf, int claseCodigo) {
		// Track 0 of the .mid is never returned; claseCodigo 2 maps to track 3. A negative code or
		// a missing track gives null.
		if (mf == null) return null;
		List<MidiTrack> tracks = mf.getTracks();
		int i = claseCodigo + 1;
		if (tracks == null || i >= tracks.size() || claseCodigo < 0) return null;
		return tracks.get(i);
	}

	/**
	 * Lee el .mid del proyecto actual. Null si todavía no existe o no se pudo
	 * parsear.
	 */
	public MidiFile lee() {
		File f = getMidiFile();
		if (!f.exists()) return null;
		try {
			return new MidiFile(f);
		} catch (IOException ex) {
			ClaseUtilidad.Logg("EditorMidi: no se puede leer el .mid: " + ex);
			return null;
		}
	}

	/** Escribe el .mid del proyecto actual. */
	public boolean escribe(MidiFile mf) {
		try {
			SafeFiles.writeMidiFileSafely(mf, getMidiFile());
			return true;
		} catch (IOException ex) {
			ClaseUtilidad.Logg("EditorMidi: no se puede escribir el .mid: " + ex);
			return false;
		}
	}

	public boolean huboCambios() {
		return changed;
	}

	public int dameError() {
		return error;
	}

	/**
	 * Quita de la pista los eventos de la sección (sin marcadores ni ProgramChange),
	 * los pasa a la transformación con la resolución real del .mid y vuelve a
	 * insertar el resultado, moviendo el marcador de cierre de la sección si hace
	 * falta. Si la transformación devuelve null la sección queda INTACTA.
	 *
	 * @param claseCodigo instrumento de la sección
	 * @param marcador    índice de la sección (0-based)
	 * @param t           transformación a aplicar
	 * @return true si no hubo error
	 */
	public boolean transformaSeccion(int claseCodigo, int marcador, Transformacion t) {
		// Reset first so huboCambios and dameError describe only this call.
		changed = false;
		error = SIN_ERROR;
		MidiFile mf = lee();
		MidiTrack track = pistaDelProyecto(mf, claseCodigo);
		if (mf == null || track == null || marcador < 0) {
			error = SECCION_NO_EXISTE;
			return false;
		}
		// Iterate over a copy because events are removed from and inserted into the track
		// afterwards.
		ArrayList<MidiEvent> eventos = new ArrayList<>(track.getEvents());
		ArrayList<MidiEvent> afectados = new ArrayList<>();
		MidiEvent marcaInicio = null;
		long limiteSiguiente = Long.MAX_VALUE;
		long anterior = -1;
		int numMarcas = 0;
		// Section k holds the events after k markers have been seen. The marker counted as k
		// closes it, and anterior is the tick of the marker before it. limiteSiguiente is the
		// first non-marker event after the closing marker.
		for (MidiEvent e : eventos) {
			if (esMarcador(e)) {
				if (numMarcas == marcador) marcaInicio = e;
				else if (numMarcas < marcador) anterior = e.getTick();
				numMarcas++;
			} else {
				if (numMarcas == marcador && !(e instanceof ProgramChange)) afectados.add(e);
				if (numMarcas == marcador + 1 && limiteSiguiente == Long.MAX_VALUE)
					limiteSiguiente = e.getTick();
			}
		}
		// numMarcas == marcador is accepted: this is the last section, with no closing marker, so
		// marcaInicio stays null. E.g. two markers and marcador 2.
		if (numMarcas < marcador) {
			error = SECCION_NO_EXISTE;
			return false;
		}
		if (afectados.isEmpty()) {
			// Returns success with changed false, and the .mid is not rewritten.
			return true; // sección vacía: nada que editar
		}
		for (MidiEvent e : afectados) track.removeEvent(e);
		// Sección aislada sobre la que actúa la transformación.
		MidiTrack seccion = new MidiTrack();
		for (MidiEvent e : afectados) seccion.insertEvent(e);
		MidiTrack resultado = t.aplica(seccion, mf.getResolution(), anterior, limiteSiguiente);
		if (resultado == null) {
			// Transformación rechazada: restaurar la sección intacta.
			for (MidiEvent e : afectados) track.insertEvent(e);
			return true;
		}
		long maxFinal = -1;
		for (MidiEvent e : new ArrayList<>(resultado.getEvents())) {
			track.insertEvent(e);
			maxFinal = Math.max(maxFinal, e.getTick());
		}
		// Marcador de cierre: 100 ticks tras el último evento, sin llegar al primer
		// evento de la sección siguiente y siempre después del último evento.
		if (marcaInicio != null && maxFinal >= 0) {
			// E.g. last event at 960 with the next section at 1000 gives min(1060, 999) = 999.
			// With no next section the result is 1060. The max with maxFinal + 1 keeps the marker
			// after the section, even if that reaches the next event's tick.
			long deseado = maxFinal + 100;
			long maximo = limiteSiguiente == Long.MAX_VALUE ? deseado : limiteSiguiente - 1;
			long nuevoFinSeccion = Math.max(Math.min(deseado, maximo), maxFinal + 1);
			if (nuevoFinSeccion != marcaInicio.getTick()) {
				track.removeEvent(marcaInicio);
				// Same channel, note 0, velocity 0, so esMarcador still recognises the
				// replacement.
				track.insertEvent(new NoteOff(nuevoFinSeccion, ((NoteOff) marcaInicio).getChannel(), 0, 0));
				ClaseUtilidad.Logg("EditorMidi: marcador de cierre movido de "
					+ marcaInicio.getTick() + " a " + nuevoFinSeccion);
			}
		}
		boolean ok = escribe(mf);
		// changed is true only when the file was actually written.
		changed = ok;
		if (!ok) error = NO_ESCRITO;
		return ok;
	}

	/**
	 * Transformación sobre una sección extraída: recibe la sección en una pista
	 * aparte y devuelve la sección nueva (null = no tocar nada).
	 *
	 * @param seccion eventos NO-marcador de la sección (sin ProgramChange)
	 * @param ppq     resolución real del .mid
	 * @param tickAnterior tick del marcador precedente, o -1
	 * @param tickSiguiente tick del primer evento de la sección siguiente, o Long.MAX_VALUE
	 */
	public interface Transformacion {
		MidiTrack aplica(MidiTrack seccion, int ppq, long tickAnterior, long tickSiguiente);
	}
}
