/*
 * Holds the app's single audio engine state on top of the BASS library. It plays the project's
 * .mid through a BASSMIDI file stream and each audio track through decode streams gathered in
 * BASSmix mixers. Live notes play on a separate MIDI stream, and the metronome clicks from chains
 * of position syncs. A take opens with iniciaArchivoMidi, which creates insertTrack and sets busy;
 * note methods then append events under lock, and grabaArchivoMidi merges the take into the
 * project's .mid and saves the Proyecto. Exports and some engine work run in order on the
 * single-thread executor made in onCreate, while BASS sync callbacks share the volatile fields.
 */
package brirora.band;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;
import brirora.band.live.rock.R;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Efectos;
import brirora.clases.Ficheros;
import brirora.clases.MidiMappingHelper;
import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.EstadoCarga;
import brirora.lib.iap.ComprasConfig;
import brirora.lib.iap.GestorCompras;
import brirora.lib.selectorinstrumento.ProveedorRewarded;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.social.OfertaInvitar;
import brirora.lib.social.Social;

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
import com.batalmid.mid.event.meta.TimeSignature;
import com.batalmid.mid.util.MidiUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_FLAC;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSenc_OGG;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lib.batalsoft.libmidi.BleMidiManager;
import lib.batalsoft.libmidi.LibMIDI;

/**
 * Fields are spread through the class body. Several of those touched from BASS callbacks or the
 * executor are volatile, and methods that read proyecto, canalesCuerda or the stream handles often
 * copy them into a local first, so one call works on a single consistent value.
 */
public class MyApplication extends Application  {
	// canal destino de las notas del teclado
    private int defaultChannel = 0;
    // stream del fichero MIDI del proyecto
    private int fallbackChannel = 0;

    /**
     * Set by grabaMicrofono to the path the microphone encoder writes to, and read back by
     * normalizeRecording once paraMicrofono has stopped the recording.
     */
    private String currentFileName;  // ruta del último mp3 de micrófono creado
	// canal con pitch bend activo (-1 = ninguno)
    private volatile int canalAsignado;

    /**
     * Maps a stream handle (boxed int key) to an int[2] holding that stream's reverb and chorus FX
     * handles, filled lazily by channelState for applyMixFx. cargaArchivosAudio clears it because
     * the handles it is keyed by are freed and recreated there.
     */
    private final HashMap cacheArchivos = new HashMap<>();
    /**
     * Monitor for every read and replacement of insertTrack, which the UI thread, the executor and
     * BASS sync callbacks can all reach.
     */
    private final Object lock = new Object();
    /**
     * True from iniciaArchivoMidi until grabaArchivoMidi or descartaToma closes the take. The
     * public note, pedal and pitch methods check it before recording; insertEvent itself only
     * needs insertTrack, which is how grabaPatronComoToma still writes its pattern after clearing
     * busy.
     */
    private boolean busy = false;
    /**
     * Per MIDI channel, the tick of the last pitch bend written to the take; grabaArchivoMidi
     * places the return-to-centre bend and the closing marker after the latest of these, and
     * iniciaArchivoMidi zeroes them.
     */
    private final long[] channelPositions = new long[16];


    int countInBeats = 0;
    /**
     * Legato switch set by ponLegatoCuerdas; legatoCuerdasActivo only honours it for the string
     * classes 2 and 3.
     */
    private boolean cambioPendiente;
    private volatile boolean bucleActivo3;
    /**
     * Length of one metronome pulse in bytes of the clock channel, set by continuaReproduccion.
     * setupLoopSync and clicYSiguientePulso click and re-arm nothing while it is 0 or less.
     */
    long bytesPorTick;
    /**
     * Output paths of the stems renderizaStem finished in the current export; exportaStems clears
     * it before rendering starts.
     */
    private final List exportedFiles = new ArrayList();
    // mapa canal->cuerda; null = aun no hay layout resuelto
    private volatile int[] canalesCuerda = null;       // toma por cuerda: canal de cada cuerda
    /** Pulso del metrónomo al grabar: clic, y al acabar los compases de cuenta previa empieza la toma. */
    BASS.SYNCPROC syncFinBucle = new BASS.SYNCPROC() {
        // Chain of one sync per pulse on streamMidi: iniciaStreamFichero arms the first at
        // bytesPorPulso, and each call arms the next at (contadorPulsos + 1) * bytesPorPulso, so
        // the clicks stay on the grid of the live stream's own byte position.
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            // Returning without re-arming ends the chain, so clearing metronomeOn (hayCountIn,
            // empiezaVueltaBucle) stops the clicks: the sync already armed fires once more and
            // stops there.
            if (!metronomeOn) return;
            contadorPulsos++;
            // Pulses per bar come from the time signature numerator, defaulting to 4 when there is
            // no project or it is 0.
            int pulsosCompas = proyecto != null && proyecto.getTimeSignatureA() > 0 ? proyecto.getTimeSignatureA() : 4;
            // The count-in ends after max(1, beatCount) bars of pulses, and only when there is no
            // preroll; with a preroll endSyncProc ends it instead. Example: beatCount 2 in 3/4
            // starts the take on the 6th pulse.
            if (countInActivo && desfaseSegundos == 0.0 && contadorPulsos >= Math.max(1, beatCount) * pulsosCompas) {
                countInActivo = false;
                // Queued on the executor rather than run here, because this runs on a BASS sync
                // thread and startRecording builds and starts a mixer.
                ejecutaTask(MyApplication.this::startRecording);
            }
            // Accent when the pulse count is a multiple of the bar length; the pulse that starts
            // the take is such a multiple, so it clicks accented.
            tocaNotaMetronomo(contadorPulsos % pulsosCompas == 0);
            // Kept in beatSyncHandle so paraStreamReproduccion can remove the pending sync from
            // streamMidi.
            beatSyncHandle = BASS.BASS_ChannelSetSync(channel, -1073741824, (contadorPulsos + 1) * bytesPorPulso, this, 0);
        }
    };
    /**
     * The take being recorded, null outside a take; it is read and replaced only inside
     * synchronized (lock), because the UI thread, the executor and BASS callbacks all reach it.
     */
    private MidiTrack insertTrack;
    // posicion de reproduccion en segundos
    private volatile double posicionSegundos = 0;
    /** Milisegundos de un pulso del metrónomo. */
    double metronomeMs;
    /**
     * Tick offset added to the next recorded string note-on: tocaNotaCuerdaReatacando sets it to 1
     * so a re-struck note lands one tick after the previous event, and noteOnWithOffset resets it
     * to 0 after use.
     */
    private int ataqueCuerda;
    //escuchador para la cuenta previa
    private volatile OnCountInListener countInListener;
    /**
     * stopSyncs treats this as the channel that carries the contadorBucle sync; both must be
     * non-zero for the removal to run.
     */
    private int contadorLegato = 0;
    /** Duración del fichero principal, en segundos. */
    double duracionPrincipal = 0;

    /**
     * Microphone callback for BASS_RecordStart; returning true keeps the recording going, and the
     * samples reach the MP3 encoder that grabaMicrofono attaches to the record channel.
     */
    BASS.RECORDPROC recordCallback = new BASS.RECORDPROC() {
        @Override
        public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
            return true;
        }
    };
    /**
     * Clock flag: while true, currentPositionSeconds extrapolates from the mixer position and
     * setupLoopSync may run. continuaReproduccion and reanudaSoloMidi set it; pausaReproduccion,
     * configureMixerChannels and cargaProyecto clear it.
     */
    boolean bucleActivo4 = false;

    /**
     * Tick range {start, end} that the pending take replaces, set by grabaPatronComoToma. When
     * non-null, grabaArchivoMidi wipes that range of the target track instead of reconciling
     * section markers with fuseSections.
     */
    private volatile long[] channelStartTicks;
    // streams de las pistas de audio del proyecto
    int[] canalesPista;        // un stream por pista MP3
    // stream MIDI en el que suenan las notas tocadas en vivo
    private int streamMidi = 0;
    /**
     * Handle of the metronome sync on the master audio track stream, kept so pausaReproduccion,
     * setupLoopSync and silenciaMetronomoTracks can remove it before a new chain starts.
     */
    int lastSyncHandle;        // sync de la pista MP3 mas larga
    boolean countInStarted = false;
    /**
     * Project name the loop points were set for; hayBucle and hayTramoBucle ignore the loop when
     * another project is loaded, so stale points never leak across projects.
     */
    private volatile String nombreProyectoBucle = "";
    /**
     * Mixer decode position in bytes paired with baseSeconds by setBaseSeconds; -1 when there was
     * no mixer at that moment.
     */
    private volatile long basePosition = -1;
    /**
     * How many of the live stream's first six channels aplicaLegatoStream treats as string
     * channels.
     */
    private int cuerdasLegato;
    /**
     * Seconds value at the moment basePosition was taken; it is the frozen clock reading in MIDI
     * mode while playback is paused.
     */
    private volatile double baseSeconds = 0;
    BASS.SYNCPROC channelLogCallback;
    private volatile boolean bassIniciado;
    private volatile long currentPositionBytes = -1;
    private Handler mainHandler = new Handler();
    // mezclador de las pistas
    int mixerHandle;           // mezclador de la reproduccion
    // volumen maestro 0-2 (1 = sin cambio)
    private float volumenMaster;
    /**
     * Sync handle removed by stopSyncs and zeroed there and in loopEndSync.
     */
    private int contadorBucle = 0;
    /** Punto A del bucle (pulsos). */
    private volatile double bucleInicio = 0;
    /**
     * Handle of the current syncFinBucle sync on streamMidi, removed by paraStreamReproduccion so
     * no click fires after playback is torn down.
     */
    int beatSyncHandle;        // sync del stream MIDI
    BASSMIDI.MIDIFILTERPROC filtroMidi;
    int countInBeatsDone;
    /** Pista de audio maestra (sin desplazamiento); -1 = ninguna. */
    int indiceBucleA = -1;
    /**
     * Current project; volatile because BASS callbacks and the executor read it, and many readers
     * copy it to a local before the null check so a concurrent swap cannot slip in between.
     */
    volatile Proyecto proyecto;
    /**
     * Export progress as a fraction; ponProgreso caps it at 1, -1 signals that exportaStems gave
     * up, and dameProgreso turns it into a percentage for the bar.
     */
    float progreso = 0f;
    /**
     * True while the count-in or preroll is still playing; the note methods skip recording while
     * it is set, and endSyncProc or syncFinBucle clear it.
     */
    boolean countInActivo = false;
    long countInStartTick;
    /**
     * Set by the first recorded note-on of a take; callaNotaBateria only writes its aftertouch
     * once it is true.
     */
    boolean grabando;
    /**
     * Handle of the metronome sync on fallbackChannel, kept so it can be removed on pause, loop
     * jump or stop.
     */
    int auxSyncHandle;         // sync del stream de respaldo

    /** Punto B del bucle (pulsos). */
    private volatile double bucleFin = 0;

    /**
     * Latest note-on or note-off tick in the project's .mid on disk, section markers included,
     * skipping track 0, the base tempo and time signature track. Returns 0 when the file is
     * missing or unreadable; grabaPatronComoToma uses it to size a pattern over existing notes.
     */
    private long findLastNoteTick(){
        List tracks = damePistasMidi();
        if(tracks == null) return 0;
        long end = 0;
        for (int ti = 1; ti < tracks.size(); ti++) {
            MidiTrack track = (MidiTrack) tracks.get(ti);
            for (MidiEvent ev : track.getEvents()) {
                if (ev instanceof NoteOn || ev instanceof NoteOff) {
                    end = Math.max(end, ev.getTick());
                }
            }
        }
        return end;
    }

    private int auxLength;

    /**
     * Wall-clock milliseconds at which the take's clock started, stamped by endSyncProc;
     * dameMsGrabados measures elapsed take time from it.
     */
    long lastTickBytes = 0;

    /**
     * Elapsed wall time since the take clock started; dameTick converts it to ticks and adds it to
     * the recording point.
     */
    private long dameMsGrabados(){
        return (System.currentTimeMillis() - lastTickBytes);
    }

    /**
     * Offset in seconds of audio stream id, which is project track numPistasMidi + id because MIDI
     * tracks come first. Example: with 3 MIDI tracks, audio stream 0 reads the offset of project
     * track 3.
     */
    private double dameOffsetCanal(int id){
        Proyecto proyecto = this.proyecto;
        if(proyecto == null) return 0;

        int numPistasMidi = proyecto.dameNumeroPistasMidi();

        double offset = proyecto.getOffsetPista(id + numPistasMidi);

        return offset;
    }

    private int contadorFigura;

    /**
     * Records a note-on at velocity 127 on defaultChannel at the current take tick; note 0 and
     * out-of-range notes are dropped, so it cannot write a section marker.
     */
    private void noteOn(int midiNote) {
        if (!esNotaValida(midiNote)) return;
        if (!grabando) {
            grabando = true;
        }

        insertEvent(new NoteOn(dameTick(), defaultChannel, midiNote, 127));

        // lastNoteTick feeds the closing marker grabaArchivoMidi writes 100 ticks after the last
        // event of the take.
        lastNoteTick = dameTick();
    }

    /**
     * Re-aligns playback to loop point A and re-arms the metronome chain from there; loopEndSync
     * calls it when a loop pass ends.
     */
    private void setupLoopSync() {
        Integer syncUser = 0;
        // Nothing to do unless a loop is defined for the loaded project and the playback clock is
        // running.
        if (!hayBucle() || !bucleActivo4 || this.proyecto == null) return;

        // With offset audio tracks the clock is timer based, so only the seek to A is done and no
        // byte-aligned sync is armed.
        if (esModoMidi()) {
            ponPosicionStreamArchivo(dameBucleA());
            return;
        }

        // A result of 0 means neither a master track nor the MIDI file stream exists, so there is
        // no clock to align to.
        int channel = resolveChannel();
        if (channel == 0) return;

        // A and B are snapped to whole pulses in the clock channel's bytes, so the loop restarts
        // exactly on a beat. Example: bytesPorTick 24000 and A at 50000 bytes give 48000.
        long bytePos = secondsToSnappedBytes(channel, dameBucleA());
        long byteEnd = secondsToSnappedBytes(channel, dameBucleB());
        // secA is the snapped A converted back to seconds, so the seek lands on the pulse boundary
        // rather than on the raw A.
        double secA = BASS.BASS_ChannelBytes2Seconds(channel, bytePos);

        ponPosicionStreamArchivo(secA);

        // True when resolveChannel returned a track stream; that selects lastSyncHandle with
        // metronomeCallbackB, otherwise auxSyncHandle with metronomeCallbackC.
        boolean isFallback = (channel != fallbackChannel);
        // The previous metronome sync on this channel is removed before a new one is set, so two
        // chains cannot click side by side.
        BASS.BASS_ChannelRemoveSync(channel, isFallback ? lastSyncHandle : auxSyncHandle);

        if(bytesPorTick > 0) {
            // Clic de metronomo si el inicio del bucle cae justo en un pulso
            if (bytePos % bytesPorTick == 0
                    && Math.abs(currentPositionBytes - byteEnd) > bytesPorTick / 2) {
                // Bar length in bytes for the accent test; the numerator is floored at 1 so a 0 in
                // the project cannot make the modulo below divide by zero.
                long bytesPorComp = bytesPorTick * Math.max(1, proyecto.getTimeSignatureA());
                // Acento en el primer tiempo del compas
                boolean accent = (bytePos % bytesPorComp) == 0;

                // Click for A itself, played now because the sync armed below only covers the
                // following pulses; it is skipped when A sits within half a pulse of B.
                tocaNotaMetronomo(accent);
            }
            // First pulse boundary after A. Example: bytesPorTick 1000 and bytePos 3000 give 4000,
            // where metronomeCallbackB or C takes the chain over.
            long tb = (bytePos / bytesPorTick + 1) * bytesPorTick;

            // Sync de posicion en tiempo de mezcla, de un solo disparo
            if(isFallback)
                lastSyncHandle = BASS.BASS_ChannelSetSync(channel,
                        -1073741824, tb, metronomeCallbackB, syncUser);
            else
                auxSyncHandle = BASS.BASS_ChannelSetSync(channel,
                        -1073741824, tb, metronomeCallbackC, syncUser);
        }
    }

    /**
     * Same as noteOn but with the caller's velocity and channel, and delayed by ataqueCuerda
     * ticks; the string and device note paths record through it.
     */
    private void noteOnWithOffset(int midiNote, int velocity, int channel) {
        if (!esNotaValida(midiNote)) return;
        if (!grabando) {
            grabando = true;
        }

        // The offset is consumed here, so only the next note-on is shifted.
        NoteOn event = new NoteOn(dameTick() + ataqueCuerda, channel, midiNote, velocity);
        ataqueCuerda = 0;
        insertEvent(event);

        lastNoteTick = dameTick();
    }

    /**
     * True when any audio track starts later than 0 s. Playback then keeps time with
     * setBaseSeconds and currentPositionSeconds instead of a stream position, and delayed tracks
     * enter the mixer late. Example: offsets [0, 2.5] give true; [0, 0] give false.
     */
    private boolean esModoMidi() {
        if(proyecto == null) return false;
        if(canalesPista == null) return false;
        for(int i = 0; i < canalesPista.length; i++){
            if(dameOffsetCanal(i) > 0) return true;
        }
        return false;
    }

    /**
     * Last 14-bit pitch value written per channel: iniciaArchivoMidi fills it with -1 (none yet)
     * and grabaArchivoMidi sets moved channels back to 8192, the centre.
     */
    private final int[] canalesSinAsignar = new int[16];

    /**
     * Writes a pitch bend to the take unless it equals the last value on that channel.
     */
    private void pitchBend(int LSB, int MSB, int channelId){
        // Joins the two 7-bit halves: LSB 0 and MSB 64 give 8192, the centre.
        int pitch = (MSB << 7) | LSB;
        // Out-of-range channels fall back to the take channel.
        int canal = channelId < 0 || channelId >= 16 ? defaultChannel : channelId;
        // Repeated values are dropped, so a wheel held still does not flood the take with
        // identical events.
        if (pitch == canalesSinAsignar[canal]) return;
        canalesSinAsignar[canal] = pitch;

        long tick = dameTick();
        // Remembered so grabaArchivoMidi can centre the wheel after this bend rather than before
        // it.
        channelPositions[canal] = tick;

        insertEvent(new PitchBend(tick, canal, LSB, MSB));
    }

    /**
     * The result is the stream whose byte positions define the pulses in setupLoopSync.
     */
    private int resolveChannel() {
        // The track channel at indiceBucleA is used only while duracionCanales exceeds
        // duracionPrincipal and both index and channel are valid. A channel of 0 counts as none.
        if (duracionCanales > duracionPrincipal) {
            int indice = indiceBucleA;
            if (indice != -1) {
                int[] canales = canalesPista;
                if (canales != null && indice < canales.length) {
                    int canal = canales[indice];
                    if (canal != 0) {
                        return canal;
                    }
                }
            }
        }
        return fallbackChannel;
    }

    /**
     * Builds one BASSMIDI event for BASS_MIDI_StreamCreateEvents, always on channel 0; the tick is
     * cut to int, so a pattern must stay within the int tick range.
     */
    private static BASSMIDI.BASS_MIDI_EVENT createMidiEvent
            (int evt, int param, long tick) {
        BASSMIDI.BASS_MIDI_EVENT midiEvent = new BASSMIDI.BASS_MIDI_EVENT();
        midiEvent.event = evt;
        midiEvent.param = param;
        midiEvent.chan = 0;
        midiEvent.tick = (int) tick;
        return midiEvent;
    }

    /**
     * Prepares a take for merging into an existing track that is split into sections by note-0
     * note-offs. It drops old markers the take now covers, and drops the take's own end marker
     * when that marker would split a section that has notes on both sides.
     */
    private static void fuseSections(MidiTrack track,
                                     List events,
                                     long loopStart) {
        // Start of the covered range: the earlier of loopStart and the first real note of the
        // take.
        long earliestTake  = loopStart;
        boolean hasNotes = false;
        MidiEvent endMarker = null;

        for (MidiEvent ev : (List<MidiEvent>) events) {
            // Note 0 is reserved for markers, so only notes above 0 count as take content.
            if (ev instanceof NoteOn && ((NoteOn) ev).getNoteValue() > 0) {
                hasNotes = true;
                earliestTake = Math.min(earliestTake, ev.getTick());
            } else if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) {
                // If the take holds several markers, the last one in list order becomes its end
                // marker.
                endMarker = ev;
            }
        }
        // A take with no notes or no end marker is merged unchanged.
        if (!hasNotes) return;
        if (endMarker == null) return;
        long lastBarMarker = endMarker.getTick();

        // --- 1) Borrar los marcadores (note 0) que caen DENTRO de la toma ---
        List snapshot = new ArrayList(track.getEvents());
        // Markers kept outside the take; they are used below to find the seam around the end
        // marker.
        List<Long> barMarks = new ArrayList<>();
        for (Object o : snapshot) {
            MidiEvent ev = (MidiEvent) o;
            if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) {
                long t = ev.getTick();
                // Example: loopStart 2000, take notes from 2000 to 3500, end marker 3600: a target
                // marker at 2400 is removed, markers at 1920 and 3840 are kept.
                if (t >= earliestTake && t < lastBarMarker) {
                    // marcador espurio colado dentro de la toma: fuera
                    track.removeEvent(ev);
                    ClaseUtilidad.Logg("fusion: fuera el marcador de seccion del tick "
                            + t + " (dentro de la toma)");
                } else {
                    barMarks.add(t); // marcadores reales, fuera de la toma
                }
            }
        }

        // --- 2) ¿Hay material a AMBOS lados de la "costura"? ---
        // Costura = el ultimo marcador real antes del marcador de fin de la toma y
        // el primer marcador real desde ese marcador de fin.
        long cosuraIzq = -1;
        // Seam: the nearest kept marker before the end marker (cosuraIzq, -1 if none) and the
        // nearest at or after it (cosuraDer, Long.MAX_VALUE if none).
        long cosuraDer = Long.MAX_VALUE;
        for (long bt : barMarks) {
            if (bt < lastBarMarker) cosuraIzq = Math.max(cosuraIzq, bt);
            else cosuraDer = Math.min(cosuraDer, bt);
        }
        boolean izq = false;
        boolean der = false;
        // The snapshot predates the take's insertion, so only the target's own notes decide izq
        // and der.
        for (Object o : snapshot) {
            MidiEvent ev = (MidiEvent) o;
            if (!(ev instanceof NoteOn) || ((NoteOn) ev).getNoteValue() == 0) continue;
            long t = ev.getTick();
            // With the example markers 1920 and 3840 and end 3600, a target note at 3000 sets izq
            // and one at 3700 sets der.
            if (t > cosuraIzq && t < lastBarMarker) izq = true;
            else if (t >= lastBarMarker && t < cosuraDer) der = true;
        }
        if (izq && der) {
            // Removing the marker from the take's event list leaves that section whole when
            // grabaArchivoMidi inserts the events.
            events.remove(endMarker);
            ClaseUtilidad.Logg("fusion: la toma acaba dentro de una seccion con notas "
                    + "a ambos lados, sin marcador propio");
        }
    }

    /**
     * Returns the FX state for a stream handle, creating a zeroed int[2] on first use; the map's
     * own monitor guards both the lookup and the insertion.
     */
    private int[] channelState(int ch) {
        synchronized(cacheArchivos) {
            int[] state = (int[]) cacheArchivos.get(ch);
            if (state == null) {
                state = new int[2];
                cacheArchivos.put(ch, state);
            }
            return state;
        }
    }

    /**
     * Wires the purchase, ads, social and instrument selector libraries; onCreate calls it last,
     * after the MIDI library is ready.
     */
    private void initServices() {
        getSharedPreferences("Preferencias", 0);

        // Purchases are set up before ads, so GestorCompras.get() is available whenever the ads
        // code calls the premium provider given below.
        GestorCompras.init(this, new ComprasConfig.Builder()
                .premium("premium", "isPremium", "precioPremium")
                .ficheroPreferencias("Preferencias")
                .revocaSiNoEsSuya(true)
                .build());
        GestorCompras.get().arranca();

        GestorAnuncios.init(this, new AnunciosConfig.Builder()
                .appId("YOUR_ADMOB_APP_ID")
                .bannerUnitId("YOUR_BANNER_UNIT_ID")
                .interstitialUnitId("YOUR_INTERSTITIAL_UNIT_ID")
                .rewardedUnitId("YOUR_REWARDED_UNIT_ID")
                .appOpenUnitId("YOUR_APP_OPEN_UNIT_ID")
                .esperaBaseIntersticial(100_000L)
                .esperaInicialIntersticial(20_000L)
                .esperaAppOpen(60_000L)
                .esperaInicialAppOpen(15_000L)
                .appOpenActivo(AdExperiment.isAppOpenEnabled(this))
                .separacionMinima(45_000L)
                .factorEscalado(0.2f)
                .esperaMaximaIntersticial(240_000L)
                .maxIntersticialesSesion(10)
                .minutosCorteSesion(30)
                .factorAnchoBanner(0.85f)
                .timeoutInicializacion(3000L)
                .recargarIntersticialAlCerrar(false)
                .recargarRewardedAlCerrar(true)
                .proveedorPremium(() -> GestorCompras.get().esPremium())
                .verbose(false, "AAA")
                .build());
        AdExperiment.startExperiment(this);

        // Social reports its errors through the same non-fatal reporter used across this class.
        Social.setReportaError((mensaje, error) ->
                ClaseUtilidad.reportaNoFatal(mensaje, error));

        // Adapter that lets the instrument selector show rewarded videos through GestorAnuncios
        // without depending on the ads library directly.
        SelectorInstrumento.setProveedorRewarded(new ProveedorRewarded() {
            @Override
            public boolean hayDisponible() {
                return GestorAnuncios.get().rewarded().hayDisponible();
            }

            @Override
            public boolean muestra(Activity activity,
                                   Runnable alCompletar,
                                   Runnable alFallar) {
                // The reward result is ignored; completion alone runs alCompletar. alFallar runs
                // when the video cannot be shown, not when it is closed.
                boolean mostrado = GestorAnuncios.get().rewarded().muestra(activity,
                        resultado -> alCompletar.run(),
                        null);
                // alFallar only runs when the video could not be shown; a video closed early
                // simply never calls alCompletar.
                if (!mostrado) alFallar.run();
                return mostrado;
            }

            @Override
            public boolean ofreceSinVideo(Activity activity, Runnable alAceptar) {
                EstadoCarga estado = GestorAnuncios.get().rewarded().estadoCarga();
                // The invite offer replaces the video only when there is no ad and no connection;
                // returning false leaves the normal video flow to the caller.
                if (estado != EstadoCarga.SIN_ANUNCIO && estado != EstadoCarga.SIN_CONEXION) {
                    return false; // hay o viene el video: el flujo normal basta
                }
                return OfertaInvitar.muestra(activity, alAceptar,
                        null,
                        () -> GestorAnuncios.get().setEligiendoArchivos(true));
            }

            @Override
            public void precarga() {
                // Asks the rewarded format to load ahead of time if it needs to, so the video is
                // ready when the selector asks for it.
                GestorAnuncios.get().rewarded().precargaSiNecesario();
            }

            @Override
            public boolean requiereRevisarConsentimiento(Context context) {
                return GestorAnuncios.get().consentimiento().sinFillPorConsentimiento(context);
            }
        });

    }

    private long quantizeToBar(long tick, int resolution) {
        // Despite its name this holds the time signature numerator, 4 without a project or when
        // the value is 0.
        int ticksPerWhole = this.proyecto != null ? proyecto.getTimeSignatureA() >0 ? proyecto.getTimeSignatureA() : 4 : 4;
        int denominator = this.proyecto != null ? proyecto.getTimeSignatureB() >0 ? proyecto.getTimeSignatureB() : 4 : 4;
        // Ticks per bar = resolution * 4 * numerator / denominator: 480 in 3/4 gives 1440, and 6/8
        // also gives 1440.
        long ticksPerBar = resolution * 4L * ticksPerWhole / denominator;
        // Rounds to the nearest bar, so the result can be earlier than tick. Example with 1440:
        // tick 2000 gives 1440, tick 2200 gives 2880.
        return ticksPerBar > 0 ? Math.round((double) tick / ticksPerBar) * ticksPerBar : tick;
    }
    /**
     * Adds an event to the open take; with no take (insertTrack null) the event is silently
     * dropped, so the note methods are harmless outside a take.
     */
    private void insertEvent(MidiEvent event) {
        synchronized (lock) {
            if (insertTrack != null) {
                insertTrack.insertEvent(event);
            }
        }
    }

    /**
     * Pairs a seconds value with the mixer's current decode position, the anchor
     * currentPositionSeconds extrapolates from.
     */
    private void setBaseSeconds(double seconds) {
        this.baseSeconds = seconds;
        int mixer = this.mixerHandle;
        this.basePosition = mixer != 0
                ? BASS.BASS_ChannelGetPosition(mixer, BASS.BASS_POS_DECODE)
                : -1L;
    }

    /**
     * Recording point, not live position, in ticks; dameTick adds the elapsed take time on top of
     * it.
     */
    private long currentTick() {
        return secondsToTicks(this.posicionSegundos);
    }

    /**
     * Example: baseSeconds 10 and a mixer that decoded 1.5 s more since basePosition give 11.5.
     * Without a mixer, an anchor or a running clock it returns the frozen baseSeconds.
     */
    private double currentPositionSeconds() {
        if (this.mixerHandle != 0 && this.basePosition >= 0 && bucleActivo4) {
            long currentPos = BASS.BASS_ChannelGetPosition(this.mixerHandle, BASS.BASS_POS_DECODE);
            // A position behind the anchor, as with a freshly created mixer, returns the anchor
            // itself instead of a negative span.
            if (currentPos < this.basePosition) {
                return this.baseSeconds;
            } else {
                return this.baseSeconds + BASS.BASS_ChannelBytes2Seconds(this.mixerHandle, currentPos - this.basePosition);
            }
        } else {
            return this.baseSeconds;
        }
    }

    // ultimo tick en el que se grabo un golpe de bateria
    long lastNoteTick;

    private boolean isBusy() { return busy; }

    /**
     * Writes legato state to the take on every string channel at the given tick: with legato on it
     * adds portamento and release times, with it off only the legato switch at 0.
     */
    private void sendLegatoControllers(long tick) {
        int[] canales = canalesCuerda;
        if (canales == null) return;
        boolean on = legatoCuerdasActivo();
        for (int ch : canales) {
            insertEvent(new Controller(tick, ch, 0x44, on ? 127 : 0));  // Legato ON/OFF
            if (on) {
                insertEvent(new Controller(tick, ch, 0x05, 40));  // Portamento time
                insertEvent(new Controller(tick, ch, 0x48, 90));  // Release time
            }
        }
    }

    /**
     * Pushes the legato setting to channels 0-5 of the live stream: channels below cuerdasLegato
     * get the legato values while it is active, the rest are set back to their plain values.
     */
    private void aplicaLegatoStream(){
        if (this.streamMidi == 0) return;

        boolean legatoOn = legatoCuerdasActivo();
        for (int c = 0; c < 6; c++) {
            boolean isStringCh = legatoOn && c < this.cuerdasLegato;

            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 22, isStringCh ? 2 : 0);
            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 20, isStringCh ? 40: 0);
            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 19, 0);
            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 27, isStringCh ? 90 : 64);
        }
    }

    /**
     * Lowest MIDI channel that no channel event in the project's .mid uses, skipping 9; -1 with no
     * project, no file, a read error or all channels taken. Example: used {0, 1, 2, 9} gives 3.
     */
    private int findFreeChannel() {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null) return -1;
        File f = new File(this.getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        if (!f.exists()) return -1;

        boolean[] used = new boolean[16];
        try {
            MidiFile midi = new MidiFile(f);
            List<MidiTrack> tracks = midi.getTracks();
            for (int ti = 0; ti < tracks.size(); ti++) {
                MidiTrack track = tracks.get(ti);
                for (MidiEvent ev : track.getEvents()) {
                    if (ev instanceof ChannelEvent) {
                        int ch = ((ChannelEvent) ev).getChannel();
                        if (ch >= 0 && ch < 16) used[ch] = true;
                    }
                }
            }
        } catch (IOException e) {
            return -1;
        }

        for (int ch = 0; ch < 16; ch++) {
            if (ch == 9) continue;
            if (!used[ch]) return ch;
        }
        return -1;
    }

    /**
     * Maps a drum pad index to a GM note: the table wins for every index it covers, and the fixed
     * cases 14 to 21 are only reached when the table is shorter. Unknown ids log and return -1,
     * which tocaNotaDevice ignores.
     */
    private int notaDePercusion(int drumIndex) {
        if (drumIndex >= 0 && drumIndex < ConstantesYBancos.equivalentesMidiDrum.length) {
            return ConstantesYBancos.equivalentesMidiDrum[drumIndex];
        }
        if (drumIndex == 14) return 52;  // Chinese Cymbal
        if (drumIndex == 15) return 53;  // Ride Bell
        if (drumIndex == 16) return 51;  // Ride Cymbal
        if (drumIndex == 17) return 62;  // Mute Hi Conga
        if (drumIndex == 18) return 63;  // Open Hi Conga
        if (drumIndex == 19) return 64;  // Low Conga
        if (drumIndex == 20) return 65;  // Hi Timbale
        if (drumIndex == 21) return 66;  // Low Timbale
        Log.d("AAA", "ERROR CRÍTICO: dameNotaAudioDesdeId ha recibido un ID desconocido: " + drumIndex);
        return -1;
    }

    /**
     * Parses the .mid from disk on each call; index 0 is the base track, so project MIDI track n
     * is at n + 1. Null without project or file, or on a read error.
     */
    private List damePistasMidi() {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null) return null;
        File f = new File(this.getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        if (!f.exists()) return null;
        try {
            MidiFile midi = new MidiFile(f);
            return midi.getTracks();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Program number of the first ProgramChange in project MIDI track canalIndice (file track
     * canalIndice + 1); -1 when there is none or the file cannot be read.
     */
    private int presetDePista(int canalIndice) {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null || canalIndice < 0) return -1;
        File f = new File(this.getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        if (!f.exists()) return -1;
        try {
            MidiFile midi = new MidiFile(f);
            List<MidiTrack> tracks = midi.getTracks();
            int trackIdx = canalIndice + 1;
            if (trackIdx >= tracks.size()) return -1;
            MidiTrack track = tracks.get(trackIdx);
            for (MidiEvent ev : track.getEvents()) {
                if (ev instanceof ProgramChange) {
                    return ((ProgramChange) ev).getProgramNumber();
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Distinct program numbers of all ProgramChange events in tracks 1 and up, in order of first
     * appearance; cargaFuentesMidi loads one font per entry. Null when the .mid is missing or
     * unreadable.
     */
    private ArrayList damePresetsProyecto() {
        String proyecto = getNombreProyecto();
        File f = new File(this.getFilesDir() + "//" + proyecto + ".mid");
        if (!f.exists()) return null;

        MidiFile midi = null;
        try {
            midi = new MidiFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (midi == null) return null;
        List<MidiTrack> tracks = midi.getTracks();
        ArrayList numerosInstrumentos = new ArrayList();
        for (int ti = 1; ti < tracks.size(); ti++) {
            MidiTrack track = tracks.get(ti);
            for (MidiEvent ev : track.getEvents()) {
                if (ev instanceof ProgramChange) {
                    ProgramChange pc = (ProgramChange) ev;
                    // contains compares boxed Integers with equals, so a program repeated across
                    // tracks is listed once.
                    if (!numerosInstrumentos.contains(pc.getProgramNumber())) {
                        numerosInstrumentos.add(pc.getProgramNumber());
                    }
                }
            }
        }
        return numerosInstrumentos;
    }

    /**
     * Sends one fixed event on channel 9 of a newly created file stream, right after creation and
     * before fonts are set; handle 0 is skipped.
     */
    private void sendControlReset(int svHandle) {
        if (svHandle == 0) return;
        BASSMIDI.BASS_MIDI_StreamEvent(svHandle, 9, 6, 0);
    }

    /**
     * Removes the loop sync only when both its handle and its channel are known, and forgets the
     * handle in either case.
     */
    private void stopSyncs(){
        if (this.contadorBucle != 0 && this.contadorLegato != 0) {
            BASS.BASS_ChannelRemoveSync(this.contadorLegato, this.contadorBucle);
        }

        this.contadorBucle = 0;
    }

    /**
     * Tear-down order: the rhythm loop stream is freed and BASS stopped, then the fonts are freed
     * before BASS_Free releases the device.
     */
    private void stopPlaybackAndFree() {
        paraBucleRitmo();

        BASS.BASS_Stop();
        liberaSoundfonts();
        BASS.BASS_Free();
    }

    /**
     * Tells the count-in listener on the main thread; the listener is re-read inside the posted
     * task because it can be cleared in between.
     */
    private void notifyCountInFinished() {
        if (countInListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (countInListener != null) {
                        countInListener.onCountInFinished();
                    }
                }
            });
        } else {
            ClaseUtilidad.Logg("AVISO: CountIn acabó pero nadie estaba escuchando.");
        }
    }


    /**
     * Encodes one stem to MP3 on the calling thread and returns true when it was cancelled, false
     * when it finished; modelo is a decode stream placed in a new decode mixer.
     */
    private boolean renderizaStem(int modelo, String baseName, int pista, int idProyecto, int cantidadPistas) {
        int decodedStream = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 2162944);
        double offsetSec = proyecto.getOffsetPista(pista);
        // A positive track offset becomes a start delay inside the mixer, so the stem keeps its
        // place on the song's timeline.
        if (offsetSec > 0) {
            long offsetBytes = BASS.BASS_ChannelSeconds2Bytes(decodedStream, offsetSec);
            BASSmix.BASS_Mixer_StreamAddChannelEx(decodedStream, modelo,
                    8388608, offsetBytes, 0L);
        } else {
            BASSmix.BASS_Mixer_StreamAddChannel(decodedStream, modelo, 8388608);
        }

        String nombreInstrumento = ConstantesYBancos.dameNombrePresetPorNumero(idProyecto);
        // File name part from the font name: the .sf2 or .sf3 suffix goes, then everything but
        // letters and digits. Example: 'Grand Piano.sf2' becomes 'GrandPiano'.
        nombreInstrumento = nombreInstrumento.replaceAll("(?i)\\.sf[23]$", "");
        nombreInstrumento = nombreInstrumento.replaceAll("[^a-zA-Z0-9]", "");
        // Example: baseName 'song' and pista 2 give 'song_03_GrandPiano.mp3', with a two-digit,
        // 1-based track number.
        String outPath = baseName + "_" + String.format("%02d", pista + 1) + "_" + nombreInstrumento + ".mp3";
        outPath = Environment.getExternalStorageDirectory() + ConstantesYBancos.pathExportExterno + outPath;
        int encHandle = BASSenc_MP3.BASS_Encode_MP3_StartFile(decodedStream, null, 0, outPath);
        int encoder;
        long len = BASS.BASS_ChannelGetLength(decodedStream, 0);

        ByteBuffer buf = ByteBuffer.allocateDirect(20000);
        boolean cancelado = false;
        while (true) {
            if (hayCancelacion()) {
                cancelado = true;
                break;
            }
            // A negative result means the decode ended or failed, which stops the loop; the
            // encoder attached to the mixer writes whatever is read.
            encoder = BASS.BASS_ChannelGetData(decodedStream, buf, buf.capacity());
            if (len > 0) {
                // Overall progress across all stems: pista 1 of 4 at half way gives (1 + 0.5) / 4
                // = 0.375.
                ponProgreso((pista + BASS.BASS_ChannelGetPosition(decodedStream, BASS.BASS_POS_BYTE) * 1f / len) / cantidadPistas);
            }
            if (encoder >= 0) continue;
            break;
        }
        BASSenc.BASS_Encode_Stop(decodedStream);
        BASS.BASS_ChannelStop(decodedStream);
        BASS.BASS_StreamFree(decodedStream);
        BASS.BASS_StreamFree(encHandle);
        // A cancelled stem file is deleted; a finished one is recorded in exportedFiles.
        if(cancelado){
            File f = new File(outPath);
            if (f.exists()) f.delete();
            return true;
        }else {
            exportedFiles.add(outPath);
        }
        return false;
    }

    // ── lo que las demás partes llaman y no estaba escrito ──

    /** Clic del metrónomo en cada pulso de la pista maestra; se vuelve a poner en el pulso siguiente. */
    BASS.SYNCPROC metronomeCallbackB = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            // The new handle is stored so the chain can be removed on pause or loop jump.
            lastSyncHandle = clicYSiguientePulso(channel, this);
        }
    };

    /** Lo mismo sobre el stream del fichero MIDI. */
    BASS.SYNCPROC metronomeCallbackC = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            // Same re-arming as metronomeCallbackB, but the handle goes to auxSyncHandle, the one
            // removed from fallbackChannel.
            auxSyncHandle = clicYSiguientePulso(channel, this);
        }
    };

    // acento en el primer pulso del compás; devuelve el sync del pulso siguiente
    private int clicYSiguientePulso(int canal, BASS.SYNCPROC sync) {
        // No pulse size means no click and no further sync; the returned 0 ends the chain.
        if (bytesPorTick <= 0) return 0;
        long pos = BASS.BASS_ChannelGetPosition(canal, BASS.BASS_POS_DECODE);
        // Pulse index rounded from the position, so small sync jitter still names the right pulse.
        // Example: bytesPorTick 1000 and position 4020 give pulse 4, accented in 4/4, with the
        // next sync at 5000.
        long pulso = Math.round((double) pos / bytesPorTick);
        int pulsosCompas = proyecto != null && proyecto.getTimeSignatureA() > 0 ? proyecto.getTimeSignatureA() : 4;
        tocaNotaMetronomo(pulso % pulsosCompas == 0);
        return BASS.BASS_ChannelSetSync(canal, -1073741824, (pulso + 1) * bytesPorTick, sync, 0);
    }

    /** Una pista desplazada llega a su inicio: se quita la pausa (user = índice de la pista). */
    BASS.SYNCPROC instrumentOffsetSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            // user carries the track index that ChannelPlayPropia passed when arming the sync.
            int i = (Integer) user;
            int[] canales = canalesPista;
            // Index checked against the current array because the streams can be reloaded before
            // the sync fires.
            if (canales != null && i < canales.length) BASSmix.BASS_Mixer_ChannelFlags(canales[i], 0, 131072);
        }
    };

    /** Medidor del mezclador: pico de cada lado (float estéreo) del bloque que pasa. */
    BASS.DSPPROC meterDsp = new BASS.DSPPROC() {
        @Override
        public void DSPPROC(int handle, int channel, ByteBuffer buffer, int length, Object user) {
            // Peaks of this block only; each call overwrites meterLevels, so the meter shows the
            // most recent block.
            float izq = 0f, der = 0f;
            // Stereo float frames are 8 bytes, left at i and right at i + 4; a trailing partial
            // frame is ignored.
            for (int i = 0; i + 8 <= length; i += 8) {
                izq = Math.max(izq, Math.abs(buffer.getFloat(i)));
                der = Math.max(der, Math.abs(buffer.getFloat(i + 4)));
            }
            meterLevels[0] = izq;
            meterLevels[1] = der;
        }
    };

    private void reportBankError(String accion, String banco) {
        ClaseUtilidad.reportaNoFatal("banco de sonido: no se puede " + accion + " " + banco,
                new IllegalStateException("error " + BASS.BASS_ErrorGetCode()));
    }

    // ganancia propia del banco de cada instrumento (catálogo)
    private void applyInstrumentGain(int fuente, int preset) {
        // Per-preset gain from CatalogoInstrumentos, applied to the whole font.
        BASSMIDI.BASS_MIDI_FontSetVolume(fuente, CatalogoInstrumentos.gananciaDe(preset));
    }

    // voces del stream de toques según los núcleos del dispositivo
    private float calculaAjusteMidi() {
        // 32 voices per core, capped at 128: 2 cores give 64, 8 cores give 128.
        return Math.min(128, 32 * Runtime.getRuntime().availableProcessors());
    }

    // pan de 0 (izquierda) a 1 (derecha); 0.5 es el centro
    private void ajustaPanStream(int stream, float pan) {
        // Maps 0..1 to the BASS pan range -1..1: 0.5 gives 0, 0.25 gives -0.5.
        BASS.BASS_ChannelSetAttribute(stream, 3 /*BASS_ATTRIB_PAN*/, pan * 2f - 1f);
    }

    private void applyMasterSettings(int stream) {
        // Handle 0, a stream not yet created, is skipped.
        if (stream != 0) BASS.BASS_ChannelSetAttribute(stream, BASS.BASS_ATTRIB_VOL, volumenMaster);
    }

    /**
     * Master volume reaches both mixers, the live stream and the rhythm loop; the full-mix export
     * sets its own mixer to 1 instead.
     */
    private void applyMasterVolumes() {
        applyMasterSettings(mixerHandle);
        applyMasterSettings(auxStream);
        applyMasterSettings(streamMidi);
        applyMasterSettings(streamRitmo);
    }

    private void actualizaEstadoMezcla() {
        // Read by the loop watchdog task in compruebaBucle before it jumps back to A.
        playBackIniciado = true;
    }

    // un canal solo puede estar en un mezclador: se sacan del anterior antes de añadirlos
    private void preparaCanales() {
        // A channel can belong to only one mixer, so ChannelPlayPropia removes the streams from
        // the old mixer before adding them to the new one.
        if (fallbackChannel != 0) BASSmix.BASS_Mixer_ChannelRemove(fallbackChannel);
        if (canalesPista != null) {
            for (int h : canalesPista) if (h != 0) BASSmix.BASS_Mixer_ChannelRemove(h);
        }
    }

    // la pista entra en lo que lleva sonado desde su desplazamiento; si aún no ha empezado,
    // en la mezcla de pistas entra con retraso y en la otra entra pausada
    private void addInstrumentToMixer(int destino, int i, double posicion) {
        // Example: offset 5 s and posicion 3 give dentro -2; the stream is set to its start, then
        // in the playback mixer it is added with a 2 s delay, and in the other mixer it enters
        // paused.
        int canal = canalesPista[i];
        double dentro = posicion - dameOffsetCanal(i);
        BASS.BASS_ChannelSetPosition(canal, BASS.BASS_ChannelSeconds2Bytes(canal, Math.max(0.0, dentro)), 0);
        if (dentro >= 0) BASSmix.BASS_Mixer_StreamAddChannel(destino, canal, 8388608);
        else if (destino == mixerHandle)
            BASSmix.BASS_Mixer_StreamAddChannelEx(destino, canal, 8388608, BASS.BASS_ChannelSeconds2Bytes(destino, -dentro), 0L);
        else BASSmix.BASS_Mixer_StreamAddChannel(destino, canal, 8388608 | 131072);
    }

    // efectos del proyecto sobre un stream exportado
    private void aplicaEfectosCanal(int canal) {
        // Applies every project effect to a stream built for export.
        if (proyecto != null) new Efectos(canal).ponTodosEfectos(proyecto);
    }

    // mezcla de una pista de audio: pan (0) y envíos a reverb (1) y chorus (2);
    // estado guarda los dos fx de envío del canal
    private void applyMixFx(int canal, int pista, int[] estado) {
        // Copied once, so a project swap in mid call cannot mix two projects' values.
        Proyecto p = proyecto;
        if (p == null || canal == 0) return;
        int[] mezcla = new int[3];
        for (int tipo = 0; tipo < 3; tipo++) {
            // Negative values mean the track has no value of its own; the others are capped at
            // 127.
            int v = p.getTrackMezcla(pista, tipo);
            // sin valor propio, la mezcla por defecto, como en CargadorMidi.aplicaEnVivo
            mezcla[tipo] = v < 0 ? Pista.MEZCLA_DEFECTO[tipo] : Math.min(127, v);
        }
        // Pan 0..127 becomes 0..1: 64 gives about 0.504, just right of centre.
        ajustaPanStream(canal, mezcla[0] / 127f);
        // FX handles are created once per stream and reused, so repeated calls only update
        // parameters; exports pass a fresh int[2] because their streams are new.
        if (estado[0] == 0) estado[0] = BASS.BASS_ChannelSetFX(canal, BASS_FX.BASS_FX_BFX_FREEVERB, 1);
        if (estado[1] == 0) estado[1] = BASS.BASS_ChannelSetFX(canal, BASS_FX.BASS_FX_BFX_CHORUS, 3);
        BASS_FX.BASS_BFX_FREEVERB reverb = new BASS_FX.BASS_BFX_FREEVERB();
        reverb.fDryMix = 1f;
        // Reverb and chorus wet levels are the send values over 127, with the dry signal kept at
        // full: a send of 32 gives about 0.25.
        reverb.fWetMix = mezcla[1] / 127f;
        reverb.fRoomSize = 0.5f;
        reverb.fDamp = 0.5f;
        reverb.fWidth = 1f;
        reverb.lChannel = BASS_FX.BASS_BFX_CHANALL;
        BASS.BASS_FXSetParameters(estado[0], reverb);
        BASS_FX.BASS_BFX_CHORUS chorus = new BASS_FX.BASS_BFX_CHORUS();
        chorus.fDryMix = 1f;
        chorus.fWetMix = mezcla[2] / 127f;
        chorus.fFeedback = 0.25f;
        chorus.fMinSweep = 1f;
        chorus.fMaxSweep = 6f;
        chorus.fRate = 1f;
        chorus.lChannel = BASS_FX.BASS_BFX_CHANALL;
        BASS.BASS_FXSetParameters(estado[1], chorus);
    }

    // volumen de cada pista MIDI en el stream del fichero (la pista 0 del .mid es la base)
    private void applyTrackVolumes(int stream) {
        // Skipped without a project or a stream.
        Proyecto p = proyecto;
        if (p == null || stream == 0) return;
        for (int pista = 0; pista < p.dameNumeroPistasMidi(); pista++) {
            // One attribute per track, numbered from 73985; a track that is muted, or not soloed
            // while another track is, gets volume 0.
            BASS.BASS_ChannelSetAttribute(stream, 73985 + pista, isTrackAudible(p, pista) ? p.getTrackVolume(pista) : 0f);
        }
    }

    // suena si no está muda y, si hay algún solo, si es una de las que lo tienen
    private boolean isTrackAudible(Proyecto p, int pista) {
        return !p.isTrackMute(pista) && (!p.hayAlgunSolo() || p.isTrackSolo(pista));
    }

    // proyectos sin los presets revisados: cada pista MIDI del .mid toma el preset del proyecto
    private void cargaPistasMidi(ArregloMidi midi) {
        // Runs once per project: after rewriting, the project is marked as reviewed and saved.
        if (!proyecto.necesitaRevisarPresets750()) return;
        for (int pista = 0; pista < proyecto.dameNumeroPistasMidi(); pista++) {
            int preset = proyecto.damePresetPista(pista);
            // Only tracks whose first ProgramChange differs from the project's preset are
            // rewritten.
            if (presetDePista(pista) != preset) midi.changeInstrument(pista, preset);
        }
        proyecto.marcaPresetsRevisados();
        proyecto.saveProject(getApplicationContext());
    }

    // borra de la pista las notas que empiezan en [desde, hasta) con sus note-off, y las marcas de ritmo
    private void cleanTrackNotes(MidiTrack pista, long desde, long hasta) {
        // Works on a copy so events can be removed while iterating, and relies on the copy being
        // in tick order so each note's end comes after its start.
        List<MidiEvent> eventos = new ArrayList<>(pista.getEvents());
        List<Long> abiertas = new ArrayList<>();
        for (MidiEvent ev : eventos) {
            long t = ev.getTick();
            // Rhythm marks that start in the range go with the notes.
            if (t >= desde && t < hasta && RitmosProyecto.leeMarca(ev) != null) {
                pista.removeEvent(ev);
            } else if (ev instanceof NoteOn && ((NoteOn) ev).getVelocity() > 0 && ((NoteOn) ev).getNoteValue() > 0) {
                if (t >= desde && t < hasta) {
                    pista.removeEvent(ev);
                    // Key of the removed note: channel shifted by 8 plus note. Example: channel 2,
                    // note 60 gives 572.
                    abiertas.add(((long) ((NoteOn) ev).getChannel() << 8) | ((NoteOn) ev).getNoteValue());
                }
            } else if (ev instanceof NoteOff || ev instanceof NoteOn) {
                ChannelEvent fin = (ChannelEvent) ev;
                int nota = ev instanceof NoteOff ? ((NoteOff) ev).getNoteValue() : ((NoteOn) ev).getNoteValue();
                // A note-off, or a note-on at velocity 0, whose key is pending is removed and
                // consumes one pending entry, so each removed note loses exactly one end. Ends of
                // notes that started before desde stay.
                if (nota > 0 && abiertas.remove(Long.valueOf(((long) fin.getChannel() << 8) | nota))) pista.removeEvent(ev);
            }
        }
    }

    // modo MIDI: se congela la posición y se pausan los canales del mezclador
    private void configureMixerChannels() {
        // The clock is frozen at the extrapolated position before bucleActivo4 is cleared, so
        // currentPositionSeconds keeps returning it while paused.
        setBaseSeconds(currentPositionSeconds());
        bucleActivo4 = false;
        // Up to 50 channels are read from the mixer; unused slots stay 0 and are skipped.
        int[] canales = new int[50];
        BASSmix.BASS_Mixer_StreamGetChannels(mixerHandle, canales, canales.length);
        for (int c : canales) if (c != 0) BASSmix.BASS_Mixer_ChannelFlags(c, 131072, 131072);
    }

    // modo MIDI: sigue desde la posición congelada
    private void reanudaSoloMidi() {
        int[] canales = new int[50];
        BASSmix.BASS_Mixer_StreamGetChannels(mixerHandle, canales, canales.length);
        for (int c : canales) if (c != 0) BASSmix.BASS_Mixer_ChannelFlags(c, 0, 131072);
        // Re-anchors the same seconds to the current mixer position, so the paused time is not
        // counted.
        setBaseSeconds(baseSeconds);
        bucleActivo4 = true;
        BASS.BASS_ChannelPlay(mixerHandle, false);
    }

    // la toma se descarta: nada se escribe y se deja lista la siguiente
    private void descartaToma() {
        // Resets every per-take field that grabaArchivoMidi resets, without writing anything to
        // disk.
        channelStartTicks = null;
        indiceCuenta = -1;
        canalesCuerda = null;
        canalAdicional = -1;
        busy = false;
        synchronized (lock) {
            insertTrack = null;
        }
    }

    // la toma empieza en el punto de grabación; es de bucle si entró con el bucle armado
    private void marcaInicioToma() {
        // tomaEnBucle makes the later loop checks (tomaEsDeBucle, tomaHaLlegadoAB) apply to this
        // take.
        segundoInicioToma = posicionSegundos;
        tomaEnBucle = bucleActivo;
    }

    // con el ajuste "normalizar grabaciones", lleva el pico de la toma de micrófono a fondo de
    // escala, reescribiendo el mp3
    private void normalizeRecording() {
        String ruta = currentFileName;
        // Nothing happens without a microphone file or when the 'normalizar_grabaciones'
        // preference, default true, is off.
        if (ruta == null || !getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("normalizar_grabaciones", true)) return;
        int lectura = BASS.BASS_StreamCreateFile(ruta, 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT);
        if (lectura == 0) return;
        float[] nivel = new float[1];
        // First pass: the peak over 50 ms mono level windows across the whole file.
        float pico = 0f;
        while (BASS.BASS_ChannelGetLevelEx(lectura, nivel, 0.05f, BASS.BASS_LEVEL_MONO)) pico = Math.max(pico, nivel[0]);
        BASS.BASS_StreamFree(lectura);
        // silencio o ya a fondo de escala: se deja como está
        if (pico <= 0f || pico >= 1f) return;
        // Second pass re-encodes into a .tmp beside the original with a volume FX of 1/peak: a
        // peak of 0.5 gives gain 2. A silent or already full-scale file was left alone above.
        File normalizado = new File(ruta + ".tmp");
        lectura = BASS.BASS_StreamCreateFile(ruta, 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT);
        BASS.BASS_FX_VOLUME_PARAM volumen = new BASS.BASS_FX_VOLUME_PARAM();
        volumen.fTarget = 1f / pico;
        volumen.fTime = 0f;
        BASS.BASS_FXSetParameters(BASS.BASS_ChannelSetFX(lectura, BASS.BASS_FX_VOLUME, 0), volumen);
        BASSenc_MP3.BASS_Encode_MP3_StartFile(lectura, null, 0x200, normalizado.getPath());
        ByteBuffer bloque = ByteBuffer.allocateDirect(20000);
        while (BASS.BASS_ChannelGetData(lectura, bloque, bloque.capacity()) >= 0) bloque.clear();
        BASSenc.BASS_Encode_Stop(lectura);
        BASS.BASS_StreamFree(lectura);
        // The .tmp replaces the original; if the rename fails the .tmp is deleted and the original
        // stays.
        if (!normalizado.renameTo(new File(ruta))) normalizado.delete();
    }

    // el medidor de nivel sigue a la mezcla que se exporta
    private void registraCanalMezcla(int mezcla) {
        // Routes the export mix through meterDsp so the level meter follows the export.
        BASS.BASS_ChannelSetDSP(mezcla, meterDsp, null, 0);
    }

    // la mezcla exportada sale a volumen unidad, sin el volumen maestro de la escucha
    private void preparaCanalMezcla(int mezcla) {
        BASS.BASS_ChannelSetAttribute(mezcla, BASS.BASS_ATTRIB_VOL, 1f);
    }

    // los efectos de las pistas siguen al mezclador de reproducción
    private void preparaEfectosReproduccion() {
        // Rebinds the track effects to the current playback mixer, which ChannelPlayPropia may
        // have recreated.
        if (efectosTracks != null && mixerHandle != 0) efectosTracks.cambiaStreamMix(mixerHandle);
    }

    // coloca el MIDI y cada pista (desde su desplazamiento) en el segundo dado
    private void seekTo(double segundos) {
        // Seeks the file stream and each audio stream to their own local time: a track with a 5 s
        // offset sought to 8 s lands at 3 s, and sought to 2 s lands at 0.
        if (fallbackChannel != 0)
            BASS.BASS_ChannelSetPosition(fallbackChannel, BASS.BASS_ChannelSeconds2Bytes(fallbackChannel, segundos), 0);
        if (canalesPista != null) {
            for (int i = 0; i < canalesPista.length; i++) {
                if (canalesPista[i] == 0) continue;
                double dentro = Math.max(0.0, segundos - dameOffsetCanal(i));
                BASS.BASS_ChannelSetPosition(canalesPista[i], BASS.BASS_ChannelSeconds2Bytes(canalesPista[i], dentro), 0);
            }
        }
        // Re-anchors the timer clock at the new position.
        setBaseSeconds(segundos);
    }

    /**
     * Writes a note-off to the take at the current take tick on the given channel; note 0 and
     * out-of-range notes are dropped.
     */
    private void sendNoteOff(int nota, int canal) {
        if (!esNotaValida(nota)) return;
        insertEvent(new NoteOff(dameTick(), canal, nota, 0));
        lastNoteTick = dameTick();
    }

    // empieza la toma: suena el proyecto desde el punto de grabación menos el preroll, y la toma
    // arranca al llegar a él (sin preroll, ya)
    private void startRecording() {
        // Builds the aux mixer, which starts desfaseSegundos before the recording point.
        ChannelPlayPropia(false);
        // Remembered so dameSegundoDeToma and dameSegundosHastaGrabar can measure how much of the
        // preroll has played.
        endSyncChannel = auxStream;
        if (desfaseSegundos > 0.0) {
            // With a preroll, endSyncProc fires once the aux stream has played desfaseSegundos,
            // the moment the mix reaches the recording point.
            BASS.BASS_ChannelSetSync(auxStream, -1073741824,
                    BASS.BASS_ChannelSeconds2Bytes(auxStream, desfaseSegundos), endSyncProc, 0);
        } else {
            // Without preroll the take clock starts right now.
            endSyncProc.SYNCPROC(0, auxStream, 0, null);
        }
    }

    // canal en el que toca la pista en el .mid (la pista 0 del .mid es la base)
    private int canalDePista(int pista) {
        // Reads the .mid from disk; -1 for a missing file or track.
        List pistas = damePistasMidi();
        if (pistas == null || pista < 0 || pista + 1 >= pistas.size()) return -1;
        return CanalesPorCuerda.canalPrincipalDe((MidiTrack) pistas.get(pista + 1));
    }

    // el stream de toques suena en el canal 0, como tocaNota
    private int canalDispositivo() {
        return 0;
    }

    // canal de la toma para un canal del stream: el de su cuerda si la toma va por cuerdas
    private int channelOrDefault(int canal) {
        int[] cuerdas = canalesCuerda;
        // Example: canalesCuerda {2,3,4,5,6,7} maps live channel 1 to 3; channel 7, or no string
        // map, gives defaultChannel.
        return cuerdas != null && canal >= 0 && canal < cuerdas.length ? cuerdas[canal] : defaultChannel;
    }

    // stream del .mid con la mezcla (pan, reverb, chorus) que el proyecto fija a cada pista
    private int creaStreamMidi(String ruta, int flags) {
        final Proyecto p = proyecto;
        // The mix lookup is bound to the project captured now; without a project none is passed.
        return CargadorMidi.crea(ruta, flags, true, p == null ? null : (pista, tipo) -> p.getTrackMezcla(pista, tipo));
    }

    // la nota 0 es la de los marcadores de sección
    private boolean esNotaValida(int nota) {
        return nota > 0 && nota < 128;
    }

    private boolean estaGrabandoMidi() {
        // A take is open and its count-in is over.
        return isBusy() && !countInActivo;
    }

    private boolean hayCancelacion() {
        return cancelar;
    }

    /** Cancela (o rearma) la exportación o compresión en curso. */
    public void setCancelarCompresion(boolean valor) {
        // Shares the cancelar flag with cancelaMezcla; the export loops poll it through
        // hayCancelacion.
        cancelar = valor;
    }

    /** Cancela (o rearma) la mezcla de audio en curso. */
    public void cancelaMezcla(boolean valor) {
        cancelar = valor;
    }

    private boolean mezclaDetenida() {
        // Anything other than playing (stopped, paused or stalled) counts as stopped.
        return BASS.BASS_ChannelIsActive(mixerHandle) != BASS.BASS_ACTIVE_PLAYING;
    }

    private long secondsToTicks(double segundos) {
        Proyecto p = proyecto;
        // 120 bpm and 480 ppq are used when the project values are 0.
        int bpm = p != null && p.getBpmProyecto() != 0 ? p.getBpmProyecto() : 120;
        int ppq = p != null && p.getResolucionMidi() != 0 ? p.getResolucionMidi() : 480;
        // Seconds are rounded to whole milliseconds before the conversion.
        return MidiUtil.MsToTicksPropio(Math.round(segundos * 1000), bpm, ppq);
    }

    // bytes del segundo dado en ese canal, redondeados al pulso más cercano
    private long secondsToSnappedBytes(int canal, double segundos) {
        long bytes = BASS.BASS_ChannelSeconds2Bytes(canal, segundos);
        // Example: bytesPorTick 24000 and 50000 bytes give round(2.08) * 24000 = 48000; without a
        // pulse size the bytes are returned unchanged.
        return bytesPorTick > 0 ? Math.round((double) bytes / bytesPorTick) * bytesPorTick : bytes;
    }

    // preroll: los compases de cuenta (al menos uno) que caben antes del punto de grabación
    private double computeMetronomeSpan() {
        // No preroll without count-in or when recording from 0.
        if (!countInActivo || posicionSegundos <= 0) return 0.0;
        // The preroll is the count-in bars but never more than the time before the point. Example:
        // bars of 2 s and beatCount 2: a point at 3 s gives 3, a point at 10 s gives 4.
        return Math.min(posicionSegundos, Math.max(1, beatCount) * dameSegundosCompas());
    }

    // el .prj.bak que deja SafeFiles al reemplazar el proyecto; null si no hay o no se lee
    private Proyecto cargaCopiaRespaldo(String nombreProyecto) {
        // The backup sits in the app's files directory as <name>.prj.bak.
        File copia = new File(getFilesDir(), nombreProyecto + ".prj.bak");
        if (!copia.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(copia))) {
            return (Proyecto) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Any read, class or cast failure is reported and treated as no backup.
            ClaseUtilidad.reportaNoFatal("abrir proyecto: .bak ilegible", e);
            return null;
        }
    }

    // modo de sonido del bajo (0 escala, 2 acordes) y su carga
    public int dameModo() {
        return modoActual;
    }

    public void setSoundChannelMode(int modo) {
        modoActual = modo;
    }

    // el bajo recarga su propio banco, en la cola de tareas y tras la carga de su onResume
    public void loadSoundTask() {
        int pack = getSharedPreferences("Preferencias", 0).getInt("pack_guardado_bajo", 0);
        // Class 3 with the saved pack (default 0) is queued, so it runs after earlier executor
        // work.
        ejecutaTask(() -> cargaFuenteToques(3, pack, false));
    }

    // el stream de toques nuevo recibe los ajustes de legato del modo
    public void midiReady() {
        // A new live stream starts without the legato events, so they are sent again.
        aplicaLegatoStream();
    }
    // resultado cacheado de la comprobacion de la libreria nativa de BASS
    private static Boolean bassDisponibleCache;
    private volatile Thread hiloCarga;
    int fuenteActual;
    // bancos de sonido cargados para los presets del proyecto (juego principal y secundario)
    int[] fontHandles;
    /**
     * Fonts opened for playback by cargaFuentesMidi(false), parallel to fontExA and to the preset
     * list; freed by paraStreamReproduccion and liberaSoundfonts.
     */
    int[] fontsA;              // fuentes de BASSMIDI en reproduccion
    // mezclador sin las pistas
    int auxStream;
    // bancos de la caja de ritmos
    private BASSMIDI.BASS_MIDI_FONTEX[] fontsActivas;
    /**
     * Font descriptors passed with BASS_MIDI_FONT_EX to the playback file stream; slot i describes
     * fontsA[i].
     */
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExA;
    /**
     * Metronome volume in percent from the preferences; 80 becomes 0.8 on both click streams.
     */
    int volumenMetronomo;
    /**
     * Descriptors for the export fonts in fontHandles, set by cargaFuentesMidi(true) and cleared
     * by liberaFuentesExport.
     */
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExB;
    /** Stream del tick del metrónomo. */
    int canalTack;
    /**
     * Instrument class of the live stream, set by cargaFuenteToques: 0 goes through the drum
     * mapping in tocaNotaDevice, 2 and 3 are the string classes legato applies to.
     */
    private int claseToques;
    /** Stream del tack del metrónomo. */
    int auxSyncCount;
	/**
	 * Effects bound to the playback mixer; ChannelPlayPropia and preparaEfectosReproduccion rebind
	 * it when the mixer is recreated.
	 */
	Efectos efectosTracks;
	/**
	 * Effects bound to the aux mixer used while recording.
	 */
	Efectos efectosNoTracks;
    /** Efectos del stream de toques (piano/bateria/guitarra). */
	Efectos efectosToque;
    // octava del teclado
    private int octava=3;
    // desfase de la mezcla sin pistas respecto a posicionSegundos
    private volatile double desfaseSegundos = 0;
    private volatile long ultimoTickSalto = -1;
	private volatile boolean playBackIniciado=false;
    // ultimo segundo de reproduccion observado y el reloj del sistema en ese momento
    private double ultimoSegundoBucle = -1.0;
    /**
     * Elapsed-realtime milliseconds when ultimoSegundoBucle was stored.
     */
    private long ultimoTiempoBucle = 0L;
    // hay un salto al inicio del bucle en curso
    private volatile boolean saltoBuclePendiente = false;
    /**
     * Gain target of the volume FX on the live stream, the MIDI file streams, the rhythm loop and
     * the MIDI export streams.
     */
    float ganancia = 2.0F;
    /**
     * Loop armed for the current take; set by puntoDeEntrada from hayBucle and cleared by
     * limpiaPuntoDeGrabacion.
     */
    private volatile boolean bucleActivo = false;
    boolean dentroBucle=false;
	private long meterSamples=0;
    /**
     * While set together with reproduciendo, dimeSiReproduciendo reports playing and runs the loop
     * watchdog; pausaReproduccion clears it.
     */
    private volatile boolean bassListo = false;
    private int contadorMezclaTracks;
    private int contadorMezclaNoTracks;
    private volatile long[] ticksPorCanal;
    // stream del bucle de la caja de ritmos
    private int streamRitmo;           // stream del ritmo que suena en bucle
    private volatile boolean playbackActivo;
    private int mediaVelocidad;
    private boolean onMetronomo;

    // carga los bancos de los presets del proyecto; devuelve cuantos hay
    private int cargaFuentesMidi(boolean secundarios) {
        // Without presets nothing is freed or loaded and 0 is returned, leaving the previous
        // arrays in place.
        List presets = damePresetsProyecto();
        if (presets == null || presets.isEmpty()) return 0;
        // Only the set being reloaded, playback or export, is freed.
        if (!secundarios && fontsA != null) {
            for (int i = 0; i < fontsA.length; i++) {
                if (fontsA[i] != 0) BASSMIDI.BASS_MIDI_FontFree(fontsA[i]);
            }
        } else if (secundarios && fontHandles != null) {
            for (int i = 0; i < fontHandles.length; i++) {
                if (fontHandles[i] != 0) BASSMIDI.BASS_MIDI_FontFree(fontHandles[i]);
            }
        }
        int total = presets.size();
        if (!secundarios) {
            fontsA = new int[total];
            fontExA = new BASSMIDI.BASS_MIDI_FONTEX[total];
        } else {
            fontHandles = new int[total];
            fontExB = new BASSMIDI.BASS_MIDI_FONTEX[total];
        }
        // Slot i matches presets.get(i); a font that fails to open still gets a descriptor with
        // font 0, which keeps the arrays aligned with the preset list.
        for (int i = 0; i < total; i++) {
            int preset = (Integer) presets.get(i);
            String nombre = ConstantesYBancos.dameNombrePresetPorNumero(preset);
            int fuente = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), nombre), 0);
            if (fuente == 0) {
                reportBankError("abrir", nombre);
            }
            if (fuente != 0) {
                applyInstrumentGain(fuente, preset);
                // Secondary banks are always preloaded. Primary banks are preloaded only when
                // sinPrecarga is false.
                if ((secundarios || !sinPrecarga) && !BASSMIDI.BASS_MIDI_FontLoad(fuente, -1, -1)) {
                    reportBankError("precargar", nombre);
                }
            }
            BASSMIDI.BASS_MIDI_FONTEX fontex = new BASSMIDI.BASS_MIDI_FONTEX();
            fontex.font = fuente;
            // Each descriptor targets bank 0 at the preset's program number, so the stream finds
            // the font under the program the .mid selects.
            fontex.spreset = -1;
            fontex.sbank = -1;
            fontex.dbank = 0;
            fontex.dpreset = preset;
            fontex.dbanklsb = 0;
            if (!secundarios) {
                fontsA[i] = fuente;
                fontExA[i] = fontex;
            } else {
                fontHandles[i] = fuente;
                fontExB[i] = fontex;
            }
        }
        // The count is later passed to BASS_MIDI_StreamSetFonts together with fontExA or fontExB.
        return total;
    }

    // si la reproduccion se queda quieta antes de llegar a B, salta a A por reloj
    private void compruebaBucle() {
        // Skipped while a jump is already queued or the mixer is not playing.
        if (saltoBuclePendiente || mezclaDetenida()) return;
        double segundoActual = dameSegundoActual();
        long ahora = SystemClock.elapsedRealtime();
        double ultimoSegundo = this.ultimoSegundoBucle;
        // Has the position not moved, within 0.1 ms, since the last sample? The first call only
        // stores a sample.
        if (!(ultimoSegundo < 0.0) && !(segundoActual > 0.0001 + ultimoSegundo)) {
            long transcurrido = ahora - ultimoTiempoBucle;
            // Stuck for at least 60 ms and the last position plus the stuck time has reached B.
            // Example: stuck at 29.9 s for 150 ms with B at 30 s gives 30.05, so the jump is
            // queued.
            if (transcurrido >= 60L && !(ultimoSegundo + transcurrido / 1000.0 < dameBucleB())) {
                // Set before queuing so later polls cannot queue a second jump; the task clears it
                // in finally.
                saltoBuclePendiente = true;
                ejecutaTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Rechecked on the executor because playback or the loop may have
                            // ended meanwhile.
                            if (playBackIniciado && bucleActivo) {
                                ClaseUtilidad.Logg("bucle: la cancion acabo antes de B, salto a A por reloj");
                                ponPosicionStreamArchivo(dameBucleA());
                            }
                        } finally {
                            saltoBuclePendiente = false;
                        }
                    }
                });
            }
        } else {
            // While the position moves, the sample and its time are refreshed, so the stuck time
            // counts from the last movement.
            this.ultimoSegundoBucle = segundoActual;
            ultimoTiempoBucle = ahora;
        }
    }

    /**
     * Builds a fresh mixer from the file stream and audio streams and starts it: tracks true
     * builds the playback mixer, false the aux mixer used while recording, which starts
     * desfaseSegundos earlier.
     */
    public void ChannelPlayPropia(boolean tracks) {
        if (tracks) {
            if (mixerHandle != 0) {
                // The old mixer is freed and replaced on each call; preparaCanales below takes the
                // streams out of it first.
                BASS.BASS_StreamFree(mixerHandle);
                mixerHandle = 0;
            }
            mixerHandle = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
            contadorMezclaTracks = 0;
            BASS.BASS_ChannelSetAttribute(mixerHandle, BASS.BASS_ATTRIB_BUFFER, 0f);
            // Only the playback mixer links the streams and anchors the timer clock at the
            // recording point.
            estableceLinks();
            setBaseSeconds(posicionSegundos);
        } else {
            if (auxStream != 0) {
                BASS.BASS_StreamFree(auxStream);
                auxStream = 0;
            }
            auxStream = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
            contadorMezclaNoTracks = 0;
            BASS.BASS_ChannelSetAttribute(auxStream, BASS.BASS_ATTRIB_BUFFER, 0f);
        }
        preparaCanales();
        actualizaEstadoMezcla();
        int destino = tracks ? mixerHandle : auxStream;
        double posicion = posicionSegundos;
        // Example: a recording point at 8 s with a 2 s preroll starts the aux mixer at 6 s.
        if (!tracks) posicion = Math.max(0.0, posicion - desfaseSegundos);
        int canalMidi = fallbackChannel;
        if (canalMidi != 0) {
            if (posicion > 0.0) {
                BASS.BASS_ChannelSetPosition(canalMidi, BASS.BASS_ChannelSeconds2Bytes(canalMidi, posicion), 0);
            }
            BASSmix.BASS_Mixer_StreamAddChannel(destino, fallbackChannel, 8388608);
        }
        if (canalesPista != null) {
            for (int i = 0; i < canalesPista.length; i++) {
                // Each track is positioned by its own offset in addInstrumentToMixer.
                if (canalesPista[i] != 0) addInstrumentToMixer(destino, i, posicion);
            }
        }
        // las pistas con desplazamiento entran pausadas y se activan al llegar a su inicio
        if (!tracks && canalesPista != null) {
            for (int i = 0; i < canalesPista.length; i++) {
                // Offset tracks not yet started entered the aux mixer paused; each is released now
                // if its start has passed (within 1 ms), or later by instrumentOffsetSync when the
                // mix reaches it.
                if (canalesPista[i] != 0 && dameOffsetCanal(i) != 0.0) {
                    double espera = dameOffsetCanal(i) - posicion;
                    if (espera <= 0.001) {
                        BASSmix.BASS_Mixer_ChannelFlags(canalesPista[i], 0, 131072);
                    } else {
                        int mezcla = auxStream;
                        // Example: offset 10 s and position 6 s give espera 4, so the sync fires 4
                        // s into the aux mix with the track index as user.
                        BASS.BASS_ChannelSetSync(mezcla, -1073741824, BASS.BASS_ChannelSeconds2Bytes(mezcla, espera), instrumentOffsetSync, i);
                    }
                }
            }
        }
        if (tracks) {
            // Of the two live mixers only the playback one feeds the level meter.
            BASS.BASS_ChannelSetDSP(mixerHandle, meterDsp, null, 0);
            BASS.BASS_ChannelPlay(mixerHandle, false);
            Efectos g = efectosTracks;
            // The effects follow the new mixer handle.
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
		// Read from the preferences on each call, default 100.
		volumenMetronomo=getSharedPreferences( "Preferencias", Context.MODE_PRIVATE) .getInt("volumen_metronomo", 100);
		// Percent to a 0..1 volume on both click streams: 80 becomes 0.8.
		BASS.BASS_ChannelSetAttribute(auxSyncCount, BASS.BASS_ATTRIB_VOL, volumenMetronomo/ 100f);
        BASS.BASS_ChannelSetAttribute(canalTack, BASS.BASS_ATTRIB_VOL, volumenMetronomo / 100f);
    }

	public void agregaNotaYVelocidadFicheroMidi(int nota,int velocity){
		// Velocity and take channel go to the take; nothing is played here.
		noteOnWithOffset(nota, velocity, defaultChannel);
	}
 	public void agregaPedalFichero(int canal, int param2,boolean pise){
        // con pise el pedal va en el tick siguiente al ultimo evento
        long tickEvento = pise ? currentTick() + 1 : dameTick();
        // CC64, the sustain pedal. With pise it is written one tick after the recording point,
        // otherwise at the current take tick.
        insertEvent(new Controller(tickEvento, canal, 64, param2));

        ClaseUtilidad.Logg("se inserta pedal en fichero");
    }
	/**
	 * Records a pitch bend on the take channel; nothing is played.
	 */
	public void agregaPitchFichero(int param2, int param3){pitchBend(param2, param3, defaultChannel);}

	/**
	 * Snaps a time in seconds to the nearest pulse of the project tempo. Example: a 500 ms pulse
	 * turns 1.26 s into 1.5 s. Returns 0 for t <= 0, and t unchanged without a usable tempo or
	 * pulse.
	 */
	public double ajustaAlPulso(double t){
		if(t<=0)return 0.0;
		Proyecto p=proyecto;
		if(p==null)return t;
		if(p.getBpmProyecto()<=0||p.getTimeSignatureB()<=0)return t;
		double ms=ClaseUtilidad.dameMsTickTack(p.getBpmProyecto(),0, p.getTimeSignatureB());
		if(ms<=0)return t;
		double tMs=t*1000.0;
		return Math.round(tMs/ms)*ms/1000.0;
	}
    /**
     * Applies the project effects to the aux mixer; without engine or project it only logs.
     */
    public void aplicaEfectosNoTracks(){
        Proyecto p=proyecto;
        Efectos g=efectosNoTracks;
		if(g==null||p==null) {ClaseUtilidad.Logg("aplicaEfectosNoTracks: sin Bass o sin proyecto, no se aplica nada"); return;}
        g.ponTodosEfectos(p);

    }
    /**
     * Same for the playback mixer.
     */
    public void aplicaEfectosTracks(){
		Proyecto p=proyecto;
        Efectos g=efectosTracks;
        if(g==null||p==null )  { ClaseUtilidad.Logg("aplicaEfectosTracks: Bass todavia no ha arrancado, no se aplica nada"); return;}
        g.ponTodosEfectos(p);

	}
    /**
     * Same for the live note stream.
     */
    public void aplicaEfectosToque(){
    Proyecto p=proyecto;
    Efectos g=efectosToque;
        if(g==null||p==null  )  { ClaseUtilidad.Logg("aplicaEfectosToque: sin Bass o sin proyecto, no se aplica nada"); return;}
        g.ponTodosEfectos(p);

	}

    public void aplicaVolumenesDePista() {
        applyTrackVolumes(fallbackChannel);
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
        if (fuentes==null || fuentes.length == 0 || fuentes[0] == null) return;
        // posicion actual dentro del bucle del patron
        long ticksPorCompas = pat.ticksPatron(480);
        int stBucle = streamRitmo;
        long posEnCompas = 0;
        if (stBucle != 0) {
            long p = BASS.BASS_ChannelGetPosition(stBucle, BASSMIDI.BASS_POS_MIDI_TICK);
            if (p > 0 && ticksPorCompas > 0) posEnCompas = p % ticksPorCompas;
        }
        // construye el MIDI
        ArrayList<BASSMIDI.BASS_MIDI_EVENT> evs = new ArrayList<>();
        BASSMIDI.BASS_MIDI_EVENT te = createMidiEvent(BASSMIDI.MIDI_EVENT_TEMPO, 60000000 / Math.max(20, bpm), 0L);
        evs.add(te);
        // on + off por golpe
        ArrayList<long[]> raw = new ArrayList<>();
        for (PatronRitmo.Golpe gk : pat.golpes(1, 480)) {
            raw.add(new long[]{gk.tick, 1, gk.nota, gk.velocidad});
            raw.add(new long[]{Math.min(ticksPorCompas - 1, gk.tick + 60), 0, gk.nota, 0});
        }
        // ordena por tick y en empate apaga antes de encender
        Collections.sort(raw, (a,b)->{ long ta=a[0],tb=b[0]; if(ta!=tb)return Long.compare(ta,tb); return Long.compare(a[1],b[1]); });
        for (long[] r : raw) {
            evs.add(createMidiEvent(BASSMIDI.MIDI_EVENT_NOTE,
                    BASS.Utils.MAKEWORD((int)r[2],(int)r[3]), r[0]));
        }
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
        BASS.BASS_ChannelSetAttribute(st, BASSMIDI.BASS_ATTRIB_MIDI_VOICES, calculaAjusteMidi());
        // ganancia del bucle por efecto de volumen
        int fxRit = BASS.BASS_ChannelSetFX(st, BASS.BASS_FX_VOLUME, 0);
        BASS.BASS_FX_VOLUME_PARAM ritVol = new BASS.BASS_FX_VOLUME_PARAM();
        ritVol.fTarget = ganancia;
        ritVol.fTime = 0f;
        BASS.BASS_FXSetParameters(fxRit, ritVol);
        this.applyMasterSettings(st);
        ajustaPanStream(st,0.50f);

        // si veniamos de play, salta al mismo punto del bucle
        if (posEnCompas > 0)
            BASS.BASS_ChannelSetPosition(st, posEnCompas, BASSMIDI.BASS_POS_MIDI_TICK);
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
        if (nota == 3 || nota == 2) { octava = 0; return; }
        if (--octava < 0) octava = 0;
    }

	/** true si la libreria nativa de BASS se puede cargar. */
	public boolean bassDisponible() {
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
		if(isBusy()&&!countInActivo&&esNotaValida(nota)&&grabando) {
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
        } else if ((!proyecto.hayAlgunSolo() || proyecto.isTrackSolo(track))&& canalesPista!=null) {
			if(proyecto.damePosicionAudio(track) < canalesPista.length)
           	{BASS.BASS_ChannelSetAttribute(canalesPista[proyecto.damePosicionAudio(track)],BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(track));}

        }
    }

    public void cambiaPedal(boolean prender,boolean pise)
	{
		int param2=(prender?127:0);
		BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canalDispositivo(), BASSMIDI.MIDI_EVENT_SUSTAIN, param2);

		ClaseUtilidad.Logg("Pedal "+String.valueOf(param2));
		if (isBusy()){ agregaPedalFichero(defaultChannel,  param2,pise);
		ClaseUtilidad.Logg("grabamos pedal en fichero "+String.valueOf(param2));}
	}

	public void cambiaPitch(int param1,int param2) {
	    if(!(claseToques==0)) {
	        int pitchBend = BASS.Utils.MAKEWORD(param1, param2) / 2;
	        BASSMIDI .BASS_MIDI_StreamEvent(streamMidi, canalDispositivo(), BASSMIDI.MIDI_EVENT_PITCH, pitchBend);
	        // si esta grabando se graba tambien el cambio
	        if (isBusy()) {
	            if (countInActivo)
	                return;
				pitchBend(param1, param2, defaultChannel);
	        }
	    }
	}

    public void cambiaPitchCanal(int canal,int param1,int param2) {
        // suena y se graba en el canal indicado
        int wheel = BASS.Utils.MAKEWORD(param1, param2);
        int pitch = wheel / 2;
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_PITCH, pitch);

        if (isBusy() && !countInActivo) {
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
					BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_VOL, proyecto.isTrackMute(proyecto.dameNumeroPistasMidi() + i) ? 0f : proyecto.getTrackVolume(proyecto.dameNumeroPistasMidi() + i));
				}
            }
        } else {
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
        if (proyecto.isTrackAudio(track) && !proyecto.isTrackMute(track) && (!proyecto.hayAlgunSolo() || proyecto.isTrackSolo(track))&& canalesPista!=null  && (track-proyecto.dameNumeroPistasMidi()) < canalesPista.length) {
            BASS.BASS_ChannelSetAttribute(canalesPista[track-proyecto.dameNumeroPistasMidi()], BASS.BASS_ATTRIB_VOL, proyecto.getTrackVolume(track));
        }
    }
	public void cargaArchivosAudio(){


		File[] archivos = Ficheros.dameArchivosAudioProyecto(getNombreProyecto(),getApplicationContext());
		if (archivos != null) {
			if (canalesPista != null) {
				for (int h : canalesPista) if (h != 0) BASS.BASS_StreamFree(h);
			}
			canalesPista = null;
			indiceBucleA=-1;  indiceBucleB=-1;
			canalesPista = new int[archivos.length];
			synchronized (cacheArchivos) { cacheArchivos.clear(); }
			for (int i = 0; i < archivos.length; i++) {
				canalesPista[i] = BASS. BASS_StreamCreateFile(archivos[i].getPath(),	0,	0,			    BASS.BASS_STREAM_DECODE);
				BASS.BASS_CHANNELINFO infos=new BASS.BASS_CHANNELINFO();
				BASS.BASS_ChannelGetInfo(canalesPista[i],infos);
				ClaseUtilidad.Logg("La info del canal es "+infos.ctype);
				BASS.BASS_ChannelSetAttribute(canalesPista[i], BASS.BASS_ATTRIB_BUFFER, 0f);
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

    // ---- Campos de instancia ----
    private static Boolean soporteComprobado;
    private int indicePreset;
    private int canalGrabacion = 0;
    float meterLevels[] = new float[2];
    private int fontHandle = 0;
    private volatile int pistaArmada = -1;
    /** Pista que grabó en la vuelta de bucle; -1 si ninguna. */
    private volatile int pistaGrabadaEnBucle = -1;
    private volatile boolean vueltaBucleCerrada = false;
    /** true mientras se cierra una vuelta de bucle. */
    private boolean guardandoMidi = false;
    private int endSyncChannel = 0;
    /** Duración de las pistas de audio, en segundos. */
    double duracionCanales = 0;
    /** Pista de audio más larga; -1 = ninguna. */
    int indiceBucleB = -1;
    private long lastRecordTick = 0;
    private float ajusteVolumen = 0f;
    private long lastTickTs = 0L;
    private volatile boolean metronomeOn;
    private volatile int indiceCuenta = -1;
    private int localSampleRate;

    public void cargaFuenteMetronomo() {
        if (canalTack!= 0) BASS.BASS_StreamFree(canalTack);
        if (auxSyncCount!= 0) BASS.BASS_StreamFree(auxSyncCount);
        canalTack= BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "metronom/tick.ogg"),0,0,0);
        auxSyncCount = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "metronom/tack.ogg"),0,0,0);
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
        if (streamMidi != 0) {
            BASS.BASS_StreamFree(streamMidi);
            streamMidi = 0;
        }

        claseToques=claseToque;

        indiceInstrumento = preset;

        // A negative result means no override and the requested preset is used; indiceInstrumento
        // always keeps the requested number.
        int efectivo = CatalogoInstrumentos.presetDe(claseToque, preset);
        if (efectivo >= 0) preset = efectivo;
        String nombrePreset = ConstantesYBancos.dameNombrePresetPorNumero(preset);

        if (fontHandle != 0) {
            BASSMIDI.BASS_MIDI_FontFree(fontHandle);
            fontHandle = 0;
        }

        int nuevaFuente = BASSMIDI.BASS_MIDI_FontInit(
                new BASS.Asset(getAssets(), nombrePreset), 0
        );

        if (nuevaFuente == 0) reportBankError("abrir", nombrePreset);

        fontsActivas = new BASSMIDI.BASS_MIDI_FONTEX[1];
        if (nuevaFuente != 0) {
            applyInstrumentGain(nuevaFuente, preset);

            // Un preset que no precarga deja el canal mudo: se avisa.
            if (!BASSMIDI.BASS_MIDI_FontLoad(nuevaFuente, -1, -1)) {
                reportBankError("precargar", nombrePreset);
            }

                creaStreamToques();
                fontsActivas[0] = new BASSMIDI.BASS_MIDI_FONTEX();
                fontsActivas[0].font = nuevaFuente;
                fontsActivas[0].spreset = -1;
                fontsActivas[0].sbank = -1;
                fontsActivas[0].dbank = 0;
                fontsActivas[0].dpreset = 0;
                fontsActivas[0].dbanklsb = 0;

                BASSMIDI.BASS_MIDI_StreamSetFonts(streamMidi, fontsActivas, BASSMIDI.BASS_MIDI_FONT_EX | 1);

            }

        fontHandle = nuevaFuente;
        }

    public boolean cargaProyecto(String nombreProyecto) {

        desarmaPista();
        limpiaPuntoDeGrabacion();  // nada del proyecto anterior
        ponPistaFusion(-1);
        if (efectosTracks != null) efectosTracks.quitaTodosEfectos();
        if (efectosNoTracks != null) efectosNoTracks.quitaTodosEfectos();
        if (efectosToque != null) efectosToque.quitaTodosEfectos();

        Proyecto obj = null;

        try (FileInputStream fileIS = getApplicationContext().openFileInput(nombreProyecto + ".prj");
             ObjectInputStream objIS = new ObjectInputStream(fileIS)) {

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
        nuevoProyecto.setNombreProyecto(nombreProyecto);
        this.proyecto = nuevoProyecto;

// fallbacks si BPM o compás valen 0
        boolean cambio = false;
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

        boolean esCoherente =
                (proyecto.damePistas() != null)
                        && midi.compruebaSiCoincidenNumeroPistasMidi(pistasMidiEsperadas)
                        && Ficheros.compruebaSiCoincidenNumeroPistasAudio(
                        proyecto.getNombreProyecto(),
                        getApplicationContext(),
                        pistasAudioEsperadas
                );

        if (!esCoherente) {
            ClaseUtilidad.Logg("no coinciden las pistas");

            // Reconstrucción automática del proyecto
            proyecto = midi.reconstruyeProyectoMidi(getApplicationContext());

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
        int pistaPrevia = this.pistaGrabadaEnBucle;
        boolean hayTeclas = dimeNumeroTeclasGrabadas() != 0;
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
        metronomeMs = ClaseUtilidad.dameMsTickTack(proyecto.getBpmProyecto(), 0, proyecto.getTimeSignatureB());
        countInActivo = false;
        if (esModoMidi()) {
            reanudaSoloMidi();

            return;
        }


        // Re-lanza el mixer y recoloca el sync del metrónomo en el siguiente pulso
        if (duracionCanales>duracionPrincipal && indiceBucleA!=-1) {
            if (canalesPista!=null && indiceBucleA< canalesPista.length) {
                BASS.BASS_ChannelPlay(mixerHandle, false);
                bytesPorTick = BASS.BASS_ChannelSeconds2Bytes(canalesPista[indiceBucleA], metronomeMs / 1000.0);
                long pos = BASS.BASS_ChannelGetPosition(canalesPista[indiceBucleA], BASS.BASS_POS_DECODE);
                long offset = bytesPorTick - (pos % bytesPorTick);
                if (offset == bytesPorTick) offset = 0;
                long syncPos = pos + offset;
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

        int[] mixerChannels = new int[50];
        BASSmix.BASS_Mixer_StreamGetChannels(mixerHandle, mixerChannels, mixerChannels.length);
        // Quita la pausa de cada canal del mixer
        for (int ch : mixerChannels) {
            if (ch == 0) continue;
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
        if (!cambio) {
            return false;
        }

        try {
            SafeFiles.writeMidiFileSafely(midiFile, archivoMid);
        } catch (IOException e) {
            ClaseUtilidad.reportaNoFatal("convertir ritmo: no se escribe el .mid", e);
            return false;
        }
        RitmosProyecto.limpia(this, proyecto.getNombreProyecto(), midiFile.getTracks());
        return true;
    }

    public void creaProyecto(String nombreProyecto) {
        proyecto = new Proyecto(nombreProyecto);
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
        if (!isBassStarted()) inicializaBass();
        streamMidi = BASSMIDI.BASS_MIDI_StreamCreate(16, BASS.BASS_SAMPLE_FLOAT,0);
        // sin buffer de reproducción
        BASS.BASS_ChannelSetAttribute(streamMidi, BASS.BASS_ATTRIB_BUFFER, 0.0f);
        BASS.BASS_ChannelSetAttribute(streamMidi, 73729, 70.0f);
        BASS.BASS_ChannelSetAttribute(streamMidi, BASSMIDI.BASS_ATTRIB_MIDI_VOICES, calculaAjusteMidi());

        aplicaLegatoStream();
        BASS.BASS_ChannelPlay(streamMidi,false);

        // recrear el FX
        if (efectosToque != null) efectosToque.quitaTodosEfectos();
        int volFxHandle = BASS.BASS_ChannelSetFX(streamMidi, BASS.BASS_FX_VOLUME, 0);

        // Configurar parámetros iniciales del VOLUME
        BASS.BASS_FX_VOLUME_PARAM volParams = new BASS.BASS_FX_VOLUME_PARAM();
        volParams.fTarget = ganancia;
        volParams.fTime = 0.0f;
        BASS.BASS_FXSetParameters(volFxHandle, volParams);

        efectosToque= new Efectos(streamMidi);
        applyMasterSettings(streamMidi);

        ajustaPanStream(streamMidi, 0.5f);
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


        long ticksMidi = BASS.BASS_ChannelGetLength(fallbackChannel, BASSMIDI.BASS_POS_MIDI_TICK);
        if (ticksMidi > 0 && proyecto != null) {
            int bpm = proyecto.getBpmProyecto() != 0 ? proyecto.getBpmProyecto() : 120;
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
                if (segs > duracionCanales && segs < 60 * 100) // Menor, para que no haya errores
                {
                    duracionCanales = segs;
                    if (dameOffsetCanal(i) == 0.0) indiceBucleA = i;
                    indiceBucleB = i;
                }

            }
        }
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
                return Math.max(0.0, posicionSegundos - desfaseSegundos) + lleva;
            }
            return posicionSegundos;
        }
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
            long ultimoTick = -1;
            for (MidiEvent ev : tracks.get(pista + 1).getEvents()) {
                if (ev instanceof NoteOn || ev instanceof NoteOff) {
                    ultimoTick = Math.max(ultimoTick, ev.getTick());
                }
            }
            if (ultimoTick < 0) return -1;
            int bpm = p.getBpmProyecto() != 0 ? p.getBpmProyecto() : 120;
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
        BASS.BASS_StreamFree(canalCalidad);
        ClaseUtilidad.Logg("La info del canal importado es " + bi.ctype);
        if (bi.ctype == 65545) {
            ClaseUtilidad.Logg("Archivo chungo MP3");
            return false;
        } else {
            return true;
        }
    }

    private OnMidiListener midiListener;
    long ultimoTiempo;
    int modoActual;
    /** La librería MIDI, una vez iniciada. */
    LibMIDI midi;
    int estadoGrabacion;
    private MidiTrack baseTrack;
    Executor executor;
    private volatile boolean enEnsayoBucle = false;
    private volatile boolean modoToma = false;
    private int beatCount = 0;
    private volatile int canalFusion = -1;    // fusion: canal principal de la pista destino
    private volatile int canalAdicional = -1; // toma por cuerda: canal extra (-1 si coincide con el de una cuerda)
    private volatile long marcaInicio = -1L;
    boolean metronomoSuena = true;
    boolean reproduciendo = false;
    private float nivelEntrada = 0.0F;
    int contadorCompases = 0;
    /** La toma empieza en el punto de grabación (al acabar el preroll): corre el reloj y se avisa al oyente. */
    BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            countInActivo = false;
            lastTickBytes = System.currentTimeMillis();
            notifyCountInFinished();
        }
    };
    BASS.SYNCPROC loopSyncProc;
    private volatile boolean detenerSolicitado;
    private int sampleMetronomo;
    private int sampleAcento;
    private volatile boolean cuentaPreviaEnStream;
    private volatile boolean enPausa;
    private int ultimoCanal;
    private volatile int contadorToques;

    public interface OnCountInListener {
        void onCountInFinished();
    }

    public double dameSegundosHastaGrabar() {
        //si no hay cuenta, se graba ya
        if (!countInActivo) return 0;
        //con preroll se descuenta lo que ya ha sonado de él
        if (desfaseSegundos > 0) {
            int canalPreroll = endSyncChannel;
            if (canalPreroll == 0) return desfaseSegundos;
            return Math.max(0,
                    desfaseSegundos - BASS.BASS_ChannelBytes2Seconds(canalPreroll,
                            BASS.BASS_ChannelGetPosition(canalPreroll, BASS.BASS_POS_BYTE)));
        }
        double segundosCuenta = Math.max(1, beatCount) * dameSegundosCompas();
        int stream = streamMidi;
        if (!cuentaPreviaEnStream || stream == 0) return segundosCuenta;
        return Math.max(0,
                segundosCuenta - BASS.BASS_ChannelBytes2Seconds(stream,
                        BASS.BASS_ChannelGetPosition(stream, BASS.BASS_POS_BYTE)));
    }

    /**
     * return: duración del preroll en segundos.
     */
    public double dameSegundosPreroll() {
        return desfaseSegundos;
    }

    /**
     * return: duración de un pulso del compás (4 pulsos si no hay numerador)
     * en segundos para la cuenta previa y el metrónomo.
     */
    public double dameSegundosPulso() {
        //pulsos del compás = el numerador del compás del proyecto
        Proyecto pl = proyecto;
        int eu = (pl != null && pl.getTimeSignatureA() > 0) ? pl.getTimeSignatureA() : 4;
        return dameSegundosCompas() / eu;
    }

    /**
     * return: numerador del compás del proyecto, 0 sin proyecto
     */
    public int dameSubDivisionA() {
        if (proyecto != null) {
            return proyecto.getTimeSignatureA();
        }
        return 0;
    }

    /**
     * return: denominador del compás del proyecto, 0 sin proyecto
     */
    public int dameSubDivisionB() {
        if (proyecto != null) {
            return proyecto.getTimeSignatureB();
        }
        return 0;
    }

    /**
     * return: posición de la grabación en ticks MIDI
     * según el bpm y el compás del proyecto
     */
    public long dameTick() {
        if (proyecto == null) {
            return 0;
        }
        int bpm;
        try {
            bpm = proyecto.getBpmProyecto();
        } catch (Exception ex) {
            bpm = 0;
        }
        if (bpm == 0 || proyecto.getTimeSignatureB() == 0) {
            //sin tempo o sin compás: 480 ticks cada 500 ms
            float segundosporbeat = this.dameMsGrabados() * 480.0F;
            return (long) (segundosporbeat / 500F) + currentTick();
        }

        if (proyecto.getResolucionMidi() != 0) {
            return MidiUtil.MsToTicksPropio(dameMsGrabados(), proyecto.getBpmProyecto(),
                    proyecto.getResolucionMidi()) + currentTick();
        }
        float divisionNegra = proyecto.getTimeSignatureB() / 4f;
        float segundosporbeat = this.dameMsGrabados() * proyecto.getBpmProyecto() * proyecto.getTimeSignatureB() / divisionNegra;
        return (long) (segundosporbeat / 500F) +
                //se suma el tick de partida
                currentTick();
    }

    public long dameTickActual() {
        return BASS.BASS_ChannelGetPosition(this.fallbackChannel, BASSMIDI.BASS_POS_MIDI_TICK);
    }

    public float dameVolumenMaster() {
        return volumenMaster;
    }

    public void desarmaPista() {
        this.pistaArmada = -1;
    }


    public void deslizaNotaCuerda(int cuerda, int traste, int cC, int canal, int vVD) {
        int nota = dameNotaMidiCuerda(cuerda, traste);
        if (nota >= 0) {
            //nota de partida del portamento para el slide
            BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, 21, nota);
            if (estaGrabandoMidi() && !countInActivo && canalesCuerda != null)
                insertEvent(new Controller(dameTick(),
                        channelOrDefault(canal), 84 /*CC_PORTA*/, nota /*de dónde viene*/));
        }

        tocaNotaCuerda(cuerda, cC, canal, vVD);
    }

    /**
     * only if bass instance exists
     */
    public void destruyeBass() {
        if (!bassDisponible()) return;
        if (enHiloEjecutor()) stopPlaybackAndFree();
        else ejecutaTask(this::stopPlaybackAndFree);
    }

    /**
     * detiene la grabación del micrófono y borra su archivo
     *
     * @param escrita ruta del archivo grabado
     */
    public void detenStreamMicyBorra(String escrita) {
        BASSenc.BASS_Encode_Stop(canalGrabacion);
        BASS.BASS_ChannelStop(canalGrabacion);
        File archivo = new File(escrita);
        if (archivo.exists())
            archivo.delete();
    }

    /**
     * @return número de eventos de nota (NoteOn y NoteOff) en la toma
     */
    public int dimeNumeroTeclasGrabadas() {
        synchronized (lock) {
            MidiTrack toma = insertTrack;
            if (toma == null) return 0;
            int notas = 0;
            for (MidiEvent evento : toma.getEvents()) {
                if (evento instanceof NoteOn || evento instanceof NoteOff)
                    notas++;
            }
            return notas;
        }
    }

    public boolean dimeSiMetronomoSuena() {
        return metronomoSuena;
    }

    public int dimeSiReproduciendo() {
        if (bassListo && reproduciendo) {
            compruebaBucle();
            return 1;
        }
        if (esModoMidi()) {
            if (!reproduciendo) return 0;
            //deja de contar pasado el mayor de los largos de las dos pistas
            double len = Math.max(duracionPrincipal, duracionCanales);
            return currentPositionSeconds() < len - 0.05 ? 1 : 0;
        }
        if (duracionPrincipal >= duracionCanales) {
            //manda el canal principal
            int estado = BASS.BASS_ChannelIsActive(fallbackChannel);
            if (estado == BASS.BASS_ACTIVE_PLAYING &&
                    duracionPrincipal > 0 && dameSegundoActual() >= duracionPrincipal - 0.05)
                //ha pasado su final, se da por parado
                return 0;
            return estado;
        } else {
            if (canalesPista != null) {
                if (indiceBucleA != -1 &&
                        indiceBucleA < canalesPista.length) {
                    //solo comprueba el canal de la pista indicada
                    int estado = BASS.BASS_ChannelIsActive(canalesPista[indiceBucleA]);
                    if (estado != BASS.BASS_ACTIVE_PLAYING)
                        return 0;
                    return 1;
                } else if (indiceBucleB != -1) {
                    //si ya ha pasado el largo de la mayor no está reproduciendo
                    return (dameSegundoActual() < duracionCanales - 0.05)
                            ? 1 : 0;
                }
                return BASS.BASS_ChannelIsActive(fallbackChannel);
            } else return 0;
        }
    }

    public void duplicaPistaProyecto(int posicion) {
        if (pistaArmada > posicion) {
            pistaArmada++;
        }
        if (indiceCuenta > posicion) {
            indiceCuenta++;
        }
        proyecto.duplicaPistaMidi(posicion);
        proyecto.saveProject(this);
    }

    public void ejecutaTask(Runnable r) {
        this.executor.execute(r);
    }

    public void eliminaPistaProyecto(int i) {
        if (pistaArmada == i) {
            desarmaPista();
        } else if (pistaArmada > i) {
            pistaArmada--;
        }
        if (indiceCuenta == i) {
            indiceCuenta = -1;
        } else if (indiceCuenta > i) {
            indiceCuenta--;
        }
        proyecto.eliminaPista(i);
        proyecto.saveProject(this);
    }

    /**
     * empieza el ensayo en bucle de la selección
     */
    public void empiezaEnsayoBucle() {
        if (enEnsayoBucle || !tomaEsDeBucle() || !isProyectoCargado()
                || estaGrabandoAlgo()) return;
        if (!isBassStarted()) inicializaBass();
        iniciaStreamFicheroTracks();
        pausaReproduccion();
        //por si acaso ha cambiado algún parámetro
        aplicaEfectosTracks();
        ponPosicionStreamArchivo(dameBucleA());
        enEnsayoBucle = true;

        continuaReproduccion();
        ClaseUtilidad.Logg("ensayo en bucle de " + dameBucleA() + " a " + dameBucleB() + " s");
    }

    /**
     * empieza otra vuelta del bucle
     */
    public void empiezaVueltaBucle() {
        //reabre y vuelve a posicionar el stream
        long inicio = System.currentTimeMillis();
        try {
            paraStreamReproduccion();
            countInActivo = false;//la nueva vuelta no lleva cuenta previa
            iniciaArchivoMidi();
        } finally {
            metronomeOn = false;
        }
        ClaseUtilidad.Logg("bucle: otra vuelta desde " + posicionSegundos +
                " s, pista " + indiceCuenta + ", hueco de "
                + (System.currentTimeMillis() - inicio) + " ms");
    }

    public boolean enHiloEjecutor() {
        return Thread.currentThread() == executorThread;
    }

    public boolean enModoToma() {
        return modoToma;
    }

    public boolean ensayandoBucle() {
        return enEnsayoBucle;
    }

    public boolean estaEnCuentaPrevia() {
        return countInActivo;
    }

    /**
     * @return si está grabando, por cualquier medio
     */
    public boolean estaGrabandoAlgo() {
        if (!busy &&
                (canalGrabacion == 0 ||
                        BASS.BASS_ChannelIsActive(canalGrabacion) != BASS.BASS_ACTIVE_PLAYING))
            return false;
        return true;
    }

    public int estaIniciadoStreamToques() {
        return BASS.BASS_ChannelIsActive(streamMidi);
    }


    /**
     * enlaza el mayor de los canales con el menor
     */
    public void estableceLinks() {
        if (this.canalesPista == null || esModoMidi()) return;
        if (this.duracionCanales > this.duracionPrincipal) {
            //la pista secundaria es la de mayor duración
            for (int d = 0; d < canalesPista.length; d++) {
                //el primero no puede enlazarse con él mismo
                if (d == this.indiceBucleA || this.indiceBucleA == -1 ||
                        indiceBucleA >= canalesPista.length) continue;
                BASS.BASS_ChannelSetLink(canalesPista[indiceBucleA], canalesPista[d]);
            }
            //enlaza también el canal principal
            if (indiceBucleA != -1)
                BASS.BASS_ChannelSetLink(canalesPista[indiceBucleA], this.fallbackChannel);
        } else {//enlaza el mayor con todos los menores
            if (canalesPista != null)
                for (int d = 0; d < this.canalesPista.length; d++)
                    BASS.BASS_ChannelSetLink(this.fallbackChannel, canalesPista[d]);
        }
    }

    /**
     * exporta las pistas midi
     *
     * @param publica, nombre del proyecto a exportar
     * @return si tuvo éxito
     */
    public boolean exportaMidi(String publica) {

        // Obtener el directorio público de música
        File carpetaMusica = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Asegurarse de que la carpeta existe

        if (!carpetaMusica.exists()) {
            carpetaMusica.mkdirs();
        }
        ArregloMidi ar = new ArregloMidi(getApplicationContext(), publica, proyecto, false);
        return ar.arreglaMidiExport();
    }

    /**
     * exporta cada pista audible del proyecto como stem
     *
     * @param publica, nombre del proyecto
     */
    public void exportaStems(final String publica) {
        ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if (!isBassStarted())
                    MyApplication.this.inicializaBass();
                Proyecto projectt = proyecto;
                if (projectt == null) {
                    MyApplication.this.ponProgreso(-1);
                    return;
                }

                File carpetaExport = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathExportExterno);
                if (!carpetaExport.exists()) carpetaExport.mkdirs();
                String carpetaAlmacenamiento;
                int pistasMidi = projectt.dameNumeroPistasMidi();
                int totalPistas = pistasMidi + projectt.dameNumeroPistasAudio();
                if (totalPistas == 0) {
                    MyApplication.this.muestraAviso(brirora.band.live.rock.R.string.project_no_midi);
                    MyApplication.this.ponProgreso(-1);
                    return;
                }
                exportedFiles.clear();
                if (pistasMidi > 0 && new File(MyApplication.this.getFilesDir() + "/" + publica + ".mid").exists()) {
                    //aquí se renderizan las pistas midi, que requieren de las fuentes de sonido
                    ArregloMidi ar = new ArregloMidi(MyApplication.this.getApplicationContext(), publica, projectt, false);
                    carpetaAlmacenamiento = MyApplication.this.getFilesDir() + "/" + ar.arreglaMidiCompresion(false);
                    MyApplication.this.cargaFuentesMidi(true);
                    for (int f = 0; f < pistasMidi; f++) {
                        if (hayCancelacion()) break;
                        if (!isTrackAudible(projectt, f)) {
                            continue;
                        }
                        int streamPista = MyApplication.this.creaStreamMidi(carpetaAlmacenamiento,
                                BASS.BASS_STREAM_DECODE |
                                        BASSMIDI.BASS_MIDI_DECAYEND | //deja sonar las colas al final
                                        BASS.BASS_SAMPLE_FLOAT
                        );
                        MyApplication.this.sendControlReset(streamPista);
                        if (MyApplication.this.fontExB != null && MyApplication.this.fontExB.length > 0) {
                            //cargo todos los bancos
                            BASSMIDI.BASS_MIDI_StreamSetFonts(streamPista, MyApplication.this.fontExB,
                                    MyApplication.this.fontExB.length | BASSMIDI.BASS_MIDI_FONT_EX);
                        }
                        BASS.BASS_ChannelSetAttribute(streamPista, BASSMIDI.BASS_ATTRIB_MIDI_VOICES, 300);
                        int fx = BASS.BASS_ChannelSetFX(streamPista, BASS.BASS_FX_VOLUME, 0);

                        BASS.BASS_FX_VOLUME_PARAM fxParams = new BASS.BASS_FX_VOLUME_PARAM();

                        fxParams.fTarget = MyApplication.this.ganancia;
                        fxParams.fTime = 0;// 0 para instantáneo

                        BASS.BASS_FXSetParameters(fx, fxParams);

                        MyApplication.this.aplicaEfectosCanal(streamPista);
                        //solo suena la pista que se exporta, su track está +1
                        int i;

                        int numeroTracks = pistasMidi + 1;
                        float vol = projectt.getTrackVolume(f);
                        for (i = 0; i < numeroTracks; i++) {
                            BASS.BASS_ChannelSetAttribute(streamPista,
                                    BASSMIDI.BASS_ATTRIB_MIDI_TRACK_VOL +
                                            i, (i == f + 1) ? vol : 0);
                        }
                        boolean cancelado = MyApplication.this.renderizaStem(streamPista, publica, f, projectt.damePresetPista(f), totalPistas);
                        BASS.BASS_ChannelStop(streamPista);
                        BASS.BASS_StreamFree(streamPista);
                        if (cancelado) {//cancelado por el usuario, deja lo que haya renderizado
                            MyApplication.this.setCancelarCompresion(true);
                            break;
                        }
                    }
                    //libera las fuentes de sonido cargadas para el export
                    MyApplication.this.liberaFuentesExport();
                } else
                    carpetaAlmacenamiento = "";
                File[] archivosAudio = Ficheros.dameArchivosAudioProyecto(publica, MyApplication.this.getApplicationContext());
                if (archivosAudio != null) {
                    for (int f = 0; f < archivosAudio.length; f++) {
                        int handle;
                        if (hayCancelacion()) break;
                        //las pistas de audio van tras las midi
                        if (!isTrackAudible(projectt, pistasMidi + f)) {
                            continue;
                        }

                        handle = BASS.BASS_StreamCreateFile(archivosAudio[f].getPath(), 0, 0,
                                BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT);
                        if (handle != 0) {
                            int fx = BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_VOLUME, 0);
                            BASS.BASS_FX_VOLUME_PARAM fxParams = new BASS.BASS_FX_VOLUME_PARAM();

                            fxParams.fTarget = projectt.getTrackVolume(pistasMidi + f);

                            fxParams.fTime = 0;// 0 para instantáneo

                            BASS.BASS_FXSetParameters(fx, fxParams);

                            MyApplication.this.applyMixFx(handle, pistasMidi + f,
                                    new int[2]);
                            MyApplication.this.aplicaEfectosCanal(handle);
                            int volum = 100;
                            boolean cancelado = MyApplication.this.renderizaStem(handle, publica, pistasMidi + f, volum, totalPistas);
                            BASS.BASS_ChannelStop(handle);
                            BASS.BASS_StreamFree(handle);
                            if (cancelado) {//cancelado por el usuario, deja lo que haya renderizado
                                MyApplication.this.setCancelarCompresion(true);
                                break;
                            }
                        }
                    }
                }
                //borra el midi temporal usado para renderizar
                if (carpetaAlmacenamiento.length() != 0) {
                    File midiTemporal = new File(carpetaAlmacenamiento);
                    if (midiTemporal.exists()) midiTemporal.delete();
                }
                if (hayCancelacion()) {
                    MyApplication.this.setCancelarCompresion(false);
                    MyApplication.this.ponProgreso(0);
                } else {
                    MyApplication.this.ponProgreso(1);
                }
            }
        });
    }

    public OnCountInListener getCountInListener() {
        return countInListener;
    }

    public String getNombreProyecto() {
        return proyecto != null ? proyecto.getNombreProyecto() : "";
    }

    /**
     * cierra la toma MIDI en curso y la guarda en el .mid del proyecto.
     */
    public void grabaArchivoMidi() {

        /* devuelve al centro el pitch bend de los canales que lo tienen movido */
        for (int canal = 0; canal < canalesSinAsignar.length; canal++) {
            int valor = canalesSinAsignar[canal];
            if (valor == -1 ||
                    valor == 8192) continue;
            long tick = Math.max(lastNoteTick, channelPositions[canal]);
            insertEvent(new PitchBend(tick + 1, canal, 0, 64));
            canalesSinAsignar[canal] = 8192;
        }
        /* nota de cierre tras el último evento de la toma */
        long ultimaNota = lastNoteTick;
        for (long posicion : channelPositions) ultimaNota = Math.max(ultimaNota, posicion);
        insertEvent(new NoteOff(ultimaNota + 100, defaultChannel, 0, 0));

        /* la toma del bucle se recorta en su punto B */
        if (bucleActivo && hayBucle()) {
            synchronized (lock) {
                long corteBucle = secondsToTicks(dameBucleB());
                if (insertTrack != null && corteBucle > currentTick() + 4) {
                    boolean llegoAlFinal = (posicionSegundos + dameMsGrabados() / 1000.0)
                            >= dameBucleB() - 0.1;
                    insertTrack = MidiTrackSlicer.slice(insertTrack, corteBucle, llegoAlFinal);
                    ClaseUtilidad.Logg("toma del bucle recortada al tick " + corteBucle
                            + (llegoAlFinal ? ", llego a B" : ", parada antes de B"));
                }
            }
        }
        /* si la toma es de una guitarra por cuerdas, se compacta en los canales
           de las cuerdas más el canal adicional */
        int[] tCuerdas = canalesCuerda;
        int tMant = canalAdicional;
        if (tCuerdas != null && tMant >= 0) {
            tCuerdas = Arrays.copyOf(tCuerdas, tCuerdas.length + 1);
            tCuerdas[tCuerdas.length - 1] = tMant;
        }
        if (tCuerdas != null) {
            synchronized (lock) {
                if (insertTrack != null) {
                    insertTrack = CanalesPorCuerda.compacta(insertTrack, tCuerdas,
                            canalFusion, indicePreset);
                    ClaseUtilidad.Logg("toma compactada a los canales "
                            + CanalesPorCuerda.canalesDe(insertTrack));
                }
            }
        }

        String nombre = getNombreProyecto();
        File salida = new File(getFilesDir() + "//" + nombre + ".mid");
        MidiFile midiProyecto;
        boolean nuevoProyecto = false;

        if (salida.exists()) {
            //recupero el archivo del proyecto existente
            try {
                midiProyecto = new MidiFile(salida);
                List<MidiTrack> llistaPista = midiProyecto.getTracks();
                if (indiceCuenta >= 0 && indiceCuenta + 1 < llistaPista.size()) {
                    //la toma se funde en la pista sobre la que se grabó
                    MidiTrack trackfuso = llistaPista.get(indiceCuenta + 1);

                    synchronized (lock) {
                        if (insertTrack != null) {
                            List<MidiEvent> eventos = new ArrayList<>(insertTrack.getEvents());
                            long[] seleccion = this.channelStartTicks;
                            if (seleccion != null) {//con una selección se limpia ese tramo
                                cleanTrackNotes(trackfuso,
                                        seleccion[0], seleccion[1]);
                            } else {
                                RitmosProyecto.sueltaRitmosTocados(trackfuso, eventos);
                                //fusión de una pista sobre otra
                                MyApplication.fuseSections(trackfuso, eventos, currentTick());
                            }
                            //añade todos los eventos grabados a la pista
                            for (MidiEvent evento : eventos) {
                                trackfuso.insertEvent(evento);
                            }
                        }
                    }

                } else {
                    synchronized (lock) {
                        //agrega la toma como pista nueva
                        midiProyecto.addTrack(insertTrack);
                        nuevoProyecto = true;
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
                midiProyecto = null;
            }
            if (midiProyecto == null) {
                ClaseUtilidad.reportaNoFatal("grabar MIDI: no se lee el .mid del proyecto",
                        new IOException("no se pudo leer " + salida.getName()));
                Toast.makeText(this, brirora.band.live.rock.R.string.error, Toast.LENGTH_SHORT).show();
                descartaToma();
                return;
            }
        } else {
            //crea el .mid del proyecto con la pista base y la toma
            midiProyecto = new MidiFile(480);
            midiProyecto.addTrack(baseTrack);
            synchronized (lock) {
                midiProyecto.addTrack(insertTrack);
                nuevoProyecto = true;
            }

        }
        try {
            SafeFiles.writeMidiFileSafely(midiProyecto, salida);
            if (!guardandoMidi) {
                Toast.makeText(this, brirora.band.live.rock.R.string.file_saved, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ClaseUtilidad.reportaNoFatal("grabar MIDI: no se escribe el .mid", e);
            Toast.makeText(this, brirora.band.live.rock.R.string.error, Toast.LENGTH_SHORT).show();
            descartaToma();
            return;
        }
        if (nuevoProyecto) {
            //la pista nueva ocupa el siguiente índice de las pistas midi
            int int_n = proyecto.dameNumeroPistasMidi();
            proyecto.agregaPistaMidi(0, indicePreset, 1f,
                    false, false, false);
            //queda armada, dado que grabé en ella
            pistaArmada = int_n;
        }
        proyecto.saveProject(this);

        channelStartTicks = null;//no hay selección

        indiceCuenta = -1;
        canalesCuerda = null;

        canalAdicional = -1;
        busy = false;
        synchronized (lock) {
            insertTrack = null;
        }
    }
    private volatile Thread executorThread;
    double msRitmo;
    long bytesPorPulso;
    private volatile boolean empiezaDesdeCero = false;
    private volatile int mappedDrumChannel = -1;
    double tiempoReferencia = 0.0;
    private volatile boolean bucleDefinido = false;
    private double puntoInicioBucle = -1.0;
    private final BASS.SYNCPROC loopEndSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            contadorBucle = 0;
            setupLoopSync();
        }
    };
    boolean externalScreenRecording = false;
    private final HashMap mapaDatos = new HashMap<>();
    int frecuenciaSalida = 0;
    boolean marcaActiva = false;
    int contadorPulsos;
    long posicionPulso;
    private int canalEnsayo;
    // true = los bancos principales no se precargan al abrirlos
    private volatile boolean sinPrecarga;
    private volatile int canalProgramado;

    public String grabaMicrofono() {

        ClaseUtilidad.Logg("llamada a funcion MYApp:Grabamicrofono");

        File dir;

        if (ClaseUtilidad.versionMayor30()) {
            dir = new File(getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno + "/" + getNombreProyecto());
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno + "/" + getNombreProyecto());
        }

        if (!dir.exists()) dir.mkdirs();
        File[] archivos = ExploradorFicheros.dameArchivosOrdenados(dir.getAbsolutePath());
        if (archivos == null) return "";
        int siguiente = ClaseUtilidad.siguienteNumeroAudio(archivos);
        ClaseUtilidad.Logg("iniciado record es " + BASS.BASS_RecordInit(0) + " y error " + BASS.BASS_ErrorGetCode());

        BASS.BASS_INFO info = new BASS.BASS_INFO();
        BASS.BASS_GetInfo(info);
        int sampleRate = info.freq;
        canalGrabacion = BASS.BASS_RecordStart(sampleRate, 2, BASS.Utils.MAKELONG(0, 10), recordCallback, 0);
        BASS.BASS_ChannelSetAttribute(canalGrabacion, BASS.BASS_ATTRIB_BUFFER, 0.0F);

        // armar ruta del archivo mp3
        String ruta;
        if (ClaseUtilidad.versionMayor30()) {
            ruta = getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno + "/" + getNombreProyecto() + "/" + siguiente + ".mp3";
        } else {
            ruta = Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno + "/" + getNombreProyecto() + "/" + siguiente + ".mp3";

        }
        BASSenc_MP3.BASS_Encode_MP3_StartFile(
                canalGrabacion,
                null,
                0x200,
                ruta);
        currentFileName = ruta;
        int canal = canalGrabacion;
        if (canal != 0)
            return ruta;

        BASSenc.BASS_Encode_Stop(canal);
        BASS.BASS_ChannelStop(canalGrabacion);
        File r = new File(ruta);
        if (r.exists()) r.delete();
        return "";
    }

    /**
     * Graba el patrón de ritmo como una toma alineada al compás, precedida de una marca con
     * la id del ritmo y el número de compases.
     *
     * idRitmo == null crea una id nueva. compases == -1 calcula los compases que abarcan las
     * notas ya grabadas (4 si no hay ninguna después del inicio).
     *
     * @param alFinalizar se ejecuta en el hilo principal tras grabaArchivoMidi() (puede ser null).
     */
    public void grabaPatronComoToma(PatronRitmo patron, String idRitmo,
                                    int compases, final Runnable alFinalizar) {
        iniciaArchivoMidi(false);
        busy = false;

        int resolucion = (proyecto != null && proyecto.getResolucionMidi() != 0)
                ? proyecto.getResolucionMidi() : 480;
        long a = quantizeToBar(currentTick(), resolucion);
        long ticksToma = patron.ticksPatron(resolucion);
        if (compases == -1) {
            long ultima = findLastNoteTick();
            compases = ultima > a
                    ? (int) Math.max(1, (ultima - a + ticksToma - 1) / ticksToma)
                    : 4;
        }
        compases = Math.max(1, compases);
        long b = a + compases * ticksToma;

        String ritmoId = (idRitmo != null) ? idRitmo : RitmosProyecto.idNuevo();
        insertEvent(RitmosProyecto.marca(a, ritmoId, compases));

        // la nota-off se acota a 1/8 de negra tras el golpe (mínimo 1 tick) y antes del fin de la toma
        long margenOff = Math.max(1, resolucion / 8);
        for (PatronRitmo.Golpe golpe : patron.golpes(compases, resolucion)) {
            if (!esNotaValida(golpe.nota)) continue;
            insertEvent(new NoteOn(a + golpe.tick, defaultChannel, golpe.nota, golpe.velocidad));
            insertEvent(new NoteOff(Math.min(b - 1, a + golpe.tick + margenOff), defaultChannel, golpe.nota, 0));
        }
        if (proyecto != null) {
            RitmosProyecto.guarda(this, proyecto.getNombreProyecto(),
                    ritmoId, patron);
        }

        grabando = true;
        lastNoteTick = b - 101;
        channelStartTicks = new long[]{a, b};

        paraStreamReproduccion();

        // el cierre del MIDI se hace en el hilo principal
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                grabaArchivoMidi();
                if (alFinalizar != null) alFinalizar.run();
            }
        });
    }

    public void guardaProyectoDesdeApp() {
        if (proyecto != null) proyecto.saveProject(getApplicationContext());
    }

    public boolean hayBucle() {
        return bucleDefinido && nombreProyectoBucle.equals(getNombreProyecto());
    }

    public boolean hayCountIn() {
        Proyecto p = proyecto;
        metronomeOn = false;
        if (p == null) {
            countInActivo = false;
            return false;
        }
        beatCount = p.getCountInProyecto();

        // en modo toma hay siempre al menos un compás de count-in
        if (beatCount == 0 && modoToma) {
            beatCount = 1;
        }

        if (posicionSegundos > 0 && p.getBpmProyecto() > 0) {
            countInActivo = true;
            return true;
        }
        if (beatCount != 0 && p.isMetronomoActivo()) {
            countInActivo = true;
            return true;
        }
        countInActivo = false;
        return false;
    }

    public boolean hayPistasGrabadas() {
        Proyecto p = proyecto;
        if (p == null) {
            return false;
        }
        return p.dameNumeroPistasTotales() != 0;
    }

    public boolean hayPuntoDeGrabacion() {
        return posicionSegundos > 0;
    }

    public boolean hayTramoBucle() {
        return ((dameBucleB() - dameBucleA()) > 0.05) && nombreProyectoBucle.equals(getNombreProyecto());
    }

    public void iniciaArchivoMidi() {
        iniciaArchivoMidi(true);
    }

    public void iniciaStreamFichero() {
        ClaseUtilidad.Logg("se llama a inicia stream fichero");
        if (!isProyectoCargado()) return;

        paraEnsayoBucle();
        if (fallbackChannel != 0) {
            BASS.BASS_ChannelStop(fallbackChannel);
            BASSmix.BASS_Mixer_ChannelRemove(fallbackChannel);
            BASS.BASS_StreamFree(fallbackChannel);
            fallbackChannel = 0;
        }
        int fuentes = cargaFuentesMidi(false);
        String ruta = getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid";
        fallbackChannel = creaStreamMidi(ruta, 2101504);
        applyTrackVolumes(fallbackChannel);
        sendControlReset(fallbackChannel);
        mappedDrumChannel = CargadorMidi.ultimoPorEventos() ? -1 : findFreeChannel();
        bassIniciado = false;

        cargaArchivosAudio();
        BASS.BASS_ChannelSetAttribute(fallbackChannel, BASS.BASS_ATTRIB_BUFFER, 0.0F);
        BASS.BASS_ChannelSetAttribute(fallbackChannel, BASSMIDI.BASS_ATTRIB_MIDI_VOICES, 200.0F); // voces MIDI
        BASSMIDI.BASS_MIDI_StreamSetFilter(fallbackChannel, true, filtroMidi, null);
        int fxVol = BASS.BASS_ChannelSetFX(fallbackChannel, BASS.BASS_FX_VOLUME, 0);
        BASS.BASS_FX_VOLUME_PARAM volParam = new BASS.BASS_FX_VOLUME_PARAM();
        volParam.fTarget = ganancia;
        volParam.fTime = 0f;
        BASS.BASS_FXSetParameters(fxVol, volParam);
        boolean a = fallbackChannel != 0 && fontExA != null && fuentes != 0;
        if (a) a = BASSMIDI.BASS_MIDI_StreamSetFonts(fallbackChannel, fontExA, fuentes | BASSMIDI.BASS_MIDI_FONT_EX);
        ClaseUtilidad.Logg("BBBBB inicia stream de ficheros es " + a + " y numero de fuentes es " + fuentes + " y streamcargarfichjero es " + fallbackChannel + " y sfreproduccion es " + fontExA);

        dameDuracionInicial();
        desfaseSegundos = empiezaDesdeCero ? 0.0 : computeMetronomeSpan();
        // con count-in y sin desfase, la grabación la arranca el metrónomo
        boolean cuentaPrevia = countInActivo && desfaseSegundos == 0.0;
        if (proyecto.getBpmProyecto() == 0 || !proyecto.isMetronomoActivo()) {
            countInActivo = desfaseSegundos > 0.0;
            startRecording();
            return;
        }
        msRitmo = ClaseUtilidad.dameMsTickTack(proyecto.getBpmProyecto(), 0, proyecto.getTimeSignatureB());
        ClaseUtilidad.Logg("msritmo es " + msRitmo);
        long bytesPulso = bytesPorPulso = BASS.BASS_ChannelSeconds2Bytes(streamMidi, msRitmo / 1000.0);
        BASS.BASS_ChannelSetPosition(streamMidi, 0L, 0);
        metronomeOn = true;
        posicionPulso = 0L;
        long pulsos = msRitmo > 0.0 ? Math.round((posicionSegundos - desfaseSegundos) * 1000.0 / msRitmo) : 0L;
        int pulsosCompas = proyecto.getTimeSignatureA() > 0 ? proyecto.getTimeSignatureA() : 4;
        // acento en el primer pulso del compás
        tocaNotaMetronomo(cuentaPrevia || pulsos % pulsosCompas == 0L);
        beatSyncHandle = BASS.BASS_ChannelSetSync(streamMidi, -1073741824, bytesPulso, syncFinBucle, 0);
        contadorPulsos = 0;
        if (!cuentaPrevia) {
            startRecording();
        }
    }

    public void iniciaStreamFicheroTracks() {
        Proyecto p = proyecto;
        if (p == null) return;

        if (!isBassStarted()) inicializaBass();
        if (fallbackChannel != 0) {
            BASS.BASS_ChannelStop(fallbackChannel);

            BASSmix.BASS_Mixer_ChannelRemove(fallbackChannel);

            BASS.BASS_StreamFree(fallbackChannel);
            fallbackChannel = 0;
        }
        int fuentes = cargaFuentesMidi(false);
        String ruta = getFilesDir() + "//" + p.getNombreProyecto() + ".mid";
        fallbackChannel = creaStreamMidi(ruta, 2101504);
        applyTrackVolumes(fallbackChannel);
        sendControlReset(fallbackChannel);
        mappedDrumChannel = CargadorMidi.ultimoPorEventos() ? -1 : findFreeChannel();
        bassIniciado = false;

        cargaArchivosAudio();
        BASS.BASS_ChannelSetAttribute(fallbackChannel, BASS.BASS_ATTRIB_BUFFER, 0f);
        BASSMIDI.BASS_MIDI_StreamSetFilter(fallbackChannel, true, filtroMidi, null);
        BASS.BASS_ChannelSetAttribute(fallbackChannel, BASSMIDI.BASS_ATTRIB_MIDI_VOICES, 200f); // voces MIDI
        int fxVol = BASS.BASS_ChannelSetFX(fallbackChannel, BASS.BASS_FX_VOLUME, 0);
        BASS.BASS_FX_VOLUME_PARAM volParam = new BASS.BASS_FX_VOLUME_PARAM();
        volParam.fTarget = ganancia;
        volParam.fTime = 0f;
        BASS.BASS_FXSetParameters(fxVol, volParam);
        boolean a = fallbackChannel != 0 && fontExA != null && fuentes != 0;
        if (a) a = BASSMIDI.BASS_MIDI_StreamSetFonts(fallbackChannel, fontExA, fuentes | BASSMIDI.BASS_MIDI_FONT_EX);
        ClaseUtilidad.Logg("BBBBB inicia stream de ficheros es " + a + " y numero de fuentes es " + fuentes + " y streamcargarfichjero es " + fallbackChannel + " y sfreproduccion es " + fontExA);

        dameDuracionInicial();
        ChannelPlayPropia(true);

    }

    public void iniciaStreamFicheroTracksSinPrecarga() {
        sinPrecarga = true;
        try {
            iniciaStreamFicheroTracks();
        } finally {
            sinPrecarga = false;
        }
    }

    public void inicializaAnuncios(Runnable runnable) {
        ClaseUtilidad.Logg("se llama a inicializar anuncios");
        runnable.run();
    }

    public void inicializaBass() {
        if (!bassDisponible()) return;
        long mclock = System.currentTimeMillis();
        BASS.BASS_SetConfig(27, 4);
        BASS.BASS_SetConfig(53, 4);

        if (!externalScreenRecording) {
            ClaseUtilidad.Logg("no esta habilitada grabacion BASS");
            BASS.BASS_SetConfig(62, -1);
        } else {
            ClaseUtilidad.Logg("SI esta habilitada grabacion BASS ");
            BASS.BASS_SetConfig(62, 0);

        }

        BASS.BASS_SetConfig(9, 1);
        // --- Inicializamos ---
        if (!BASS.BASS_Init(-1, 48000, 0)) {
            int error = BASS.BASS_ErrorGetCode();
            boolean reiniciado = false;
            if (error == BASS.BASS_ERROR_ALREADY) {
                // ya había una instancia: se libera y se vuelve a iniciar
                stopPlaybackAndFree();
                reiniciado = BASS.BASS_Init(-1, 48000, 0);
            }
            if (!reiniciado) {
                ClaseUtilidad.reportaNoFatal("inicializaBass: BASS_Init falla, error " + error,
                        new IllegalStateException("BASS_Init error " + error));
                return;
            }
        }

        BASS.BASS_INFO info = new BASS.BASS_INFO();
        BASS.BASS_GetInfo(info);
        frecuenciaSalida = info.freq;

        BASS.BASS_Start();
        BASS.BASS_PluginLoad("libbassflac.so", 0); // soporte para FLAC
        BASS_FX.BASS_FX_GetVersion();

        cargaFuenteMetronomo();
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        volumenMetronomo = prefs.getInt("volumen_metronomo", 100);
        actualizaVolumenMetronomo();
        // --- Creamos los mixers ---
        mixerHandle = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
        BASS.BASS_ChannelSetAttribute(mixerHandle, BASS.BASS_ATTRIB_BUFFER, 0f);
        auxStream = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
        BASS.BASS_ChannelSetAttribute(auxStream, BASS.BASS_ATTRIB_BUFFER, 0f);
        SharedPreferences pp = getSharedPreferences("Preferencias", MODE_PRIVATE);
        volumenMaster = pp.getFloat("volumen_master", 1f);
        applyMasterVolumes();
        dameDuracionInicial();

        efectosTracks = new Efectos(mixerHandle);
        efectosNoTracks = new Efectos(auxStream);
        ClaseUtilidad.Logg("tiempo en inicializar bass " + (System.currentTimeMillis() - mclock));

    }

    /**
     * Inicia BASS con la configuración mínima para el MiniPlayer (solo el plugin FLAC).
     * Devuelve true si BASS quedó usable, también si ya estaba iniciado.
     */
    public boolean inicializaBassMiniPlayer() {
        if (BASS.BASS_Init(-1, 48000, 0)) {
            BASS.BASS_Start();
            BASS.BASS_PluginLoad("libbassflac.so", 0);
            BASS_FX.BASS_FX_GetVersion();
            ClaseUtilidad.Logg("BASS inicializado en modo LIGERO para MiniPlayer");
            return true;
        }
        int error = BASS.BASS_ErrorGetCode();
        return error == BASS.BASS_ERROR_ALREADY;
    }

    public void inicializaOctava(int oct) {
        octava = oct;

    }

    public boolean isBassStarted() {
        if (!bassDisponible()) return false;
        ClaseUtilidad.Logg("bass is started es " + BASS.BASS_IsStarted());
        return BASS.BASS_IsStarted() != 0;
    }

    public boolean isProyectoCargado() {
        return proyecto != null;
    }

    public boolean legatoCuerdasActivo() {
        return cambioPendiente && (claseToques == 2 || claseToques == 3);
    }

    /**
     * Libera los soundfonts cargados y la fuente global.
     */
    public void liberaSoundfonts() {
        if (fontsA != null) {
            for (int h : fontsA) {
                if (h != 0) BASSMIDI.BASS_MIDI_FontFree(h);
            }
            fontsA = null;
            fontExA = null;
        }
        liberaFuentesExport();
        if (fontHandle != 0) {
            BASSMIDI.BASS_MIDI_FontFree(fontHandle);
            fontHandle = 0;
        }
    }

    /** Frees the export fonts (fontHandles) and clears fontExB with them. */
    private void liberaFuentesExport() {
        if (fontHandles != null) {
            for (int h : fontHandles) {
                if (h != 0) BASSMIDI.BASS_MIDI_FontFree(h);
            }
            fontHandles = null;
            fontExB = null;
        }
    }

    /**
     * Borra el punto de grabación y su desfase.
     */
    public void limpiaPuntoDeGrabacion() {
        posicionSegundos = 0.0;
        desfaseSegundos = 0.0;
        bucleActivo = false;

    }

    void fijaMarcaActiva(boolean activa) {
        marcaActiva = activa;
    }

    void muestraAviso(int idTexto) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(MyApplication.this, idTexto, Toast.LENGTH_SHORT).show();
                } catch (Exception er) {
                    ClaseUtilidad.Logg("no se pudo mostrar el aviso: " + er.getMessage());
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "band-ejecutor");
            thread.setPriority(5);
            thread.setDaemon(false);
            executorThread = thread;
            return thread;
        });
        SharedPreferences preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
        boolean midiOut = preferences.getBoolean("checkMidiOut", true);
        int canalMidi = preferences.getInt("selectorCanal", 1) - 1;
        LibMIDI.setErrorCallback((origen, error) -> ClaseUtilidad.reportaNoFatal("libmidi_" + origen, error));
        LibMIDI.init(this, midiOut, canalMidi);
        midi = LibMIDI.getInstance();
        externalScreenRecording = preferences.getBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, false);
        LibMIDI.getInstance().setAnalyticsCallback(new LibMIDI.AnalyticsCallback() {
            @Override
            public void onFirstTimeDeviceConnected(String nombre, String tipo) {
                Bundle bundle = new Bundle();
                bundle.putString("midi_device_name", nombre);
                bundle.putString("midi_connection_type", tipo);
                FirebaseAnalytics.getInstance(MyApplication.this).logEvent("midi_device_connected", bundle);
                ClaseUtilidad.Logg("\ud83d\udd25 Firebase Analytics enviado OK");
            }
        });
        LibMIDI.getInstance().addBleListener(new BleMidiManager.BleMidiListener() {
            @Override
            public void onBleMidiConnected(String dispositivo) {
                Context context = MyApplication.this;
                Toast.makeText(context, context.getString(brirora.band.live.rock.R.string.dispositivo_conectado), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onBleMidiConnectionFailed(String dispositivo) {}

            @Override
            public void onBleMidiControlChange(int control, int valor) {
                // CC64: pedal de sustain
                if (control == 64) {
                    boolean pulsado = valor >= 64;
                    MyApplication.this.cambiaPedal(pulsado, false);
                }
            }

            @Override
            public void onBleMidiDisconnected(String dispositivo) {
                Context context = MyApplication.this;
                Toast.makeText(context, context.getString(brirora.band.live.rock.R.string.midi_desconectado), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onBleMidiNoteOff(int nota) {
                MyApplication.this.paraNotaDevice(nota);
            }

            @Override
            public void onBleMidiNoteOn(int nota, int velocidad) {
                if (velocidad > 0) {
                    MyApplication.this.tocaNotaDevice(nota, velocidad);
                    return;
                }
                MyApplication.this.paraNotaDevice(nota);
            }

            @Override
            public void onBleMidiPitchBend(int canal, int valor) {
                MyApplication.this.cambiaPitch(valor & 0x7F, (valor >> 7) & 0x7F);
            }
        });
        initServices();
    }

    public void paraBucleRitmo() {
        int stream = streamRitmo;
        streamRitmo = 0;
        if (stream != 0) {
            BASS.BASS_ChannelStop(stream);
            BASS.BASS_StreamFree(stream);
        }
    }

    public void paraEnsayoBucle() {
        if (enEnsayoBucle) {
            enEnsayoBucle = false;
            pausaReproduccion();
            stopSyncs();
            if (mixerHandle != 0) {
                BASS.BASS_ChannelStop(mixerHandle);
                if (fallbackChannel != 0) {
                    BASSmix.BASS_Mixer_ChannelRemove(fallbackChannel);
                }
                if (canalesPista != null) {
                    for (int h : canalesPista) {
                        if (h != 0) {
                            BASSmix.BASS_Mixer_ChannelRemove(h);
                        }
                    }
                }
                BASS.BASS_StreamFree(mixerHandle);
                mixerHandle = 0;
                canalEnsayo = 0;
            }
        }
    }
    public interface OnMidiListener {
        void onNoteOff(int note);
        void onNoteOn(int note, int velocity);
    }

    public void setCountInListener(OnCountInListener l) { countInListener = l; }
    public void setOnMidiListener(OnMidiListener l) { midiListener = l; }
    int grabacionesHechas;
    private int metronomeSyncHandle = 0;
    private boolean datosProcesando = false;
    private int ultimoProgreso;
    private int legatoTick;
    long ultimoTick;
    boolean stopBucle;
    private final int[] casillasTocadas = new int[16];

    public boolean paraMicrofono(){
        countInActivo = false;
        if (BASS.BASS_ChannelIsActive(canalGrabacion) == 0) return false;
        BASSenc.BASS_Encode_Stop(canalGrabacion);
        BASS.BASS_ChannelStop(canalGrabacion);
        normalizeRecording();
        proyecto.agregaPistaAudio(0, 100, 1f, false, false, true);
        pistaArmada = proyecto.dameNumeroPistasTotales() -1;
        if (posicionSegundos>0)proyecto.setOffsetPista(proyecto.dameNumeroPistasTotales()-1, posicionSegundos);
        proyecto.saveProject(this);
        limpiaPuntoDeGrabacion();
        return true;
    }

    public void paraNota(int nota,int numeroNota) {
        if (nota==1) {
            nota = numeroNota + 24;
        } else if (nota==2) {
            ClaseUtilidad.Logg("indice " + numeroNota);
            if (numeroNota< Guitar.totalCasillas/6) nota = numeroNota + 40;
            else if (numeroNota>=Guitar.totalCasillas/6 && numeroNota<Guitar.totalCasillas*2/6) nota = numeroNota + 45 - (Guitar.totalCasillas/6);
            else if (numeroNota>=Guitar.totalCasillas*2/6 && numeroNota<Guitar.totalCasillas*3/6) nota = numeroNota + 50 - (Guitar.totalCasillas*2/6);
            else if (numeroNota>=Guitar.totalCasillas*3/6 && numeroNota<Guitar.totalCasillas*4/6) nota = numeroNota + 55 - (Guitar.totalCasillas*3/6);
            else if (numeroNota>=Guitar.totalCasillas*4/6 && numeroNota<Guitar.totalCasillas*5/6) nota = numeroNota + 59 - (Guitar.totalCasillas*4/6);
            else nota = numeroNota + 64 - (Guitar.totalCasillas*5/6);
        }
        else {
            if (numeroNota< Bass.totalKeys / 4) nota = numeroNota + 40;
            else if (numeroNota>=Bass.totalKeys /4 && numeroNota<Bass.totalKeys*2/4) nota = numeroNota + 45 - (Bass.totalKeys /4);
            else if (numeroNota>=Bass.totalKeys *2/4 && numeroNota<Bass.totalKeys*3/4) nota = numeroNota + 50 - (Bass.totalKeys *2/4);
            else if (numeroNota>=Bass.totalKeys *3/4 && numeroNota<Bass.totalKeys*4/4) nota = numeroNota + 55 - (Bass.totalKeys *3/4);
            else nota = 0;
        }
        // note-off en el canal 0 (velocidad 0)
        ClaseUtilidad.Logg("para nota "+nota);
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, 0, BASSMIDI.MIDI_EVENT_NOTE,
                BASS.Utils.MAKEWORD(nota,0));
        if (isBusy() && !countInActivo){
            sendNoteOff(nota, defaultChannel);
        }
    }

    public void paraNotaCuerda(int noteValue,int cuerda, int canal) {
        noteValue = dameNotaMidiCuerda(noteValue, cuerda);

        if (noteValue >=0 ){
            BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_NOTE,
                    BASS.Utils.MAKEWORD(noteValue,0));
            if (isBusy() && !countInActivo){
                sendNoteOff(noteValue, channelOrDefault(canal) );
            }
        }
    }

    public void paraNotaDevice(int noteValue) {
        int canal = canalDispositivo();

        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_NOTE,
                BASS.Utils.MAKEWORD(noteValue,0));

        if (isBusy() && !countInActivo){
            int canalN = defaultChannel;
            sendNoteOff(noteValue, canalN);
        }

        OnMidiListener listener = midiListener;
        if (listener != null) listener.onNoteOff(noteValue);
    }

    /**
     * Detiene y libera los streams de reproduccion, el mezclador y las fuentes de BASSMIDI.
     */
    public void paraStreamReproduccion() {
        long inicioTiempo = System.currentTimeMillis();

        BASS.BASS_ChannelRemoveSync(streamMidi, beatSyncHandle);

        silenciaMetronomoTracks();

        if (fallbackChannel != 0){
            BASS.BASS_ChannelStop(fallbackChannel);
            BASSmix.BASS_Mixer_ChannelRemove(fallbackChannel);
            BASS.BASS_StreamFree(fallbackChannel);
            fallbackChannel=0;
        }

        if (canalesPista!=null){
            for (int i = 0; i < canalesPista.length; i++) {
                if (canalesPista[i]!=0){
                    BASS.BASS_ChannelStop(canalesPista[i]);
                    BASSmix.BASS_Mixer_ChannelRemove(canalesPista[i]);
                    BASS.BASS_StreamFree(canalesPista[i]);
                }
            }
            canalesPista = null;
            indiceBucleA=-1;
            indiceBucleB=-1;
        }
        if (fontsA != null) {
            for (int i = 0; i < fontsA.length; i++) {
                if (fontsA[i] != 0) BASSMIDI.BASS_MIDI_FontFree(fontsA[i]);
            }
            fontsA = null;
            fontExA = null;
        }

        if (mixerHandle !=0){
            BASS.BASS_StreamFree(mixerHandle );
            mixerHandle =0;
        }

        ClaseUtilidad.Logg("Tiempo en pausar reproduccion "+ (System.currentTimeMillis()-inicioTiempo) );
    }

    public void paraStreamToques(){
        BASS.BASS_ChannelStop(streamMidi) ;
    }

    /** Apaga todas las notas de los canales 0 y 6 (evento 18: todas las notas off). */
    public void paraTodasNotas(int maxNota) {
        ClaseUtilidad.Logg("para todas las notas");
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, 0, 18, 0);
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, 6, 18, 0);
    }

    /** Apaga todas las notas de los canales 0..maxNota-1. */
    public void paraTodasNotasCuerdas(int maxNota){
        for (int i = 0; i<maxNota; i++){
            BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, i, 18, 0);
        }
    }

    /** Paso actual (0..pasos-1) del bucle de ritmo que suena, leido de la posicion en ticks
     *  del stream del ritmo. Negativo si no procede. */
    public int pasoBucleRitmo(final PatronRitmo patron) {
        if (streamRitmo == 0) return -1;
        // modo 2: posicion en ticks MIDI
        long pos = BASS.BASS_ChannelGetPosition(streamRitmo, BASSMIDI.BASS_POS_MIDI_TICK);
        if (pos < 0) return -1;
        long ticksPatron = patron.ticksPatron(480);
        if (ticksPatron <= 0) return -1;
        long posTick = pos % ticksPatron;
        return (int) Math.min(patron.numeroPasos() - 1, posTick * patron.pasosPorPulso / 480L);
    }

    public void pausaBass(){
        if (!bassDisponible()) return;
        long tiempoPausa = System.currentTimeMillis();
        countInActivo=false;
        BASS.BASS_Pause();
        ClaseUtilidad.Logg("BASS_IsStarted tras pausar = "+BASS.BASS_IsStarted());
        ClaseUtilidad.Logg("Tiempo en pausar bass es "+ (System.currentTimeMillis()-tiempoPausa));
    }

    public void pausaReproduccion(){
        stopSyncs();
        bassListo = false;
        if (esModoMidi()){
            configureMixerChannels();
            return;
        }
        bucleActivo4 = false;

        if (duracionCanales > duracionPrincipal) {
            if (indiceBucleA!=-1){
                if (canalesPista!=null && indiceBucleA>=0 && indiceBucleA < canalesPista.length) {
                    BASS.BASS_ChannelRemoveSync(canalesPista[indiceBucleA], lastSyncHandle);

                } else {
                    ClaseUtilidad.Logg("pausaReproduccion: indiceBucleA="+indiceBucleA
                            +" fuera de streamMp3["+(canalesPista==null?0:canalesPista.length)+"]");
                }
            }else {
                BASS.BASS_ChannelRemoveSync(fallbackChannel, auxSyncHandle);
            }

        } else {
            BASS.BASS_ChannelRemoveSync(fallbackChannel, auxSyncHandle);
        }
        int channelN[] =  new int[50] ;
        BASSmix.BASS_Mixer_StreamGetChannels(mixerHandle, channelN, channelN.length);
        // pausa cada canal dentro del mezclador (flag 0x20000)
        for (int i = 0; i < 50; i++) {
            int canal = channelN[i];
            if (canal != 0) BASSmix.BASS_Mixer_ChannelFlags(canal, 131072, 131072) ;
        }
    }

    public boolean pistaTieneRitmos(int posicion) {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null || posicion < 0) return false;
        File fich = new File(getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        if (!fich.exists()) return false;
        try {
            List<MidiTrack> pistas = new MidiFile(fich).getTracks();
            int t = posicion + 1;
            return (t < pistas.size()) && RitmosProyecto.tieneRitmos(pistas.get(t));
        } catch (IOException e) {
            ClaseUtilidad.reportaNoFatal("grabar encima de un ritmo: no se lee el .mid", e);
            return false;
        }
    }

    /** Guarda los limites del bucle en pulsos; solo queda activo si dura mas de 0,05 s. */
    public void ponBucle(double desde, double hasta, boolean cierraBeat) {
        double segPulso = dameSegundosPulso();
        bucleInicio = Math.max(0, desde) / segPulso;
        bucleFin = Math.max(0, hasta) / segPulso;
        bucleDefinido = cierraBeat && (hasta - desde) > 0.05;
        nombreProyectoBucle = (getNombreProyecto() == null) ? "" : getNombreProyecto();
        preparaEfectosReproduccion();
    }

    public void ponDatosProcesando(boolean decodificando) {
        datosProcesando = decodificando;
    }

    public void ponDecodificandoDatos(boolean valor){
        bucleActivo4 = valor;
    }

    public void ponInstrumentoVoz(){
        claseToques=4;
    }

    public void ponLegatoCuerdas(boolean notaAnterior, int nota){
        cambioPendiente = notaAnterior;
        cuerdasLegato = nota;
        aplicaLegatoStream();
        if (isBusy() && !countInActivo){
            sendLegatoControllers(dameTick());
        }
    }

    public void ponModoToma(boolean cierto){
        modoToma = cierto;
    }

    public void ponOctava(int octavaB){
        octava = octavaB;
    }

    public void ponPistaArmada(int armada){
        this.pistaArmada = armada;
    }

    public void ponPistaFusion(int pistaFusion){
        indiceCuenta = pistaFusion;
    }

    public void ponPosicionStreamArchivo (double muestrasS) {
        stopSyncs(); seekTo(muestrasS);
        preparaEfectosReproduccion();
    }

    public void ponProgreso(float valor) {
        progreso = Math.min(1f, valor);
    }

    public void ponPuntoDeGrabacion(double position){
        if (position <= 0) { posicionSegundos = 0; return; }
        posicionSegundos = ajustaAlPulso(position);
    }

    public void ponSiMetronomoSuena(boolean suena) {
        metronomoSuena = suena;
    }

    public void ponValoresProyecto(boolean metronomoActivo, int bpm, int firma,int firma2,int countIn){
        proyecto.setBpmProyecto(bpm);
        proyecto.setMetronomoActivo(metronomoActivo);
        proyecto.setTimeSignatureA(firma);
        proyecto.setTimeSignatureB(firma2);
        proyecto.setCountInProyecto(countIn);
    }

    public void ponVolumenMaster(float valor) {
        volumenMaster = Math.max(0f, Math.min(2f, valor)); // 0 = mudo, 2 = maximo
        getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
                .putFloat("volumen_master", volumenMaster).apply();
        applyMasterVolumes();
    }

    public void porProyectoNull(){
        proyecto = null;
    }

    public void precargaBancosReproduccion() {
        int[] fuentes = fontsA;
        if (fuentes == null) return;
        for (int f : fuentes) {
            // solo mientras las fuentes no hayan sido sustituidas o liberadas entretanto
            if (f != 0 && fontsA == fuentes && !BASSMIDI.BASS_MIDI_FontLoad(f, -1, -1) && fontsA == fuentes) {
                reportBankError("precargar", "banco de reproduccion " + f);
            }
        }
    }

    public double puntoDeEntrada(double posicion) {
        bucleActivo = hayBucle();
        return bucleActivo ? dameBucleA() : posicion;
    }

    public void quitaCountIn(){
        countInActivo = false;
    }

    public void quitaEfectosNoTracks() {
        if (efectosNoTracks == null) {
            ClaseUtilidad.Logg("quitaEfectosNoTracks: Bass todavia no ha arrancado");
            return;
        }
        efectosNoTracks.quitaTodosEfectos();
    }

    public void quitaEfectosToque() {
        if (efectosToque == null) {
            ClaseUtilidad.Logg("quitaEfectosToque: Bass todavia no ha arrancado");
            return;
        }
        efectosToque.quitaTodosEfectos();
    }

    public void quitaEfectosTracks() {
        if (efectosTracks == null) {
            ClaseUtilidad.Logg("quitaEfectosTracks: Bass todavia no ha arrancado, no hay nada que quitar");
            return;
        }
        efectosTracks.quitaTodosEfectos();
    }

    public void reanudaBASS(){
        if (!bassDisponible()) return;
        long tiempoReanuda = System.currentTimeMillis();
        BASS.BASS_Start();
        ClaseUtilidad.Logg("Tiempo en reanudar bass es "+ (System.currentTimeMillis()-tiempoReanuda) );
    }

    /**
     * Reescribe en el .mid del proyecto las apariciones del ritmo idEnUso (todas, o solo la del
     * tick dado si tick >= 0) con el patron nuevo. Si se edita una sola aparicion de un ritmo
     * usado varias veces, la editada recibe un id nuevo.
     */
    public boolean reescribeRitmo(String idEnUso, PatronRitmo patronPorUso, long tick, int pulsosNuevo) {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null || idEnUso == null) return false;
        File fich = new File(getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        MidiFile midi;
        try { midi = new MidiFile(fich); }
        catch (IOException e) { ClaseUtilidad.reportaNoFatal("editar ritmo: no se lee el .mid", e); return false; }
        int resolutionMidi = midi.getResolution();
        PatronRitmo patronAnterior = RitmosProyecto.patron(this, proyecto.getNombreProyecto(), idEnUso);
        if (patronAnterior == null) patronAnterior = patronPorUso;
        long ticksPatronAnterior = patronAnterior.ticksPatron(resolutionMidi);
        long ticksPatronNuevo = patronPorUso.ticksPatron(resolutionMidi);
        boolean editarUna = (tick >= 0);

        String nombrePropio = idEnUso;
        if (editarUna && RitmosProyecto.usos(midi.getTracks(), idEnUso) > 1) {
            nombrePropio = RitmosProyecto.idNuevo();
        }

        boolean cambiado = false;
        List<MidiTrack> pistas = midi.getTracks();
        for (int t = 1; t < pistas.size(); t++) {
            MidiTrack pista = pistas.get(t);
            // apariciones: {tick de la marca, usos}
            List<long[]> apariciones = new ArrayList<long[]>();
            for (MidiEvent ev : pista.getEvents()) {
                String[] marca = RitmosProyecto.leeMarca(ev);
                if (marca == null || !marca[0].equals(idEnUso)) continue;
                if (editarUna && ev.getTick() != tick) continue;
                int usosOriginal = 1;
                try { usosOriginal = Integer.parseInt(marca[1]); } catch (NumberFormatException ignore) {}
                apariciones.add(new long[]{ev.getTick(), usosOriginal});
            }
            for (long[] ap : apariciones) {
                long tickIni = ap[0];
                int usosY = (pulsosNuevo > 0) ? pulsosNuevo : (int) ap[1];
                long finOriginal = tickIni + ap[1] * ticksPatronAnterior;
                long finDefoult = tickIni + usosY * ticksPatronNuevo;
                // canal del primer note-on real a partir de la marca
                int canal = 0;
                for (MidiEvent ev : pista.getEvents()) {
                    if (ev.getTick() < tickIni) continue;
                    if (ev instanceof NoteOn && ((NoteOn) ev).getNoteValue() > 0) {
                        canal = ((NoteOn) ev).getChannel();
                        break;
                    }
                }
                // quita el note-off de cierre del bloque original
                List<MidiEvent> basura = new ArrayList<MidiEvent>(pista.getEvents());
                for (MidiEvent ev : basura) {
                    if ((ev.getTick() == finOriginal || ev.getTick() == finOriginal - 1)
                            && ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) {
                        pista.removeEvent(ev);
                        break;
                    }
                }
                cleanTrackNotes(pista, tickIni, Math.max(finOriginal, finDefoult));
                pista.insertEvent(RitmosProyecto.marca(tickIni, nombrePropio, usosY));
                long duracion = Math.max(1, resolutionMidi / 8);
                for (PatronRitmo.Golpe g : patronPorUso.golpes(usosY, resolutionMidi)) {
                    if (!esNotaValida(g.nota)) continue;
                    pista.insertEvent(new NoteOn(tickIni + g.tick, canal, g.nota, g.velocidad));
                    pista.insertEvent(new NoteOff(Math.min(finDefoult - 1, tickIni + g.tick + duracion),
                            canal, g.nota, 0));
                }
                pista.insertEvent(new NoteOff(finDefoult - 1, canal, 0, 0));
                cambiado = true;
            }
        }
        if (!cambiado) return false;
        try { SafeFiles.writeMidiFileSafely(midi, fich); }
        catch (IOException e) { ClaseUtilidad.reportaNoFatal("editar ritmo: no se escribe el .mid", e); return false; }
        RitmosProyecto.guarda(this, proyecto.getNombreProyecto(), nombrePropio, patronPorUso);
        RitmosProyecto.limpia(this, proyecto.getNombreProyecto(), midi.getTracks());
        return true;
    }

    public boolean seHaActivadoAlgunaVezFx() {
        if (proyecto==null) return false;

        if (!proyecto.isActivadoAlgunaVezDelay() && !proyecto.isActivadoAlgunaVezReverb() && !proyecto.isActivadoAlgunaVezEQ() &&
                !proyecto.isActivadoAlgunaVezChorus() && !proyecto.isActivadoAlgunaVezCompress() ){
            ClaseUtilidad.Logg("no se han activado efectos");
            return false;
        }else {
            ClaseUtilidad.Logg("si se han activado efectos");
            return true;
        }
    }

    public void setMuteaFXEnInstrumentos(boolean valor) {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null) { ClaseUtilidad.Logg("setMuteaFXEnInstrumentos: sin proyecto, no se guarda nada"); return; }
        proyecto.setMuteaFXEnInstrumentos(valor);
    }

    public void setNombreProyecto(String nombre){
        proyecto.setNombreProyecto(nombre);
        proyecto.saveProject(this);
    }

    public void silenciaMetronomoTracks() {
        if (mixerHandle !=0 && metronomeSyncHandle !=0){
            BASS.BASS_ChannelRemoveSync(mixerHandle, metronomeSyncHandle);
            metronomeSyncHandle =0;
        }
        if (fallbackChannel!=0 && auxSyncHandle !=0) BASS.BASS_ChannelRemoveSync(fallbackChannel, auxSyncHandle);
        if (canalesPista!=null && indiceBucleA>=0 && indiceBucleA < canalesPista.length && canalesPista[indiceBucleA]!=0 && lastSyncHandle!=0 ){
            BASS.BASS_ChannelRemoveSync(canalesPista[indiceBucleA], lastSyncHandle);
        }
    }

    public void subeOctava(int octavaC){
        if (octavaC==3 || octavaC==2 ) octava=1;
        else{
            octava++;
            if (octava>5)octava = 5;
        }
    }

    public boolean suenaBucleRitmo() { return streamRitmo != 0; }

    public void tocaNota(int instrumento, int nota) {
        tocaNota(instrumento, nota, 127);
    }

    public void tocaNotaCuerda(int noteValue,int cuerda, int canal, int velocidad) {
        noteValue = dameNotaMidiCuerda(noteValue, cuerda);

        if (noteValue >=0 ){

            BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_NOTE,
                    BASS.Utils.MAKEWORD(noteValue,velocidad));

            if (isBusy() && !countInActivo){
                noteOnWithOffset(noteValue, velocidad, channelOrDefault(canal) );
            }
        }

    }

    public void tocaNotaCuerdaReatacando(int noteValue,int cuerda, int canal,int velocidad) {

        ataqueCuerda = 1;
        tocaNotaCuerda(noteValue, cuerda, canal, velocidad);
        ataqueCuerda = 0;

    }
    private String nombreAuxiliar;
    int indiceAuxiliar;
    private int indiceInstrumento;
    private volatile int pistaFusion = -1;
    private volatile boolean tomaEnBucle = false;
    private volatile double segundoInicioToma = 0.0;
    int indicePendiente = -1;
    private volatile double segundoInicio = 0.0;
    private volatile double segundoFin = 0.0;
    private volatile long marcaTiempo = -1L;
    private double ultimaPosicion = -1.0;
    boolean soloEscucha = false;
    private float modLevel = 0.0F;
    public int tipoPercusion = 0;
    private final List elementosRegistrados = new ArrayList();
    BASS.SYNCPROC syncProc;
    private int contadorSync;
    boolean notasGrabadas;
    private volatile long[] tiemposNotas;
    private int contadorNotas;
    private volatile boolean avisoPendiente;
    private volatile boolean cancelar;
    private volatile int ultimaCuerda;

    public void tocaNotaDevice(int nota, int velocidad) {
        int esPercusion;
        if (claseToques == 0) {
            int tipoPercusion = this.tipoPercusion;
            int instrumentForMode = MidiMappingHelper.getInstance(this).getInstrumentForMode(nota, tipoPercusion);
            if (instrumentForMode != -1) {
                int notaMapeada = notaDePercusion(instrumentForMode);
                if (notaMapeada != -1) {
                    nota = notaMapeada;
                }
            }
            esPercusion = 1;
        } else {
            esPercusion = 0;
        }
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canalDispositivo(), BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota, velocidad));
        if (estaGrabandoMidi() && !soloEscucha) {
            agregaNotaYVelocidadFicheroMidi(nota, velocidad);
        }
        OnMidiListener listener = midiListener;
        if (listener != null) {
            listener.onNoteOn(nota, velocidad);
            // la percusion no tiene nota sostenida: se apaga enseguida
            if (esPercusion != 0) {
                midiListener.onNoteOff(nota);
            }
        }
    }

    public void tocaNotaMetronomo(boolean acento) {
        if (metronomoSuena) {
            BASS.BASS_ChannelPlay(acento ? canalTack : auxSyncCount, false);
        }
    }

    public void tocaNotaRitmo(int nota, int velocidad) {
        int stream = streamMidi;
        if (stream != 0) {
            BASSMIDI.BASS_MIDI_StreamEvent(stream, 0, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota, velocidad));
        }
    }

    public boolean tomaEsDeBucle() {
        return tomaEnBucle && hayBucle();
    }

    public boolean tomaHaLlegadoAB() {
        return tomaEnBucle && hayBucle() && !soloEscucha && estaGrabandoAlgo() && dameSegundoDeToma() >= dameBucleB();
    }

    public int usosRitmo(String nombreRitmo) {
        List pistas = damePistasMidi();
        if (pistas == null) {
            return 0;
        }
        return RitmosProyecto.usos(pistas, nombreRitmo);
    }

    public void vigilaBucleEnEnsayo() {
        // The rehearsal loop is stopped only when rehearsing with the loop armed for a take.
        if (enEnsayoBucle && bucleActivo) {
            paraEnsayoBucle();
        }
    }

    public void comprimeAudio(String nombre, int formato, String rutaDestino) {
        ejecutaTask(new Runnable() {
            @Override
            public void run() {
                if (!MyApplication.this.isBassStarted()) {
                    MyApplication.this.inicializaBass();
                }
                ByteBuffer buffer = ByteBuffer.allocateDirect(20000);
                File carpetaExport = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathExportExterno);
                if (!carpetaExport.exists()) {
                    carpetaExport.mkdirs();
                }
                boolean hayMidi = new File(MyApplication.this.getFilesDir() + "/" + nombre + ".mid").exists();
                String rutaMidiCompresion;
                int streamFichero;
                long duracion;
                if (hayMidi) {
                    ArregloMidi midi = new ArregloMidi(MyApplication.this.getApplicationContext(), nombre,
                            MyApplication.this.proyecto, false);
                    rutaMidiCompresion = MyApplication.this.getFilesDir() + "/" + midi.arreglaMidiCompresion(true);
                    MyApplication.this.cargaFuentesMidi(true);
                    streamFichero = MyApplication.this.creaStreamMidi(rutaMidiCompresion, 2101504);
                    MyApplication.this.sendControlReset(streamFichero);
                    MyApplication.this.applyTrackVolumes(streamFichero);
                    if (MyApplication.this.fontExB != null && MyApplication.this.fontExB.length > 0) {
                        BASSMIDI.BASS_MIDI_StreamSetFonts(streamFichero, MyApplication.this.fontExB,
                                MyApplication.this.fontExB.length | BASSMIDI.BASS_MIDI_FONT_EX);
                    } else {
                        ClaseUtilidad.Logg("compresion: sin soundfonts cargadas, se exporta con el banco por defecto");
                    }
                    int fxVolumen = BASS.BASS_ChannelSetFX(streamFichero, BASS.BASS_FX_VOLUME, 0);
                    BASS.BASS_ChannelSetAttribute(streamFichero, BASSMIDI.BASS_ATTRIB_MIDI_VOICES, 300.0F);
                    BASS.BASS_FX_VOLUME_PARAM param = new BASS.BASS_FX_VOLUME_PARAM();
                    param.fTarget = MyApplication.this.ganancia;
                    param.fTime = 0.0F;
                    BASS.BASS_FXSetParameters(fxVolumen, param);
                    duracion = BASS.BASS_ChannelGetLength(streamFichero, 0);
                } else {
                    duracion = 0L;
                    rutaMidiCompresion = "";
                    streamFichero = 0;
                }
                int mezclador = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 2162944);
                MyApplication.this.registraCanalMezcla(mezclador);
                MyApplication.this.preparaCanalMezcla(mezclador);
                if (hayMidi) {
                    BASSmix.BASS_Mixer_StreamAddChannel(mezclador, streamFichero, 8388608);
                }
                File[] files = Ficheros.dameArchivosAudioProyecto(MyApplication.this.getNombreProyecto(),
                        MyApplication.this.getApplicationContext());
                int[] streamsAudio = new int[0];
                if (files != null) {
                    streamsAudio = new int[files.length];
                    for (int i = 0; i < files.length; i++) {
                        streamsAudio[i] = BASS.BASS_StreamCreateFile(files[i].getPath(), 0L, 0L, 2097408);
                        long longitud = BASS.BASS_ChannelGetLength(streamsAudio[i], 0);
                        double offsetPista = MyApplication.this.proyecto.getOffsetPista(MyApplication.this.proyecto.dameNumeroPistasMidi()
                                + i);
                        if (offsetPista > 0.0) {
                            longitud += BASS.BASS_ChannelSeconds2Bytes(streamsAudio[i], offsetPista);
                        }
                        if (longitud > duracion) {
                            duracion = longitud;
                        }
                        double offsetPista1 = MyApplication.this.proyecto.getOffsetPista(MyApplication.this.proyecto.dameNumeroPistasMidi()
                                + i);
                        if (offsetPista1 > 0.0) {
                            BASSmix.BASS_Mixer_StreamAddChannelEx(mezclador, streamsAudio[i], 8388608,
                                    BASS.BASS_ChannelSeconds2Bytes(mezclador, offsetPista1), 0L);
                        } else {
                            BASSmix.BASS_Mixer_StreamAddChannel(mezclador, streamsAudio[i], 8388608);
                        }
                        float trackVolume = MyApplication.this.proyecto.getTrackVolume(MyApplication.this.proyecto.dameNumeroPistasMidi()
                                + i);
                        int pista = MyApplication.this.proyecto.dameNumeroPistasMidi() + i;
                        if (MyApplication.this.proyecto.isTrackMute(pista)
                                || MyApplication.this.proyecto.hayAlgunSolo() && !MyApplication.this.proyecto.isTrackSolo(pista)) {
                            trackVolume = 0.0F;
                        }
                        int fx = BASS.BASS_ChannelSetFX(streamsAudio[i], BASS.BASS_FX_VOLUME, 0);
                        BASS.BASS_FX_VOLUME_PARAM param = new BASS.BASS_FX_VOLUME_PARAM();
                        param.fTarget = trackVolume;
                        param.fTime = 0.0F;
                        BASS.BASS_FXSetParameters(fx, param);
                        MyApplication.this.applyMixFx(streamsAudio[i], pista, new int[2]);
                    }
                }
                File carpetaMusica = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                if (!carpetaMusica.exists()) {
                    carpetaMusica.mkdirs();
                }
                Efectos efectos = new Efectos(mezclador);
                if (MyApplication.this.proyecto != null) {
                    efectos.ponTodosEfectos(MyApplication.this.proyecto);
                }
                String rutaSalida;
                int codificador;
                if (formato == 0) {
                    rutaSalida = carpetaMusica.getAbsolutePath() + "/" + nombre + ".mp3";
                    codificador = BASSenc_MP3.BASS_Encode_MP3_StartFile(mezclador, null, 0, rutaSalida);
                } else if (formato == 1) {
                    rutaSalida = carpetaMusica.getAbsolutePath() + "/" + nombre + ".ogg";
                    codificador = BASSenc_OGG.BASS_Encode_OGG_StartFile(mezclador, null, 0, rutaSalida);
                } else if (formato == 3) {
                    rutaSalida = rutaDestino;
                    if (rutaSalida == null) {
                        rutaSalida = carpetaMusica.getAbsolutePath() + "/" + nombre + ".wav";
                    }
                    codificador = BASSenc.BASS_Encode_Start(mezclador, rutaSalida, 68, null, null);
                } else if (formato == 4) {
                    rutaSalida = carpetaMusica.getAbsolutePath() + "/" + nombre + ".flac";
                    codificador = BASSenc_FLAC.BASS_Encode_FLAC_StartFile(mezclador, null, 0, rutaSalida);
                } else {
                    codificador = 0;
                    rutaSalida = "";
                }
                int leidos;
                do {
                    // cancelacion: se libera todo y se borra lo ya escrito
                    if (MyApplication.this.hayCancelacion()) {
                        MyApplication.this.setCancelarCompresion(false);
                        BASSenc.BASS_Encode_Stop(mezclador);
                        BASS.BASS_ChannelStop(mezclador);
                        BASS.BASS_StreamFree(mezclador);
                        efectos.quitaTodosEfectos();
                        if (hayMidi) {
                            BASS.BASS_ChannelStop(streamFichero);
                            BASS.BASS_StreamFree(streamFichero);
                            MyApplication.this.liberaFuentesExport();
                        }
                        if (files != null) {
                            for (int i = 0; i < streamsAudio.length; i++) {
                                BASS.BASS_ChannelStop(streamsAudio[i]);
                                BASS.BASS_StreamFree(streamsAudio[i]);
                            }
                        }
                        MyApplication.this.ponProgreso(0.0F);
                        try {
                            File salida = new File(rutaSalida);
                            if (salida.exists()) {
                                salida.delete();
                            }
                            if (rutaMidiCompresion.compareTo("") != 0) {
                                File midiTemporal = new File(rutaMidiCompresion);
                                if (midiTemporal.exists()) {
                                    midiTemporal.delete();
                                }
                            }
                            return;
                        } catch (Exception e) {}
                        break;
                    }
                    leidos = BASS.BASS_ChannelGetData(mezclador, buffer, 20000);
                    float progreso = BASS.BASS_ChannelGetPosition(mezclador, BASS.BASS_POS_BYTE) * 1.0F / duracion;
                    MyApplication.this.ponProgreso(progreso);
                } while (leidos >= 0);
                BASSenc.BASS_Encode_Stop(mezclador);
                BASS.BASS_ChannelStop(mezclador);
                BASS.BASS_StreamFree(mezclador);
                efectos.quitaTodosEfectos();
                if (hayMidi) {
                    BASS.BASS_ChannelStop(streamFichero);
                    BASS.BASS_StreamFree(streamFichero);
                    MyApplication.this.liberaFuentesExport();
                }
                if (files != null) {
                    for (int i = 0; i < streamsAudio.length; i++) {
                        BASS.BASS_ChannelStop(streamsAudio[i]);
                        BASS.BASS_StreamFree(streamsAudio[i]);
                    }
                }
                if (codificador != 0) {
                    BASS.BASS_StreamFree(codificador);
                }
                if (rutaMidiCompresion.compareTo("") != 0) {
                    File midiTemporal = new File(rutaMidiCompresion);
                    if (midiTemporal.exists()) {
                        midiTemporal.delete();
                    }
                }
                MyApplication.this.ponProgreso(1.0F);
            }
        });
    }

    public void iniciaArchivoMidi(boolean iniciarStream) {
        if (iniciarStream) {
            iniciaStreamFichero();
        }
        baseTrack = new MidiTrack();
        synchronized (lock) {
            insertTrack = new MidiTrack();
        }
        int[] canales = this.canalesSinAsignar;
        int sinCanal = -1;
        Arrays.fill(canales, -1);
        Arrays.fill(channelPositions, 0L);
        this.ultimaCuerda = -1;
        lastNoteTick = dameTickActual();
        TimeSignature signature = new TimeSignature();
        signature.setTimeSignature(proyecto.getTimeSignatureA(), proyecto.getTimeSignatureB(), 24, 8);
        Tempo tempo = new Tempo();
        if (proyecto.getBpmProyecto() != 0) {
            tempo.setBpm(proyecto.getBpmProyecto());
        } else {
            tempo.setBpm(120.0F);
        }
        baseTrack.insertEvent(signature);
        baseTrack.insertEvent(tempo);
        int tipo = claseToques;
        int banco = 3;
        if (tipo == 1) {
            if (indiceInstrumento < 10) {
                banco = 1;
            }
        } else if (tipo == 2) {
            banco = 2;
        } else if (tipo != 3) {
            banco = 0;
        }
        int presetDe = CatalogoInstrumentos.presetDe(tipo, indiceInstrumento);
        indicePreset = presetDe < 0 ? indiceInstrumento + banco * 10 : presetDe;
        String rutaMidi = getFilesDir() + "/" + proyecto.getNombreProyecto() + ".mid";
        pistaFusion = indiceCuenta;
        if (this.pistaFusion >= 0) {
            int presetDestino = presetDePista(this.pistaFusion);
            if (presetDestino >= 0 && presetDestino != indicePreset) {
                ClaseUtilidad.Logg("fusion cancelada: la pista destino usa el preset " + presetDestino
                        + " y se va a grabar con el " + indicePreset);
                this.pistaFusion = indiceCuenta = -1;
                muestraAviso(brirora.band.live.rock.R.string.merge_needs_same_sound);
            }
        }
        int canalDestino;
        if (this.pistaFusion >= 0) {
            canalDestino = canalDePista(this.pistaFusion);
        } else {
            canalDestino = -1;
        }
        TreeSet<Integer> canalesDestino = null;
        canalesCuerda = null;
        canalFusion = -1;
        canalAdicional = -1;
        int cuerdas;
        if (CanalesPorCuerda.activo(this)) {
            cuerdas = CanalesPorCuerda.cuerdas(claseToques);
        } else {
            cuerdas = 0;
        }
        if (cuerdas > 0) {
            List pistas = damePistasMidi();
            int usados = 0;
            if (pistas != null) {
                for (int pista = 1; pista < pistas.size(); pista++) {
                    usados += Math.max(1, CanalesPorCuerda.canalesDe((MidiTrack) pistas.get(pista)).size());
                }
            }
            if (usados + cuerdas + 1 > 128) {
                ClaseUtilidad.Logg("toma por cuerda: no cabe (" + usados + " canales en el proyecto), se graba en un canal");
                muestraAviso(brirora.band.live.rock.R.string.no_caben_canales_cuerda);
                cuerdas = 0;
            }
        }
        if (cuerdas > 0 && this.pistaFusion >= 0) {
            List pistas = damePistasMidi();
            if (pistas != null && this.pistaFusion + 1 < pistas.size()) {
                Set ocupados = CanalesPorCuerda.canalesDe((MidiTrack) pistas.get(this.pistaFusion + 1));
                int libres = 0;
                // el canal 9 es el de percusion
                for (int canal = 0; canal < 16; canal++) {
                    if (canal != 9 && !ocupados.contains(canal)) {
                        libres++;
                    }
                }
                if (libres < cuerdas + 1) {
                    ClaseUtilidad.Logg("toma por cuerda: la pista destino ya usa " + ocupados.size()
                            + " canales, se graba en uno");
                    cuerdas = 0;
                }
            }
        }
        if (cuerdas > 0) {
            List pistas = damePistasMidi();
            if (this.pistaFusion >= 0 && pistas != null && this.pistaFusion + 1 < pistas.size()) {
                MidiTrack track = (MidiTrack) pistas.get(this.pistaFusion + 1);
                canalFusion = CanalesPorCuerda.canalPrincipalDe(track);
                canalesDestino = CanalesPorCuerda.canalesDe(track);
            }
            int[] reparto = CanalesPorCuerda.reparte(pistas, cuerdas + 1, canalesDestino);
            canalesCuerda = Arrays.copyOf(reparto, cuerdas);
            int canalExtra = reparto[cuerdas];
            int[] asignados = canalesCuerda;
            int repetido = 0;
            for (int canal : asignados) {
                repetido |= canal == canalExtra ? 1 : 0;
            }
            canalAdicional = repetido == 0 ? canalExtra : sinCanal;
            for (int canal : reparto) {
                insertEvent(new ProgramChange(0L, canal, indicePreset));
            }
            sendLegatoControllers(0L);
            defaultChannel = canalesCuerda[0];
            ClaseUtilidad.Logg(new StringBuilder().append("toma con canal por cuerda: ").append(Arrays.toString(canalesCuerda))
                    .append(canalFusion >= 0 ? ", fusion en el canal " + canalFusion : "").toString());
        }
        if (canalesCuerda == null) {
            if (canalDestino >= 0) {
                defaultChannel = canalDestino;
            } else {
                defaultChannel = new LocalizadorCanalesMidi(this, rutaMidi, indicePreset).dimeCanalActual();
                insertEvent(new ProgramChange(0L, defaultChannel, indicePreset));
            }
        }
        if (!soloEscucha && segundoInicioToma == 0.0) {
            marcaInicioToma();
        }
        notasGrabadas = false;
        busy = true;
    }

    public void tocaNota(int instrumento, int nota, int velocidad) {
        ClaseUtilidad.Logg("instrumento es " + instrumento);
        int base;
        switch (instrumento) {
            case 0:
                nota = ConstantesYBancos.equivalentesMidiDrum[nota];
                break;
            case 1:
                nota += 24;
                break;
            case 2:
                {
                    // guitarra: seis cuerdas, cada una con su nota al aire
                    int total = Guitar.totalCasillas;
                    // Each string takes an equal share of the indices and adds its open note: 40,
                    // 45, 50, 55, 59, 64. If totalCasillas were 120, index 25 would fall on the
                    // second string and play 45 + 25 - 20 = 50.
                    if (nota < total / 6) {
                        nota += 40;
                        break;
                    }
                    if (nota >= total / 6 && nota < total * 2 / 6) {
                        nota += 45;
                        base = total / 6;
                        nota -= base;
                        break;
                    }
                    if (nota >= total * 2 / 6 && nota < total * 3 / 6) {
                        nota += 50;
                        base = total * 2 / 6;
                        nota -= base;
                        break;
                    }
                    if (nota >= total * 3 / 6 && nota < total * 4 / 6) {
                        nota += 55;
                        base = total * 3 / 6;
                        nota -= base;
                        break;
                    }
                    if (nota >= total * 4 / 6 && nota < total * 5 / 6) {
                        nota += 59;
                        base = total * 4 / 6;
                        nota -= base;
                        break;
                    }
                    nota += 64;
                    base = total * 5 / 6;
                    nota -= base;
                    break;
                }
            case 3:
                {
                    // bajo: cuatro cuerdas
                    int total = Bass.totalKeys;
                    if (nota < total / 4) {
                        nota += 40;
                        break;
                    }
                    if (nota >= total / 4 && nota < total * 2 / 4) {
                        nota += 45;
                        base = total / 4;
                        nota -= base;
                        break;
                    }
                    if (nota >= total * 2 / 4 && nota < total * 3 / 4) {
                        nota += 50;
                        base = total * 2 / 4;
                        nota -= base;
                        break;
                    }
                    if (nota >= total * 3 / 4 && nota < total * 4 / 4) {
                        nota += 55;
                        base = total * 3 / 4;
                        nota -= base;
                        break;
                    }
                }
            default:
                nota = 0;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                break;
        }
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, 0, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota, velocidad));
        if (estaGrabandoMidi() && !soloEscucha) {
            // While recording, velocity 0 is taken as the release of that note. The note is
            // closed and no new note is written.
            if (velocidad == 0) {
                sendNoteOff(nota, defaultChannel);
                return;
            }
            if (esNotaValida(nota)) {
                agregaNotaYVelocidadFicheroMidi(nota, velocidad);
            }
        }
    }
}
