package brirora.band;

import android.app.Application;

import brirora.band.live.rock.R;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Efectos;
import brirora.clases.Ficheros;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.util.MidiUtil;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the BASS handles, the loaded project and the recording and loop state for the whole app
 * process.
 */
public class MyApplication extends Application {

    // ---- Campos de instancia ----
    private static Boolean soporteComprobado;
    /** Milisegundos de un pulso del metrónomo. */
    double metronomeMs;
    long bytesPorTick;
    int auxSyncHandle;
    int lastSyncHandle;
    /** Canales de las pistas de audio; null si no hay. */
    int canalesPista[];
    int mixerHandle;
    volatile Proyecto proyecto;
    private BASSMIDI.BASS_MIDI_FONTEX fontsActivas[];
    private volatile OnCountInListener countInListener;
    /** Stream del tick del metrónomo. */
    int canalTack;
    private int claseToques;
    /** Stream del tack del metrónomo. */
    int auxSyncCount;
    private int indicePreset;
    Efectos efectosTracks;
    Efectos efectosNoTracks;
    /** Efectos del stream de toques (piano/bateria/guitarra). */
    Efectos efectosToque;
    private int streamMidi = 0;
    private int fallbackChannel = 0;
    private int canalGrabacion = 0;
    float meterLevels[] = new float[2];
    private int fontHandle = 0;
    private int octava = 3;
    /** Posición de grabación, en segundos. */
    private volatile double posicionSegundos = 0;
    private volatile int pistaArmada = -1;
    /** Pista que grabó en la vuelta de bucle; -1 si ninguna. */
    private volatile int pistaGrabadaEnBucle = -1;
    private volatile boolean vueltaBucleCerrada = false;
    /** true mientras se cierra una vuelta de bucle. */
    private boolean guardandoMidi = false;
    private volatile double desfaseSegundos = 0;
    private int endSyncChannel = 0;
    /** Duración de las pistas de audio, en segundos. */
    double duracionCanales = 0;
    /** Duración del fichero principal, en segundos. */
    double duracionPrincipal = 0;
    /** Pista de audio maestra (sin desplazamiento); -1 = ninguna. */
    int indiceBucleA = -1;
    /** Pista de audio más larga; -1 = ninguna. */
    int indiceBucleB = -1;
    /** Punto A del bucle (pulsos). */
    private volatile double bucleInicio = 0;
    /** Punto B del bucle (pulsos). */
    private volatile double bucleFin = 0;
    private int contadorLegato = 0;
    private long lastRecordTick = 0;
    float ganancia = 2;
    boolean countInActivo = false;
    boolean bucleActivo4 = false;
    private float ajusteVolumen = 0f;
    private long lastTickTs = 0L;

    BASS.RECORDPROC recordCallback = new BASS.RECORDPROC() {
        @Override
        public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
            // No procesa nada: solo deja seguir la grabación.
            return true;
        }
    };
    int countInBeats = 0;
    float progreso = 0f;
    private float volumenMaster;
    private int canalAsignado;
    private volatile long[] channelStartTicks;
    private int streamRitmo;
    private volatile boolean metronomeOn;
    private int indiceCuenta;
    private boolean bucleActivo3;
    private int localSampleRate;

    public void cargaFuenteMetronomo() {
        // Old streams are freed first, so repeated calls do not keep earlier handles alive.
        if (canalTack!= 0) BASS.BASS_StreamFree(canalTack);
        if (auxSyncCount!= 0) BASS.BASS_StreamFree(auxSyncCount);
        canalTack= BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "metronom/tick.ogg"),0,0,0);
        auxSyncCount = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "metronom/tack.ogg"),0,0,0);
        // A zero playback buffer lets each click start without buffering delay.
        BASS.BASS_ChannelSetAttribute(canalTack, BASS.BASS_ATTRIB_BUFFER, 0.0f);
        BASS.BASS_ChannelSetAttribute(auxSyncCount, BASS.BASS_ATTRIB_BUFFER, 0.0f);

    }
    /**
     * Carga y activa la fuente musical para piano/bateria/guitarra (stream de toques).
     *
     * <p>Si el catálogo da un preset para esa clase, se usa ese; si no, el pedido.
     * Se avisa si la fuente no abre o no precarga.
     *
     * @param claseToque  clase de toque del instrumento
     * @param preset      número del preset GM pedido
     * @param aplicarFx   no se usa aquí
     */
    public void cargaFuenteToques(int claseToque, int preset, boolean aplicarFx) {
        // The previous stream is freed here because creaStreamToques overwrites streamMidi without
        // freeing it.
        if (streamMidi != 0) {
            BASS.BASS_StreamFree(streamMidi);
            streamMidi = 0;
        }

        claseToques=claseToque;

        indicePreset = preset;

        // A negative result means no override and the requested preset is used; indicePreset
        // always keeps the requested number.
        int efectivo = CatalogoInstrumentos.presetDe(claseToque, preset);
        if (efectivo >= 0) preset = efectivo;
        String nombrePreset = ConstantesYBancos.dameNombrePresetPorNumero(preset);

        // Freed before the new font is opened, so a failed open leaves no font loaded.
        if (fontHandle != 0) {
            BASSMIDI.BASS_MIDI_FontFree(fontHandle);
            fontHandle = 0;
        }

        int nuevaFuente = BASSMIDI.BASS_MIDI_FontInit(
                new BASS.Asset(getAssets(), nombrePreset), 0
        );

        // Failure is reported but not fatal: fontsActivas is still replaced, no stream is created
        // and fontHandle ends as 0.
        if (nuevaFuente == 0) reportBankError("abrir", nombrePreset);

        fontsActivas = new BASSMIDI.BASS_MIDI_FONTEX[1];
        if (nuevaFuente != 0) {
            applyInstrumentGain(nuevaFuente, preset);

            // Un preset que no precarga deja el canal mudo: se avisa.
            if (!BASSMIDI.BASS_MIDI_FontLoad(nuevaFuente, -1, -1)) {
                reportBankError("precargar", nombrePreset);
            }

                // Created only when the font opened; otherwise streamMidi stays 0.
                creaStreamToques();
                fontsActivas[0] = new BASSMIDI.BASS_MIDI_FONTEX();
                fontsActivas[0].font = nuevaFuente;
                // A source preset and bank of -1 take every preset of the font, mapped to
                // destination bank 0.
                fontsActivas[0].spreset = -1;
                fontsActivas[0].sbank = -1;
                fontsActivas[0].dbank = 0;
                fontsActivas[0].dpreset = 0;
                fontsActivas[0].dbanklsb = 0;

                // The count 1 is ORed with FONT_EX so BASSMIDI reads the array as FONTEX entries.
                BASSMIDI.BASS_MIDI_StreamSetFonts(streamMidi, fontsActivas, BASSMIDI.BASS_MIDI_FONT_EX | 1);

            }

        fontHandle = nuevaFuente;
        }

    public boolean cargaProyecto(String nombreProyecto) {

        // State from the previous project is cleared first, so even a failed load leaves no armed
        // track, recording point or effects behind.
        desarmaPista();
        limpiaPuntoDeGrabacion();  // nada del proyecto anterior
        ponPistaFusion(-1);
        if (efectosTracks != null) efectosTracks.quitaTodosEfectos();
        if (efectosNoTracks != null) efectosNoTracks.quitaTodosEfectos();
        if (efectosToque != null) efectosToque.quitaTodosEfectos();

        Proyecto obj = null;

        try {

            FileInputStream fileIS = getApplicationContext().openFileInput(nombreProyecto + ".prj");
            ObjectInputStream objIS = new ObjectInputStream(fileIS);

            obj = (Proyecto) objIS.readObject();

            // --- Se migran los volúmenes del proyecto leído ---
            if (obj != null) {
                obj.migraVolumenes();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            proyecto = null;
            return false;
        } catch (IOException e) {
            // El .prj existe pero no se lee.
            e.printStackTrace();
            ClaseUtilidad.reportaNoFatal("abrir proyecto: .prj ilegible", e);
            // Copia de respaldo antes de dar nada por perdido.
            obj = cargaCopiaRespaldo(nombreProyecto);
            if (obj == null) {
                ClaseUtilidad.Logg("cargaProyecto: " + nombreProyecto
                        + ".prj ilegible y sin copia. No se toca nada.");
                proyecto = null;
                return false;
            }
            ClaseUtilidad.Logg("cargaProyecto: " + nombreProyecto
                    + ".prj ilegible, recuperado del .bak");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ClaseUtilidad.reportaNoFatal("abrir proyecto: clase desconocida en el .prj", e);
            proyecto = null;
            return false;
        } catch (IllegalArgumentException e) {
            // Nombre de proyecto no válido.
            e.printStackTrace();
            ClaseUtilidad.reportaNoFatal("abrir proyecto: nombre no valido", e);
            proyecto = null;
            return false;
        }

        // Sin objeto leído se crea un proyecto nuevo con ese nombre.
        Proyecto nuevoProyecto = (obj != null) ? obj : new Proyecto(nombreProyecto);
        // The requested name wins over whatever name the file stored.
        nuevoProyecto.setNombreProyecto(nombreProyecto);
        this.proyecto = nuevoProyecto;

// fallbacks si BPM o compás valen 0
        boolean cambio = false;
        // Zero values become 120 BPM and 4/4; the project is saved only when one of them changed.
        if (proyecto.getBpmProyecto() == 0) {
            proyecto.setBpmProyecto(120);
            cambio = true;
        }
        if (proyecto.getTimeSignatureA() == 0) {
            proyecto.setTimeSignatureA(4);
            cambio = true;
        }
        if (proyecto.getTimeSignatureB() == 0) {
            proyecto.setTimeSignatureB(4);
            cambio = true;
        }

// persistir saneado si se tocó
        if (cambio) {
            proyecto.saveProject(getApplicationContext());
        }

        // ===== Verificación del MIDI contra el proyecto =====
        int pistasMidiEsperadas = proyecto.dameNumeroPistasMidi();
        int pistasAudioEsperadas = proyecto.dameNumeroPistasAudio();

        ArregloMidi midi = new ArregloMidi(getApplicationContext(), nombreProyecto, proyecto, false);

        // Short-circuits: with no pistas list the MIDI and audio checks are not run.
        boolean esCoherente =
                (proyecto.damePistas() != null)
                        && midi.compruebaSiCoincidenNumeroPistasMidi(pistasMidiEsperadas)
                        && Ficheros.compruebaSiCoincidenNumeroPistasAudio(
                        proyecto.getNombreProyecto(),
                        getApplicationContext(),
                        pistasAudioEsperadas
                );

        // True is returned only on the coherent path; a rebuilt project is saved, but the method
        // still returns false and its tracks are not loaded here.
        if (!esCoherente) {
            ClaseUtilidad.Logg("no coinciden las pistas");

            // Reconstrucción automática del proyecto
            proyecto = midi.reconstruyeProyectoMidi(getApplicationContext());

            // A failed rebuild leaves proyecto null.
            if (proyecto == null) {
                ClaseUtilidad.Logg("no se ha podido reconstruir el proyecto: el .mid esta da\u00f1ado");
                muestraAviso(R.string.error_midi_invalido);
                bucleActivo4 = false;
                return false;
            }

            // Guarda el proyecto recuperado
            proyecto.saveProject(getApplicationContext());

        } else {
            cargaPistasMidi(midi);
            bucleActivo4 = false;
            return true;
        }

        bucleActivo4 = false;
        return false;
    }

    public void cierraTomaVacia() {
        descartaToma();
    }

    /**
     * Cierra la vuelta de bucle: guarda el MIDI si hay teclas grabadas o
     * descarta la toma vacía.
     */
    public void cierraVueltaBucle() {
        // Read before saving, so the save or discard cannot change the value compared below.
        int pistaPrevia = this.pistaGrabadaEnBucle;
        boolean hayTeclas = dimeNumeroTeclasGrabadas() != 0;
        // Reset in the finally block, so the flag drops even if saving throws.
        guardandoMidi = true;
        try {
            if (hayTeclas) {
                grabaArchivoMidi();
            } else {
                cierraTomaVacia();
            }
        } finally {
            guardandoMidi = false;
        }
        // La primera vuelta con notas recuerda la pista armada.
        this.pistaGrabadaEnBucle = pistaPrevia < 0 && hayTeclas ? pistaArmada : pistaPrevia;
        vueltaBucleCerrada = true;
    }

    // ======================================================================
    // REPRODUCCION
    // ======================================================================

    public void continuaReproduccion() {
        // Recomputed from the current tempo and time signature, so a tempo change made while
        // paused applies on resume.
        metronomeMs = ClaseUtilidad.dameMsTickTack(proyecto.getBpmProyecto(), 0, proyecto.getTimeSignatureB());
        countInActivo = false;
        if (esModoMidi()) {
            reanudaSoloMidi();

            return;
        }


        // Re-lanza el mixer y recoloca el sync del metrónomo en el siguiente pulso
        if (duracionCanales>duracionPrincipal && indiceBucleA!=-1) {
            // An index outside canalesPista falls back to fallbackChannel instead of reading past
            // the array.
            if (canalesPista!=null && indiceBucleA< canalesPista.length) {
                BASS.BASS_ChannelPlay(mixerHandle, false);
                bytesPorTick = BASS.BASS_ChannelSeconds2Bytes(canalesPista[indiceBucleA], metronomeMs / 1000.0);
                long pos = BASS.BASS_ChannelGetPosition(canalesPista[indiceBucleA], BASS.BASS_POS_DECODE);
                // Bytes still missing to the next beat boundary; e.g. bytesPorTick 1000 and pos
                // 2300 give offset 700, so the sync lands at 3000.
                long offset = bytesPorTick - (pos % bytesPorTick);
                // On an exact boundary the modulo is 0 and offset would be a whole beat; zeroing
                // it makes pos 3000 sync at 3000, not at 4000.
                if (offset == bytesPorTick) offset = 0;
                long syncPos = pos + offset;
                // ONETIME fires the sync once, so each resume places a fresh one; MIXTIME runs the
                // callback when the data is mixed rather than when it is heard.
                lastSyncHandle = BASS.BASS_ChannelSetSync(canalesPista[indiceBucleA],
                        BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME | BASS.BASS_SYNC_ONETIME,
                        syncPos,
                        metronomeCallbackB, 0);
                ClaseUtilidad.Logg("estariamos intentando continuar reproduccion y indicemax " + (indiceBucleA));
            } else {
                BASS.BASS_ChannelPlay(mixerHandle, false);
                bytesPorTick = BASS.BASS_ChannelSeconds2Bytes(fallbackChannel, metronomeMs / 1000.0);
                long pos = BASS.BASS_ChannelGetPosition(fallbackChannel, BASS.BASS_POS_DECODE);
                long offset = bytesPorTick - (pos % bytesPorTick);
                if (offset == bytesPorTick) offset = 0;
                long syncPos = pos + offset;
                auxSyncHandle = BASS.BASS_ChannelSetSync(fallbackChannel,
                        BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME | BASS.BASS_SYNC_ONETIME,
                        syncPos,
                        metronomeCallbackC, 0);
            }

        } else {
            BASS.BASS_ChannelPlay(mixerHandle, false);
            bytesPorTick = BASS.BASS_ChannelSeconds2Bytes(fallbackChannel, metronomeMs / 1000.0);
            long pos = BASS.BASS_ChannelGetPosition(fallbackChannel, BASS.BASS_POS_DECODE);
            long offset = bytesPorTick - (pos % bytesPorTick);
            if (offset == bytesPorTick) offset = 0;
            long syncPos = pos + offset;
            auxSyncHandle = BASS.BASS_ChannelSetSync(fallbackChannel,
                    BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME | BASS.BASS_SYNC_ONETIME,
                    syncPos,
                    metronomeCallbackC, 0);
            ClaseUtilidad.Logg("continua reproduccion y posicion fichero es " + pos);
        }

        // Up to 50 source handles are read; slots left at 0 are skipped below.
        int[] mixerChannels = new int[50];
        BASSmix.BASS_Mixer_StreamGetChannels(mixerHandle, mixerChannels, mixerChannels.length);
        // Quita la pausa de cada canal del mixer
        for (int ch : mixerChannels) {
            if (ch == 0) continue;
            // A flags value of 0 under that mask clears only the masked bit and leaves the other
            // flags of each source as they were.
            BASSmix.BASS_Mixer_ChannelFlags(
                    ch,
                    0,
                    131072
            );
        }


        bucleActivo4 = true;
        preparaEfectosReproduccion();
    }

    public boolean convierteRitmosDePista(int numSec) {
        // The volatile field is copied once, so the whole method works on the same project even if
        // another thread replaces it.
        Proyecto proyecto = this.proyecto;
        if (proyecto == null) {
            return false;
        }

        File archivoMid = new File(getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        MidiFile midiFile;
        try {
            midiFile = new MidiFile(archivoMid);
        } catch (IOException e) {
            ClaseUtilidad.reportaNoFatal("convertir ritmo: no se lee el .mid", e);
            return false;
        }

        // Las pistas del .mid van desplazadas en uno.
        if (numSec + 1 >= midiFile.getTracks().size()) {
            return false;
        }

        MidiTrack track = midiFile.getTracks().get(numSec + 1);
        boolean cambio = false;
        // Se recorre una copia para poder borrar del track
        for (MidiEvent evento : new ArrayList<>(track.getEvents())) {
            if (RitmosProyecto.leeMarca(evento) != null) {
                track.removeEvent(evento);
                cambio = true;
            }
        }
        // Without marks nothing is written and the result is false.
        if (!cambio) {
            return false;
        }

        try {
            SafeFileWriter.writeMidi(midiFile, archivoMid);
        } catch (IOException e) {
            ClaseUtilidad.reportaNoFatal("convertir ritmo: no se escribe el .mid", e);
            return false;
        }
        // Cleanup runs only after the .mid was written.
        RitmosProyecto.limpia(this, proyecto.getNombreProyecto(), midiFile.getTracks());
        return true;
    }

    public void creaProyecto(String nombreProyecto) {
        proyecto = new Proyecto(nombreProyecto);
        // Audio handles and loop indices are dropped so durations from the previous project are
        // not reused.
        canalesPista = null;
        indiceBucleA = -1;
        indiceBucleB  = -1;
        duracionPrincipal = 0.0;
        duracionCanales = 0.0;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Creación y configuración del stream MIDI para reproducción de toque
    // ──────────────────────────────────────────────────────────────────────

    public void creaStreamToques() {
        // BASS is started on demand, so this can run before any other audio setup.
        if (!isBassStarted()) inicializaBass();
        streamMidi = BASSMIDI.BASS_MIDI_StreamCreate(16, BASS.BASS_SAMPLE_FLOAT,0);
        // sin buffer de reproducción
        BASS.BASS_ChannelSetAttribute(streamMidi, BASS.BASS_ATTRIB_BUFFER, 0.0f);
        BASS.BASS_ChannelSetAttribute(streamMidi, 73729, 70.0f);
        BASS.BASS_ChannelSetAttribute(streamMidi, 73731, calculaAjusteMidi());

        aplicaAjustesToques();
        BASS.BASS_ChannelPlay(streamMidi,false);

        // recrear el FX
        if (efectosToque != null) efectosToque.quitaTodosEfectos();
        int volFxHandle = BASS.BASS_ChannelSetFX(streamMidi, BASS.BASS_FX_VOLUME, 0);

        // Configurar parámetros iniciales del VOLUME
        BASS.BASS_FX_VOLUME_PARAM volParams = new BASS.BASS_FX_VOLUME_PARAM();
        // The default ganancia of 2 doubles the level; fTime 0 applies it at once.
        volParams.fTarget = ganancia;
        volParams.fTime = 0.0f;
        BASS.BASS_FXSetParameters(volFxHandle, volParams);

        efectosToque= new Efectos(streamMidi);
        applyMasterSettings(streamMidi);

        ajustaPanStream(streamMidi, 0.5f);
        // Project effects are added only when a project is loaded and FX are not muted on
        // instruments.
        if(proyecto!=null && !proyecto.isMuteaFXEnInstrumentos()) {
             if (efectosToque!= null) {
                efectosToque.ponTodosEfectos(proyecto);
                ClaseUtilidad.Logg("se deberían aplicar todos los efectos a toque");
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Consulta de estado de cuerdas/teclas
    // ──────────────────────────────────────────────────────────────────────
    public boolean cuerdaSuena(int caste) {
        // Any value above 0 counts as sounding.
        return BASSMIDI.BASS_MIDI_StreamGetEvent(streamMidi, caste, 131073) > 0;
    }

    /**
     * Arranca la reproducción del mixer desde donde esté.
     */
    public void daleAPlayFicheros() {
        BASS.BASS_ChannelPlay(mixerHandle, false);
    }

    /**
     * Devuelve tempo actual
     */
    public int dameBPM() {
        if (proyecto != null) {
            return proyecto.getBpmProyecto();
        } else {
            return 0;
        }
    }

    /**
     * Punto A del bucle en segundos (para la UI). El valor real vive en pulsos;
     * se convierte con el tempo actual aquí.
     */
    public double dameBucleA() {
        // E.g. 8 pulses at 0.5 s per pulse give 4.0 s; the result follows the tempo in force when
        // it is called.
        return bucleInicio * dameSegundosPulso();
    }

    /** Punto B del bucle en segundos (para la UI). */
    public double dameBucleB() {
        return bucleFin * dameSegundosPulso();
    }

    public int dameCompasDeArranque() {
        Proyecto p = this.proyecto;
        if (p == null) return 1;
        int bpm = p.getBpmProyecto() != 0 ? p.getBpmProyecto() : 120;
        int nCompases = p.getTimeSignatureA() != 0 ? p.getTimeSignatureA() : 4;
        int denom = p.getTimeSignatureB() != 0 ? p.getTimeSignatureB() : 4;
        double msCompas = ClaseUtilidad.dameMsTickTack(bpm, 0, denom) * nCompases;
        // A non-positive bar length returns bar 1 instead of dividing by it.
        if (msCompas <= 0) return 1;
        // 0 contado = posición 0 = compás 1.
        return (int) (posicionSegundos * 1000 / msCompas) + 1;
    }

    /**
     * Duración del audio cargado, en segundos: la mayor entre el fichero
     * principal (acotado por su duración MIDI) y las pistas de audio.
     */
    public double dameDuracionInicial() {
        long lenPrincipal = BASS.BASS_ChannelGetLength(fallbackChannel, BASS.BASS_POS_BYTE);
        duracionPrincipal = BASS.BASS_ChannelBytes2Seconds(fallbackChannel, lenPrincipal);


        // Only a positive tick length is used to cap the duration.
        long ticksMidi = BASS.BASS_ChannelGetLength(fallbackChannel, BASSMIDI.BASS_POS_MIDI_TICK);
        if (ticksMidi > 0 && proyecto != null) {
            int bpm = proyecto.getBpmProyecto() != 0 ? proyecto.getBpmProyecto() : 120;
            // A missing tempo or resolution falls back to 120 BPM and 480 ticks per quarter.
            int ppq  = proyecto.getResolucionMidi() != 0 ? proyecto.getResolucionMidi() : 480;
            double duracionMidi = MidiUtil.TicksToMSPropio(ticksMidi, bpm, ppq) / 1000.0;
            // El MIDI acota la duración solo si es menor que la del audio.
            if (duracionMidi > 0 && duracionMidi < duracionPrincipal) {
                duracionPrincipal = duracionMidi;
            }
        }

        // ahora la más larga de los canales abiertos
        duracionCanales = 0;
        if (canalesPista != null) {
            for (int i = 0; i < canalesPista.length; i++) {
                long len = BASS.BASS_ChannelGetLength(canalesPista[i], BASS.BASS_POS_BYTE);
                double segs = BASS.BASS_ChannelBytes2Seconds(canalesPista[i], len);
                segs += dameOffsetCanal(i);
                ClaseUtilidad.Logg("Longitud del canal en segundos es " + segs);
                // Lengths of 6000 s (100 minutes) or more are ignored and move neither
                // indiceBucleA nor indiceBucleB.
                if (segs > duracionCanales && segs < 60 * 100) // Menor, para que no haya errores
                {
                    duracionCanales = segs;
                    // indiceBucleA changes only when the new longest track has no offset, so it
                    // can keep an earlier value; indiceBucleB always ends on the longest track.
                    if (dameOffsetCanal(i) == 0.0) indiceBucleA = i;
                    indiceBucleB = i;
                }

            }
        }
        // With no tracks both indices stay -1.
        if (indiceBucleA == -1) {
            indiceBucleA = indiceBucleB;
        }

        return Math.max(duracionPrincipal, duracionCanales);

    }

    /**
     * Duración del MIDI maestro en ticks.
     */
    public long dameDuracionTicks() {
        return BASS.BASS_ChannelGetLength(fallbackChannel, BASSMIDI.BASS_POS_MIDI_TICK);
    }

    /**
     * Preset GM actual de la pista.
     */
    public int dameInstrumentoPista(int index) {
        return proyecto.damePresetPista(index);
    }

    /**
     * Nivel del canal de grabación (palabra baja de BASS_ChannelGetLevel).
     */
    public int dameNivelGrabacion() {
        return BASS.Utils.LOWORD(BASS.BASS_ChannelGetLevel(canalGrabacion));
    }

    /**
     * Nivel del metrónomo: el mayor entre el stream del tack y el del tick.
     */
    public int dameNivelMetronomo() {
        int l = BASS.Utils.LOWORD(BASS.BASS_ChannelGetLevel(auxSyncCount));
        int r = BASS.Utils.LOWORD(BASS.BASS_ChannelGetLevel(canalTack));
        return r > l ? r : l;
    }
    /**
     * Nivel del mixer por canal (0=L, 1=R).
     */
    public float dameNivelMix(int lr) {
        // lr must be 0 or 1; any other index throws.
        return meterLevels[lr];
    }

    public float dameNivelPicoMixer() {
        return Math.max(meterLevels[0], meterLevels[1]);
    }

    /**
     * Mapea una casilla a su nota MIDI: el bajo (3) con 4 cuerdas, la guitarra
     * con 6, afinadas E A D G (B E).
     */
    public int dameNotaMidiCuerda(int instrumentoCuerda, int numCuerda) {
        // Instrument 3 has 4 strings; any other value has 6.
        int numCuerdas = (instrumentoCuerda == 3) ? 4 : 6;
        int casPorCuer = (instrumentoCuerda == 3)
                ? Bass.totalKeys / numCuerdas
                : Guitar.totalCasillas / numCuerdas;
        int cIdx  = numCuerda / casPorCuer;
        int casPos = numCuerda % casPorCuer;
        int[] presets;
        if (instrumentoCuerda == 3) {
            presets = new int[]{40, 45, 50, 55};
        } else {
            presets = new int[]{40, 45, 50, 55, 59, 64};
        }
        // E.g. with 12 positions per string, numCuerda 14 gives string 1 and position 2, note 45 +
        // 2 = 47; a string beyond the table gives -1.
        if (cIdx >= 0 && cIdx < presets.length) return presets[cIdx] + casPos;
        return -1;
    }

    public int dameOctava() {
        return octava;
    }

    /**
     * Pista armada para grabar; -1 si ninguna.
     */
    public int damePistaArmada() {
        return pistaArmada;
    }

    /**
     * Pistas del proyecto.
     */
    public ArrayList<Pista> damePistas() {
        return proyecto.damePistas();
    }

    /**
     * Progreso, en porcentaje, expuesto para barra.
     */
    public int dameProgreso() {
        // E.g. progreso 0.375 gives 37; the fraction is truncated, not rounded.
        return (int) (progreso * 100f);
    }

    /**
     * Devuelve la posición de grabación, en segundos.
     */
    public double damePuntoDeGrabacion() {
        return posicionSegundos;
    }

    /**
     * Posición actual de reproducción, en segundos.
     */
    public double dameSegundoActual() {
        if (esModoMidi()) return currentPositionSeconds();

        // Si las pistas de audio duran al menos lo mismo, manda la pista maestra.
        if(duracionCanales>=duracionPrincipal){
            if (canalesPista!=null && indiceBucleA!=-1 && indiceBucleA<canalesPista.length) {
                long pb = BASS.BASS_ChannelGetPosition(canalesPista[indiceBucleA], BASS.BASS_POS_BYTE);
                return BASS.BASS_ChannelBytes2Seconds(canalesPista[indiceBucleA], pb);
            }
            return 0.0;
        }else {

            long pb = BASS.BASS_ChannelGetPosition(fallbackChannel, BASS.BASS_POS_BYTE);
            return BASS.BASS_ChannelBytes2Seconds(fallbackChannel, pb);
        }
    }

    /**
     * Segundo de la toma en curso: el punto de grabación más lo que lleva
     * grabado.
     */
    public double dameSegundoDeToma() {
        if (countInActivo) {
            // Durante la cuenta, si hay canal de fin, se suma lo que lleva sonando.
            if (desfaseSegundos > 0.0 && endSyncChannel != 0) {
                double lleva = BASS.BASS_ChannelBytes2Seconds(endSyncChannel,
                        BASS.BASS_ChannelGetPosition(endSyncChannel, BASS.BASS_POS_BYTE));
                // E.g. posicionSegundos 10, desfaseSegundos 2 and 1.5 s played give 9.5; the max
                // keeps a larger desfase from going below 0.
                return Math.max(0.0, posicionSegundos - desfaseSegundos) + lleva;
            }
            return posicionSegundos;
        }
        // While nothing records, the point stays where it is.
        if (!estaGrabandoAlgo()) return posicionSegundos;
        return posicionSegundos + dameMsGrabados() / 1000.0;
    }

    /**
     * Posición (segundos) de la última nota de la pista en el .mid, o -1 si
     * no hay.
     */
    public double dameSegundoFinalDePista(int pista) {
        Proyecto p = this.proyecto;
        if (p == null || pista < 0) return -1;
        File archivoMid = new File(getFilesDir() + "//" + p.getNombreProyecto() + ".mid");
        if (!archivoMid.exists()) return -1;
        try {
            MidiFile mf = new MidiFile(archivoMid);
            List<MidiTrack> tracks = mf.getTracks();
            // Las pistas del .mid van desplazadas en uno.
            if (pista + 1 >= tracks.size()) return -1;
            // -1 means no note found; only NoteOn and NoteOff move it.
            long ultimoTick = -1;
            for (MidiEvent ev : tracks.get(pista + 1).getEvents()) {
                if (ev instanceof NoteOn || ev instanceof NoteOff) {
                    ultimoTick = Math.max(ultimoTick, ev.getTick());
                }
            }
            if (ultimoTick < 0) return -1;
            int bpm = p.getBpmProyecto() != 0 ? p.getBpmProyecto() : 120;
            // Uses the resolution stored in the file, not the project's.
            int ppq = mf.getResolution() != 0 ? mf.getResolution() : 480;
            return MidiUtil.TicksToMSPropio(ultimoTick, bpm, ppq) / 1000.0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Duración de un compás en segundos; 2.0 si no hay tempo.
     */
    public double dameSegundosCompas() {
        Proyecto p = this.proyecto;
        if (p == null || p.getBpmProyecto() <= 0) return 2.0;
        int cuentas = p.getTimeSignatureA() > 0 ? p.getTimeSignatureA() : 4;
        int unidad = p.getTimeSignatureB() > 0 ? p.getTimeSignatureB() : 4;
        double seg = ClaseUtilidad.dameMsTickTack(p.getBpmProyecto(), 0, unidad)
                * cuentas / 1000.0;
        // A non-positive computed length also falls back to 2.0.
        return seg > 0 ? seg : 2.0;
    }

    /**
     * Comprime el audio sin ruta de salida (null).
     */
    public void comprimeAudio(String entrada, int calidad) {
        comprimeAudio(entrada, calidad, null);
    }

    public boolean compruebaSiArchivoMp3(String origen) {
        // Abre el fichero como stream de decodificación y mira su tipo de canal.
        int canalCalidad = BASS.BASS_StreamCreateFile(origen, 0, 0, BASS.BASS_STREAM_DECODE);
        BASS.BASS_CHANNELINFO bi = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(canalCalidad, bi);
        ClaseUtilidad.Logg("La info del canal importado es " + bi.ctype);
        if (bi.ctype == 65545) {
            ClaseUtilidad.Logg("Archivo chungo MP3");
            return false;
        } else {
            return true;
        }
    }
}
