package brirora.band;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Efectos;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lib.batalsoft.libmidi.BleMidiManager;
import lib.batalsoft.libmidi.LibMIDI;

public class MyApplication extends Application {
    private OnMidiListener midiListener;
    private String currentFileName;  // ruta del último mp3 de micrófono creado
    private volatile Thread executorThread;
    double msRitmo;
    long bytesPorPulso;
    int beatSyncHandle;
    int[] canalesPista;
    int[] fontsA;
    int[] fontHandles;
    int mixerHandle;
    int auxStream;
    volatile Proyecto proyecto;
    Executor executor;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExA;
    int volumenMetronomo;
    private volatile OnCountInListener countInListener;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExB;
    private int claseToques;
    Efectos efectosTracks;
    Efectos efectosNoTracks;
    private int streamMidi = 0;
    private int fallbackChannel = 0;
    private int canalGrabacion = 0;
    private int fontHandle = 0;
    private int octava = 3;
    private boolean busy = false;
    private volatile double posicionSegundos = 0.0;
    private volatile int indiceCuenta = -1;
    private volatile boolean bucleActivo = false;
    private volatile boolean ensayoBucleActivo = false;
    private volatile boolean empiezaDesdeCero = false;
    private volatile boolean modoToma = false;
    private volatile double desfaseSegundos = 0.0;
    private int beatCount = 0;
    private int defaultChannel = 0;
    private volatile int mappedDrumChannel = -1;
    double tiempoReferencia = 0.0;
    private volatile boolean bucleDefinido = false;
    private volatile String nombreProyectoBucle = "";
    private volatile boolean autoSeekEnabled = false;
    private double puntoInicioBucle = -1.0;
    private final BASS.SYNCPROC loopEndSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            contadorBucle = 0;
            setupLoopSync();
        }
    };
    float ganancia = 2.0F;
    boolean countInActivo = false;
    boolean bassListo = false;
    boolean grabacionHabilitada = false;
    private final HashMap mapaDatos = new HashMap<>();
    BASS.RECORDPROC recordCallback = new BASS.RECORDPROC() {
        @Override
        public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
            return true; // continuar grabando
        }
    };
    int frecuenciaSalida = 0;
    boolean marcaActiva = false;
    private final List exportedFiles;
    BASS.SYNCPROC syncFinBucle;
    int contadorPulsos;
    long posicionPulso;
    private volatile boolean bassIniciado;
    BASSMIDI.MIDIFILTERPROC filtroMidi;
    private float volumenMaster;
    private int canalEnsayo;
    private int auxLength;
    long lastNoteTick;
    boolean grabando;
    private volatile long[] channelStartTicks;
    private int streamRitmo;
    private volatile boolean metronomeOn;
    private volatile boolean sinPrecarga;
    private boolean cambioPendiente;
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
        File[] archivos = ClaseUtilidad.dameArchivosOrdenados(dir.getAbsolutePath());
        if (archivos == null) return "";
        int siguiente = ClaseUtilidad.siguienteNumeroAudio(archivos);
        ClaseUtilidad.Logg("iniciado record es " + BASS.BASS_RecordInit(0) + " y error " + BASS.BASS_ErrorGetCode());

        BASS.BASS_INFO info = new BASS.BASS_INFO();
        BASS.BASS_GetInfo(info);
        int sampleRate = info.freq;
        canalGrabacion = BASS.BASS_RecordStart(sampleRate, 2, BASS.Utils.MAKELONG(0, 10), recordCallback, 0);
        BASS.BASS_ChannelSetAttribute(canalGrabacion, 13, 0.0F);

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

        // With no project, or a project reporting 0, the resolution falls back to 480 ticks per
        // quarter.
        int resolucion = (proyecto != null && proyecto.getResolucionMidi() != 0)
                ? proyecto.getResolucionMidi() : 480;
        // The take starts at the current tick rounded to a bar, and the marker and every hit are
        // placed as offsets from a.
        long a = quantizeToBar(currentTick(), resolucion);
        long ticksToma = patron.ticksPatron(resolucion);
        // Ceiling division over whole pattern lengths. With ticksToma 1920, a = 3840 and the last
        // note at 7000, (7000 - 3840 + 1919) / 1920 = 2 bars, so b = 7680. If no note lies after
        // a, the take is 4 lengths.
        if (compases == -1) {
            long ultima = findLastNoteTick();
            compases = ultima > a
                    ? (int) Math.max(1, (ultima - a + ticksToma - 1) / ticksToma)
                    : 4;
        }
        // Any caller value below 1, including 0, becomes one length, so the take always covers at
        // least one full pattern.
        compases = Math.max(1, compases);
        long b = a + compases * ticksToma;

        // The same id goes to both the marker and the saved pattern, which is what links the two.
        // A null id gets a fresh one.
        String ritmoId = (idRitmo != null) ? idRitmo : RitmosProyecto.idNuevo();
        insertEvent(RitmosProyecto.marca(a, ritmoId, compases));

        // la nota-off se acota a 1/8 de negra tras el golpe (mínimo 1 tick) y antes del fin de la toma
        long margenOff = Math.max(1, resolucion / 8);
        for (PatronRitmo.Golpe golpe : patron.golpes(compases, resolucion)) {
            // A hit whose note fails isValidHandle is skipped entirely, with neither its note-on
            // nor its note-off inserted.
            if (!isValidHandle(golpe.nota)) continue;
            insertEvent(new NoteOn(a + golpe.tick, defaultChannel, golpe.nota, golpe.velocidad));
            // Clamping to b - 1 keeps every note-off inside the take, even for a hit that falls
            // right at its end.
            insertEvent(new NoteOff(Math.min(b - 1, a + golpe.tick + margenOff), defaultChannel, golpe.nota, 0));
        }
        if (proyecto != null) {
            RitmosProyecto.guarda(this, proyecto.getNombreProyecto(),
                    ritmoId, patron);
        }

        // Before playback is stopped and the file is written, these fields mark the recording as
        // spanning exactly a to b.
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
        if (proyecto != null) proyecto.e(getApplicationContext());
    }

    public boolean hayBucle() {
        // A loop is only valid for the project it was defined in, so switching project hides it
        // without clearing it.
        return bucleDefinido && nombreProyectoBucle.equals(getNombreProyecto());
    }

    /**
     * Every call clears metronomeOn and recomputes beatCount and countInActivo from the current
     * project, so this is not a pure query.
     */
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

        // A recording point with a tempo turns count-in on even when the project count-in is 0 and
        // the metronome is off.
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
        // A span of 0.05 or less counts as no loop section.
        return ((dameBucleB() - dameBucleA()) > 0.05) && nombreProyectoBucle.equals(getNombreProyecto());
    }

    public void iniciaArchivoMidi() {
        iniciaArchivoMidi(true);
    }

    /**
     * Rebuilds the playback MIDI stream from the project's .mid file in the files directory.
     * Recording then either starts directly or is left to the metronome count-in.
     */
    public void iniciaStreamFichero() {
        ClaseUtilidad.Logg("se llama a inicia stream fichero");
        if (!isProyectoCargado()) return;

        // Loop rehearsal is stopped first, because it removes channels from the mixer and frees
        // it.
        paraEnsayoBucle();
        // The previous stream is stopped, detached from the mixer and freed before being replaced,
        // so it is neither leaked nor mixed twice.
        if (fallbackChannel != 0) {
            BASS.BASS_ChannelStop(fallbackChannel);
            BASSmix.BASS_Mixer_ChannelRemove(fallbackChannel);
            BASS.BASS_StreamFree(fallbackChannel);
            fallbackChannel = 0;
        }
        int fuentes = cargaFuentesMidi(false);
        String ruta = getFilesDir() + "//" + proyecto.getNombreProyecto() + ".mid";
        fallbackChannel = loadMidiFile(ruta, 2101504);
        applyTrackVolumes(fallbackChannel);
        sendControlReset(fallbackChannel);
        // A value of -1 means drum notes are not remapped to another channel.
        mappedDrumChannel = CargadorMidi.ultimoPorEventos() ? -1 : findFreeChannel();
        bassIniciado = false;

        cargaArchivosAudio();
        BASS.BASS_ChannelSetAttribute(fallbackChannel, 13, 0.0F);
        BASS.BASS_ChannelSetAttribute(fallbackChannel, 73731, 200.0F); // voces MIDI
        BASSMIDI.BASS_MIDI_StreamSetFilter(fallbackChannel, true, filtroMidi, null);
        int fxVol = BASS.BASS_ChannelSetFX(fallbackChannel, 9, 0);
        BASS.BASS_FX_VOLUME_PARAM volParam = new BASS.BASS_FX_VOLUME_PARAM();
        volParam.fTarget = ganancia;
        volParam.fTime = 0f;
        BASS.BASS_FXSetParameters(fxVol, volParam);
        // Fonts are applied only when the stream, the font array and the font count are all
        // present; otherwise a stays false and is only logged.
        boolean a = fallbackChannel != 0 && fontExA != null && fuentes != 0;
        if (a) a = BASSMIDI.BASS_MIDI_StreamSetFonts(fallbackChannel, fontExA, fuentes | 0x1000000);
        ClaseUtilidad.Logg("BBBBB inicia stream de ficheros es " + a + " y numero de fuentes es " + fuentes + " y streamcargarfichjero es " + fallbackChannel + " y sfreproduccion es " + fontExA);

        dameDuracionInicial();
        // empiezaDesdeCero forces a zero offset. Otherwise the offset is the span the metronome
        // takes before recording.
        desfaseSegundos = empiezaDesdeCero ? 0.0 : computeMetronomeSpan();
        // con count-in y sin desfase, la grabación la arranca el metrónomo
        boolean cuentaPrevia = countInActivo && desfaseSegundos == 0.0;
        // Without a tempo or an active metronome, recording starts at once, and countInActivo then
        // only reflects whether there is an offset to cover.
        if (proyecto.getBpmProyecto() == 0 || !proyecto.isMetronomoActivo()) {
            countInActivo = desfaseSegundos > 0.0;
            startRecording();
            return;
        }
        msRitmo = ClaseUtilidad.dameMsTickTack(proyecto.getBpmProyecto(), 0, proyecto.getTimeSignatureB());
        ClaseUtilidad.Logg("msritmo es " + msRitmo);
        // This is one beat expressed in bytes of streamMidi, and it is used below as the position
        // of the beat sync.
        long bytesPulso = bytesPorPulso = BASS.BASS_ChannelSeconds2Bytes(streamMidi, msRitmo / 1000.0);
        BASS.BASS_ChannelSetPosition(streamMidi, 0L, 0);
        metronomeOn = true;
        posicionPulso = 0L;
        // This is the beat index of the recording point after removing the offset. For example,
        // 4.0 s with a 0.5 s offset at 500 ms per beat gives round(3500 / 500) = 7, and in 4/4, 7
        // % 4 = 3, so there is no accent.
        long pulsos = msRitmo > 0.0 ? Math.round((posicionSegundos - desfaseSegundos) * 1000.0 / msRitmo) : 0L;
        // A time-signature numerator of 0 or less falls back to 4 beats per bar.
        int pulsosCompas = proyecto.getTimeSignatureA() > 0 ? proyecto.getTimeSignatureA() : 4;
        // acento en el primer pulso del compás
        tocaNotaMetronomo(cuentaPrevia || pulsos % pulsosCompas == 0L);
        // The sync sits one beat into streamMidi, whose position was just reset to 0, and fires
        // syncFinBucle. contadorPulsos counts beats from zero.
        beatSyncHandle = BASS.BASS_ChannelSetSync(streamMidi, -1073741824, bytesPulso, syncFinBucle, 0);
        contadorPulsos = 0;
        if (!cuentaPrevia) {
            startRecording();
        }
    }

    /**
     * Performs the same stream rebuild as iniciaStreamFichero, but without stopping rehearsal,
     * count-in or the metronome. It initialises BASS if needed and ends by starting playback.
     */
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
        fallbackChannel = loadMidiFile(ruta, 2101504);
        applyTrackVolumes(fallbackChannel);
        sendControlReset(fallbackChannel);
        mappedDrumChannel = CargadorMidi.ultimoPorEventos() ? -1 : findFreeChannel();
        bassIniciado = false;

        cargaArchivosAudio();
        BASS.BASS_ChannelSetAttribute(fallbackChannel, 13, 0f);
        BASSMIDI.BASS_MIDI_StreamSetFilter(fallbackChannel, true, filtroMidi, null);
        BASS.BASS_ChannelSetAttribute(fallbackChannel, 73731, 200f); // voces MIDI
        int fxVol = BASS.BASS_ChannelSetFX(fallbackChannel, 9, 0);
        BASS.BASS_FX_VOLUME_PARAM volParam = new BASS.BASS_FX_VOLUME_PARAM();
        volParam.fTarget = ganancia;
        volParam.fTime = 0f;
        BASS.BASS_FXSetParameters(fxVol, volParam);
        boolean a = fallbackChannel != 0 && fontExA != null && fuentes != 0;
        if (a) a = BASSMIDI.BASS_MIDI_StreamSetFonts(fallbackChannel, fontExA, fuentes | 0x1000000);
        ClaseUtilidad.Logg("BBBBB inicia stream de ficheros es " + a + " y numero de fuentes es " + fuentes + " y streamcargarfichjero es " + fallbackChannel + " y sfreproduccion es " + fontExA);

        dameDuracionInicial();
        ChannelPlayPropia(true);

    }

    /**
     * The finally block resets sinPrecarga even if loading throws, so the flag only affects this
     * single call.
     */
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

    /**
     * Does nothing when bassDisponible is false. If init fails for any reason other than an
     * existing instance, the failure is reported and the method returns before the mixers are
     * created.
     */
    public void inicializaBass() {
        if (!bassDisponible()) return;
        long mclock = System.currentTimeMillis();
        BASS.BASS_SetConfig(27, 4);
        BASS.BASS_SetConfig(53, 4);

        if (!grabacionHabilitada) {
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
            // An already-initialised instance is freed and initialisation is tried exactly once
            // more.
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
        // The real output rate is read back instead of assuming the 48000 that was requested.
        frecuenciaSalida = info.freq;

        BASS.BASS_Start();
        BASS.BASS_PluginLoad("libbassflac.so", 0); // soporte para FLAC
        BASS_FX.BASS_FX_GetVersion();

        cargaFuenteMetronomo();
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // The metronome volume defaults to 100 when the preference is missing.
        volumenMetronomo = prefs.getInt("volumen_metronomo", 100);
        actualizaVolumenMetronomo();
        // --- Creamos los mixers ---
        mixerHandle = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
        BASS.BASS_ChannelSetAttribute(mixerHandle, 13, 0f);
        auxStream = BASSmix.BASS_Mixer_StreamCreate(48000, 2, 135424);
        BASS.BASS_ChannelSetAttribute(auxStream, 13, 0f);
        SharedPreferences pp = getSharedPreferences("Preferencias", MODE_PRIVATE);
        volumenMaster = pp.getFloat("volumen_master", 1f);
        // The master volume is applied only after both mixers exist.
        applyMasterVolumes();
        refreshLengths();

        // Each Efectos is bound to one mixer handle, so both must be rebuilt whenever the mixers
        // are recreated.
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
        // String legato needs both a pending change and claseToques equal to 2 or 3.
        return cambioPendiente && (claseToques == 2 || claseToques == 3);
    }

    /**
     * Libera los soundfonts cargados y la fuente global.
     */
    public void liberaSoundfonts() {
        // Each handle array is nulled together with its FONTEX array, so no later stream setup can
        // reuse fonts that were already freed.
        if (fontsA != null) {
            for (int h : fontsA) {
                if (h != 0) BASSMIDI.BASS_MIDI_FontFree(h);
            }
            fontsA = null;
            fontExA = null;
        }
        if (fontHandles != null) {
            for (int h : fontHandles) {
                if (h != 0) BASSMIDI.BASS_MIDI_FontFree(h);
            }
            fontHandles = null;
            fontExB = null;
        }
        if (fontHandle != 0) {
            BASSMIDI.BASS_MIDI_FontFree(fontHandle);
            fontHandle = 0;
        }
    }

    /**
     * Borra el punto de grabación y su desfase.
     */
    public void limpiaPuntoDeGrabacion() {
        // Clearing the point also switches the loop off, but bucleDefinido and the loop bounds are
        // left untouched.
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
                    // The toast is shown on the main thread, and any failure is logged rather than
                    // thrown.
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
        // This is a single worker thread. The factory stores the thread it creates in
        // executorThread, and the thread is not a daemon.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "band-ejecutor");
            thread.setPriority(5);
            thread.setDaemon(false);
            executorThread = thread;
            return thread;
        });
        SharedPreferences preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
        boolean midiOut = preferences.getBoolean("checkMidiOut", true);
        // The preference holds a 1-based channel while LibMIDI receives it 0-based, so the default
        // of 1 becomes 0.
        int canalMidi = preferences.getInt("selectorCanal", 1) - 1;
        LibMIDI.setErrorCallback((origen, error) -> ClaseUtilidad.reportaNoFatal("libmidi_" + origen, error));
        LibMIDI.init(this, midiOut, canalMidi);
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
                    // Values from 64 to 127 mean the pedal is pressed, and 0 to 63 mean it is
                    // released.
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
                // A note-on with velocity 0 is handled as a note-off, following the MIDI
                // convention.
                if (velocidad > 0) {
                    MyApplication.this.tocaNotaDevice(nota, velocidad);
                    return;
                }
                MyApplication.this.paraNotaDevice(nota);
            }

            @Override
            public void onBleMidiPitchBend(int canal, int valor) {
                MyApplication.this.cambiaPitch(canal, valor);
            }
        });
        initServices();
    }

    public void paraBucleRitmo() {
        // The field is cleared before the stream is stopped and freed, so it never holds a freed
        // handle.
        int stream = streamRitmo;
        streamRitmo = 0;
        if (stream != 0) {
            BASS.BASS_ChannelStop(stream);
            BASS.BASS_StreamFree(stream);
        }
    }

    public void paraEnsayoBucle() {
        // Only acts while rehearsal is active, and the flag is cleared first so a nested call does
        // nothing. Afterwards mixerHandle is left at 0.
        if (ensayoBucleActivo) {
            ensayoBucleActivo = false;
            pausaReproduccion();
            clearSyncs();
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
}
