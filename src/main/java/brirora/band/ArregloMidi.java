package brirora.band;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import brirora.clases.Barra;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.Ficheros;
import brirora.clases.SeccionMusical;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteAftertouch;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.Text;
import com.batalmid.mid.event.meta.TimeSignature;
import com.batalmid.mid.event.meta.TrackName;
import com.batalmid.mid.util.MidiUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Edits the project's .mid in filesDir. Each public operation reads the file again and writes it
 * back. Track 0 holds tempo and time signature, project track n is .mid track n + 1, and sections
 * inside a track end with a NoteOff on note 0.
 */
public class ArregloMidi
{
    Context context;
    Proyecto proyecto;
    MidiFile midiFile;

    /** Nombre del .mid del proyecto en filesDir (sin extensión). */
    String baseName;

    public ArregloMidi(Context contexto, String nombreArchivoMid, Proyecto proyect, boolean abreMid)
    {
        baseName = nombreArchivoMid;
        this.proyecto = proyect;
        context = contexto;

        // midiFile stays null when abreMid is false, the file is missing or the read fails. Only
        // extraeSeccionesMusicales reads it.
        if (abreMid) {
            File fmid = new File(context.getFilesDir() + "/" + baseName +".mid");
            if (fmid.exists()) {
                try {
                    midiFile = new MidiFile(fmid);
                } catch (IOException e) {
                    ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
                }
            }
        }
    }

    /**
     * Redondea un tick al inicio de compás más cercano según la división de compás del proyecto
     * (4/4 si el proyecto no la trae). Un compás dura {@code resolución * 4 * numerador / denominador}
     * ticks.
     */
    private long quantizeTick(long tick, int resolution) {
        int num = (proyecto != null && proyecto.getTimeSignatureA() > 0) ? proyecto.getTimeSignatureA() : 4;
        int den = (proyecto != null && proyecto.getTimeSignatureB() > 0) ? proyecto.getTimeSignatureB() : 4;
        // A missing or invalid resolution is treated as 480 ticks per quarter.
        if (resolution <= 0) resolution = 480;
        // One bar spans resolution * 4 * num / den ticks. For example, 480 ticks per quarter in
        // 3/4 gives 1440. Tick 2000 then rounds to 1440 and tick 2200 rounds to 2880.
        long compas = resolution * 4L * num / den;
        if (compas <= 0) return tick;
        double salto = (double) compas;
        return Math.round(tick / salto) * (long) salto;
    }

    /**
     * Indica si el primer evento de canal de alguna otra pista del MIDI (sin contar la de tempo)
     * usa {@code channel}.
     */
    private boolean isChannelUsedByOtherTrack(MidiFile mid, int trackIndexAMover, int channel) {
        List<MidiTrack> tracks = mid.getTracks();
        for (int t = 1; t < tracks.size(); t++) {
            if (t == trackIndexAMover) continue;
            for (MidiEvent e : tracks.get(t).getEvents()) {
                if (e instanceof ChannelEvent) {
                    if (((ChannelEvent) e).getChannel() == channel) {
                        return true;
                    }
                    // Only the first channel event of each track is compared. A channel that
                    // another track uses later still counts as free.
                    break;
                }
            }
        }
        return false;
    }

	/**
	 * Pasa un tick de un .mid con varios cambios de tempo a los ticks equivalentes con un único
	 * tempo, el primero de la lista.
	 */
	private long toMonotempoTicks(List listaEventosTempo, long tick, int timeDivision) {
		// With no tempo events the tick is returned unchanged.
		if (listaEventosTempo == null || listaEventosTempo.isEmpty()) {
			ClaseUtilidad.Logg("convierteTicksEnTicksMonotempo: el .mid no trae eventos de tempo");
			return tick;
		}

		// indice del ultimo tempo anterior o igual al tick a convertir
		int indiceHastaTempoActual = 0;

		// The list must hold only Tempo events sorted by tick. This finds the last tempo at or
		// before the tick. A tick earlier than the first tempo is measured from that first tempo.
		for (int i = 1; i < listaEventosTempo.size() && tick >= ((Tempo) listaEventosTempo.get(i)).getTick(); i++) {
			indiceHastaTempoActual++;
		}

		// ms de los tramos de tempo completos anteriores
		double timeMsEventosAntes = 0;
		for (int i = 1; i <= indiceHastaTempoActual; i++) {
			long deltaTicksEvento = ((Tempo) listaEventosTempo.get(i)).getTick() - ((Tempo) listaEventosTempo.get(i - 1)).getTick();
			// Each full tempo segment is converted with its own bpm, which is cast to int, so
			// fractional tempos are truncated.
			timeMsEventosAntes += MidiUtil.TicksToMSPropio(deltaTicksEvento, (int) ((Tempo) listaEventosTempo.get(i - 1)).getBpm(), timeDivision);
		}
		double timeMsDesdeUltimoTempo = MidiUtil.TicksToMSPropio(tick - ((Tempo) listaEventosTempo.get(indiceHastaTempoActual)).getTick(), (int) ((Tempo) listaEventosTempo.get(indiceHastaTempoActual)).getBpm(), timeDivision);

		// los ms totales se pasan a ticks con el primer tempo
		return MidiUtil.MsToTicksPropio((long) (timeMsEventosAntes + timeMsDesdeUltimoTempo), (int) ((Tempo) listaEventosTempo.get(0)).getBpm(), timeDivision);
	}

	private Barra buildBar(List events, int index, boolean estirarNotas, double tiempoestirada) {
		NoteOn noteon = (NoteOn) events.get(index);
		int valor = noteon.getNoteValue();
		// Stretched bars get the fixed length tiempoestirada in ms (callers pass 50 or 100) and
		// skip ties and bends.
		Barra b1 = new Barra(valor, dameMsAPartirTick(noteon.getTick()), estirarNotas ? tiempoestirada : 0);
		b1.setVelocidad(noteon.getVelocity());

		if (!estirarNotas) {
			int canal = noteon.getChannel();
			// nota anterior ligada con el pedal de legato (CC 68) del mismo canal
			int ultimaNotaLiberada = findLegatoNote(events, index, canal);
			if (ultimaNotaLiberada >= 0) {
				// The tie stores the pitch step from the held note. For example, held 64 and new
				// 67 gives -3.
				b1.ponLigada(ultimaNotaLiberada - valor);
			}

			for (int j = index + 1; j < events.size(); j++) {
				MidiEvent ev2 = (MidiEvent) events.get(j);
				if (ev2 instanceof NoteOff) {
					NoteOff noteoffInterno = (NoteOff) ev2;
					if (noteoffInterno.getNoteValue() == valor && noteoffInterno.getChannel() == canal) {
						b1.setDuracion(dameMsAPartirTick(ev2.getTick()) - b1.getMsInicio());
						return b1;
					}
				}
				// bend del mismo canal
				if (ev2 instanceof PitchBend) {
					// For example, 12288 gives +1 semitone, 0 gives -2, and 16383 gives just under
					// +2.
					PitchBend bend = (PitchBend) ev2;
					if (bend.getChannel() == canal) {
						// 8192 es el centro; el rango se toma como +-2 semitonos
						float pitch = (bend.getBendAmount() - 8192) / 8192f * 2f;
						b1.anadeBend((float) (dameMsAPartirTick(bend.getTick()) - b1.getMsInicio()), pitch);
					}
				}
			}
			// A note with no NoteOff of the same pitch and channel gives null, and callers drop
			// it. A NoteOn with velocity 0 does not end the bar here.
			return null;
		}
		return b1;
	}

    // canal del primer evento de canal de la pista, o -1 si no hay
    private int firstChannel(List events) {
        for (int k = 0; k < events.size(); k++) {
            if (events.get(k) instanceof ChannelEvent) {
                return ((ChannelEvent) events.get(k)).getChannel();
            }
        }
        return -1;
    }

	/**
	 * ¿Hay algún NoteOn con velocidad del canal {@code channel} después de {@code index} y hasta
	 * {@code tickLimite}?
	 */
	private static boolean hasNoteOnUntil(List events, int index, int channel, long tickLimite) {
		// Events are assumed to be sorted by tick. The scan stops at the first event past the
		// limit, so a close at tick 500 looks ahead to tick 502.
		for (int k = index + 1; k < events.size() && ((MidiEvent) events.get(k)).getTick() <= tickLimite; k++) {
			MidiEvent ev = (MidiEvent) events.get(k);
			if (ev instanceof NoteOn) {
				NoteOn on = (NoteOn) ev;
				if (on.getVelocity() > 0 && on.getChannel() == channel) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Si la pista usa dos o más canales, los pasa todos al canal de la primera nota: deja un solo
	 * ProgramChange, quita los controles por cuerda y, cuando un canal se queda sin notas con un
	 * bend pendiente y no vuelve a sonar enseguida, añade un bend al centro.
	 */
	private static MidiTrack unifyChannels(MidiTrack track) {
		ArrayList eventos = new ArrayList<>(track.getEvents());
		boolean[] usados = new boolean[16];
		int canalDestino = -1;
		int numeroCanales = 0;
		for (int k = 0; k < eventos.size(); k++) {
			MidiEvent ev = (MidiEvent) eventos.get(k);
			if (!(ev instanceof ChannelEvent)) {
				continue;
			}
			int ch = ((ChannelEvent) ev).getChannel();
			if (!usados[ch]) {
				usados[ch] = true;
				numeroCanales++;
			}
			// The target is the channel of the first NoteOn with velocity above 0, not the first
			// channel event.
			if (canalDestino < 0 && ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0) {
				canalDestino = ch;
			}
		}
		// With a single channel, or with no sounding note, the input track is returned unchanged.
		if (numeroCanales < 2 || canalDestino < 0) {
			return track;
		}

		MidiTrack unificada = new MidiTrack();
		int[] bendActual = new int[16];
		int[] notasSonando = new int[16];
		Arrays.fill(bendActual, 8192);
		boolean programaPuesto = false;
		for (int k = 0; k < eventos.size(); k++) {
			MidiEvent ev = (MidiEvent) eventos.get(k);
			if (!(ev instanceof ChannelEvent)) {
				unificada.insertEvent(ev);
				continue;
			}
			ChannelEvent ce = (ChannelEvent) ev;
			int ch = ce.getChannel();
			// Per-string controls are dropped before any other handling. Among ProgramChanges,
			// only the first is kept.
			if (ev instanceof Controller && CanalesPorCuerda.esControlLegato((Controller) ev)) {
				continue;
			}
			if (ev instanceof ProgramChange) {
				if (programaPuesto) {
					continue;
				}
				programaPuesto = true;
			}
			if (ev instanceof PitchBend) {
				bendActual[ch] = ((PitchBend) ev).getBendAmount();
			}
			boolean esNoteOn = ev instanceof NoteOn;
			boolean abre = esNoteOn && ((NoteOn) ev).getVelocity() > 0;
			// A NoteOff on note 0 marks the end of a section, not a released note, so it does not
			// lower the count.
			boolean cierra = (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() != 0)
					|| (esNoteOn && ((NoteOn) ev).getVelocity() == 0);
			if (abre) {
				notasSonando[ch]++;
			}
			// The guard keeps a stray release from driving the count below zero.
			if (cierra && notasSonando[ch] > 0) {
				notasSonando[ch]--;
			}
			// The channel is changed on the event object itself. The ArrayList copy at the top is
			// shallow, so the input track's events change as well.
			ce.setChannel(canalDestino);
			unificada.insertEvent(ev);
			// Pitch bend is per channel in MIDI, so after merging, a bend left over from one voice
			// would bend the next voice's notes on canalDestino. A reset is added only when the
			// original channel has nothing sounding, holds a bend that is not centred, and starts
			// no new note within 2 ticks. A note that follows at once therefore keeps its bend.
			if (cierra && notasSonando[ch] == 0 && bendActual[ch] != 8192
					&& !hasNoteOnUntil(eventos, k, ch, ev.getTick() + 2L)) {
				// An LSB of 0 and an MSB of 64 give 64 * 128 + 0 = 8192, the centre.
				unificada.insertEvent(new PitchBend(ev.getTick(), canalDestino, 0, 64));
				bendActual[ch] = 8192;
			}
		}
		return unificada;
	}

	/** ¿La pista pulsa el pedal de legato (CC 68 >= 64) en el canal {@code channel}? */
	private static boolean hasLegatoPedal(MidiTrack track, int channel) {
		for (MidiEvent ev : track.getEvents()) {
			if (ev instanceof Controller) {
				Controller control = (Controller) ev;
				if (control.getChannel() == channel && control.getControllerType() == 68 && control.getValue() >= 64) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Importa un .mid externo como proyecto nuevo: copia compás y tempo, pasa las notas a un
	 * único tempo, cambia los presets por los equivalentes de la app y asigna canales. Devuelve
	 * null si el archivo no existe, es demasiado grande o no trae pistas con notas.
	 */
	public Proyecto anadeArchivoMidi(String rutaMidiOrigen, boolean opcionConversion, String nombreProyecto)
	{
		File fOrigen = new File(rutaMidiOrigen);
		TimeSignature tsig = null;
		if (!fOrigen.exists()) {
			ClaseUtilidad.Logg("archivo origen NO existe");
			return null;
		}
		ClaseUtilidad.Logg("archivo origen existe");
		// The limit of 4194304 bytes is 4 * 1024 * 1024.
		if (fOrigen.length() > 4194304L) {
			ClaseUtilidad.Logg("anadeArchivoMidi: el .mid pesa " + fOrigen.length()
					+ " bytes, por encima del tope de 4194304 -> " + rutaMidiOrigen);
			return null;
		}
		ClaseUtilidad.Logg("archivo MIDI proyecto NO existe");
		String rutaDestino = context.getFilesDir() + "/" + nombreProyecto + ".mid";
		File fDestino = new File(rutaDestino);
		Proyecto proyectoNuevo = new Proyecto(nombreProyecto);
		try {
			MidiFile midOrigen = new MidiFile(fOrigen);
			List<MidiTrack> listaTracks = midOrigen.getTracks();
			if (listaTracks == null || listaTracks.isEmpty()) {
				ClaseUtilidad.Logg("anadeArchivoMidi: el MIDI de origen no tiene pistas -> " + rutaMidiOrigen);
				return null;
			}
			MidiTrack[] pistasNuevas = new MidiTrack[listaTracks.size()];
			// Tempo and time signature are read only from track 0.
			List listaEventosTempo = new ArrayList<>(listaTracks.get(0).getEvents());
			int resolucion = midOrigen.getResolution();
			MidiFile midDestino = new MidiFile(midOrigen.getResolution());
			proyectoNuevo.setResolucionMidi(midOrigen.getResolution());

			// compás y tempo: se usan los primeros; se guardan todos los tempos para la conversión
			List listaTempos = new ArrayList<>();
			boolean tsigLeida = false;
			boolean tempoLeido = false;
			int bpm = 120;
			int denominador = 4;
			int numerador = 4;
			Tempo tempo = null;
			for (int i = 0; i < listaEventosTempo.size(); i++) {
				if (listaEventosTempo.get(i) instanceof TimeSignature) {
					if (!tsigLeida) {
						TimeSignature tsigActual = (TimeSignature) listaEventosTempo.get(i);
						numerador = tsigActual.getNumerator();
						// MIDI stores the denominator as a power of two, so 2 means 4 and 3 means
						// 8.
						denominador = (int) Math.pow(2.0, tsigActual.getDenominatorValue());
						tsig = tsigActual;
						tsigLeida = true;
					}
				} else if (listaEventosTempo.get(i) instanceof Tempo) {
					if (!tempoLeido) {
						tempo = (Tempo) listaEventosTempo.get(i);
						bpm = (int) tempo.getBpm();
						ClaseUtilidad.Logg("MQPN " + tempo.getMpqn());
						ClaseUtilidad.Logg("Tempo es " + tempo.getBpm());
						tempoLeido = true;
					}
					listaTempos.add(listaEventosTempo.get(i));
				}
			}
			ClaseUtilidad.Logg("Tempo y Division / Numero de tempos " + bpm + " / " + numerador + "/" + denominador
					+ " ---- " + listaTempos.size());
			if (numerador == 0) {
				numerador = 4;
			}
			if (denominador == 0) {
				denominador = 4;
			}

			MidiTrack pistaTempo = new MidiTrack();
			if (tsig != null) {
				pistaTempo.insertEvent(tsig);
				ClaseUtilidad.Logg("evento tsig es no nulo");
			} else {
				TimeSignature tsigNueva = new TimeSignature();
				// These are 24 MIDI clocks per click and 8 thirty-second notes per quarter, the
				// usual values.
				tsigNueva.setTimeSignature(numerador, denominador, 24, 8);
				pistaTempo.insertEvent(tsigNueva);
			}
			if (tempo != null) {
				pistaTempo.insertEvent(tempo);
			} else {
				Tempo tempoNuevo = new Tempo();
				// The bpm is read back from the event, so the project stores the same int value.
				if (bpm != 0) {
					tempoNuevo.setBpm(bpm);
					bpm = (int) tempoNuevo.getBpm();
				} else {
					tempoNuevo.setBpm(120.0F);
					bpm = 120;
				}
				pistaTempo.insertEvent(tempoNuevo);
			}
			proyectoNuevo.setBpmProyecto(bpm);
			proyectoNuevo.setTimeSignatureA(numerador);
			proyectoNuevo.setTimeSignatureB(denominador);
			pistasNuevas[0] = pistaTempo;
			midDestino.addTrack(pistaTempo);

			// canal, preset y último tick pasan de una pista a la siguiente
			int canalDestino = 0;
			int canalOrigen = 0;
			int presetBand = 0;
			long ultimoTick = 0L;
			// A track without a ProgramChange reuses the previous track's channel and preset,
			// because canal and presetBand carry over.
			for (int t = 1; t < listaTracks.size(); t++) {
				pistasNuevas[t] = new MidiTrack();
				List listaEventos = new ArrayList<>(listaTracks.get(t).getEvents());
				boolean tieneProgramChange = false;
				for (int k = 0; k < listaEventos.size(); k++) {
					if (listaEventos.get(k) instanceof ProgramChange) {
						tieneProgramChange = true;
						break;
					}
				}
				int canal = canalDestino;
				long tickFinal = ultimoTick;
				boolean programaLeido = false;
				int numeroNotas = 0;
				int presetOrigen = 0;
				for (int k = 0; k < listaEventos.size(); k++) {
					if (listaEventos.get(k) instanceof ProgramChange) {
						if (!programaLeido) {
							ProgramChange pc = (ProgramChange) listaEventos.get(k);
							int canalPc = pc.getChannel();
							presetOrigen = pc.getProgramNumber();
							presetBand = CatalogoInstrumentos.desdeGeneralMidi(presetOrigen,
									opcionConversion, canalPc);
							int canalNuevo;
							// The first instrument track always gets channel 0. Later tracks ask
							// LocalizadorCanalesMidi, passing the tracks built so far: index 0 is
							// the tempo track, and tracks later left out for having no notes are
							// included.
							if (t == 1) {
								canalNuevo = 0;
							} else {
								MidiTrack[] pistasAnteriores = new MidiTrack[t];
								for (int p = 0; p < t; p++) {
									pistasAnteriores[p] = pistasNuevas[p];
								}
								canalNuevo = new LocalizadorCanalesMidi(null, "", presetBand)
										.dimeCanalActualDesdeArray(pistasAnteriores);
							}
							// The source ProgramChange object is changed and reused, and it keeps
							// its original tick.
							pc.setProgramNumber(presetBand);
							pc.setChannel(canalNuevo);
							pistasNuevas[t].insertEvent(pc);
							canal = canalNuevo;
							tickFinal = pc.getTick();
							canalOrigen = canalPc;
							programaLeido = true;
						}
					} else if (listaEventos.get(k) instanceof NoteOn) {
						NoteOn on = (NoteOn) listaEventos.get(k);
						// NoteOn, NoteOff and PitchBend ticks all go through the single-tempo
						// conversion with every tempo in the file.
						long tickMonotempo = toMonotempoTicks(listaTempos, on.getTick(), resolucion);
						numeroNotas++;
						int canalNota;
						// Channel 9 is the GM percussion channel. Only the first such note adds a
						// ProgramChange, since tieneProgramChange becomes true.
						if (!tieneProgramChange && on.getChannel() == 9) {
							// pista de batería sin ProgramChange: se le pone el preset 4 en un canal libre
							LocalizadorCanalesMidi localizador = new LocalizadorCanalesMidi(null, "", 4);
							MidiTrack[] pistasAnteriores = new MidiTrack[t];
							for (int p = 0; p < t; p++) {
								pistasAnteriores[p] = pistasNuevas[p];
							}
							int canalBateria = localizador.dimeCanalActualDesdeArray(pistasAnteriores);
							pistasNuevas[t].insertEvent(new ProgramChange(0L, canalBateria, 4));
							canalNota = canalBateria;
							tieneProgramChange = true;
							presetBand = 4;
						} else {
							canalNota = canal;
						}
						// Presets that sound an octave low get +12, capped at 127, so 120 becomes
						// 127.
						int nota = Math.min(127,
								on.getNoteValue() + (CatalogoInstrumentos.suenaOctavaAbajo(presetBand) ? 12 : 0));
						// A NoteOn with velocity 0 is stored as a NoteOff.
						if (on.getVelocity() != 0) {
							pistasNuevas[t].insertEvent(new NoteOn(tickMonotempo, canalNota, nota, on.getVelocity()));
						} else {
							pistasNuevas[t].insertEvent(new NoteOff(tickMonotempo, canalNota, nota, 0));
						}
						tickFinal = tickMonotempo;
						canal = canalNota;
					} else if (listaEventos.get(k) instanceof NoteOff) {
						NoteOff off = (NoteOff) listaEventos.get(k);
						long tickMonotempo = toMonotempoTicks(listaTempos, off.getTick(), resolucion);
						// Source NoteOffs on note 0 are dropped, because that value marks a
						// section end in the project.
						if (off.getNoteValue() != 0) {
							int nota = Math.min(127,
									off.getNoteValue() + (CatalogoInstrumentos.suenaOctavaAbajo(presetBand) ? 12 : 0));
							pistasNuevas[t].insertEvent(new NoteOff(tickMonotempo, canal, nota, 0));
						}
						tickFinal = tickMonotempo;
					} else if (listaEventos.get(k) instanceof PitchBend) {
						PitchBend bend = (PitchBend) listaEventos.get(k);
						long tickMonotempo = toMonotempoTicks(listaTempos, bend.getTick(), resolucion);
						pistasNuevas[t].insertEvent(new PitchBend(tickMonotempo, canal, bend.getLeastSignificantBits(),
								bend.getMostSignificantBits()));
					}
				}
				// cierre de la sección de la pista
				NoteOff cierre = new NoteOff(tickFinal + 30L, canal, 0, 0);
				// The separator lands 30 ticks after the track's last event, for example 1950
				// after 1920. The channel carries over to the next track.
				canalDestino = canal;
				pistasNuevas[t].insertEvent(cierre);
				// Every NoteOn counts here, including those with velocity 0. Tracks with none are
				// left out of both the project and the .mid.
				if (numeroNotas != 0) {
					ClaseUtilidad.Logg("Pista " + t + " Canal or/dest " + canalOrigen + "/" + canalDestino + "  presets "
							+ presetOrigen + "/" + presetBand);
					proyectoNuevo.agregaPistaMidi(0, presetBand, 1.0F, false, false, false);
					midDestino.addTrack(pistasNuevas[t]);
				}
				ultimoTick = tickFinal;
			}
			ClaseUtilidad.Logg("Numero entradas proyecto " + proyectoNuevo.dameNumeroPistasMidi());
			if (proyectoNuevo.dameNumeroPistasMidi() != 0) {
				SafeFiles.writeMidiFileSafely(midDestino, fDestino);
				proyectoNuevo.saveProject(this.context);
				return proyectoNuevo;
			}
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			ClaseUtilidad.Logg("anadeArchivoMidi: sin memoria parseando el .mid -> " + rutaMidiOrigen);
			return null;
		}
	}

	/*
		Escribe una copia del .mid del proyecto en filesDir (_tmp.mid) con las notas de las pistas
		mute (o fuera del solo) a velocidad 0 si se pide, y la batería del canal 10 en un canal libre.
	 */
	public String arreglaMidiCompresion(boolean desactivaPistas)
	{

		File fmidCortoFinal;
		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		MidiFile mid;

		try {
			mid = new MidiFile(fmid);
		} catch (IOException e) {
			return null;
		}

		List<MidiTrack> listaOriginalPistas = mid.getTracks();// n.b. esta lista incluye el tempotrack
		MidiTrack[] nuevasPistasMid;
		// Project track t - 1 is .mid track t. Track 0 is the tempo track.
		int numeroPistas = listaOriginalPistas.size() - 1;
		nuevasPistasMid = new MidiTrack[numeroPistas];

		// Canal propio para la batería: uno que no use ninguna pista.
		int canalBateria = findFreeChannel(listaOriginalPistas);

        for (int t = 1; t < listaOriginalPistas.size(); t++) {
            nuevasPistasMid[t - 1] = new MidiTrack();
            for (MidiEvent ev : listaOriginalPistas.get(t).getEvents()) {
                // Under MIDI a NoteOn with velocity 0 acts as a note-off, so muted tracks keep
                // their events but make no sound.
                if (desactivaPistas && ev instanceof NoteOn) {
                    int pistaActual = t - 1;
                    //si el instrumento esta mute o hay algun solo y el actual no lo es => no se incluyen las notas
                    if (proyecto.isTrackMute(pistaActual)
                            || (proyecto.hayAlgunSolo() && !proyecto.isTrackSolo(pistaActual))) {
                        ((NoteOn) ev).setVelocity(0);
                    }
                }
                // La batería (canal 10) se traslada a un canal libre
                if (canalBateria >= 0 && ev instanceof ChannelEvent) {
                    ChannelEvent ce = (ChannelEvent) ev;
                    // findFreeChannel never returns 9. If the other 15 channels are all taken, it
                    // returns -1 and the drums stay on channel 9.
                    if (ce.getChannel() == 9) ce.setChannel(canalBateria);
                }
                nuevasPistasMid[t - 1].insertEvent(ev);
            }
        }

		// Borramos todas las pistas excepto la 0 (tempo)
		for (int p = 0; p < numeroPistas; p++) {
			// Removing index 1 each time works because the remaining tracks shift down. After
			// numeroPistas removals only the tempo track is left.
			mid.removeTrack(1);
		}

		// Se añaden las pistas nuevas
		for (int p = 0; p < numeroPistas; p++) {
			mid.addTrack(nuevasPistasMid[p]);
		}

		// archivo temporal en filesDir
		fmidCortoFinal = new File(context.getFilesDir() + "/" + baseName + "_tmp.mid");
		try {
			SafeFiles.writeMidiFileSafely(mid, fmidCortoFinal);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return fmidCortoFinal.getName();
	}

	/**
	 * Exporta el .mid del proyecto a la carpeta pública Music con nombre de pista, presets GM,
	 * canales repartidos, volumen y efectos de mezcla de cada pista.
	 */
	public boolean arreglaMidiExport() {
		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		MidiFile mid;

		try {
			mid = new MidiFile(fmid);
		} catch (IOException e) {
			return false;
		}

		List<MidiTrack> listaOriginalPistas = mid.getTracks(); // incluye el tempotrack (pista 0)
		int numeroPistas = listaOriginalPistas.size() - 1;
		MidiTrack[] nuevasPistasMid = new MidiTrack[numeroPistas];

		boolean[] gmOctaveDown = new boolean[listaOriginalPistas.size() - 1]; // el preset suena una octava abajo
		boolean[] gmMelodic = new boolean[listaOriginalPistas.size() - 1]; // el instrumento es melodico

		// 1a) datos del primer ProgramChange de cada pista
		for (int t = 1; t < listaOriginalPistas.size(); t++) {
			for (MidiEvent ev : listaOriginalPistas.get(t).getEvents()) {
				if (ev instanceof ProgramChange) {
					int preset = ((ProgramChange) ev).getProgramNumber();
					gmOctaveDown[t - 1] = CatalogoInstrumentos.suenaOctavaAbajo(preset);
					CatalogoInstrumentos.Instrumento instrConocido = CatalogoInstrumentos.porPreset(preset);
					// fuera del catálogo se toman como melódicos los presets hasta el 6
					gmMelodic[t - 1] = (instrConocido != null)
							? (instrConocido.tipo == 0)
							: (preset <= 6);
					break;
				}
			}
		}

		// 1b) las pistas no melódicas repartidas en varios canales se unifican en uno
		for (int t = 1; t < listaOriginalPistas.size(); t++) {
			// Tracks with no ProgramChange keep gmMelodic false and so are unified too.
			if (gmMelodic[t - 1]) continue;
			listaOriginalPistas.set(t, unifyChannels(listaOriginalPistas.get(t)));
		}

		// 1c) pistas sin notas
		boolean[] sinNotas = new boolean[listaOriginalPistas.size() - 1];
		for (int t = 1; t < listaOriginalPistas.size(); t++) {
			boolean tieneNotas = false;
			for (MidiEvent ev : listaOriginalPistas.get(t).getEvents()) {
				if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0) {
					tieneNotas = true;
					break;
				}
			}
			sinNotas[t - 1] = !tieneNotas;
		}

		// 2) reparto de canales de salida
		RepartidorCanalesExport repartidor =
				new RepartidorCanalesExport(listaOriginalPistas, gmMelodic, sinNotas);
		ClaseUtilidad.Logg("arreglaMidiExport: " + repartidor.informe);

		// 3) pistas nuevas: nombre, eventos con su canal de salida y controles de mezcla
        for (int t = 1; t < listaOriginalPistas.size(); t++) {
            int pistaActual = t - 1;
            nuevasPistasMid[pistaActual] = new MidiTrack();
            boolean esMelodica = gmMelodic[pistaActual];

            nuevasPistasMid[pistaActual].insertEvent(new TrackName(0, 0, buildTrackName(listaOriginalPistas.get(t), t)));

            for (MidiEvent ev : listaOriginalPistas.get(t).getEvents()) {
                // The original channel is read before it is overwritten below, so every lookup in
                // the repartidor uses the source channel.
                int canalOriginal = (ev instanceof ChannelEvent) ? ((ChannelEvent) ev).getChannel() : -1;

                // fin de sección: no se exporta
                if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) {
                    continue;
                }

                // las voces fantasma no salen
                if (ev instanceof ChannelEvent && repartidor.esFantasma(pistaActual, canalOriginal)) {
                    continue;
                }

                // los controles de mezcla se vuelven a escribir al final de la pista
                if (ev instanceof Controller && CargadorMidi.esControlDescartado((Controller) ev, getMixLevels(pistaActual))) {
                    continue;
                }

                // controles por cuerda de un canal compartido que no se limpia al acabar
                if (ev instanceof Controller
                        && CanalesPorCuerda.esControlLegato((Controller) ev)
                        && repartidor.compartidaOriginal(pistaActual, canalOriginal)
                        && !repartidor.limpiaAlAcabar(
                        pistaActual, repartidor.canalDe(pistaActual, canalOriginal))) {
                    continue;
                }

				if (ev instanceof ProgramChange) {
					ProgramChange pc = (ProgramChange) ev;
					CatalogoInstrumentos.Instrumento instrExport = CatalogoInstrumentos.porPreset(pc.getProgramNumber());
					// preset GM de exportación; uno fuera del catálogo sale como piano
					if (instrExport == null) {
						ClaseUtilidad.Logg("arreglaMidiExport: preset " + pc.getProgramNumber() + " no esta en el catalogo; sale como piano");
						pc.setProgramNumber(0);
					} else {
						pc.setProgramNumber(instrExport.gmExport);
					}
					// On a shared channel the original ProgramChange is dropped, and a new one
					// goes to the start of the voice on its output channel.
					if (canalOriginal >= 0 && repartidor.compartidaOriginal(pistaActual, canalOriginal)) {
						// en un canal compartido el preset se pone al inicio de la voz
						nuevasPistasMid[pistaActual].insertEvent(new ProgramChange(
								repartidor.inicioVoz(pistaActual, canalOriginal),
								repartidor.canalDe(pistaActual, canalOriginal),
								pc.getProgramNumber()));
						continue;
					}
				}

                if (ev instanceof ChannelEvent) {
                    ((ChannelEvent) ev).setChannel(repartidor.canalDe(pistaActual, canalOriginal));
                }

				// los presets que suenan una octava abajo se exportan bajando las notas 12
				if (gmOctaveDown[pistaActual]) {
					if (ev instanceof NoteOn) {
						NoteOn note = (NoteOn) ev;
						// This undoes the +12 that the import adds for the same presets, with a
						// floor of 0.
						note.setNoteValue(Math.max(0, note.getNoteValue() - 12));
					} else if (ev instanceof NoteOff) {
						NoteOff note = (NoteOff) ev;
						note.setNoteValue(Math.max(0, note.getNoteValue() - 12));
					}
				}

				nuevasPistasMid[pistaActual].insertEvent(ev);
			}

			// cierre de canales y rango de pitch bend en las no melódicas con notas
			for (Integer canalVoz : repartidor.canalesSalida(pistaActual)) {
				// Melodic tracks and tracks without notes get no closing events and no RPN setup.
				if (esMelodica || sinNotas[pistaActual]) {
					continue;
				}
				// One tick after the last event on that output channel, so the resets follow the
				// final note.
				long tCierre = RepartidorCanalesExport.ultimoTick(nuevasPistasMid[pistaActual], canalVoz) + 1L;
				if (repartidor.limpiaAlAcabar(pistaActual, canalVoz)) {
					// bend al centro y pedal sostenido levantado
					nuevasPistasMid[pistaActual].insertEvent(new PitchBend(tCierre, canalVoz, 0, 64));
					// CC 64 at 0 lifts the sustain pedal.
					nuevasPistasMid[pistaActual].insertEvent(new Controller(tCierre, canalVoz, 64, 0));
					if (hasLegatoPedal(nuevasPistasMid[pistaActual], canalVoz)) {
						// Legato off (CC 68 = 0), portamento time to 0 (CC 5) and release time
						// back to its centre of 64 (CC 72).
						nuevasPistasMid[pistaActual].insertEvent(new Controller(tCierre, canalVoz, 68, 0));
						nuevasPistasMid[pistaActual].insertEvent(new Controller(tCierre, canalVoz, 5, 0));
						nuevasPistasMid[pistaActual].insertEvent(new Controller(tCierre, canalVoz, 72, 64));
					}
				} else if (!repartidor.compartida(pistaActual, canalVoz)) {
					// si el último bend del canal no está en el centro, se centra al acabar
					PitchBend ultimoBend = null;
					for (MidiEvent ev : nuevasPistasMid[pistaActual].getEvents()) {
						if (ev instanceof PitchBend) {
							PitchBend bend = (PitchBend) ev;
							if (bend.getChannel() == canalVoz) {
								ultimoBend = bend;
							}
						}
					}
					if (ultimoBend != null && ultimoBend.getBendAmount() != 8192) {
						nuevasPistasMid[pistaActual].insertEvent(new PitchBend(tCierre, canalVoz, 0, 64));
					}
				}
				// RPN 0: rango de pitch bend de 2 semitonos
				nuevasPistasMid[pistaActual].insertEvent(new Controller(0L, canalVoz, 101, 0));
				nuevasPistasMid[pistaActual].insertEvent(new Controller(0L, canalVoz, 100, 0));
				// Selecting RPN 0 at tick 0 and sending the data at tick 1 keeps the selection
				// ahead of the value. CC 6 = 2 semitones and CC 38 = 0 cents, which matches the
				// +-2 range buildBar assumes when it reads bends.
				nuevasPistasMid[pistaActual].insertEvent(new Controller(1L, canalVoz, 6, 2));
				nuevasPistasMid[pistaActual].insertEvent(new Controller(1L, canalVoz, 38, 0));
			}

			// volumen y efectos de mezcla en cada canal de salida
			for (Integer canalVoz : repartidor.canalesSalida(pistaActual)) {
				if (sinNotas[pistaActual]) {
					continue;
				}

				// en un canal compartido los controles van al inicio de la voz
				long tCtrlSalida = !esMelodica && repartidor.compartida(pistaActual, canalVoz)
						? repartidor.inicioSalida(pistaActual, canalVoz) : 0;

				// Volume follows the square root of the track level. For example, 1.0 gives 100
				// and 0.25 gives 50. 2.0 would give 141 and is clamped to 127, and a negative
				// level gives 0.
				int vol = Math.max(0, Math.min(127,
						Math.round(100f * (float) Math.sqrt(Math.max(0f, proyecto.getTrackVolume(pistaActual))))));
				nuevasPistasMid[pistaActual].insertEvent(new Controller(tCtrlSalida, canalVoz, 7, vol));

				int[] mezcla = getMixLevels(pistaActual);
				for (int eff = 0; eff < mezcla.length; eff++) {
					// A level of -1 means there is no project, and nothing is written for that
					// effect.
					if (mezcla[eff] < 0) continue;
					nuevasPistasMid[pistaActual].insertEvent(
							new Controller(tCtrlSalida, canalVoz, CargadorMidi.controlesEfecto[eff], mezcla[eff]));

					// se devuelve el efecto a su valor por defecto al acabar el canal
					if (!esMelodica && repartidor.limpiaAlAcabar(pistaActual, canalVoz)) {
						// Each effect goes back to Pista.MEZCLA_DEFECTO one tick after the
						// channel's last event.
						long tCierreFx = RepartidorCanalesExport.ultimoTick(nuevasPistasMid[pistaActual], canalVoz) + 1;
						nuevasPistasMid[pistaActual].insertEvent(new Controller(tCierreFx, canalVoz,
								CargadorMidi.controlesEfecto[eff], Pista.MEZCLA_DEFECTO[eff]));
					}
				}
			}
		}

		// 4) sustitución: borrar TODAS las pistas excepto tempo, añadir las nuevas
		for (int p = 0; p < numeroPistas; p++) {
			mid.removeTrack(1);
		}
		for (int p = 0; p < numeroPistas; p++) {
			mid.addTrack(nuevasPistasMid[p]);
		}

		File direccionCarpetaLibreria = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		if (!direccionCarpetaLibreria.exists()) { // La carpeta puede no existir
			direccionCarpetaLibreria.mkdirs(); // Creamos la carpeta en caso de no existir
		}
		File exportMidPublico = new File(direccionCarpetaLibreria.getAbsolutePath() + "/" + baseName + ".mid");

		// se escribe primero un temporal en filesDir y luego se copia a la carpeta pública
		File tempMid = new File(context.getFilesDir(), baseName + "_export.mid");
		// The file is written to filesDir first and then copied byte for byte into Music.
		boolean escrito = false;
		try {
			SafeFiles.writeMidiFileSafely(mid, tempMid);
			try (FileInputStream in = new FileInputStream(tempMid);
				 FileOutputStream out = new FileOutputStream(exportMidPublico)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			}
			escrito = true;
		} catch (IOException e) {
			ClaseUtilidad.Logg("arreglaMidiExport: no se pudo escribir " + exportMidPublico + ": " + e);
		} finally {
			// The temporary file is removed whether or not the copy worked.
			if (tempMid.exists()) tempMid.delete(); // no dejar el temporal como segunda copia
		}
		return escrito;
	}

	/*
		Borra los eventos de la sección musical indicada (salvo los ProgramChange) y su cierre.
	 */
	public boolean borraSeccion(int numeroTrackAfectado, int numeroSeccionMusical)
	{
		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");

		MidiFile midi;
		if (!fmid.exists()) {
			return false;
		}
		try {
			midi = new MidiFile(fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return false;
		}

		// la pista 0 del .mid es la de tempo: la pista n del proyecto es la n + 1 del midi
		List<MidiTrack> listaTracksMatriz = midi.getTracks();
        if (listaTracksMatriz == null || numeroTrackAfectado + 1 >= listaTracksMatriz.size()) {
			ClaseUtilidad.Logg("borraSeccion: la pista " + numeroTrackAfectado + " no esta en el .mid (" + (listaTracksMatriz == null ? 0 : listaTracksMatriz.size()) + " pistas)");
			return false;
		}
		MidiTrack trackAfectado = listaTracksMatriz.get(numeroTrackAfectado + 1);
		List listaEventos = new ArrayList(trackAfectado.getEvents());

		// Events are removed from the track while the loop walks a copy, so the indexes into
		// listaEventos stay valid.
		int count = 0;
		// las secciones se separan con NoteOff de nota 0
		for (int i = 0; i < listaEventos.size(); i++) {
			if (listaEventos.get(i) instanceof NoteOff) {
				NoteOff noteOff = (NoteOff) listaEventos.get(i);
				if (noteOff.getNoteValue() == 0) {
					// This deletes the separator that closes the chosen section.
					if (count == numeroSeccionMusical) {
						// se borra el NoteOff tambien
						trackAfectado.removeEvent(noteOff);
					}
					count++;
					if (count == numeroSeccionMusical) {
						// Skipping past the separator that was just counted keeps the check below
						// from deleting it, because it closes the previous section. So section n
						// runs from the event after the n-th separator up to and including the
						// (n+1)-th. Section 0 is everything before the first separator, plus that
						// separator.
						i++;
						if (i >= listaEventos.size()) {
							break;
						}
					}
				}

			}
			if (count == numeroSeccionMusical && i < listaEventos.size()) {
				// los ProgramChange no se borran
				if (!(listaEventos.get(i) instanceof ProgramChange))
					trackAfectado.removeEvent((MidiEvent) listaEventos.get(i));
			}
		}

		// se guarda pista afectada
		fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		try {
			SafeFiles.writeMidiFileSafely(midi, fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void cambiaBPM(int BPMNuevo)
	{
		File fmid = new File(context.getFilesDir() + "/" + baseName +".mid");
		MidiFile mid;

		if (fmid.exists()) {

			try {
				mid = new MidiFile(fmid);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				return;
			}

			// La pista 0 siempre es el midi de tempos
			List<MidiTrack> listaTracks = mid.getTracks();
			if (listaTracks == null || listaTracks.isEmpty()) {
				ClaseUtilidad.Logg("cambiaBPM: el .mid no tiene pistas");
				return;
			}
			MidiTrack trackTempos = listaTracks.get(0);

			List listaEventos = new ArrayList(trackTempos.getEvents());
			// Every tempo event gets the same value, so the file ends up with one effective tempo.
			for (int i = 0; i < listaEventos.size(); i++) {
				if (listaEventos.get(i) instanceof Tempo) {
					Tempo evtTempo = ((Tempo) listaEventos.get(i));
					evtTempo.setBpm(BPMNuevo);
				}
			}
			// se guarda pista afectada
			fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
			try {
				SafeFiles.writeMidiFileSafely(mid, fmid);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
				e.printStackTrace();
			}
		}
	}

	public boolean changeInstrument(int numeroTrackAfectado, int numeroInstrumentoNuevo)
	{

		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");

		MidiFile midi;
		if (!fmid.exists()) {
			return false;
		}
		try {
			midi = new MidiFile(fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return false;
		}

		MidiTrack trackAfectado = getInstrumentTrack(midi, numeroTrackAfectado);
		if (trackAfectado == null) {
			return false;
		}
		List listaEventos = new ArrayList(trackAfectado.getEvents());

        String rutaProyecto = context.getFilesDir() + "/" + proyecto.getNombreProyecto() + ".mid";
        LocalizadorCanalesMidi localizadorcanales = new LocalizadorCanalesMidi(context, rutaProyecto, numeroInstrumentoNuevo);
        int indicePistaMid = numeroTrackAfectado + 1;
        // Project track n is .mid track n + 1.
        int canalNuevo = localizadorcanales.dimeCanalActual(indicePistaMid);

        // si el canal que ya usa la pista no lo abre ninguna otra, se conserva
        int canalActual = firstChannel(listaEventos);
        // The pista keeps its current channel when no other track opens with it.
        if (canalActual != -1 && !isChannelUsedByOtherTrack(midi, indicePistaMid, canalActual)) {
            canalNuevo = canalActual;
        }

        // Tracks spread over per-string channels (CanalesPorCuerda) only change their preset, so
        // each string keeps its own channel.
        int cuerdas = CanalesPorCuerda.canalesDe(trackAfectado).size();

        for (int i = 0; i < listaEventos.size(); i++) {
            if (cuerdas > 1) { // se cambia unicamente el preset, los canales se quedan tal cual
                if (listaEventos.get(i) instanceof ProgramChange) {
                    ProgramChange opc = (ProgramChange) listaEventos.get(i);
                    opc.setProgramNumber(numeroInstrumentoNuevo);
                }
            } else {
				// preset y canal nuevos; el resto de eventos de canal pasan al canal nuevo
				if (listaEventos.get(i) instanceof ProgramChange) {
					ProgramChange opc = (ProgramChange) listaEventos.get(i);
					opc.setProgramNumber(numeroInstrumentoNuevo);
					opc.setChannel(canalNuevo);
				} else if (listaEventos.get(i) instanceof ChannelEvent) {
					((ChannelEvent) listaEventos.get(i)).setChannel(canalNuevo);
				}
            }
        }

		// se guarda pista afectada
		fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		try {
			SafeFiles.writeMidiFileSafely(midi, fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// niveles de los tres efectos de mezcla de la pista (-1 sin proyecto)
	private int[] getMixLevels(int trackIndex) {
		int[] v = new int[3];
		for (int i = 0; i < 3; i++) {
			v[i] = (proyecto != null) ? proyecto.getTrackMezcla(trackIndex, i) : -1;
		}
		return v;
	}

	// nombre en inglés y solo ASCII del instrumento del primer ProgramChange, seguido del indice
	private String buildTrackName(MidiTrack track, int indexTrack) {
		String instName = null;
		for (MidiEvent ev : track.getEvents()) {
			if (ev instanceof ProgramChange) {
				CatalogoInstrumentos.Instrumento instExport =CatalogoInstrumentos.porPreset(((ProgramChange) ev).getProgramNumber());
				if (instExport != null && context != null) {
					// The name is always read from English resources, whatever the device
					// language.
					Configuration cfg = new Configuration(context.getResources().getConfiguration());
					cfg.setLocale(Locale.ENGLISH);
					instName = context.createConfigurationContext(cfg).getString(instExport.nombreRes);
				}
				break;
			}
		}
		if (instName != null) {
			// NFD splits an accented letter into the base letter and a combining mark. The regex
			// then keeps only printable ASCII from 0x20 to 0x7E, so "é" becomes "e" and characters
			// with no ASCII base vanish.
			instName = Normalizer.normalize(instName, Normalizer.Form.NFD)
					.replaceAll("[^\\x20-\\x7E]", "").trim();
		}
		if (instName == null || instName.isEmpty()) {
			instName = "Band";
		}
		// The index is the .mid track number, so a third track with no catalog instrument becomes
		// "Band 3".
		return instName + " " + indexTrack;
	}

	/*
		Busca hacia atrás la nota anterior del mismo canal que no se haya soltado antes. Si el
		ultimo CC 68 (legato) del canal anterior a ella esta pulsado, devuelve esa nota; si no, -1.
	 */
	private static int findLegatoNote(List events, int startIndex, int channel) {
		HashSet<Integer> ligadas = new HashSet<>();
		int nota = -1;
		int k = startIndex - 1;
		// no mas de 400 eventos atras
		for (; k >= 0 && k >= startIndex - 400; k--) {
			// The scan goes back at most 400 events. Released pitches, from a NoteOff or a NoteOn
			// with velocity 0, are collected. The first NoteOn whose pitch was not released after
			// it is the note still held. Note 0 is ignored.
			MidiEvent ev = (MidiEvent) events.get(k);

			if (ev instanceof ChannelEvent && ((ChannelEvent) ev).getChannel() == channel) {

				if(ev instanceof NoteOff)
				{
					ligadas.add(((NoteOff) ev).getNoteValue());
				}
				else if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() == 0) {
					ligadas.add(((NoteOn) ev).getNoteValue());
				}
				else if (ev instanceof NoteOn) {
					int valor = ((NoteOn) ev).getNoteValue();
					if(valor != 0 && !ligadas.contains(valor)) // nota que seguia sonando
					{
						nota = valor;
						break;
					}
				}
			}

		}
		if (nota < 0)
		{
			return -1;
		}

		// The scan resumes at the held note's index, so only a CC 68 at or before that note
		// counts. A value of 64 or more means the pedal is down.
		for (; k >= 0; k--) {
			MidiEvent ev = (MidiEvent) events.get(k);
			if (ev instanceof Controller) {
				Controller control = (Controller) ev;
				if (control.getChannel() == channel && control.getControllerType() == 68) {
					// primer CC 68 hacia atrás = la marca vigente
					return (control.getValue() >= 64) ? nota : -1;
				}
			}
		}
		return -1;
	}

	public boolean compruebaSiCoincidenNumeroPistasMidi(int numeroPistasmidAnterior) {
		// si el .mid no tiene ese numero de pistas (sin la de tempo), se devuelve falso
		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		MidiFile mid;
		// A missing file counts as a match.
		if (fmid.exists()) {
			try {
				mid = new MidiFile(fmid);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				ClaseUtilidad.Logg("compruedamidis devuelve falso");
				return false;
			}
			int numeroPistasConMelodias = mid.getTracks().size() - 1;
			if (!(numeroPistasConMelodias == numeroPistasmidAnterior))
			{
				ClaseUtilidad.Logg("compruedamidis devuelve falso");
				return false;
			}
		}
		ClaseUtilidad.Logg("compruedamidis devuelve true");
		return true;
	}

	private int findFreeChannel(List<MidiTrack> tracks) {
		boolean[] usados = new boolean[16];
		// All tracks are scanned, and channels outside 0..15 are ignored.
		for (int t = 0; t < tracks.size(); t++) {
			for (MidiEvent ev : tracks.get(t).getEvents()) {
				if (ev instanceof ChannelEvent) {
					int ch = ((ChannelEvent) ev).getChannel();
					if (ch >= 0 && ch < 16) usados[ch] = true;
				}
			}
		}
		for (int c = 0; c < 16; c++) {
			if (c == 9) continue; // canal GM de percusión: reservado
			if (!usados[c]) return c;
		}
		return -1;
	}

	/**
	 * Devuelve la pista del .mid del instrumento {@code trackIndex} del proyecto (la pista 0 del
	 * .mid es la de tempo), o {@code null} si no existe.
	 */
	private MidiTrack getInstrumentTrack(MidiFile midi, int trackIndex) {
		if (midi == null) return null;
		List<MidiTrack> tracks = midi.getTracks();
		int t = trackIndex + 1; // la pista 0 del .mid es siempre el tempo/firma; los instrumentos empiezan en la 1
		if (tracks == null || t < 0 || t >= tracks.size()) {
			ClaseUtilidad.Logg("damePistaInstrumento: la pista " + trackIndex + " no esta en el .mid ("
					+ (tracks == null ? 0 : tracks.size()) + " pistas)");
			return null;
		}
		return tracks.get(t);
	}

	/**
	 * Extrae las barras (notas + bends) de una pista.
	 * Si {@code estirarNotas} es true, todas las barras duran 50 ms; si es false, duran lo que la
	 * nota y se descartan las que no tienen NoteOff.
	 */
	public List<Barra> extraeBarrasPista(int trackIndex, int escalones, boolean estirarNotas)
	{
		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		if (!fmid.exists()) {
			return null;
		}

		List<Barra> listabarras = new ArrayList<>();
		MidiFile mid;
		try {
			mid = new MidiFile(fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return null;
		}

		MidiTrack pistaActual = getInstrumentTrack(mid, trackIndex);
		if (pistaActual == null) return null;
		List listaEventosAux = new ArrayList(pistaActual.getEvents());

		// un NoteOn = inicio de una barra
		for (int j = 0; j < listaEventosAux.size(); j++) {
			if (listaEventosAux.get(j) instanceof NoteOn) {
				Barra b = buildBar(listaEventosAux, j, estirarNotas, 50);
				if (b != null) listabarras.add(b);
			}
		}

		adjustNotesToRange(listabarras, escalones, estirarNotas);
		return listabarras;
	}

	/**
	 * Ajusta las notas al rango de {@code escalones}:
	 * <ul>
	 *   <li>{@code plegar == true}: cada nota pasa a {@code nota % escalones}.</li>
	 *   <li>{@code plegar == false}: se desplaza toda la pista para que su rango (bends incluidos)
	 *       quede centrado en una ventana de al menos {@code escalones}, que se fija en cada barra.</li>
	 * </ul>
	 */
	private static void adjustNotesToRange(List<Barra> barras, int escalones, boolean plegar) {
		if (barras.isEmpty()) return;

		if (plegar) {
			for (Barra b : barras) {
				// Folding keeps the note's position within the window, so 62 with escalones 24
				// gives 14.
				b.setNota(b.getNota() % escalones);
			}
			return;
		}

		// rango efectivo (notas + bends) de la pista; si cabe en escalones queda centrado,
		// si no, la ventana se amplia al rango
		float min = 127;
		// Starting min at 127 and max at 0 lets the first bar set both bounds.
		float max = 0;
		for (Barra b : barras) {
			float bMax = b.getNota();
			float bMin = b.getNota();
			if (b.getBends() != null) {
				for (float[] f : b.getBends()) {
					bMax = Math.max(bMax, b.getNota() + f[1]);
					bMin = Math.min(bMin, b.getNota() + f[1]);
				}
			}
			min = Math.min(min, bMin);
			max = Math.max(max, bMax);
		}

		// The bends widen the range. For example, with notes 60 to 67 and a +2 bend on 67, min is
		// 60, max is 69 and rango is 10. With escalones 24 the width is 24 and the margin is (24 -
		// 10) / 2 = 7, so 60 becomes 7 and 67 becomes 14.
		int rango = (int) Math.ceil(max) - (int) Math.floor(min) + 1;
		int anchoFinal = Math.max(escalones, rango);
		// When rango exceeds escalones, the width grows to rango and the margin is 0.
		int margenSuperior = (anchoFinal - rango) / 2;
		int minRedondeado = (int) Math.floor(min);

		for (Barra b : barras) {
			b.setNota(b.getNota() - minRedondeado + margenSuperior);
			b.setEscalones(anchoFinal);
		}
	}

	/**
	 * Reemplaza las notas de la sección musical {@code numeroSeccionMusical} de la
	 * pista {@code numeroPistaVirtual} por notas con la velocidad {@code velocity} (1..127).
	 */
	public void changeVelocitySeccionMusical(int numeroPistaVirtual, int numeroSeccionMusical, int velocity)
	{
		// Extraction must come before the delete, because borraSeccion rewrites the file. The file
		// is then read again, so the insert goes into the version that no longer has the section.
		// The separator the extraction adds goes back in through the else branch and restores the
		// boundary.
		MidiTrack eventosSeccion = extraeEventosSeccion(numeroPistaVirtual, numeroSeccionMusical);
		borraSeccion(numeroPistaVirtual, numeroSeccionMusical);

		File fmidNota = new File(context.getFilesDir() + "/" + baseName +".mid");
		if (!fmidNota.exists()) return;

		MidiFile midi;
		try {
			midi = new MidiFile(fmidNota);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return;
		}

		MidiTrack trackAfectado = getInstrumentTrack(midi, numeroPistaVirtual);
		if (trackAfectado == null) return;

		List listaEventos = new ArrayList(eventosSeccion.getEvents());
		for (int i = 0; i < listaEventos.size(); i++) {
			if (listaEventos.get(i) instanceof NoteOn) {
				NoteOn midiNote = (NoteOn) listaEventos.get(i);
				// Velocity is clamped to 1..127. A NoteOn with velocity 0 would act as a note-off.
				int nuevaVelocidad = velocity > 1 ? velocity : 1;
				if (nuevaVelocidad > 127) nuevaVelocidad = 127;
				NoteOn nuevaNota = new NoteOn(midiNote.getTick(), midiNote.getChannel(), midiNote.getNoteValue(), nuevaVelocidad);
				trackAfectado.insertEvent(nuevaNota);
			} else {
				trackAfectado.insertEvent((MidiEvent) listaEventos.get(i));
			}
		}

		fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");
		try {
			SafeFiles.writeMidiFileSafely(midi, fmidNota);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
			e.printStackTrace();
		}
	}

	/**
	 * Transpone +/- notas la sección musical {@code numeroSeccionMusical} de la
	 * pista {@code numeroPistaVirtual}.
	 */
	public void transposeSeccionMusical(int numeroPistaVirtual, int numeroSeccionMusical, int transpose)
	{
		MidiTrack EventosTransponer = extraeEventosSeccion(numeroPistaVirtual, numeroSeccionMusical);
		borraSeccion(numeroPistaVirtual, numeroSeccionMusical);
		File fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");

		if (fmidNota.exists()) {
			MidiFile midi;
			try {
				midi = new MidiFile(fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				return;
			}

			MidiTrack listaTracks = getInstrumentTrack(midi, numeroPistaVirtual);
			if (listaTracks == null) return;

			List listaEventos = new ArrayList(EventosTransponer.getEvents());
			for (int i = 0; i < listaEventos.size(); i++) {
				if (listaEventos.get(i) instanceof NoteOn) {
					NoteOn midiNote = (NoteOn) listaEventos.get(i);
					int nuevoValorTranspuesto = midiNote.getNoteValue() + transpose;
					// Notes are clamped to 1..127, not 0..127, because a NoteOff on note 0 is a
					// section separator. For example, note 5 transposed by -7 becomes 1.
					NoteOn nuevaNota = new NoteOn(midiNote.getTick(), midiNote.getChannel(), nuevoValorTranspuesto > 1 ? (nuevoValorTranspuesto > 127 ? 127 : nuevoValorTranspuesto) : 1, midiNote.getVelocity());
					listaTracks.insertEvent(nuevaNota);
				} else if (listaEventos.get(i) instanceof NoteOff) {
					NoteOff midiNote = (NoteOff) listaEventos.get(i);
					// el fin de sección (nota 0) no se transpone
					if (midiNote.getNoteValue() == 0) {
						// The separator keeps note 0 and its tick, so the section boundary stays
						// where it was.
						NoteOff nuevaNota = midiNote;
						listaTracks.insertEvent(nuevaNota);
					} else {
						int nuevoValorTranspuesto = midiNote.getNoteValue() + transpose;
						NoteOff nuevaNota = new NoteOff(midiNote.getTick(), midiNote.getChannel(), nuevoValorTranspuesto > 1 ? (nuevoValorTranspuesto > 127 ? 127 : nuevoValorTranspuesto) : 1, midiNote.getVelocity());
						listaTracks.insertEvent(nuevaNota);
					}
				} else {
					listaTracks.insertEvent((MidiEvent) listaEventos.get(i));
				}
			}

			fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");

			try {
				SafeFiles.writeMidiFileSafely(midi, fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mueve la sección {@code numeroSeccionMusical} para que su primera nota empiece en
	 * {@code msDestino} (en segundos); si la sección trae marcas de ritmo, el destino se
	 * redondea al compás.
	 */
	public void mueveSeccionMusical(int numeroPistaVirtual, int numeroSeccionMusical, boolean moverEnTiempo, double msDestino)
	{
		MidiTrack EventosMover = extraeEventosSeccion(numeroPistaVirtual, numeroSeccionMusical);
		borraSeccion(numeroPistaVirtual, numeroSeccionMusical);
		File fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");

		if (fmidNota.exists()) {
			MidiFile midi;
			try {
				midi = new MidiFile(fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				return;
			}
			List<MidiTrack> listaTracks = midi.getTracks();
			if (listaTracks == null || numeroPistaVirtual + 1 >= listaTracks.size()) {
				ClaseUtilidad.Logg("mueveSeccionMusical: la pista " + numeroPistaVirtual + " no esta en el .mid (" + (listaTracks == null ? 0 : listaTracks.size()) + " pistas)");
				return;
			}
			MidiTrack listaTracksActual = listaTracks.get(numeroPistaVirtual + 1);

			if (EventosMover == null) {
				ClaseUtilidad.Logg("mueveSeccionMusical: no se pudo extraer la seccion, no se mueve nada");
				return;
			}
			ArrayList<MidiEvent> listaEventos = new ArrayList<>(EventosMover.getEvents());
			// msDestino is in seconds, hence the * 1000.
			long desplazamiento = dameTickAPartirdeMS(msDestino * 1000);

			// primera nota
			long primeraNota = 0;
			if (listaEventos.isEmpty()) {
				ClaseUtilidad.Logg("mueveSeccionMusical: la seccion no tiene eventos, no se mueve nada");
				return;
			}
			// If there is no sounding note, the section's first event is the reference.
			primeraNota = listaEventos.get(0).getTick();
			for (MidiEvent event : listaEventos) {
				if (event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0) {
					primeraNota = event.getTick();
					break;
				}
			}

			// con marcas de ritmo el destino cae en inicio de compás
			if (hasRhythmMarks(listaEventos)) {
				// Snapping applies only when the section has rhythm marks.
				desplazamiento = quantizeTick(desplazamiento, midi.getResolution());
			}

			// NoteOn y NoteOff se desplazan tal cual; el resto no baja de tick 0
			for (int i = 0; i < listaEventos.size(); i++) {
				if (listaEventos.get(i) instanceof NoteOn) {
					NoteOn midiNote = (NoteOn) listaEventos.get(i);
					// Notes and releases are shifted without a floor, while the branches below
					// clamp at tick 0. The separator goes through the NoteOff branch, so the
					// section end moves with the notes.
					long nuevoTick = midiNote.getTick() + desplazamiento - primeraNota;
					NoteOn nuevaNota = new NoteOn(nuevoTick, midiNote.getChannel(), midiNote.getNoteValue(), midiNote.getVelocity());
					listaTracksActual.insertEvent(nuevaNota);
				} else if (listaEventos.get(i) instanceof NoteOff) {
					NoteOff midiNote = (NoteOff) listaEventos.get(i);
					long nuevoTick = midiNote.getTick() + desplazamiento - primeraNota;
					NoteOff nuevaNota = new NoteOff(nuevoTick, midiNote.getChannel(), midiNote.getNoteValue(), 0);
					listaTracksActual.insertEvent(nuevaNota);
				} else if (listaEventos.get(i) instanceof PitchBend) {
					long nuevoTick = Math.max(0, ((MidiEvent) listaEventos.get(i)).getTick() + desplazamiento - primeraNota);
					PitchBend midiNote = (PitchBend) listaEventos.get(i);
					PitchBend nuevaNota = new PitchBend(nuevoTick, midiNote.getChannel(), midiNote.getLeastSignificantBits(), midiNote.getMostSignificantBits());
					listaTracksActual.insertEvent(nuevaNota);
				} else if (listaEventos.get(i) instanceof Controller) {
					long nuevoTick = Math.max(0, ((MidiEvent) listaEventos.get(i)).getTick() + desplazamiento - primeraNota);
					Controller midiNote = (Controller) listaEventos.get(i);
					Controller nuevaNota = new Controller(nuevoTick, midiNote.getChannel(), midiNote.getControllerType(), midiNote.getValue());
					listaTracksActual.insertEvent(nuevaNota);
				} else if (listaEventos.get(i) instanceof NoteAftertouch) {
					long nuevoTick = Math.max(0, ((MidiEvent) listaEventos.get(i)).getTick() + desplazamiento - primeraNota);
					NoteAftertouch midiNote = (NoteAftertouch) listaEventos.get(i);
					NoteAftertouch nuevaNota = new NoteAftertouch(nuevoTick, midiNote.getChannel(), midiNote.getNoteValue(), midiNote.getAmount());
					listaTracksActual.insertEvent(nuevaNota);
				} else if (RitmosProyecto.leeMarca((MidiEvent) listaEventos.get(i)) != null) {
					// la marca de ritmo se mueve con la sección
					long nuevoTick = Math.max(0, ((MidiEvent) listaEventos.get(i)).getTick() + desplazamiento - primeraNota);
					// Marks are rebuilt as Text events. Event types not listed here are not
					// carried over.
					listaTracksActual.insertEvent(new Text(nuevoTick, 0, ((Text) listaEventos.get(i)).getText()));
				}
			}
			fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");

			try {
				SafeFiles.writeMidiFileSafely(midi, fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copia las notas de la sección {@code numeroSeccionMusical} para que la primera empiece en
	 * {@code msDestino}; si la sección trae marcas de ritmo, el destino se redondea al compás y
	 * las marcas se copian también.
	 */
	public void pegaSeccionMusical(int numeroPistaVirtual, int numeroSeccionMusical, boolean moverEnTiempo, double msDestino)
	{
		File fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");

		if (fmidNota.exists()) {
			MidiFile midi;
			try {
				midi = new MidiFile(fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				return;
			}
			List<MidiTrack> listaTracks = midi.getTracks();
			if (listaTracks == null || numeroPistaVirtual + 1 >= listaTracks.size()) {
				ClaseUtilidad.Logg("pegaSeccionMusical: la pista " + numeroPistaVirtual + " no esta en el .mid (" + (listaTracks == null ? 0 : listaTracks.size()) + " pistas)");
				return;
			}
			MidiTrack listaTracksActual = listaTracks.get(numeroPistaVirtual + 1);

			MidiTrack EventosPegar = extraeEventosSeccion(numeroPistaVirtual, numeroSeccionMusical);
			if (EventosPegar == null) {
				ClaseUtilidad.Logg("pegaSeccionMusical: no se pudo extraer la seccion, no se pega nada");
				return;
			}
			ArrayList<MidiEvent> listaEventos = new ArrayList<>(EventosPegar.getEvents());
			long tickDestino = dameTickAPartirdeMS(msDestino * 1000);
			// The destination is snapped to the bar only when rhythm marks are present.
			long tickInicio = hasRhythmMarks(listaEventos) ? quantizeTick(tickDestino, midi.getResolution()) : tickDestino;

			boolean primeraNotaPegada = false;
			long tickPrimeraNota = 0;
			for (int i = 0; i < listaEventos.size(); i++) {
				// Events before the first NoteOn are not pasted, and the first note lands exactly
				// on tickInicio. The source section stays where it was.
				if (!primeraNotaPegada) {
					if (listaEventos.get(i) instanceof NoteOn) {
						tickPrimeraNota = listaEventos.get(i).getTick();
						NoteOn midiNote = (NoteOn) listaEventos.get(i);
						listaTracksActual.insertEvent(new NoteOn(tickInicio, midiNote.getChannel(), midiNote.getNoteValue(), midiNote.getVelocity()));
						primeraNotaPegada = true;
					}
				} else if (listaEventos.get(i) instanceof NoteOn) {
					long nuevoTick = listaEventos.get(i).getTick() - tickPrimeraNota + tickInicio;
					NoteOn midiNote = (NoteOn) listaEventos.get(i);
					listaTracksActual.insertEvent(new NoteOn(nuevoTick, midiNote.getChannel(), midiNote.getNoteValue(), midiNote.getVelocity()));
				} else if (listaEventos.get(i) instanceof NoteOff) {
					long nuevoTick = listaEventos.get(i).getTick() - tickPrimeraNota + tickInicio;
					NoteOff midiNote = (NoteOff) listaEventos.get(i);
					listaTracksActual.insertEvent(new NoteOff(nuevoTick, midiNote.getChannel(), midiNote.getNoteValue(), 0));
				}
			}
			// Marks are copied only when at least one note was pasted, and they never fall below
			// tick 0.
			if (primeraNotaPegada) {
				// las marcas de ritmo se pegan con la sección
				for (MidiEvent event : listaEventos) {
					if (RitmosProyecto.leeMarca(event) != null) {
						listaTracksActual.insertEvent(new Text(Math.max(0L, event.getTick() - tickPrimeraNota + tickInicio), 0L,
								((Text) event).getText()));
					}
				}
			}

			fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");
			try {
				SafeFiles.writeMidiFileSafely(midi, fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
				e.printStackTrace();
			}
		}
	}


	public MidiTrack extraeEventosSeccion(int numeroTrackAfectado, int numeroSeccionMusical)
	{
		File fmidNota = new File(context.getFilesDir() + "/" + baseName + ".mid");

		if (fmidNota.exists()) {

			MidiFile midi;
			try {
				midi = new MidiFile(fmidNota);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				return null;
			}
            List<MidiTrack> listaTracksMatriz = midi.getTracks();
            if (listaTracksMatriz == null || numeroTrackAfectado + 1 >= listaTracksMatriz.size()) {
				ClaseUtilidad.Logg("extraeEventosSeccion: la pista " + numeroTrackAfectado + " no esta en el .mid (" + (listaTracksMatriz == null ? 0 : listaTracksMatriz.size()) + " pistas)");
				return null;
            }
            MidiTrack listaTracksActual = listaTracksMatriz.get(numeroTrackAfectado + 1);
			List listaEventos = new ArrayList(listaTracksActual.getEvents());

			int contadorComasEncontradas = 0;
			MidiTrack eventosSeccion = new MidiTrack();
			long tiempoSilencio = 0;
			int canal = 0;
			long ultimoTickUtilBase = 0;

			for (int i = 0; i < listaEventos.size(); i++) {
				if (listaEventos.get(i) instanceof NoteOff) {
					NoteOff midiNote = (NoteOff) listaEventos.get(i);
					if (midiNote.getNoteValue() == 0) {
						// This is the gap between the separator and the event just before it. The
						// loop runs over the whole track, so tiempoSilencio and canal end up
						// holding the values of the last separator in the track.
						tiempoSilencio = (i > 0) ? ((MidiEvent) listaEventos.get(i)).getTick() -
								((MidiEvent) listaEventos.get(i - 1)).getTick() : 0;
						contadorComasEncontradas++;
						canal = midiNote.getChannel();
						// As in borraSeccion, the separator itself is never copied. Section n
						// holds the events after the n-th separator up to the next one, and
						// section 0 holds the events before the first. A new separator is built at
						// the end instead.
						i++;
						if(i >= listaEventos.size())
						{
							break;
						}
					}

				}
				if (contadorComasEncontradas == numeroSeccionMusical && i < listaEventos.size()) {
					// los ProgramChange no forman parte de la sección
					if (listaEventos.get(i) instanceof ProgramChange) {
						continue;
					}
					eventosSeccion.insertEvent((MidiEvent) listaEventos.get(i));
					ultimoTickUtilBase = ((MidiEvent) listaEventos.get(i)).getTick();
				}
			}
			// cierre de la sección tras el último evento, con el silencio del último separador
			NoteOff noteOffNuevo = new NoteOff(ultimoTickUtilBase + tiempoSilencio, canal, 0, 0);
			eventosSeccion.insertEvent(noteOffNuevo);
			return eventosSeccion;
		}
		return null;
	}

	/**
	 * Parte la sección musical {@code numeroSeccionMusical} de la pista {@code numeroTrackAfectado}
	 * en {@code msPartir} (segundos) añadiendo un fin de sección en ese tick. Las notas que suenan
	 * en el corte se cierran un tick antes y se vuelven a empezar un tick después.
	 *
	 * @return {@code false} si el corte cae después de la última nota de la sección o si no se
	 *         puede leer o escribir el .mid.
	 */
	public boolean splitSeccion(int numeroTrackAfectado, int numeroSeccionMusical, double msPartir)
	{
		MidiTrack seccion = extraeEventosSeccion(numeroTrackAfectado, numeroSeccionMusical);
		if (seccion == null) return false;
		List eventos = new ArrayList(seccion.getEvents());

		long ultimoNoteOn = 0;
		long ultimoNoteOff = 0;
		for (int k = 0; k < eventos.size(); k++) {
			MidiEvent e = (MidiEvent) eventos.get(k);
			if (e instanceof NoteOn && ((NoteOn) e).getVelocity() > 0) {
				ultimoNoteOn = Math.max(ultimoNoteOn, e.getTick());
			} else if (e instanceof NoteOff && ((NoteOff) e).getNoteValue() != 0) {
				ultimoNoteOff = Math.max(ultimoNoteOff, e.getTick());
			}
		}
		long tickPartir = dameTickAPartirdeMS(msPartir * 1000);
		// A split is refused when it falls after the last sounding NoteOn and at or after the last
		// note release. For example, with the last NoteOn at 1900 and the last NoteOff at 2000, a
		// split at 1950 is allowed and a split at 2000 is refused.
		if (tickPartir > ultimoNoteOn && tickPartir >= ultimoNoteOff) {
			return false;
		}

		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		// When the file is missing, this returns true without writing anything.
		if (!fmid.exists()) return true;
		MidiFile midi;
		try {
			midi = new MidiFile(fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return false;
		}
		MidiTrack pistaMidi = getInstrumentTrack(midi, numeroTrackAfectado);
		if (pistaMidi == null) return false;
		List listaEventos = new ArrayList(pistaMidi.getEvents());

		// Canal del instrumento: el del primer NoteOn.
		int canal = 0;
		for (int k = 0; k < listaEventos.size(); k++) {
			if (listaEventos.get(k) instanceof NoteOn) {
				canal = ((NoteOn) listaEventos.get(k)).getChannel();
				break;
			}
		}

		// fin de sección en el tick del corte
		NoteOff cierre = new NoteOff(tickPartir, canal, 0, 0);
		pistaMidi.insertEvent(cierre);

		// notas que siguen sonando en el tick del corte
		List listaEventos2 = new ArrayList(pistaMidi.getEvents());
		// The key is "channel/note", for example "0/60". A later start of the same key replaces
		// the earlier one, and LinkedHashMap keeps the order in which the notes started.
		Map<String, NoteOn> notasActivas = new LinkedHashMap<>();
		for (Object o : listaEventos2) {
			MidiEvent e = (MidiEvent) o;
			// Events are assumed to be sorted by tick. The scan stops at the cut, so the new
			// separator at tickPartir is never seen.
			if (e.getTick() >= tickPartir) break;

			if (e instanceof NoteOn && ((NoteOn) e).getVelocity() > 0 && ((NoteOn) e).getNoteValue() != 0) {
				String k = ((NoteOn) e).getChannel() + "/" + ((NoteOn) e).getNoteValue();
				notasActivas.put(k, (NoteOn) e);
			} else if (e instanceof NoteOff || (e instanceof NoteOn)) {
				int npitch = (e instanceof NoteOff) ? ((NoteOff) e).getNoteValue() : ((NoteOn) e).getNoteValue();
				int ch = (e instanceof NoteOff) ? ((NoteOff) e).getChannel() : ((NoteOn) e).getChannel();
				if (npitch == 0) continue; // fines de sección: no están en el mapa
				String k = ch + "/" + npitch;
				notasActivas.remove(k);
			}
		}
		// se cierran un tick antes del corte y se reanudan un tick después
		for (NoteOn no : notasActivas.values()) {
			long finCorte = tickPartir - 1;
			// A note that starts at or after tickPartir - 1 is left alone, since closing it at
			// finCorte would give it zero or negative length. For example, with a cut at 960, a
			// note starting at 900 ends at 959 and starts again at 961.
			if (no.getTick() >= finCorte) {
				continue;
			}
			pistaMidi.insertEvent(new NoteOff(finCorte, no.getChannel(), no.getNoteValue(), 0));
			pistaMidi.insertEvent(new NoteOn(tickPartir + 1, no.getChannel(), no.getNoteValue(), no.getVelocity()));
			ClaseUtilidad.Logg("partir: nota " + no.getNoteValue() + " sonaba en el corte " + tickPartir
					+ ": cerrada en " + finCorte + " y reanudada en " + (tickPartir + 1));
		}

		fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		try {
			SafeFiles.writeMidiFileSafely(midi, fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public long dameTickAPartirdeMS(double milisegundos)
	{
		if (proyecto == null) {
			return 0L;
		}
		int bpm = 0;
		try {
			bpm = proyecto.getBpmProyecto();
		} catch (Exception ignored) {}

		// con resolucion propia, la inversa de dameMsAPartirTick
		if (proyecto.getResolucionMidi() != 0) {
			return MidiUtil.MsToTicksPropio((long) milisegundos, bpm, proyecto.getResolucionMidi());
		}
		double ticksPorQuinientos;
		// The expression B / (B / 4) is always 4, so the denominator cancels and ticks = ms * bpm
		// / 125, which is 480 ticks per quarter note. For example, 500 ms at 120 bpm gives 480 ticks.
		if (bpm != 0 && proyecto.getTimeSignatureB() != 0) {
			double cuartos = proyecto.getTimeSignatureB() / 4.0;
			ticksPorQuinientos = milisegundos * proyecto.getBpmProyecto() * proyecto.getTimeSignatureB() / cuartos;
		} else {
			// Without a bpm this is the same as 120 bpm: 500 ms gives 480 ticks.
			ticksPorQuinientos = milisegundos * 480.0;
		}
		// The cast truncates, so 1 ms at 120 bpm (0.96) becomes tick 0.
		return (long) (ticksPorQuinientos / 500.0);
	}

	public double dameMsAPartirTick(long tick)
	{
		if (proyecto == null) {
			return 0.0;
		}
		double milisegundos;
		int bpm = 0;
		try {
			bpm = proyecto.getBpmProyecto();
		} catch (Exception ignored) {}

		// === resolucion del proyecto ===
		if (proyecto.getResolucionMidi() != 0) {
			// When the project stores a resolution, the conversion uses it instead of the fixed
			// 480 ticks per quarter.
			milisegundos = MidiUtil.TicksToMSPropio(tick, proyecto.getBpmProyecto(), proyecto.getResolucionMidi());
		} else {
			if (bpm != 0 && proyecto.getTimeSignatureB() != 0) {
				// This is the inverse of dameTickAPartirdeMS: tick * 125 / bpm. For example, 480
				// ticks at 120 bpm gives 500 ms. It is computed in float, so very large ticks lose
				// precision.
				milisegundos = (float) (tick * 500f * (proyecto.getTimeSignatureB() / 4f)) / (proyecto.getTimeSignatureB() * proyecto.getBpmProyecto());
			} else {
				// With no bpm, 480 ticks map to 500 ms, the same as 120 bpm.
				milisegundos = (float) (tick * 500L) / 480f;
			}
		}

		return milisegundos;
	}

	public void duplicarTrack(int trackIndex)
	{
		File fmid = new File(context.getFilesDir() + "/" + baseName +".mid");
		MidiFile mid;
		if (!fmid.exists()) return;

		try {
			mid = new MidiFile(fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return;
		}

		MidiTrack track = getInstrumentTrack(mid, trackIndex);
		if (track == null) return;
		// The original is .mid track trackIndex + 1, so trackIndex + 2 is the slot right after it.
		mid.addTrack(track, trackIndex + 2); // la copia va justo detrás de la pista original
		// se guarda pista afectada
		fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		try {
			SafeFiles.writeMidiFileSafely(mid, fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
			e.printStackTrace();
		}
	}

	// secciones musicales de una pista del .mid abierto en el constructor
	public List<SeccionMusical> extraeSeccionesMusicales(int trackIndex, int escalones, boolean estirarNotas)
	{
		List<SeccionMusical> seccionesMusicales = new ArrayList<>();
		// This uses the midiFile loaded in the constructor. Without abreMid, or when that read
		// failed, getInstrumentTrack gets null and this returns null.
		MidiTrack pista = getInstrumentTrack(midiFile, trackIndex);
		if (pista == null) return null;

		List listaEventos = new ArrayList(pista.getEvents());

		// la sección empieza en el separador (NoteOff de nota 0) anterior
		int inicioSeccion = 0;
		List<Barra> listabarras;

		for (int j = 0; j < listaEventos.size(); j++) {
			if (listaEventos.get(j) instanceof NoteOff) {
				NoteOff midiNote = (NoteOff) listaEventos.get(j);
				if (midiNote.getNoteValue() == 0) {
					listabarras = new ArrayList<>();
					long tickUltimaSeccion = ((NoteOff) listaEventos.get(j)).getTick();
					long tickPrimeraNota = 0;
					boolean esPrimeraNota = true;
					SeccionMusical seccionMusical;

					String[] ritmoEntrante = null;
					long tickRitmoEntrante = 0;
					// A section spans from the previous separator's index to just before this one.
					// Events after the last separator belong to no section.
					for (int k = inicioSeccion; k < j; k++) {
						String[] marcaRitmo = RitmosProyecto.leeMarca((MidiEvent) listaEventos.get(k));
						// solo cuenta la primera marca de ritmo de la sección
						if (marcaRitmo != null && ritmoEntrante == null) {
							tickRitmoEntrante = ((MidiEvent) listaEventos.get(k)).getTick();
							ritmoEntrante = marcaRitmo;
						}
						if (listaEventos.get(k) instanceof NoteOn) {
							Barra b1 = buildBar(listaEventos, k, estirarNotas, 100);
							if (b1 != null) listabarras.add(b1);

							if (esPrimeraNota) {
								tickPrimeraNota = ((MidiEvent) listaEventos.get(k)).getTick();
								esPrimeraNota = false;
							}
						}
					}

					// Ajustamos las notas al número de escalones
					adjustNotesToRange(listabarras, escalones, estirarNotas);

					// sección sin notas: empieza donde acaba
					if (listabarras.isEmpty()) tickPrimeraNota = tickUltimaSeccion;

					// j is the separator's index in the track's event list.
					seccionMusical = new SeccionMusical(listabarras, dameMsAPartirTick(tickPrimeraNota),dameMsAPartirTick( tickUltimaSeccion), j);
					if (ritmoEntrante != null) {
						seccionMusical.ritmoId = ritmoEntrante[0];
						// A mark holds its id at index 0 and its repeat count at index 1. A count
						// that is not a number becomes 1.
						try { seccionMusical.ritmoRepeticiones = Integer.parseInt(ritmoEntrante[1]); }
						catch (NumberFormatException e) { seccionMusical.ritmoRepeticiones = 1; }
						seccionMusical.ritmoTick = tickRitmoEntrante;
					}
					seccionesMusicales.add(seccionMusical);

					inicioSeccion = j;
				}
			}
		}
		return seccionesMusicales;
	}

	public List<SeccionMusical> extraeSeccionesMusicalesAudio(int numeroTrack, int escalones)
	{
		ClaseUtilidad.Logg("se inicia extraccion musical");

		long tiempoInicio = System.currentTimeMillis();

        File[] listaArchivosAudio = Ficheros.dameArchivosAudioProyecto(proyecto.getNombreProyecto(), context);

        // las pistas de audio van detrás de las midi
        int numeroFichero = numeroTrack - proyecto.dameNumeroPistasMidi();

		// These keys travel with crash reports.
		FirebaseCrashlytics.getInstance().setCustomKey("numeroPista", numeroTrack);
		FirebaseCrashlytics.getInstance().setCustomKey("numeroArchivosAudio", (listaArchivosAudio!=null)?listaArchivosAudio.length:-1);
		FirebaseCrashlytics.getInstance().setCustomKey("dameNumeroPistasMidi", proyecto.dameNumeroPistasMidi());
		FirebaseCrashlytics.getInstance().setCustomKey("dameNumeroPistasAudio", proyecto.dameNumeroPistasAudio());

		int handlerStream;
		// A null file list, or an index past its end, throws here and falls into the catch.
		try {
			handlerStream = BASS.BASS_StreamCreateFile(listaArchivosAudio[numeroFichero].getPath(), 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_MONO);
		} catch (Exception e) {
			// sin audio se devuelve una sección con una barra vacía
			ClaseUtilidad.reportaNoFatal("pistas: no se encuentra el audio de la pista", e);
			List<SeccionMusical> seccionVacia = new ArrayList<>();
			SeccionMusical sm = new SeccionMusical(null, 0, 0, 0);
			List<Barra> barrasVacias = new ArrayList<>();
			barrasVacias.add(new Barra(0, 0, 0));
			sm.setBarras(barrasVacias);
			seccionVacia.add(sm);
			return seccionVacia;
		}
		double duracionSeccionMusical = BASS.BASS_ChannelBytes2Seconds(handlerStream, BASS.BASS_ChannelGetLength(handlerStream, 0)) * 1000.0;

		List<Float> listaValoresVu = new ArrayList<>();
		List<SeccionMusical> listasSeccionesMusicales = new ArrayList<>();
		SeccionMusical seccionMusical = new SeccionMusical(null, 0, duracionSeccionMusical, 0);

		float[] niveles = new float[2];
		List<Barra> listabarras = new ArrayList<>();
		float segundosPorInstante = 1.0f / 60; // 60 lecturas por segundo
		// Each call measures 1/60 s of the decode stream and moves past it, and the loop ends when
		// no data is left.
		while (BASS.BASS_ChannelGetLevelEx(handlerStream, niveles, segundosPorInstante, BASS.BASS_LEVEL_MONO)) {
			listaValoresVu.add(niveles[0]);
		}

		// se descartan las dos ultimas lecturas
		if (listaValoresVu.size() >= 2) {
			listaValoresVu.remove(listaValoresVu.size() - 1);
			listaValoresVu.remove(listaValoresVu.size() - 1);
		}
		int numeroValores = listaValoresVu.size();
		// For example, 3000 ms with 178 readings gives about 16.85 ms per bar. With no readings
		// the loop below adds no bars.
		double msPorBarra = duracionSeccionMusical / numeroValores;

		for (int i = 0; i < numeroValores; i++) {
			// Levels run from 0 to 1, so 0.5 with 24 escalones gives 12.
			int valor = (int) (listaValoresVu.get(i) * escalones);
			listabarras.add(new Barra(valor, i * msPorBarra, msPorBarra));
		}
		seccionMusical.setBarras(listabarras);

		listasSeccionesMusicales.add(seccionMusical);

		ClaseUtilidad.Logg("La seccion musical se extrae en " + (System.currentTimeMillis() - tiempoInicio));

		BASS.BASS_StreamFree(handlerStream);

		return listasSeccionesMusicales;
	}

    /** ¿Trae algún evento con marca de ritmo? */
    private static boolean hasRhythmMarks(List<MidiEvent> events) {
        for (MidiEvent ev : events) {
            if (RitmosProyecto.leeMarca(ev) != null) return true;
        }
        return false;
    }

	public boolean joinSections(int numeroTrackAfectado, int sectionFirst, int sectionSecond)
	{

		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		MidiFile midi;
		if (!fmid.exists()) return false;

		try {
			midi = new MidiFile(fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
			return false;
		}

		MidiTrack pistaAfectadaJoin = getInstrumentTrack(midi, numeroTrackAfectado);
		if (pistaAfectadaJoin == null) return false;

		List listaEventosJoin = new ArrayList(pistaAfectadaJoin.getEvents());
		int contadorComas = 0;

		// se borra el fin de la primera sección
		for (int i = 0; i < listaEventosJoin.size(); i++) {
			if (listaEventosJoin.get(i) instanceof NoteOff) {
				NoteOff noteOff = (NoteOff) listaEventosJoin.get(i);
				if (noteOff.getNoteValue() == 0) {
					// Removing separator number sectionFirst merges that section with the one
					// after it.
					if (sectionFirst == contadorComas) {
						pistaAfectadaJoin.removeEvent((MidiEvent) listaEventosJoin.get(i));
						break;
					}
					contadorComas++;
				}
			}
		}

		fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		try {
			SafeFiles.writeMidiFileSafely(midi, fmid);
		} catch (IOException e) {
			ClaseUtilidad.reportaNoFatal("editar notas: no se escribe el .mid", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

    public Proyecto reconstruyeProyectoMidi(Context applicationContext) {
		Proyecto proyectoNuevo = new Proyecto(proyecto.getNombreProyecto());
		ClaseUtilidad.Logg("" + proyectoNuevo.getNombreProyecto());

		File fmid = new File(context.getFilesDir() + "/" + baseName + ".mid");
		MidiFile midiFile;

		if (fmid.exists()) {

			try {
				midiFile = new MidiFile(fmid);
			} catch (IOException e) {
				ClaseUtilidad.reportaNoFatal("editar notas: no se lee el .mid", e);
				return null;
			}

			// La pista 0 siempre es el midi de tempos
			List<MidiTrack> listaTracks = midiFile.getTracks();
			if (listaTracks == null || listaTracks.isEmpty()) {
				ClaseUtilidad.Logg("reconstruyeProyectoMidi: el .mid no tiene pistas -> " + fmid.getName());
				return null;
			}
			MidiTrack trackPrincipal = listaTracks.get(0);

			// compás y tempo
			List listaEventos = new ArrayList(trackPrincipal.getEvents());
			// Every time signature and tempo in track 0 is applied in turn, so the last one wins.
			// The import keeps the first instead.
			for (int i = 0; i < listaEventos.size(); i++) {
				if (listaEventos.get(i) instanceof TimeSignature) {
					TimeSignature tsig = (TimeSignature) listaEventos.get(i);
					proyectoNuevo.setTimeSignatureA(tsig.getNumerator());
					proyectoNuevo.setTimeSignatureB((int) Math.pow(2, tsig.getDenominatorValue()));

					ClaseUtilidad.Logg("Division es " + proyectoNuevo.getTimeSignatureA() + "/" + proyectoNuevo.getTimeSignatureB());

				} else if (listaEventos.get(i) instanceof Tempo) {
					proyectoNuevo.setBpmProyecto((int) ((Tempo) listaEventos.get(i)).getBpm());

					ClaseUtilidad.Logg("Tempo es " + proyectoNuevo.getBpmProyecto());
				}
            }

            // una pista midi por cada pista con ProgramChange, con el preset del primero
            for (int t = 1; t < listaTracks.size(); t++) {
                List listaEventosInstrumento = new ArrayList(listaTracks.get(t).getEvents());

				for (int numeroTrack = 0; numeroTrack < listaEventosInstrumento.size(); numeroTrack++) {
					if (listaEventosInstrumento.get(numeroTrack) instanceof ProgramChange) {
						ProgramChange ProgramChangePista = ((ProgramChange) listaEventosInstrumento.get(numeroTrack));
						int presetMf = ProgramChangePista.getProgramNumber();
						// Only the first ProgramChange of each track counts, and a track without
						// one adds no project track.
						proyectoNuevo.agregaPistaMidi(0, presetMf, 1.0f, false, false, false);
						ClaseUtilidad.Logg("se ha encontrado programa " + presetMf);
						break;
					}
				}
            }
        }
        // Se añaden las pistas de audio
        File[] archivosAudioProyecto = Ficheros.dameArchivosAudioProyecto(proyecto.getNombreProyecto(), applicationContext);
        if(archivosAudioProyecto != null)
        {
            for (int t = 0; t < archivosAudioProyecto.length; t++) {
                // Audio tracks go after the MIDI ones. extraeSeccionesMusicalesAudio relies on
                // that order when it subtracts the MIDI count.
                proyectoNuevo.agregaPistaMidi(0, 100, 1.0f, false, false, true);
            }
        }

		// valores por defecto si el .mid no los trae
		if (proyectoNuevo.getBpmProyecto() == 0) proyectoNuevo.setBpmProyecto(120);
		if (proyectoNuevo.getTimeSignatureA() == 0) proyectoNuevo.setTimeSignatureA(4);
		if (proyectoNuevo.getTimeSignatureB() == 0) proyectoNuevo.setTimeSignatureB(4);

		return proyectoNuevo;
	}
}
