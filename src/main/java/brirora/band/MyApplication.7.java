package brirora.band;
import android.app.Application;
import android.os.Environment;

import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Efectos;
import brirora.clases.Ficheros;
import brirora.clases.MidiMappingHelper;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_FLAC;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSenc_OGG;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the BASS streams and take state shared by live playing, MIDI recording and audio export.
 */
public class MyApplication extends Application {

    private OnMidiListener midiListener;
    private String nombreAuxiliar;
    private volatile Thread playbackThread;
    int indiceAuxiliar;
    int[] fontHandles;
    private MidiTrack tempoTrack;
    private MidiTrack noteTrack;
    volatile Proyecto proyecto;
    private volatile OnCountInListener countInListener;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExB;
    int clickAcento;
    private int tipoInstrumento;
    int clickNormal;
    private int indiceInstrumento;
    private int streamMidi = 0;
    private final Object lock = new Object();
    private boolean archivoMidiIniciado = false;
    private volatile int pistaFusion = -1;
    private volatile boolean tomaEnBucle = false;
    private volatile boolean enEnsayo = false;
    private volatile double segundoInicioToma = 0.0;
    private int canalActual = 0;
    private volatile int[] canalesCuerda = null;       // toma por cuerda: canal de cada cuerda
    private volatile int canalFusion = -1;    // fusion: canal principal de la pista destino
    private volatile int canalAdicional = -1; // toma por cuerda: canal extra (-1 si coincide con el de una cuerda)
    private int indicePreset = 0;
    int indicePendiente = -1;
    private volatile double segundoInicio = 0.0;
    private volatile double segundoFin = 0.0;
    private volatile long marcaTiempo = -1L;
    private volatile boolean bucleArmado = false;
    private double ultimaPosicion = -1.0;
    float ganancia = 2.0F;
    boolean soloEscucha = false;
    boolean metronomoSuena = true;
    boolean bucleEnsayoActivo = false;
    private float modLevel = 0.0F;
    public int tipoPercusion = 0;
    private final List elementosRegistrados;
    BASS.SYNCPROC syncProc;
    private int contadorSync;
    long lastNoteTick;
    boolean notasGrabadas;
    private volatile long[] tiemposNotas;
    private int contadorNotas;
    private volatile boolean avisoPendiente;
    private volatile boolean cancelar;
    private int contadorPulsos;
    private final int[] canalesSinAsignar;
    private final long[] channelPositions;
    private volatile int ultimaCuerda;

    public void tocaNotaDevice(int nota, int velocidad) {
        int esPercusion;
        if (tipoInstrumento == 0) {
            int tipoPercusion = this.tipoPercusion;
            // A mapped drum replaces the incoming note only when both the mapping and the drum
            // lookup give a result other than -1.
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
        // Event 1 is a note event. MAKEWORD puts the note in the low byte and the velocity in the
        // high byte.
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canalDispositivo(), 1, BASS.Utils.MAKEWORD(nota, velocidad));
        if (estaGrabandoMidi() && !soloEscucha) {
            grabaNota(nota, velocidad, canalGrabacion());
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
        // With the metronome muted, clicks are skipped entirely.
        if (metronomoSuena) {
            BASS.BASS_ChannelPlay(acento ? clickAcento : clickNormal, false);
        }
    }

    public void tocaNotaRitmo(int nota, int velocidad) {
        int stream = streamMidi;
        // A stream handle of 0 means no MIDI stream yet, so the note is skipped.
        if (stream != 0) {
            BASSMIDI.BASS_MIDI_StreamEvent(stream, 0, 1, BASS.Utils.MAKEWORD(nota, velocidad));
        }
    }

    public boolean tomaEsDeBucle() {
        return tomaEnBucle && hayBucle();
    }

    public boolean tomaHaLlegadoAB() {
        // True once a looped take, recorded for real, has reached loop point B.
        return tomaEnBucle && hayBucle() && !soloEscucha && estaGrabandoAlgo() && dameSegundoDeToma() >= dameBucleB();
    }

    public int usosRitmo(String nombreRitmo) {
        List pistas = damePistasMidi();
        // With no MIDI track list, a rhythm counts as unused.
        if (pistas == null) {
            return 0;
        }
        return RitmosProyecto.usos(pistas, nombreRitmo);
    }

    public void vigilaBucleEnEnsayo() {
        // The rehearsal loop is stopped only when all three flags are set.
        if (enEnsayo && bucleArmado && bucleEnsayoActivo) {
            detieneBucleEnsayo();
        }
    }

    public void comprimeAudio(String nombre, int formato, String rutaDestino) {
        // The export runs as a background task and reports 0 to 1 through ponProgreso. BASS is
        // started first if needed.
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
                // The MIDI part is rendered only if the project's .mid file exists. Otherwise the
                // export mixes the audio files alone.
                boolean hayMidi = new File(MyApplication.this.getFilesDir() + "/" + nombre + ".mid").exists();
                String rutaMidiCompresion;
                int streamFichero;
                long duracion;
                if (hayMidi) {
                    ArregloMidi midi = new ArregloMidi(MyApplication.this.getApplicationContext(), nombre,
                            MyApplication.this.proyecto, false);
                    rutaMidiCompresion = MyApplication.this.getFilesDir() + "/" + midi.arreglaMidiCompresion(true);
                    MyApplication.this.cargaSoundfonts(true);
                    streamFichero = MyApplication.this.creaStreamMidi(rutaMidiCompresion, 2101504);
                    MyApplication.this.preparaStreamMidi(streamFichero);
                    MyApplication.this.configuraStreamMidi(streamFichero);
                    if (MyApplication.this.fontExB != null && MyApplication.this.fontExB.length > 0) {
                        // Without loaded soundfonts the stream keeps its default bank. This only
                        // logs and carries on.
                        BASSMIDI.BASS_MIDI_StreamSetFonts(streamFichero, MyApplication.this.fontExB,
                                MyApplication.this.fontExB.length | 0x1000000);
                    } else {
                        ClaseUtilidad.Logg("compresion: sin soundfonts cargadas, se exporta con el banco por defecto");
                    }
                    // A volume effect, set through BASS_FX_VOLUME_PARAM, applies the app gain to
                    // the whole MIDI render.
                    int fxVolumen = BASS.BASS_ChannelSetFX(streamFichero, 9, 0);
                    BASS.BASS_ChannelSetAttribute(streamFichero, 73731, 300.0F);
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
                        // Audio tracks are numbered after the MIDI tracks, so file i belongs to
                        // track dameNumeroPistasMidi() + i.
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
                            // A positive offset delays this file's start in the mix. It is
                            // converted to bytes using the mixer's own format.
                            BASSmix.BASS_Mixer_StreamAddChannelEx(mezclador, streamsAudio[i], 8388608,
                                    BASS.BASS_ChannelSeconds2Bytes(mezclador, offsetPista1), 0L);
                        } else {
                            BASSmix.BASS_Mixer_StreamAddChannel(mezclador, streamsAudio[i], 8388608);
                        }
                        float trackVolume = MyApplication.this.proyecto.getTrackVolume(MyApplication.this.proyecto.dameNumeroPistasMidi()
                                + i);
                        int pista = MyApplication.this.proyecto.dameNumeroPistasMidi() + i;
                        // A muted track, or one that is not soloed while any track is soloed, is
                        // exported at volume 0.
                        if (MyApplication.this.proyecto.isTrackMute(pista)
                                || MyApplication.this.proyecto.hayAlgunSolo() && !MyApplication.this.proyecto.isTrackSolo(pista)) {
                            trackVolume = 0.0F;
                        }
                        int fx = BASS.BASS_ChannelSetFX(streamsAudio[i], 9, 0);
                        BASS.BASS_FX_VOLUME_PARAM param = new BASS.BASS_FX_VOLUME_PARAM();
                        param.fTarget = trackVolume;
                        param.fTime = 0.0F;
                        BASS.BASS_FXSetParameters(fx, param);
                        MyApplication.this.aplicaEfectosPista(streamsAudio[i], pista, new int[2]);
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
                    // Only the WAV path honours rutaDestino. The other formats always go to the
                    // public Music folder.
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
                        // The flag is cleared first so the next export does not start out
                        // cancelled.
                        MyApplication.this.ponCancelacion(false);
                        BASSenc.BASS_Encode_Stop(mezclador);
                        BASS.BASS_ChannelStop(mezclador);
                        BASS.BASS_StreamFree(mezclador);
                        efectos.quitaTodosEfectos();
                        if (hayMidi) {
                            BASS.BASS_ChannelStop(streamFichero);
                            BASS.BASS_StreamFree(streamFichero);
                        }
                        if (files != null) {
                            for (int i = 0; i < streamsAudio.length; i++) {
                                BASS.BASS_ChannelStop(streamsAudio[i]);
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
                            // If deleting throws, the loop is left and the normal cleanup below
                            // runs instead.
                            return;
                        } catch (Exception e) {}
                        break;
                    }
                    // Pulling data from the decoding mixer is what feeds the attached encoder. The
                    // loop ends when this returns a negative value.
                    leidos = BASS.BASS_ChannelGetData(mezclador, buffer, 20000);
                    // Progress is the mixer position over the longest source in bytes. The MIDI
                    // stream and each audio file count, with the file's offset added to its
                    // length.
                    float progreso = BASS.BASS_ChannelGetPosition(mezclador, 0) * 1.0F / duracion;
                    MyApplication.this.ponProgreso(progreso);
                } while (leidos >= 0);
                BASSenc.BASS_Encode_Stop(mezclador);
                BASS.BASS_ChannelStop(mezclador);
                BASS.BASS_StreamFree(mezclador);
                efectos.quitaTodosEfectos();
                if (hayMidi) {
                    BASS.BASS_ChannelStop(streamFichero);
                    if (MyApplication.this.fontHandles != null) {
                        for (int i = 0; i < MyApplication.this.fontHandles.length; i++) {
                            BASSMIDI.BASS_MIDI_FontFree(MyApplication.this.fontHandles[i]);
                        }
                        // The fields are cleared so no freed font handle is reached through them
                        // again.
                        MyApplication.this.fontHandles = null;
                        MyApplication.this.fontExB = null;
                        BASS.BASS_StreamFree(streamFichero);
                    }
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
        tempoTrack = new MidiTrack();
        synchronized (lock) {
            noteTrack = new MidiTrack();
        }
        int[] canales = this.canalesSinAsignar;
        int sinCanal = -1;
        // All per-take channel state is reset so nothing carries over from the previous take.
        Arrays.fill(canales, -1);
        Arrays.fill(channelPositions, 0L);
        this.ultimaCuerda = -1;
        // The first recorded note's delta is measured from the tick current at this point.
        lastNoteTick = dameTickActual();
        TimeSignature signature = new TimeSignature();
        // 24 MIDI clocks per click and 8 thirty-seconds per quarter are the usual MIDI values.
        signature.setTimeSignature(proyecto.getTimeSignatureA(), proyecto.getTimeSignatureB(), 24, 8);
        Tempo tempo = new Tempo();
        // A project tempo of 0 is written as 120 BPM.
        if (proyecto.getBpmProyecto() != 0) {
            tempo.setBpm(proyecto.getBpmProyecto());
        } else {
            tempo.setBpm(120.0F);
        }
        tempoTrack.insertEvent(signature);
        tempoTrack.insertEvent(tempo);
        int tipo = tipoInstrumento;
        int banco = 3;
        // The bank is 1 for type 1 below index 10, 2 for type 2, 3 for type 3 and for type 1 from
        // index 10 up, and 0 for any other type.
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
        // The catalog preset wins when it is 0 or more. Otherwise the preset is index + bank * 10;
        // for example, type 2 with index 4 gives 24.
        indicePreset = presetDe < 0 ? indiceInstrumento + banco * 10 : presetDe;
        String rutaMidi = getFilesDir() + "/" + proyecto.getNombreProyecto() + ".mid";
        if (this.pistaFusion >= 0) {
            int presetDestino = presetDePista(this.pistaFusion);
            // Merging is only allowed onto a track with the same preset. Otherwise the merge is
            // dropped and the take records as a new track.
            if (presetDestino >= 0 && presetDestino != indicePreset) {
                ClaseUtilidad.Logg("fusion cancelada: la pista destino usa el preset " + presetDestino
                        + " y se va a grabar con el " + indicePreset);
                this.pistaFusion = -1;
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
            cuerdas = CanalesPorCuerda.cuerdas(tipoInstrumento);
        } else {
            cuerdas = 0;
        }
        if (cuerdas > 0) {
            List pistas = damePistasMidi();
            int usados = 0;
            if (pistas != null) {
                // Counting starts at list position 1, so the first entry in the track list is not
                // counted.
                for (int pista = 1; pista < pistas.size(); pista++) {
                    usados += Math.max(1, CanalesPorCuerda.canalesDe((MidiTrack) pistas.get(pista)).size());
                }
            }
            // Each string needs its own channel plus one extra, and every other track counts at
            // least one. For example, 6 strings with 122 channels already in use gives 122 + 7 =
            // 129, which is over 128, so the take falls back to a single channel.
            if (usados + cuerdas + 1 > 128) {
                ClaseUtilidad.Logg("toma por cuerda: no cabe (" + usados + " canales en el proyecto), se graba en un canal");
                muestraAviso(brirora.band.live.rock.R.string.no_caben_canales_cuerda);
                cuerdas = 0;
            }
        }
        if (cuerdas > 0 && this.pistaFusion >= 0) {
            List pistas = damePistasMidi();
            if (pistas != null && this.pistaFusion + 1 < pistas.size()) {
                // The MIDI track list is read one position past the track index, so the target of
                // track pistaFusion is pistas.get(pistaFusion + 1).
                Set ocupados = CanalesPorCuerda.canalesDe((MidiTrack) pistas.get(this.pistaFusion + 1));
                int libres = 0;
                // el canal 9 es el de percusion
                for (int canal = 0; canal < 16; canal++) {
                    if (canal != 9 && !ocupados.contains(canal)) {
                        libres++;
                    }
                }
                // Only channels 0 to 15 are counted, leaving out 9 and any the target track
                // already holds. For example, if the target already uses 10 of them, 5 are left,
                // which is fewer than the 7 a six-string take needs.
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
            // The last channel handed out is the extra one. If it repeats a string's channel,
            // canalAdicional stays -1 rather than pointing at that string's channel.
            int canalExtra = reparto[cuerdas];
            int[] asignados = canalesCuerda;
            int repetido = 0;
            for (int canal : asignados) {
                repetido |= canal == canalExtra ? 1 : 0;
            }
            canalAdicional = repetido == 0 ? canalExtra : sinCanal;
            // Every channel handed out, the extra one included, gets a program change at tick 0,
            // so all of them sound the same preset.
            for (int canal : reparto) {
                insertaEvento(new ProgramChange(0L, canal, indicePreset));
            }
            sincronizaEventos(0L);
            // Recording starts on the first string's channel.
            canalActual = canalesCuerda[0];
            ClaseUtilidad.Logg(new StringBuilder().append("toma con canal por cuerda: ").append(Arrays.toString(canalesCuerda))
                    .append(canalFusion >= 0 ? ", fusion en el canal " + canalFusion : "").toString());
        }
        if (canalesCuerda == null) {
            // A merged take reuses the target track's channel and inserts no program change, since
            // the target's preset was checked to match above.
            if (canalDestino >= 0) {
                canalActual = canalDestino;
            } else {
                canalActual = new LocalizadorCanalesMidi(this, rutaMidi, indicePreset).dimeCanalActual();
                insertaEvento(new ProgramChange(0L, canalActual, indicePreset));
            }
        }
        // The take start is marked only when recording for real and no start is set yet.
        if (!soloEscucha && segundoInicioToma == 0.0) {
            marcaInicioToma();
        }
        notasGrabadas = false;
        // Set last, once the tracks, channels and presets are all in place.
        archivoMidiIniciado = true;
    }

    public void tocaNota(int instrumento, int nota, int velocidad) {
        ClaseUtilidad.Logg("instrumento es " + instrumento);
        int base;
        switch (instrumento) {
            case 0:
                nota = ConstantesYBancos.equivalentesMidiDrum[nota];
                break;
            case 1:
                // Piano indices are shifted up two octaves.
                nota += 24;
                break;
            case 2:
                {
                    // guitarra: seis cuerdas, cada una con su nota al aire
                    int total = Guitar.totalNotas;
                    // Each string takes an equal share of the indices and adds its open note: 40,
                    // 45, 50, 55, 59, 64. If totalNotas were 120, index 25 would fall on the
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
                    int total = Bass.totalNotas;
                    // Each of the four strings adds its open note (40, 45, 50, 55) to the index
                    // minus that string's first index.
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
            // Type 4 and unknown types sound note 0. Types 5 to 8 pass the note through unchanged.
            default:
                nota = 0;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                break;
        }
        BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, 0, 1, BASS.Utils.MAKEWORD(nota, velocidad));
        if (estaGrabandoMidi() && !soloEscucha) {
            // While recording, velocity 127 is taken as the release of that note. The note is
            // closed and no new note is written.
            if (velocidad == 127) {
                cierraNota(nota);
                return;
            }
            if (esNotaValida(nota)) {
                agregaNotaYVelocidadFicheroMidi(nota, velocidad);
            }
        }
    }

    public interface OnCountInListener {
        void onCountInFinished();
    }

    public interface OnMidiListener {
        void onNoteOn(int note, int velocity);

        void onNoteOff(int note);
    }
}
