package brirora.band;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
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
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application  {
    private int defaultChannel = 0;
    private int fallbackChannel = 0;

    private String currentFileName;
    private volatile int canalAsignado;

    private final HashMap cacheArchivos = new HashMap<>();
    private final Object lock = new Object();
    private boolean busy = false;
    private final long[] channelPositions;

    double duracionSecundaria = 0;

    int countInBeats = 0;
    private boolean cambioPendiente;
    private volatile boolean bucleActivo3;
    private volatile Thread playbackThread;
    long bytesPorTick;
    private final List exportedFiles;
    private volatile int[] canalesCuerda = null;
    BASS.SYNCPROC syncFinBucle;
    private MidiTrack insertTrack;
    private volatile double posicionSegundos = 0;
    private volatile boolean autoSeekEnabled = false;
    double metronomeMs;
    private int ataqueCuerda;
    private volatile OnCountInListener countInListener;
    private int contadorLegato = 0;
    double duracionPrincipal = 0;

    BASS.RECORDPROC recordCallback = new BASS.RECORDPROC() {
        @Override
        public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
            return true;
        }
    };
    boolean bucleActivo4 = false;

    private volatile long[] channelStartTicks;
    int[] canalesPista;
    private int streamMidi = 0;
    int lastSyncHandle;
    boolean countInStarted = false;
    private volatile String nombreProyectoBucle = "";
    private volatile long basePosition = -1;
    private int cuerdasLegato;
    private volatile double baseSeconds = 0;
    BASS.SYNCPROC channelLogCallback;
    private volatile boolean bassIniciado;
    private volatile long currentPositionBytes = -1;
    private Handler mainHandler = new Handler();
    int mixerHandle;
    private float volumenMaster;
    private int contadorBucle = 0;
    private volatile double bucleInicio = 0;
    int beatSyncHandle;
    BASSMIDI.MIDIFILTERPROC filtroMidi;
    int countInBeatsDone;
    int indiceBucleA = -1;
    volatile Proyecto proyecto;
    float progreso = 0f;
    boolean countInActivo = false;
    long countInStartTick;
    boolean grabando;
    int auxSyncHandle;

    private volatile double bucleFin = 0;

    private long findLastNoteTick(){
        List tracks = loadMidiTracks();
        if(tracks == null) return 0;
        long end = 0;
        // Track 0 is skipped. The result is 0 with no file or no notes.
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

    long lastTickBytes = 0;

    private long dameMsGrabados(){
        return (System.currentTimeMillis() - lastTickBytes);
    }

    private double dameOffsetCanal(int id){
        Proyecto proyecto = this.proyecto;
        // Offsets sit after the MIDI tracks, so channel id reads entry id plus the number of MIDI
        // tracks. Returns 0 without a project.
        if(proyecto == null) return 0;

        int numPistasMidi = proyecto.dameNumeroPistasMidi();

        double offset = proyecto.getOffsetPista(id + numPistasMidi);

        return offset;
    }

    private int contadorFigura;

    private void noteOn(int midiNote) {
        if (!esNotaValida(midiNote)) return;
        if (!grabando) {
            grabando = true;
        }

        insertEvent(new NoteOn(dameTick(), defaultChannel, midiNote, 127));

        lastNoteTick = dameTick();
    }

    private void setupLoopSync() {
        Integer syncUser = 0;
        if (!hayBucle() || !bucleActivo4 || this.proyecto == null) return;

        // In MIDI mode the loop only seeks to point A and sets no sync.
        if (esModoMidi()) {
            ponPosicionStreamArchivo(dameBucleA());
            return;
        }

        int channel = resolveChannel();
        // 0 means no usable channel, so no loop sync is set.
        if (channel == 0) return;

        long bytePos = secondsToSnappedBytes(channel, dameBucleA());
        long byteEnd = secondsToSnappedBytes(channel, dameBucleB());
        double secA = BASS.BASS_ChannelBytes2Seconds(channel, bytePos);

        ponPosicionStreamArchivo(secA);

        boolean isFallback = (channel != fallbackChannel);
        // A channel other than fallbackChannel keeps its sync in lastSyncHandle, the fallback
        // channel in auxSyncHandle. The old sync of that slot is removed first, so at most one
        // stays pending per slot.
        BASS.BASS_ChannelRemoveSync(channel, isFallback ? lastSyncHandle : auxSyncHandle);

        if(bytesPorTick > 0) {
            // Clic de metronomo si el inicio del bucle cae justo en un pulso
            if (bytePos % bytesPorTick == 0
                    && Math.abs(currentPositionBytes - byteEnd) > bytesPorTick / 2) {
                // Bar length is bytes per tick times the numerator, at least one: 1000 bytes per
                // tick in 3/4 gives 3000.
                long bytesPorComp = bytesPorTick * Math.max(1, proyecto.getTimeSignatureA());
                // Acento en el primer tiempo del compas
                boolean accent = (bytePos % bytesPorComp) == 0;

                tocaNotaMetronomo(accent);
            }
            // Next tick boundary strictly after the loop start, so a start on a boundary still
            // waits a whole tick. With 1000 bytes per tick, 2500 gives 3000 and 3000 gives 4000.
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

    private void noteOnWithOffset(int midiNote, int velocity, int channel) {
        if (!esNotaValida(midiNote)) return;
        if (!grabando) {
            grabando = true;
        }

        // ataqueCuerda shifts only this one note; it is reset to 0 right after.
        NoteOn event = new NoteOn(dameTick() + ataqueCuerda, channel, midiNote, velocity);
        ataqueCuerda = 0;
        insertEvent(event);

        lastNoteTick = dameTick();
    }

    private boolean esModoMidi() {
        if(proyecto == null) return false;
        if(canalesPista == null) return false;
        for(int i = 0; i < canalesPista.length; i++){
            // True as soon as any track channel has a positive offset.
            if(dameOffsetCanal(i) > 0) return true;
        }
        return false;
    }

    private final int[] canalesSinAsignar;

    private void pitchBend(int LSB, int MSB, int channelId){
        // Two 7-bit halves form the 14-bit bend: LSB 0, MSB 64 gives 8192.
        int pitch = (MSB << 7) | LSB;
        // Channels outside 0 to 15 fall back to defaultChannel.
        int canal = channelId < 0 || channelId >= 16 ? defaultChannel : channelId;
        // A value equal to the last one recorded on this channel is skipped. channelPositions
        // keeps the tick of the last recorded bend.
        if (pitch == canalesSinAsignar[canal]) return;
        canalesSinAsignar[canal] = pitch;

        long tick = dameTick();
        channelPositions[canal] = tick;

        insertEvent(new PitchBend(tick, canal, LSB, MSB));
    }

    private int resolveChannel() {
        // The track channel at indiceBucleA is used only while duracionSecundaria exceeds
        // duracionPrincipal and both index and channel are valid. A channel of 0 counts as none.
        if (duracionSecundaria > duracionPrincipal) {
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

    private static BASSMIDI.BASS_MIDI_EVENT createMidiEvent
            (int evt, int param, long tick) {
        BASSMIDI.BASS_MIDI_EVENT midiEvent = new BASSMIDI.BASS_MIDI_EVENT();
        midiEvent.event = evt;
        midiEvent.param = param;
        midiEvent.chan = 0;
        // The int cast truncates ticks above Integer.MAX_VALUE. chan is always 0.
        midiEvent.tick = (int) tick;
        return midiEvent;
    }

    /**
     * Rejoins a take with the section it ends in. Section markers are NoteOffs with note value 0.
     * Markers inside the take are removed from track, and the take's end marker is dropped from
     * events when notes lie on both sides of it.
     */
    private static void fuseSections(MidiTrack track,
                                     List events,
                                     long loopStart) {
        long earliestTake  = loopStart;
        boolean hasNotes = false;
        MidiEvent endMarker = null;

        for (MidiEvent ev : (List<MidiEvent>) events) {
            if (ev instanceof NoteOn && ((NoteOn) ev).getNoteValue() > 0) {
                hasNotes = true;
                earliestTake = Math.min(earliestTake, ev.getTick());
            } else if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) {
                endMarker = ev;
            }
        }
        if (!hasNotes) return;
        if (endMarker == null) return;
        // The end marker is the last note-0 NoteOff in events. earliestTake never exceeds
        // loopStart.
        long lastBarMarker = endMarker.getTick();

        // --- 1) Borrar los marcadores (note 0) que caen DENTRO de la toma ---
        List snapshot = new ArrayList(track.getEvents());
        List<Long> barMarks = new ArrayList<>();
        for (Object o : snapshot) {
            MidiEvent ev = (MidiEvent) o;
            if (ev instanceof NoteOff && ((NoteOff) ev).getNoteValue() == 0) {
                long t = ev.getTick();
                // The take's own end marker at lastBarMarker is kept; only markers from the first
                // note up to just before it go. Iterating the snapshot lets track change during
                // the loop.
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
        // -1 and Long.MAX_VALUE mean no real marker on that side, so the seam runs to the start or
        // end of the track.
        long cosuraDer = Long.MAX_VALUE;
        for (long bt : barMarks) {
            if (bt < lastBarMarker) cosuraIzq = Math.max(cosuraIzq, bt);
            else cosuraDer = Math.min(cosuraDer, bt);
        }
        boolean izq = false;
        boolean der = false;
        for (Object o : snapshot) {
            MidiEvent ev = (MidiEvent) o;
            if (!(ev instanceof NoteOn) || ((NoteOn) ev).getNoteValue() == 0) continue;
            long t = ev.getTick();
            if (t > cosuraIzq && t < lastBarMarker) izq = true;
            else if (t >= lastBarMarker && t < cosuraDer) der = true;
        }
        // Example: real markers at 0 and 7680, take end at 3840, notes at 2000 and 5000 give notes
        // on both sides. The end marker is then removed from events, not from track.
        if (izq && der) {
            events.remove(endMarker);
            ClaseUtilidad.Logg("fusion: la toma acaba dentro de una seccion con notas "
                    + "a ambos lados, sin marcador propio");
        }
    }

    private int[] channelState(int ch) {
        synchronized(cacheArchivos) {
            // Created lazily under the map's lock, so every caller for a channel gets the same
            // two-int array.
            int[] state = (int[]) cacheArchivos.get(ch);
            if (state == null) {
                state = new int[2];
                cacheArchivos.put(ch, state);
            }
            return state;
        }
    }

    private void initServices() {
        getSharedPreferences("Preferencias", 0);

        // Purchases are set up before ads because the ad config's premium check calls
        // GestorCompras.get().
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

        Social.setReportaError((mensaje, error) ->
                ClaseUtilidad.reportaNoFatal(mensaje, error));

        SelectorInstrumento.setProveedorRewarded(new ProveedorRewarded() {
            @Override
            public boolean hayDisponible() {
                return GestorAnuncios.get().rewarded().hayDisponible();
            }

            @Override
            public boolean muestra(Activity activity,
                                   Runnable alCompletar,
                                   Runnable alFallar) {
                // The reward result is ignored; completion alone runs alCompletar.
                return GestorAnuncios.get().rewarded().muestra(activity,
                        resultado -> alCompletar.run(),
                        alFallar);
            }

            @Override
            public boolean ofreceSinVideo(Activity activity, Runnable alAceptar) {
                EstadoCarga estado = GestorAnuncios.get().rewarded().estadoCarga();
                // Returns false while an ad is loaded or loading, so the invite offer appears only
                // with no ad or no connection.
                if (estado != EstadoCarga.SIN_ANUNCIO && estado != EstadoCarga.SIN_CONEXION) {
                    return false; // hay o viene el video: el flujo normal basta
                }
                return OfertaInvitar.muestra(activity, alAceptar,
                        null,
                        () -> GestorAnuncios.get().setEligiendoArchivos(true));
            }

            @Override
            public void precarga() {
                GestorAnuncios.get().rewarded().precargaSiNecesario();
            }

            @Override
            public boolean requiereRevisarConsentimiento(Context context) {
                return GestorAnuncios.get().consentimiento().sinFillPorConsentimiento(context);
            }
        });

    }

    private long quantizeToBar(long tick, int resolution) {
        int ticksPerWhole = this.proyecto != null ? proyecto.getTimeSignatureA() >0 ? proyecto.getTimeSignatureA() : 4 : 4;
        int denominator = this.proyecto != null ? proyecto.getTimeSignatureB() >0 ? proyecto.getTimeSignatureB() : 4 : 4;
        // Bar length in ticks is resolution × 4 × numerator / denominator, and ticksPerWhole holds
        // the numerator. 480 in 3/4 gives 1440, so tick 2000 rounds to 1440. A missing or
        // non-positive signature counts as 4/4.
        long ticksPerBar = resolution * 4L * ticksPerWhole / denominator;
        return ticksPerBar > 0 ? Math.round((double) tick / ticksPerBar) * ticksPerBar : tick;
    }
    private void insertEvent(MidiEvent event) {
        // Events are dropped silently while insertTrack is null.
        synchronized (lock) {
            if (insertTrack != null) {
                insertTrack.insertEvent(event);
            }
        }
    }

    private void setBaseSeconds(double seconds) {
        this.baseSeconds = seconds;
        int mixer = this.mixerHandle;
        // Seconds and mixer position are taken together so currentPositionSeconds can add elapsed
        // mixer time. -1 marks no mixer.
        this.basePosition = mixer != 0
                ? BASS.BASS_ChannelGetPosition(mixer, 268435456)
                : -1L;
    }

    private long currentTick() {
        return secondsToTicks(this.posicionSegundos);
    }

    private double currentPositionSeconds() {
        // The position moves only while bucleActivo4 is set and a base exists; otherwise it stays
        // at baseSeconds.
        if (this.mixerHandle != 0 && this.basePosition >= 0 && bucleActivo4) {
            long currentPos = BASS.BASS_ChannelGetPosition(this.mixerHandle, 268435456);
            // A mixer position behind the base returns baseSeconds instead of a negative offset.
            if (currentPos < this.basePosition) {
                return this.baseSeconds;
            } else {
                return this.baseSeconds + BASS.BASS_ChannelBytes2Seconds(this.mixerHandle, currentPos - this.basePosition);
            }
        } else {
            return this.baseSeconds;
        }
    }

    long lastNoteTick;

    private boolean isBusy() { return busy; }

    private void sendLegatoControllers(long tick) {
        int[] canales = canalesCuerda;
        if (canales == null) return;
        boolean on = legatoCuerdasActivo();
        for (int ch : canales) {
            insertEvent(new Controller(tick, ch, 0x44, on ? 127 : 0));  // Legato ON/OFF
            // When legato is off only the legato controller is reset; portamento and release time
            // keep their last values.
            if (on) {
                insertEvent(new Controller(tick, ch, 0x05, 40));  // Portamento time
                insertEvent(new Controller(tick, ch, 0x48, 90));  // Release time
            }
        }
    }

    private void aplicaLegatoStream(){
        if (this.streamMidi == 0) return;

        boolean legatoOn = legatoCuerdasActivo();
        // Only channels 0 to 5 are touched. With legato on, those below cuerdasLegato get the
        // legato values and the rest are reset. The 40 and 90 are the values sendLegatoControllers
        // writes to the file.
        for (int c = 0; c < 6; c++) {
            boolean isStringCh = legatoOn && c < this.cuerdasLegato;

            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 22, isStringCh ? 2 : 0);
            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 20, isStringCh ? 40: 0);
            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 19, 0);
            BASSMIDI.BASS_MIDI_StreamEvent(this.streamMidi, c, 27, isStringCh ? 90 : 64);
        }
    }

    /**
     * Returns -1 with no project, no file, a read error, or no free channel.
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
            // Channel 9 is never handed out; General MIDI uses it for percussion.
            if (ch == 9) continue;
            if (!used[ch]) return ch;
        }
        return -1;
    }

    private int mapDrumNote(int drumIndex) {
        if (drumIndex >= 0 && drumIndex < ConstantesYBancos.equivalentesMidiDrum.length) {
            return ConstantesYBancos.equivalentesMidiDrum[drumIndex];
        }
        // Reached only when the table is shorter than the ID; these fixed notes cover IDs 14 to
        // 21.
        if (drumIndex == 14) return 52;  // Chinese Cymbal
        if (drumIndex == 15) return 53;  // Ride Bell
        if (drumIndex == 16) return 51;  // Ride Cymbal
        if (drumIndex == 17) return 62;  // Mute Hi Conga
        if (drumIndex == 18) return 63;  // Open Hi Conga
        if (drumIndex == 19) return 64;  // Low Conga
        if (drumIndex == 20) return 65;  // Hi Timbale
        if (drumIndex == 21) return 66;  // Low Timbale
        Log.d("AAA", "ERROR CRÍTICO: dameNotaAudioDesdeId ha recibido un ID desconocido: " + drumIndex);
        // -1 is not a valid note, so callers must check for it.
        return -1;
    }

    /**
     * Parses the file again on every call. Returns null with no project, no file or a failed read.
     */
    private List loadMidiTracks() {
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

    private int readTrackProgram(int canalIndice) {
        Proyecto proyecto = this.proyecto;
        if (proyecto == null || canalIndice < 0) return -1;
        File f = new File(this.getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid");
        if (!f.exists()) return -1;
        try {
            MidiFile midi = new MidiFile(f);
            List<MidiTrack> tracks = midi.getTracks();
            // Track 0 is skipped, so channel index n reads track n + 1. Only the first
            // ProgramChange counts.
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

    private ArrayList listProgramNumbers() {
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
        // Collects distinct program numbers in first-seen order, skipping track 0.
        for (int ti = 1; ti < tracks.size(); ti++) {
            MidiTrack track = tracks.get(ti);
            for (MidiEvent ev : track.getEvents()) {
                if (ev instanceof ProgramChange) {
                    ProgramChange pc = (ProgramChange) ev;
                    if (!numerosInstrumentos.contains(pc.getProgramNumber())) {
                        numerosInstrumentos.add(pc.getProgramNumber());
                    }
                }
            }
        }
        return numerosInstrumentos;
    }

    private void sendControlReset(int svHandle) {
        if (svHandle == 0) return;
        BASSMIDI.BASS_MIDI_StreamEvent(svHandle, 9, 6, 0);
    }

    private void stopSyncs(){
        // The sync is removed only when both handles are set. contadorBucle is cleared either way,
        // so a stale handle is not reused.
        if (this.contadorBucle != 0 && this.contadorLegato != 0) {
            BASS.BASS_ChannelRemoveSync(this.contadorLegato, this.contadorBucle);
        }

        this.contadorBucle = 0;
    }

    private void stopPlaybackAndFree() {
        paraBucleRitmo();

        // Soundfonts are released after output stops and before BASS_Free shuts the library down.
        BASS.BASS_Stop();
        liberaSoundfonts();
        BASS.BASS_Free();
    }

    private void notifyCountInFinished() {
        if (countInListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, since the listener can be cleared between
                    // post and run.
                    if (countInListener != null) {
                        countInListener.onCountInFinished();
                    }
                }
            });
        } else {
            ClaseUtilidad.Logg("AVISO: CountIn acabó pero nadie estaba escuchando.");
        }
    }


    private boolean exportTrackMp3(int modelo, String baseName, int pista, int idProyecto, int cantidadPistas) {
        int decodedStream = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 2162944);
        double offsetSec = proyecto.getOffsetPista(pista);
        // A positive track offset delays this track inside the export mix by that many seconds.
        if (offsetSec > 0) {
            long offsetBytes = BASS.BASS_ChannelSeconds2Bytes(decodedStream, offsetSec);
            BASSmix.BASS_Mixer_StreamAddChannelEx(decodedStream, modelo,
                    8388608, offsetBytes, 0L);
        } else {
            BASSmix.BASS_Mixer_StreamAddChannel(decodedStream, modelo, 8388608);
        }

        String nombreInstrumento = ConstantesYBancos.dameNombrePresetPorNumero(idProyecto);
        // Strips a .sf2 or .sf3 suffix in any case, then every non-alphanumeric. "Grand Piano.sf2"
        // becomes "GrandPiano", giving baseName_03_GrandPiano.mp3 for pista 2.
        nombreInstrumento = nombreInstrumento.replaceAll("(?i)\\.sf[23]$", "");
        nombreInstrumento = nombreInstrumento.replaceAll("[^a-zA-Z0-9]", "");
        String outPath = baseName + "_" + String.format("%02d", pista + 1) + "_" + nombreInstrumento + ".mp3";
        outPath = Environment.getExternalStorageDirectory() + ConstantesYBancos.pathExportExterno + outPath;
        int encHandle = BASSenc_MP3.BASS_Encode_MP3_StartFile(decodedStream, null, 0, outPath);
        int encoder;
        long len = BASS.BASS_ChannelGetLength(decodedStream, 0);

        ByteBuffer buf = ByteBuffer.allocateDirect(20000);
        boolean cancelado = false;
        while (true) {
            // Cancellation is checked before each read, so a cancel stops within one 20000-byte
            // block.
            if (estaPendiente()) {
                cancelado = true;
                break;
            }
            encoder = BASS.BASS_ChannelGetData(decodedStream, buf, buf.capacity());
            if (len > 0) {
                // Progress spans all tracks: track 1 half done out of 4 gives (1 + 0.5) / 4 =
                // 0.375. Skipped when the length is unknown.
                ponProgreso((pista + BASS.BASS_ChannelGetPosition(decodedStream, 0) * 1f / len) / cantidadPistas);
            }
            // Keeps reading until ChannelGetData returns a negative value, at end of data or on
            // error.
            if (encoder >= 0) continue;
            break;
        }
        BASSenc.BASS_Encode_Stop(decodedStream);
        BASS.BASS_ChannelStop(decodedStream);
        BASS.BASS_StreamFree(decodedStream);
        BASS.BASS_StreamFree(encHandle);
        // true means cancelled, and the partial file is deleted. false means finished, and only
        // then is the path added to exportedFiles.
        if(cancelado){
            File f = new File(outPath);
            if (f.exists()) f.delete();
            return true;
        }else {
            exportedFiles.add(outPath);
        }
        return false;
    }
}
