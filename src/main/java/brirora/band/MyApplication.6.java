package brirora.band;
import android.app.Application;
import brirora.clases.ClaseUtilidad;
import brirora.clases.Efectos;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide holder of the BASS state: the playback mixer and its streams, the live MIDI
 * stream that played notes go to, the recording channel, loop and metronome syncs, and the open
 * Proyecto.
 */
public class MyApplication extends Application {

    private static Boolean bassDisponibleCache;

    // ── callbacks ────────────────────────────────────────────────────────────────
    private volatile OnCountInListener countInListener;
    private OnMidiListener midiListener;

    public interface OnCountInListener { void onCountInFinished(); }
    public interface OnMidiListener {
        void onNoteOff(int note);
        void onNoteOn(int note, int velocity);
    }

    public void setCountInListener(OnCountInListener l) { countInListener = l; }
    public void setOnMidiListener(OnMidiListener l) { midiListener = l; }

    // ── estado ───────────────────────────────────────────────────────────────────
    double metronomeMs;
    int beatSyncHandle;        // sync del stream MIDI
    int auxSyncHandle;         // sync del stream de respaldo
    int lastSyncHandle;        // sync de la pista MP3 mas larga
    int[] canalesPista;        // un stream por pista MP3
    int[] fontsA;              // fuentes de BASSMIDI en reproduccion
    int mixerHandle;           // mezclador de la reproduccion
    volatile Proyecto proyecto;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExA;
    int canalTack;
    int volumenMetronomo;
    int grabacionesHechas;
    private int claseToques;
    Efectos efectosTracks;
    Efectos efectosNoTracks;
    Efectos efectosToque;
    private int streamMidi = 0;
    private int fallbackChannel = 0;
    private int canalGrabacion = 0;
    private int octava = 3;
    private volatile double posicionSegundos = 0.0;
    private volatile int pistaArmada = -1;
    private volatile int indiceCuenta = -1;
    private volatile boolean bucleActivo = false;
    private volatile boolean modoToma = false;
    double duracionStreamMp3 = 0.0;
    double duracionPrincipal = 0.0;
    int indiceStreamMp3Maximo = -1;
    int indiceBucleB = -1;
    private int metronomeSyncHandle = 0;
    private volatile double bucleInicio = 0.0;
    private volatile double bucleFin = 0.0;
    private volatile boolean autoSeekEnabled = false;
    private volatile String nombreProyectoBucle = "";
    private int contadorLegato = 0;
    private volatile boolean bassListo = false;
    private long lastRecordTick = 0L;
    boolean countInActivo = false;
    boolean metronomoSuena = true;
    boolean bucleActivo4 = false;
    private boolean datosProcesando = false;
    float progreso = 0.0F;
    BASS.SYNCPROC syncFinBucle;
    // volumen maestro 0-2 (1 = sin cambio)
    private float volumenMaster;
    private int ultimoProgreso;
    private int legatoTick;
    long ultimoTick;
    boolean stopBucle;
    private volatile long[] channelStartTicks;
    private int streamRitmo;           // stream del ritmo que suena en bucle
    private int ataqueCuerda;
    private volatile boolean bucleActivo3;
    private boolean cambioPendiente;
    private int canalAsignado;
    private final int[] casillasTocadas;

    /**
     * Returns false and records nothing if the recording channel is not active, but count-in is
     * still cleared. The encoder is stopped before the channel.
     */
    public boolean paraMicrofono(){
        countInActivo = false;
        if (BASS.BASS_ChannelIsActive(canalGrabacion) == 0) return false;
        BASSenc.BASS_Encode_Stop(canalGrabacion);
        BASS.BASS_ChannelStop(canalGrabacion);
        normalizeRecording();
        proyecto.agregaPistaAudio(0, 100, 1f, false, false, true);
        // The new audio track is appended, so the armed track becomes the last index. The offset
        // is set only for a positive recording point.
        pistaArmada = proyecto.dameNumeroPistasTotales() -1;
        if (posicionSegundos>0)proyecto.setOffsetPista(proyecto.dameNumeroPistasTotales()-1, posicionSegundos);
        proyecto.saveProject(this);
        limpiaPuntoDeGrabacion();
        return true;
    }

    /**
     * nota picks the layout: 1 adds 24 to the index. 2 splits the guitar index into six equal
     * bands of Guitar.totalCasillas/6, each starting from its own base note (40, 45, 50, 55, 59,
     * 64). For example, with 120 cells an index of 25 falls in the second band and gives 25 + 45 -
     * 20 = 50.
     */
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
            // Any other nota uses four bass bands of Bass.totalKeys/4 with bases 40, 45, 50, 55.
            // An index at or past totalKeys gives note 0. Integer division means uneven totals
            // make the bands unequal.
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
        // The note is mirrored into the recording only while isBusy() is true and no count-in is
        // running.
        if (isBusy() && !countInActivo){
            releaseDefaultNote(nota);
        }
    }

    public void paraNotaCuerda(int noteValue,int cuerda, int canal) {
        noteValue = dameNotaMidiCuerda(noteValue, cuerda);

        // A negative result from dameNotaMidiCuerda means there is no note, and nothing is sent.
        if (noteValue >=0 ){
            BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_NOTE,
                    BASS.Utils.MAKEWORD(noteValue,0));
            if (isBusy() && !countInActivo){
                sendNoteOff(noteValue, channelOrDefault(canal) );
            }
        }
    }

    public void paraNotaDevice(int noteValue) {
        int canal = effectSlotCount();

        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, BASSMIDI.MIDI_EVENT_NOTE,
                BASS.Utils.MAKEWORD(noteValue,0));

        if (isBusy() && !countInActivo){
            int canalN = getActiveChannel();
            sendNoteOff(noteValue, canalN);
        }

        // The listener is read once so the null check and the call use the same object.
        OnMidiListener listener = midiListener;
        if (listener != null) listener.onNoteOff(noteValue);
    }

    /**
     * Detiene y libera los streams de reproduccion, el mezclador y las fuentes de BASSMIDI.
     */
    public void paraStreamReproduccion() {
        // Each source is stopped and taken out of the mixer before its handle is freed. Fonts are
        // freed after the streams, and the mixer last.
        long inicioTiempo = System.currentTimeMillis();

        // streamMidi is never freed here, so its beat sync has to be removed explicitly.
        BASS.BASS_ChannelRemoveSync(streamMidi, beatSyncHandle);

        removeRecordSyncs();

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
            // The indices are reset together with the array, because later calls only guard
            // against -1 and out-of-range values.
            indiceStreamMp3Maximo=-1;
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
        long pos = BASS.BASS_ChannelGetPosition(streamRitmo, 2);
        if (pos < 0) return -1;
        // The 480 here and in the step formula must match, or steps drift.
        long ticksPatron = patron.ticksPatron(480);
        // Guards the modulo below against a zero-length pattern.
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

    /**
     * In MIDI mode only the mixer channels are reconfigured. Otherwise the end sync is removed
     * from whichever stream holds it: the longest MP3 track if it outlasts the main duration and
     * its index is set, or else the fallback channel.
     */
    public void pausaReproduccion(){
        stopSyncs();
        bassListo = false;
        if (esModoMidi()){
            configureMixerChannels();
            return;
        }
        bucleActivo4 = false;

        if (duracionStreamMp3 > duracionPrincipal) {
            if (indiceStreamMp3Maximo!=-1){
                // A stale index is logged instead of throwing.
                if (canalesPista!=null && indiceStreamMp3Maximo>=0 && indiceStreamMp3Maximo < canalesPista.length) {
                    BASS.BASS_ChannelRemoveSync(canalesPista[indiceStreamMp3Maximo], lastSyncHandle);

                } else {
                    ClaseUtilidad.Logg("pausaReproduccion: indiceStreamMp3Maximo="+indiceStreamMp3Maximo
                            +" fuera de streamMp3["+(canalesPista==null?0:canalesPista.length)+"]");
                }
            }else {
                BASS.BASS_ChannelRemoveSync(fallbackChannel, auxSyncHandle);
            }

        } else {
            BASS.BASS_ChannelRemoveSync(fallbackChannel, auxSyncHandle);
        }
        // Only the first 50 mixer sources are paused. Unfilled slots stay 0 and are skipped.
        int channelN[] =  new int[50] ;
        BASSmix.BASS_Mixer_StreamGetChannels(mixerHandle, channelN, channelN.length);
        // pausa cada canal dentro del mezclador (flag 0x20000)
        for (int i = 0; i < 50; i++) {
            int canal = channelN[i];
            if (canal != 0) BASSmix.BASS_Mixer_ChannelFlags(canal, 131072, 131072) ;
        }
    }

    public boolean pistaTieneRitmos(int posicion) {
        // proyecto is read once so the null check and later use see the same project.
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
        // Bounds are stored in beats. If dameSegundosPulso() returns 0.5, desde 2.0 s becomes 4.0.
        // Negative times are clamped to 0.
        double segPulso = dameSegundosPulso();
        bucleInicio = Math.max(0, desde) / segPulso;
        bucleFin = Math.max(0, hasta) / segPulso;
        autoSeekEnabled = cierraBeat && (hasta - desde) > 0.05;
        // Records which project the loop belongs to. A null name is stored as "".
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
        canalAsignado = nota;
        aplicaAjustesToques();
        // Legato controllers go into the recording only while busy and outside count-in, at the
        // current tick.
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
        // Capped at 1 but not floored.
        progreso = Math.min(1f, valor);
    }

    public void ponPuntoDeGrabacion(double position){
        // Zero or negative positions reset to 0 without snapping to the beat.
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
        // Persisted under "volumen_master". apply() writes asynchronously.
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
        // Also stores whether a loop exists. When one does, the loop start is returned instead of
        // the given position.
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
        // A fresh id is used only when a single occurrence of a shared id is edited. Otherwise
        // every occurrence keeps idEnUso.
        if (editarUna && RitmosProyecto.usos(midi.getTracks(), idEnUso) > 1) {
            nombrePropio = RitmosProyecto.idNuevo();
        }

        boolean cambiado = false;
        List<MidiTrack> pistas = midi.getTracks();
        // Track 0 is never rewritten. Project track n is .mid track n+1, as in pistaTieneRitmos.
        for (int t = 1; t < pistas.size(); t++) {
            MidiTrack pista = pistas.get(t);
            // apariciones: {tick de la marca, usos}
            List<long[]> apariciones = new ArrayList<long[]>();
            for (MidiEvent ev : pista.getEvents()) {
                String[] marca = RitmosProyecto.leeMarca(ev);
                if (marca == null || !marca[0].equals(idEnUso)) continue;
                if (editarUna && ev.getTick() != tick) continue;
                int usosOriginal = 1;
                // A missing or non-numeric repeat count counts as 1.
                try { usosOriginal = Integer.parseInt(marca[1]); } catch (NumberFormatException ignore) {}
                apariciones.add(new long[]{ev.getTick(), usosOriginal});
            }
            for (long[] ap : apariciones) {
                long tickIni = ap[0];
                // A positive pulsosNuevo replaces the stored repeat count.
                int usosY = (pulsosNuevo > 0) ? pulsosNuevo : (int) ap[1];
                // Example: with resolution 480, a 1920-tick old pattern used twice from tick 960
                // gives finOriginal = 960 + 3840 = 4800.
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
                // Clears up to the later of the old and new ends, so a shorter new pattern leaves
                // no stale notes behind.
                cleanTrackNotes(pista, tickIni, Math.max(finOriginal, finDefoult));
                pista.insertEvent(RitmosProyecto.marca(tickIni, nombrePropio, usosY));
                // At resolution 480 each hit lasts 60 ticks. It is never shorter than 1 tick.
                long duracion = Math.max(1, resolutionMidi / 8);
                for (PatronRitmo.Golpe g : patronPorUso.golpes(usosY, resolutionMidi)) {
                    if (!isValidHandle(g.nota)) continue;
                    pista.insertEvent(new NoteOn(tickIni + g.tick, canal, g.nota, g.velocidad));
                    // Clamped so no hit's note-off falls past the block's end.
                    pista.insertEvent(new NoteOff(Math.min(finDefoult - 1, tickIni + g.tick + duracion),
                            canal, g.nota, 0));
                }
                pista.insertEvent(new NoteOff(finDefoult - 1, canal, 0, 0));
                cambiado = true;
            }
        }
        // Nothing is written when no occurrence matched.
        if (!cambiado) return false;
        try { SafeFileWriter.writeMidi(midi, fich); }
        catch (IOException e) { ClaseUtilidad.reportaNoFatal("editar ritmo: no se escribe el .mid", e); return false; }
        // The pattern is stored only after the .mid write succeeds. limpia then sees the rewritten
        // tracks.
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
        // Only metronomeSyncHandle is zeroed after removal. The other handles keep their values.
        if (mixerHandle !=0 && metronomeSyncHandle !=0){
            BASS.BASS_ChannelRemoveSync(mixerHandle, metronomeSyncHandle);
            metronomeSyncHandle =0;
        }
        if (fallbackChannel!=0 && auxSyncHandle !=0) BASS.BASS_ChannelRemoveSync(fallbackChannel, auxSyncHandle);
        if (canalesPista!=null && indiceStreamMp3Maximo>=0 && indiceStreamMp3Maximo < canalesPista.length && canalesPista[indiceStreamMp3Maximo]!=0 && lastSyncHandle!=0 ){
            BASS.BASS_ChannelRemoveSync(canalesPista[indiceStreamMp3Maximo], lastSyncHandle);
        }
    }

    public void subeOctava(int octavaC){
        // Octave 2 or 3 wraps to 1. Any other value steps up, capped at 5.
        if (octavaC==3 || octavaC==2 ) octava=1;
        else{
            octava++;
            if (octava>5)octava = 5;
        }
    }

    public boolean suenaBucleRitmo() { return streamRitmo != 0; }

    public void tocaNota(int noteValue, int velocidad) {
        tocaNota(noteValue,velocidad,127);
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

        // ataqueCuerda is 1 only for the duration of this note and returns to 0 afterwards.
        ataqueCuerda = 1;
        tocaNotaCuerda(noteValue, cuerda, canal, velocidad);
        ataqueCuerda = 0;

    }

}
