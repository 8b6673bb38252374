package brirora.band;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Efectos;
import brirora.clases.Ficheros;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.NoteAftertouch;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application {
    // resultado cacheado de la comprobacion de la libreria nativa de BASS
    private static Boolean bassDisponibleCache;
    private volatile Thread hiloCarga;
    int fuenteActual;
    // streams de las pistas de audio del proyecto
    int[] canalesPista;
    // bancos de sonido cargados para los presets del proyecto (juego principal y secundario)
    int[] fontHandles;
    int[] fontsA;
    // mezclador de las pistas
    int mixerHandle;
    // mezclador sin las pistas
    int auxStream;
    volatile Proyecto proyecto;
    // bancos de la caja de ritmos
    private BASSMIDI.BASS_MIDI_FONTEX[] fontsActivas;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExA;
    int volumenMetronomo;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExB;
    int canalTack;
    private int claseToques;
    int auxSyncCount;
	Efectos efectosTracks;
	Efectos efectosNoTracks;
	Efectos efectosToque;
    // stream MIDI en el que suenan las notas tocadas en vivo
    private int streamMidi=0;
    // stream del fichero MIDI del proyecto
    private int fallbackChannel = 0;
    // octava del teclado
    private int octava=3;
    // posicion de reproduccion en segundos
    private volatile double posicionSegundos = 0;
    // desfase de la mezcla sin pistas respecto a posicionSegundos
    private volatile double desfaseSegundos = 0;
	// canal destino de las notas del teclado
	private int defaultChannel=0;

    // mapa canal->cuerda; null = aun no hay layout resuelto
    private volatile int[] canalesCuerda = null;

    int indiceBucleA=-1, indiceBucleB=-1;
    private volatile double bucleFin=0;
    private volatile boolean bassIniciado=false;
    private int contadorBucle=0;
    private volatile long ultimoTickSalto = -1;
	private volatile boolean playBackIniciado=false;
    // ultimo segundo de reproduccion observado y el reloj del sistema en ese momento
    private double ultimoSegundoBucle = -1.0;
    private long ultimoTiempoBucle = 0L;
    // hay un salto al inicio del bucle en curso
    private volatile boolean saltoBuclePendiente = false;
    float ganancia = 2.0F;
	boolean countInActivo=false;
    boolean bucleActivo=false;
    boolean dentroBucle=false;
	private long meterSamples=0;
    private final HashMap cacheArchivos = new HashMap<>();
	BASS.RECORDPROC recordCallback = new BASS.RECORDPROC()
	{
		@Override
		public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user)
		{
			// Returning true keeps the recording running; the captured data is not used here.
			return true;
		}
	};
	private Handler mainHandler = new Handler();
    boolean cambioPendiente = false;
	BASS.SYNCPROC syncFinBucle;
	int auxSyncHandle;
    private volatile boolean bassListo;
    BASSMIDI.MIDIFILTERPROC filtroMidi;
    private float volumenMaster;
    private int contadorMezclaTracks;
    private int contadorMezclaNoTracks;
    // ultimo tick en el que se grabo un golpe de bateria
    long lastNoteTick;
    boolean grabando;
    private volatile long[] ticksPorCanal;
    // stream del bucle de la caja de ritmos
    private int streamRitmo;
    private volatile boolean playbackActivo;
    // true = los bancos principales no se precargan al abrirlos
    private volatile boolean cargaDiferida;
    private int mediaVelocidad;
    private boolean onMetronomo;
    private int cuerdasLegato;
	// canal con pitch bend activo (-1 = ninguno)
	private volatile int canalAsignado;

    // carga los bancos de los presets del proyecto; devuelve cuantos hay
    private int cargaFuentes(boolean secundarios) {
        List presets = damePresetsProyecto();
        if (presets == null || presets.isEmpty()) return 0;
        // Only the set being rebuilt is freed. The other set's handles stay valid.
        if (!secundarios && fontHandles != null) {
            for (int i = 0; i < fontHandles.length; i++) {
                if (fontHandles[i] != 0) BASSMIDI.BASS_MIDI_FontFree(fontHandles[i]);
            }
        } else if (secundarios && fontsA != null) {
            for (int i = 0; i < fontsA.length; i++) {
                if (fontsA[i] != 0) BASSMIDI.BASS_MIDI_FontFree(fontsA[i]);
            }
        }
        int total = presets.size();
        if (!secundarios) {
            fontHandles = new int[total];
            fontExA = new BASSMIDI.BASS_MIDI_FONTEX[total];
        } else {
            fontsA = new int[total];
            fontExB = new BASSMIDI.BASS_MIDI_FONTEX[total];
        }
        // A preset whose bank fails to open still gets an entry with font 0. Index i in the handle
        // and FONTEX arrays therefore always matches index i in the preset list.
        for (int i = 0; i < total; i++) {
            // Every preset-list element must be an Integer, or this cast throws.
            int preset = (Integer) presets.get(i);
            String nombre = ConstantesYBancos.dameNombrePresetPorNumero(preset);
            int fuente = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), nombre), 0);
            if (fuente == 0) {
                reportBankError("abrir", nombre);
            }
            if (fuente != 0) {
                registraFuente(fuente, preset);
                // Secondary banks are always preloaded. Primary banks are preloaded only when
                // cargaDiferida is false.
                if ((secundarios || !cargaDiferida) && !BASSMIDI.BASS_MIDI_FontLoad(fuente, -1, -1)) {
                    reportBankError("precargar", nombre);
                }
            }
            BASSMIDI.BASS_MIDI_FONTEX fontex = new BASSMIDI.BASS_MIDI_FONTEX();
            fontex.font = fuente;
            fontex.spreset = -1;
            fontex.sbank = -1;
            fontex.dbank = 0;
            fontex.dpreset = preset;
            fontex.dbanklsb = 0;
            if (!secundarios) {
                fontHandles[i] = fuente;
                fontExA[i] = fontex;
            } else {
                fontsA[i] = fuente;
                fontExB[i] = fontex;
            }
        }
        return total;
    }

    // si la reproduccion se queda quieta antes de llegar a B, salta a A por reloj
    private void compruebaBucle() {
        if (saltoBuclePendiente || mezclaDetenida()) return;
        double segundoActual = dameSegundoActual();
        long ahora = SystemClock.elapsedRealtime();
        double ultimoSegundo = this.ultimoSegundoBucle;
        // A negative ultimoSegundoBucle means nothing has been observed yet. That case, and any
        // real advance, only records a new reference point and does not jump.
        if (!(ultimoSegundo < 0.0) && !(segundoActual > 0.0001 + ultimoSegundo)) {
            long transcurrido = ahora - ultimoTiempoBucle;
            if (transcurrido >= 60L && !(ultimoSegundo + transcurrido / 1000.0 < dameBucleB())) {
                // Set before queueing so that later checks return early and cannot queue a second
                // jump while this one is waiting.
                saltoBuclePendiente = true;
                ejecutaTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playBackIniciado && bucleActivo) {
                                ClaseUtilidad.Logg("bucle: la cancion acabo antes de B, salto a A por reloj");
                                saltaAInicioBucle();
                            }
                        } finally {
                            saltoBuclePendiente = false;
                        }
                    }
                });
            }
        } else {
            this.ultimoSegundoBucle = segundoActual;
            ultimoTiempoBucle = ahora;
        }
    }

    public void ChannelPlayPropia(boolean tracks) {
        if (tracks) {
            mixerHandle = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
            contadorMezclaTracks = 0;
            BASS.BASS_ChannelSetAttribute(mixerHandle, 13, 0f);
            conectaMezclaTracks();
            ajustaPosicionMezcla(posicionSegundos);
        } else {
            // The previous auxiliary mixer is freed before it is replaced.
            if (auxStream != 0) {
                BASS.BASS_StreamFree(auxStream);
                auxStream = 0;
            }
            auxStream = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
            contadorMezclaNoTracks = 0;
            BASS.BASS_ChannelSetAttribute(auxStream, 13, 0f);
        }
        preparaCanales();
        actualizaEstadoMezcla();
        int destino = tracks ? mixerHandle : auxStream;
        double posicion = posicionSegundos;
        // The mix without tracks runs desfaseSegundos behind posicionSegundos. Its start is
        // clamped so it never goes below 0.
        if (!tracks) posicion = Math.max(0.0, posicion - desfaseSegundos);
        int canalMidi = fallbackChannel;
        if (canalMidi != 0) {
            // At position 0 the MIDI stream is left where it is rather than being seeked.
            if (posicion > 0.0) {
                BASS.BASS_ChannelSetPosition(canalMidi, BASS.BASS_ChannelSeconds2Bytes(canalMidi, posicion), 0);
            }
            BASSmix.BASS_Mixer_StreamAddChannel(destino, fallbackChannel, 8388608);
        }
        if (canalesPista != null) {
            for (int i = 0; i < canalesPista.length; i++) {
                if (canalesPista[i] != 0) addInstrumentToMixer(destino, i, posicion);
            }
        }
        // las pistas con desplazamiento entran pausadas y se activan al llegar a su inicio
        if (!tracks && canalesPista != null) {
            for (int i = 0; i < canalesPista.length; i++) {
                if (canalesPista[i] != 0 && dameOffsetPista(i) != 0.0) {
                    double espera = dameOffsetPista(i) - posicion;
                    // A track whose start is less than 1 ms away is unpaused right away. Otherwise
                    // a sync on auxStream fires after the remaining time, with the track index as
                    // user data.
                    if (espera <= 0.001) {
                        BASSmix.BASS_Mixer_ChannelFlags(canalesPista[i], 0, 131072);
                    } else {
                        int mezcla = auxStream;
                        BASS.BASS_ChannelSetSync(mezcla, -1073741824, BASS.BASS_ChannelSeconds2Bytes(mezcla, espera), instrumentOffsetSync, i);
                    }
                }
            }
        }
        if (tracks) {
            BASS.BASS_ChannelSetDSP(mixerHandle, meterDsp, null, 0);
            BASS.BASS_ChannelPlay(mixerHandle, false);
            Efectos g = efectosTracks;
            if (g != null) g.cambiaStreamMix(mixerHandle);
        } else {
            BASS.BASS_ChannelPlay(auxStream, false);
            Efectos g = efectosNoTracks;
            if (g != null) g.cambiaStreamMix(auxStream);
        }
    }

    boolean hayCambioPendiente() {
        return cambioPendiente;
    }

	public void actualizaVolumenMetronomo() {
		volumenMetronomo=getSharedPreferences( "Preferencias", Context.MODE_PRIVATE) .getInt("volumen_metronomo", 100);
		// The stored preference is a percentage, converted to 0..1. Example: 80 gives 0.8.
		BASS.BASS_ChannelSetAttribute(auxSyncCount, BASS.BASS_ATTRIB_VOL, volumenMetronomo/ 100f);
        BASS.BASS_ChannelSetAttribute(canalTack, BASS.BASS_ATTRIB_VOL, volumenMetronomo / 100f);
    }

	public void agregaNotaYVelocidadFicheroMidi(int nota,int velocity){
		noteOnWithOffset(nota, velocity, defaultChannel);
	}
 	public void agregaPedalFichero(int canal, int param2,boolean pise){
        // con pise el pedal va en el tick siguiente al ultimo evento
        long tickEvento = pise ? currentTick() + 1 : dameTick();
        insertEvent(new Controller(tickEvento, canal, 64, param2));

        ClaseUtilidad.Logg("se inserta pedal en fichero");
    }
	public void agregaPitchFichero(int param2, int param3){pitchBend(param2, param3, defaultChannel);}

	public double ajustaAlPulso(double t){
		if(t<=0)return 0.0;
		Proyecto p=proyecto;
		if(p==null)return t;
		if(p.getBpmProyecto()<=0||p.getTimeSignatureB()<=0)return t;
		double ms=ClaseUtilidad.dameMsTickTack(p.getBpmProyecto(),0, p.getTimeSignatureB());
		if(ms<=0)return t;
		double tMs=t*1000.0;
		// Rounds to the nearest beat. Example: with a 500 ms beat, t = 1.26 s gives 1260 / 500 =
		// 2.52, which rounds to 3 and returns 1.5 s. t ≤ 0 returns 0. A missing project, missing
		// tempo or missing meter returns t unchanged.
		return Math.round(tMs/ms)*ms/1000.0;
	}
    public void aplicaEfectosNoTracks(){
        Proyecto p=proyecto;
        Efectos g=efectosNoTracks;
		if(g==null||p==null) {ClaseUtilidad.Logg("aplicaEfectosNoTracks: sin Bass o sin proyecto, no se aplica nada"); return;}
        g.ponTodosEfectos(p);

    }
    public void aplicaEfectosTracks(){
		Proyecto p=proyecto;
        Efectos g=efectosTracks;
        if(g==null||p==null )  { ClaseUtilidad.Logg("aplicaEfectosTracks: Bass todavia no ha arrancado, no se aplica nada"); return;}
        g.ponTodosEfectos(p);

	}
    public void aplicaEfectosToque(){
    Proyecto p=proyecto;
    Efectos g=efectosToque;
        if(g==null||p==null  )  { ClaseUtilidad.Logg("aplicaEfectosToque: sin Bass o sin proyecto, no se aplica nada"); return;}
        g.ponTodosEfectos(p);

	}

    public void aplicaVolumenesDePista() {
        aplicaVolumenesCanal(fallbackChannel);
    }

    /** Cambia el BPM del proyecto y lo guarda. */
    public void cambiaBPMProyecto(int nuevoBpm) {
        if (proyecto != null) {
            proyecto.setBpmProyecto(nuevoBpm);
            proyecto.saveProject(getApplicationContext());
        }
    }

    // caja de ritmos: bucle MIDI del patron, conservando la posicion dentro del compas si ya sonaba
    public void arrancaBucleRitmo(PatronRitmo pat, int bpm) {
        if (!isBassStarted()) inicializaBass();
        BASSMIDI.BASS_MIDI_FONTEX[] fuentes = fontsActivas;
        // Without a loaded drum-machine bank there is nothing to play, so no stream is created.
        if (fuentes==null || fuentes.length == 0 || fuentes[0] == null) return;
        // posicion actual dentro del bucle del patron
        long ticksPorCompas = pat.ticksPatron(480);
        int stBucle = streamRitmo;
        long posEnCompas = 0;
        if (stBucle != 0) {
            long p = BASS.BASS_ChannelGetPosition(stBucle, BASSMIDI.BASS_POS_MIDI_TICK);
            // Keeps the phase within the bar when the pattern is rebuilt. Example: tick 2000 in a
            // 1920-tick bar resumes at tick 80.
            if (p > 0 && ticksPorCompas > 0) posEnCompas = p % ticksPorCompas;
        }
        // construye el MIDI
        ArrayList<BASSMIDI.BASS_MIDI_EVENT> evs = new ArrayList<>();
        // The tempo is in microseconds per quarter note with bpm floored at 20. Example: 120 bpm
        // gives 60000000 / 120 = 500000.
        BASSMIDI.BASS_MIDI_EVENT te = createMidiEvent(BASSMIDI.MIDI_EVENT_TEMPO, 60000000 / Math.max(20, bpm), 0L);
        evs.add(te);
        // on + off por golpe
        ArrayList<long[]> raw = new ArrayList<>();
        for (PatronRitmo.Golpe gk : pat.golpes(1, 480)) {
            raw.add(new long[]{gk.tick, 1, gk.nota, gk.velocidad});
            // Each hit lasts 60 ticks but is clamped to ticksPorCompas - 1, so no note-off lands
            // on or after the END event. Example: with a 1920-tick bar, a hit at 1900 ends at
            // 1919.
            raw.add(new long[]{Math.min(ticksPorCompas - 1, gk.tick + 60), 0, gk.nota, 0});
        }
        // ordena por tick y en empate apaga antes de encender
        Collections.sort(raw, (a,b)->{ long ta=a[0],tb=b[0]; if(ta!=tb)return Long.compare(ta,tb); return Long.compare(a[1],b[1]); });
        for (long[] r : raw) {
            evs.add(createMidiEvent(BASSMIDI.MIDI_EVENT_NOTE,
                    BASS.Utils.MAKEWORD((int)r[2],(int)r[3]), r[0]));
        }
        // The END event at ticksPorCompas fixes the loop length to exactly one pattern bar.
        evs.add(createMidiEvent(BASSMIDI.MIDI_EVENT_END, 0, ticksPorCompas));

        int st = BASSMIDI.BASS_MIDI_StreamCreateEvents(
                evs.toArray(new BASSMIDI.BASS_MIDI_EVENT[0]), 480,
                260, 0);
        if (st == 0) {
            ClaseUtilidad.reportaNoFatal("caja de ritmos: BASS rechaza el bucle", new IllegalStateException("error " + BASS.BASS_ErrorGetCode()));
            return;
        }
        BASSMIDI.BASS_MIDI_StreamSetFonts(st, fontsActivas, 16777217);
        BASS.BASS_ChannelSetAttribute(st, 73729, 70f);
        BASS.BASS_ChannelSetAttribute(st, 73731, calculaAjusteMidi());
        // ganancia del bucle por efecto de volumen
        int fxRit = BASS.BASS_ChannelSetFX(st, 9, 0);
        BASS.BASS_FX_VOLUME_PARAM ritVol = new BASS.BASS_FX_VOLUME_PARAM();
        ritVol.fTarget = ganancia;
        ritVol.fTime = 0f;
        BASS.BASS_FXSetParameters(fxRit, ritVol);
        this.applyMasterSettings(st);
        ajustaPanStream(st,0.50f);

        // si veniamos de play, salta al mismo punto del bucle
        if (posEnCompas > 0)
            BASS.BASS_ChannelSetPosition(st, posEnCompas, BASSMIDI.BASS_POS_MIDI_TICK);
        // The new stream starts before the old one is freed, so the rhythm has no gap at the
        // switch.
        int viejoRit = streamRitmo;
        BASS.BASS_ChannelPlay(st, false);
        streamRitmo = st;
        if (viejoRit != 0) BASS.BASS_StreamFree(viejoRit);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    public void bajaOctava(int nota) {
        // Notes 2 and 3 reset the octave to 0. Other notes lower it by one, but never below 0.
        if (nota == 3 || nota == 2) { octava = 0; return; }
        if (--octava < 0) octava = 0;
    }

	/** true si la libreria nativa de BASS se puede cargar. */
	public boolean bassDisponible() {
		// The result is cached statically, so the library is probed and the warning shown at most
		// once per process.
		if (bassDisponibleCache == null) {
			try { BASS.BASS_GetVersion(); bassDisponibleCache = Boolean.TRUE; }
			catch (UnsatisfiedLinkError | ExceptionInInitializerError error) {
				bassDisponibleCache = Boolean.FALSE;
				ClaseUtilidad.Logg("libbass NO se puede cargar: "+error.getMessage());
                muestraAviso(brirora.band.live.rock.R.string.error_audio_no_disponible);
			}
		}
		return bassDisponibleCache;
	}
	 public boolean bucleSuma(){
		return getSharedPreferences( "Preferencias", Context.MODE_PRIVATE).getBoolean("bucle_sumar", false);
	}

	public void callaNotaBateria(int nota) {
		BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, 0, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota, 0x0FF));
		// The release is recorded only while recording outside the count-in. It is recorded as an
		// aftertouch event at the current tick, and lastNoteTick moves with it.
		if(isBusy()&&!countInActivo&&isValidHandle(nota)&&grabando) {
			insertEvent(new NoteAftertouch(dameTick(), defaultChannel, nota, 127));
			lastNoteTick=dameTick();

		}
	}

	/** Cambia el tipo de mezcla y el pan de una pista */
	public void cambiaMezclaPista(int track, int nuevaMezcla, int pan) {
	    if (proyecto == null) return;
	    proyecto.setTrackMezcla(track, nuevaMezcla, pan);
	    if (!proyecto.isTrackAudio(track)) {
	        CargadorMidi.aplicaEnVivo(fallbackChannel, track, nuevaMezcla, pan);
	    } else if (canalesPista!= null) {
	        // Audio tracks are numbered after the MIDI tracks. Their index in canalesPista is the
	        // track number minus the number of MIDI tracks.
	        int idx = track - proyecto.dameNumeroPistasMidi();
			if (idx>=0 && idx < canalesPista.length) {
				int han = canalesPista[idx];
	            applyMixFx(han, track, channelState(han));
	        }
	    }
	}
    public void cambiaMute(int track, boolean mute) {
        proyecto.setTrackMute(track, mute);
        if (!proyecto.isTrackAudio(track))
            return;
        if (mute) {
			if(canalesPista!=null && proyecto.damePosicionAudio(track) < canalesPista.length)
            BASS.BASS_ChannelSetAttribute(canalesPista[proyecto.damePosicionAudio(track)], BASS.BASS_ATTRIB_VOL, 0f);
        } else if (!proyecto.hayAlgunSolo()&& canalesPista!=null) {
			if(proyecto.damePosicionAudio(track) < canalesPista.length)
           	{BASS.BASS_ChannelSetAttribute(canalesPista[proyecto.damePosicionAudio(track)],BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(track));}

        }
    }

    public void cambiaPedal(boolean prender,boolean pise)
	{
		int param2=(prender?127:0);
		BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, effectSlotCount(), BASSMIDI.MIDI_EVENT_SUSTAIN, param2);

		ClaseUtilidad.Logg("Pedal "+String.valueOf(param2));
		if (isBusy()){ agregaPedalFichero(defaultChannel,  param2,pise);
		ClaseUtilidad.Logg("grabamos pedal en fichero "+String.valueOf(param2));}
	}

	public void cambiaPitch(int param1,int param2) {
	    if(!(claseToques==0)) {
	        int pitchBend = BASS.Utils.MAKEWORD(param1, param2) / 2;
	        BASSMIDI .BASS_MIDI_StreamEvent(streamMidi, effectSlotCount(), BASSMIDI.MIDI_EVENT_PITCH, pitchBend);
	        // si esta grabando se graba tambien el cambio
	        if (isBusy()) {
	            // Bends during the count-in still sound but are not recorded.
	            if (countInActivo)
	                return;
				pitchBend(param1, param2, getActiveChannel());
	        }
	    }
	}

    public void cambiaPitchCanal(int canal,int param1,int param2) {
        // suena y se graba en el canal indicado
        int wheel = BASS.Utils.MAKEWORD(param1, param2);
        int pitch = wheel / 2;
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_PITCH, pitch);

        if (isBusy() && !countInActivo) {
            // Before recording, the value is clamped to the 14-bit range 0..16383 and split into
            // 7-bit low and high bytes. 8192 is the centre.
            wheel = Math.min(16383, pitch);
            wheel = Math.max(0, wheel);
            // sin mapa de cuerdas resuelto: solo el canal que doblo la nota puede devolverla al centro
            if (canalesCuerda == null && CanalesPorCuerda.cuerdas(claseToques) > 0) {
                boolean centrado = wheel == 8192;
                if (centrado && canal != canalAsignado) return;
                canalAsignado = centrado ? -1 : canal;
            }
            pitchBend(wheel & 0x7f, (wheel >> 7) & 0x7f, channelOrDefault(canal));
        }
    }


    public void cambiaSolo(int track, boolean solo) {
        proyecto.setTrackSolo(track, solo);
        if (solo) {
            // las pistas sin solo se silencian, las que lo tienen suenan a su volumen
            for (int i=0;i<proyecto.dameNumeroPistasAudio();i++) {
                if(!proyecto.isTrackSolo(proyecto.dameNumeroPistasMidi()+i)){
	                if(canalesPista!=null && i < canalesPista.length)
                    BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, 0f);
                } else{
					if(canalesPista!=null && i < canalesPista.length && proyecto.dameNumeroPistasMidi()+i < proyecto.dameNumeroPistasTotales())
					BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(proyecto.dameNumeroPistasMidi() + i));
				}
            }
        } else {
            // When a solo is removed and another one remains, the tracks without solo stay silent.
            // When none remain, they return to their volume unless muted. Soloed tracks are left
            // as they are.
            boolean hay = proyecto.hayAlgunSolo();
            for (int i=0;i<proyecto.dameNumeroPistasAudio();i++) {
                if(!proyecto.isTrackSolo(proyecto.dameNumeroPistasMidi()+i)) {
                    if (hay) {
						if(canalesPista!=null && i < canalesPista.length)
                        BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, 0f);
					}
                    else{if(!proyecto.isTrackMute(proyecto.dameNumeroPistasMidi()+i))
						if(canalesPista!=null && i < canalesPista.length)
                        BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(proyecto.dameNumeroPistasMidi()+i));}
                }
            }
        }
    }
    public void cambiaVolumen(int track, float valor) {
        proyecto.setTrackVolume(track, valor);
        if (!proyecto.isTrackAudio(track)) {
            // volumen de la pista dentro del stream MIDI
            if (fallbackChannel != 0)
                BASS.BASS_ChannelSetAttribute(fallbackChannel, 73985 + track, valor);
        }
        // An audio track changes its stream volume only if it is audible: not muted, and either no
        // solo is active or it is soloed itself.
        if (proyecto.isTrackAudio(track) && !proyecto.isTrackMute(track) && (!proyecto.hayAlgunSolo() || proyecto.isTrackSolo(track))&& canalesPista!=null  && (track-proyecto.dameNumeroPistasMidi()) < canalesPista.length) {
            BASS.BASS_ChannelSetAttribute(canalesPista[track-proyecto.dameNumeroPistasMidi()], BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(track));
        }
    }
	public void cargaArchivosAudio(){


		File[] archivos = Ficheros.dameArchivosAudioProyecto(getNombreProyecto(),getApplicationContext());
		if (archivos != null) {
			// A new set of files invalidates the loop indices and the file cache. Both are reset
			// before the streams are created.
			canalesPista = null;
			indiceBucleA=-1;  indiceBucleB=-1;
			canalesPista = new int[archivos.length];
			synchronized (cacheArchivos) { cacheArchivos.clear(); }
			for (int i = 0; i < archivos.length; i++) {
				canalesPista[i] = BASS. BASS_StreamCreateFile(archivos[i].getPath(),	0,	0,			    2097152);
				BASS.BASS_CHANNELINFO infos=new BASS.BASS_CHANNELINFO();
				BASS.BASS_ChannelGetInfo(canalesPista[i],infos);
				ClaseUtilidad.Logg("La info del canal es "+infos.ctype);
				BASS.BASS_ChannelSetAttribute(canalesPista[i], 13, 0f);
				// volumen inicial segun mute y solo
				if(proyecto.isTrackMute(proyecto.dameNumeroPistasMidi()+i)){BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, 0f);}
				else if (proyecto.hayAlgunSolo()) {
	                if (!proyecto.isTrackSolo(proyecto.dameNumeroPistasMidi() + i)) {
	                    BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, 0f);
	                } else {
	                    BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(proyecto.dameNumeroPistasMidi() + i));
	                }
	            } else {
	                BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(proyecto.dameNumeroPistasMidi() + i));
	            }

	            applyMixFx(canalesPista[i], proyecto.dameNumeroPistasMidi() + i, channelState(canalesPista[i]));

	        }
		}
	}
}
