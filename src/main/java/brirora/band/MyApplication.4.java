package brirora.band;
import android.app.Application;
import android.os.Environment;
import android.widget.Toast;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Ficheros;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.util.MidiUtil;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Application-wide state: the loaded project, the BASS playback and recording channels, and the
 * MIDI take being recorded. insertTrack is read and replaced only under lock, because the count,
 * slice, compact and save steps all touch it.
 */
public class MyApplication extends Application {

    private OnMidiListener midiListener;
    private volatile Thread playbackThread;
    long ultimoTiempo;
    int modoActual;
    int estadoGrabacion;
    int[] canalesPista;
    int[] fontHandles;
    private MidiTrack baseTrack;
    private MidiTrack insertTrack;
    volatile Proyecto proyecto;
    Executor executor;
    int canalActual;
    //escuchador para la cuenta previa
    private volatile OnCountInListener countInListener;
    private BASSMIDI.BASS_MIDI_FONTEX[] fontExB;
    private int streamMidi = 0;
    private int fallbackChannel = 0;
    private int canalGrabacion = 0;
    private final Object lock = new Object();
    private boolean busy = false;
    private volatile double posicionSegundos = 0.0;
    private volatile int pistaArmada = -1;
    private volatile int indiceCuenta = -1;
    private volatile boolean bucleActivo = false;
    private volatile boolean enEnsayoBucle = false;
    private volatile boolean metronomeOn = false;
    private boolean guardandoMidi = false;
    private volatile boolean modoToma = false;
    private volatile double desfaseSegundos = 0.0;
    private int beatCount = 0;
    private int endSyncChannel = 0;
    private int defaultChannel = 0;
    private volatile int[] canalesCuerda = null;
    private volatile int canalFusion = -1;
    private volatile int canalAdicional = -1;
    private int beatsPlayed = 0;
    double duracionSecundaria = 0.0;
    double duracionPrincipal = 0.0;
    int indiceBucleA = -1;
    int indiceBucleB = -1;
    private volatile long marcaInicio = -1L;
    private volatile boolean bassListo = false;
    float ganancia = 2.0F;
    boolean countInActivo = false;
    boolean metronomoSuena = true;
    boolean reproduciendo = false;
    private float nivelEntrada = 0.0F;
    int contadorCompases = 0;
    float progreso = 0.0F;
    private final List exportedFiles;
    BASS.SYNCPROC endSyncProc;
    BASS.SYNCPROC loopSyncProc;
    private volatile boolean detenerSolicitado;
    private float volumenMaster;
    private int sampleMetronomo;
    private int sampleAcento;
    long lastNoteTick;
    private volatile long[] channelStartTicks;
    private volatile boolean cuentaPreviaEnStream;
    private volatile boolean enPausa;
    private int ultimoCanal;
    private final int[] canalesSinAsignar;
    private final long[] channelPositions;
    private volatile int contadorToques;

    public interface OnCountInListener {
        void onCountInFinished();
    }

    /**
     * Returns the seconds left before recording really starts, and never less than 0. With a
     * preroll, the time already played on endSyncChannel is subtracted. If that channel is 0, the
     * whole preroll is returned.
     */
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
        // The count-in lasts at least one bar, even when beatCount is 0. Example: beatCount 2 with
        // a 2.0 s bar gives 4.0 s, minus whatever the stream has already played if the count-in
        // runs inside it.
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
        // A missing project or a numerator of 0 falls back to 4 beats. Example: a 2.0 s bar gives
        // 0.5 s per beat.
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
        // If reading the tempo throws, it is treated like a missing tempo (bpm 0), so the fallback
        // rate below is used.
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

        // A stored resolution takes precedence over the time-signature formula below.
        if (proyecto.getResolucionMidi() != 0) {
            return MidiUtil.MsToTicksPropio(dameMsGrabados(), proyecto.getBpmProyecto(),
                    proyecto.getResolucionMidi()) + currentTick();
        }
        int divisionNegra = proyecto.getTimeSignatureB() / 4;
        // Example with a denominator of 4 (divisionNegra 1): 1000 ms at 120 bpm gives 1000 * 120 *
        // 4 / 1 / 500 = 960 ticks.
        float segundosporbeat = this.dameMsGrabados() * proyecto.getBpmProyecto() * proyecto.getTimeSignatureB() / divisionNegra;
        return (long) (segundosporbeat / 500F) +
                //se suma el tick de partida
                currentTick();
    }

    public long dameTickActual() {
        return BASS.BASS_ChannelGetPosition(this.fallbackChannel, 2);
    }

    public float dameVolumenMaster() {
        return volumenMaster;
    }

    public void desarmaPista() {
        this.pistaArmada = -1;
    }


    public void deslizaNotaCuerda(int cuerda, int traste, int cC, int canal, int vVD) {
        int nota = dameNotaMidiCuerda(cuerda, traste);
        // With no valid note for the string and fret, no slide start is sent or recorded, but the
        // target note is still played below.
        if (nota >= 0) {
            //nota de partida del portamento para el slide
            BASSMIDI.BASS_MIDI_StreamEvent(streamMidi, canal, 21, nota);
            // The slide is recorded only during a MIDI recording that has left the count-in and is
            // on string channels. CC 84 is the MIDI portamento-control number and carries the note
            // the slide starts from.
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
        // BASS teardown always happens on the executor thread. When already on it, the teardown
        // runs inline, which avoids queuing a task behind the current one.
        if (enHiloEjecutor()) stopPlaybackAndFree();
        else ejecutaTask(this::stopPlaybackAndFree);
    }

    /**
     * detiene la grabación del micrófono y borra su archivo
     *
     * @param escrita ruta del archivo grabado
     */
    public void detenStreamMicyBorra(String escrita) {
        // The encoder is stopped before the channel. The file is deleted only if it exists, so a
        // take that never wrote one is fine.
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
            // NoteOn and NoteOff are both counted, so one pressed and released key adds 2.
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

    /**
     * Returns 1 or 0, except in the audio branches below, which can return the raw
     * BASS_ChannelIsActive state. The first branch also runs compruebaBucle as a side effect.
     */
    public int dimeSiReproduciendo() {
        if (bassListo && reproduciendo) {
            compruebaBucle();
            return 1;
        }
        if (esModoMidi()) {
            if (!reproduciendo) return 0;
            //deja de contar pasado el mayor de los largos de las dos pistas
            double len = Math.max(duracionPrincipal, duracionSecundaria);
            // 0.05 s of tolerance stops the end position from flickering between playing and
            // stopped.
            return currentPositionSeconds() < len - 0.05 ? 1 : 0;
        }
        if (duracionPrincipal >= duracionSecundaria) {
            //manda el canal principal
            int estado = BASS.BASS_ChannelIsActive(fallbackChannel);
            // The main channel can still report playing after its content ends, so passing its
            // length counts as stopped.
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
                    return (dameSegundoActual() < duracionSecundaria - 0.05)
                            ? 1 : 0;
                }
                return BASS.BASS_ChannelIsActive(fallbackChannel);
            } else return 0;
        }
    }

    public void duplicaPistaProyecto(int posicion) {
        // Indices above the duplicated position shift up so the armed and counted tracks keep
        // pointing at the same tracks. An index equal to the position stays as it is. proyecto
        // must not be null.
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
        // Removing the armed or counted track clears that index. Higher indices shift down by one.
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
        // Does nothing if a rehearsal is already running, the take is not a loop take, no project
        // is loaded, or any recording is in progress.
        if (enEnsayoBucle || !tomaEsDeBucle() || !isProyectoCargado()
                || estaGrabandoAlgo()) return;
        if (!isBassStarted()) inicializaBass();
        iniciaStreamFicheroTracks();
        // Order: pause, re-apply the effects, seek to loop point A, set the flag, then resume.
        // This way playback starts at A with current settings.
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
        return Thread.currentThread() == playbackThread;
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
        // Counts as recording when busy is set or the microphone channel is playing.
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
        // Linked BASS channels start and stop together. In MIDI mode, or with no track channels,
        // nothing is linked.
        if (this.canalesPista == null || esModoMidi()) return;
        if (this.duracionSecundaria > this.duracionPrincipal) {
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
            // When the main channel is the longest, it leads every track channel.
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
            // The result of mkdirs is ignored, and the export runs even if the folder could not be
            // made.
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
        // Runs on the executor. Progress is set to -1 with no project or no tracks, 1 on
        // completion, and 0 after a cancel, which also resets the cancel flag.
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
                    MyApplication.this.muestraMensaje(brirora.band.live.rock.R.string.project_no_midi);
                    MyApplication.this.ponProgreso(-1);
                    return;
                }
                exportedFiles.clear();
                // MIDI stems are rendered only when the project .mid exists in the files dir.
                // Otherwise only audio tracks are exported.
                if (pistasMidi > 0 && new File(MyApplication.this.getFilesDir() + "/" + publica + ".mid").exists()) {
                    //aquí se renderizan las pistas midi, que requieren de las fuentes de sonido
                    ArregloMidi ar = new ArregloMidi(MyApplication.this.getApplicationContext(), publica, projectt, false);
                    carpetaAlmacenamiento = MyApplication.this.getFilesDir() + "/" + ar.arreglaMidiCompresion(false);
                    // The sound fonts are loaded once for all MIDI stems and freed after the loop.
                    MyApplication.this.cargaSoundfonts(true);
                    for (int f = 0; f < pistasMidi; f++) {
                        if (exportCancelado()) break;
                        if (!isTrackAudible(projectt, f)) {
                            continue;
                        }
                        int streamPista = MyApplication.this.creaStreamMidi(carpetaAlmacenamiento,
                                BASS.BASS_STREAM_DECODE |
                                        BASSMIDI.BASS_MIDI_DECAYEND | //deja sonar las colas al final
                                        BASS.BASS_SAMPLE_FLOAT
                        );
                        MyApplication.this.preparaStreamMidi(streamPista);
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

                        // File track 0 is the base track, so project track f is file track f + 1.
                        // Example: f = 0 keeps track 1 at its volume and mutes track 0 and tracks
                        // 2 and up.
                        int numeroTracks = pistasMidi + 1;
                        float vol = projectt.getTrackVolume(f);
                        for (i = 0; i < numeroTracks; i++) {
                            BASS.BASS_ChannelSetAttribute(streamPista,
                                    BASSMIDI.BASS_ATTRIB_MIDI_TRACK_VOL +
                                            i, (i == f + 1) ? vol : 0);
                        }
                        // renderizaStem returns true when the user cancelled. The stream is freed
                        // either way before stopping.
                        boolean cancelado = MyApplication.this.renderizaStem(streamPista, publica, f, projectt.damePresetPista(f), totalPistas);
                        BASS.BASS_ChannelStop(streamPista);
                        BASS.BASS_StreamFree(streamPista);
                        if (cancelado) {//cancelado por el usuario, deja lo que haya renderizado
                            MyApplication.this.cancelaExport();
                            break;
                        }
                    }
                    //libera las fuentes de sonido cargadas para el export
                    if (MyApplication.this.fontHandles != null) {
                        for (int fuente : MyApplication.this.fontHandles)
                            if (fuente != 0) BASSMIDI.BASS_MIDI_FontFree(fuente);
                        MyApplication.this.fontHandles = null;
                        MyApplication.this.fontExB = null;
                    }
                } else
                    carpetaAlmacenamiento = "";
                File[] archivosAudio = Ficheros.dameArchivosAudioProyecto(publica, MyApplication.this.getApplicationContext());
                if (archivosAudio != null) {
                    for (int f = 0; f < archivosAudio.length; f++) {
                        int handle;
                        if (exportCancelado()) break;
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

                            MyApplication.this.aplicaMezclaPista(handle, pistasMidi + f,
                                    new int[2]);
                            MyApplication.this.aplicaEfectosCanal(handle);
                            int volum = 100;
                            boolean cancelado = MyApplication.this.renderizaStem(handle, publica, pistasMidi + f, volum, totalPistas);
                            BASS.BASS_ChannelStop(handle);
                            BASS.BASS_StreamFree(handle);
                            if (cancelado) {//cancelado por el usuario, deja lo que haya renderizado
                                MyApplication.this.cancelaExport();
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
                if (exportCancelado()) {
                    MyApplication.this.ponExportCancelado(false);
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
            // -1 marks a channel with no bend, and 8192 is the 14-bit pitch-bend centre. Any other
            // value gets a reset, so the take does not end bent.
            int valor = canalesSinAsignar[canal];
            if (valor == -1 ||
                    valor == 8192) continue;
            long tick = Math.max(lastNoteTick, channelPositions[canal]);
            // LSB 0 and MSB 64 encode 8192. The reset goes one tick after the later of the last
            // note and the channel's last event.
            insertEvent(new PitchBend(tick + 1, canal, 0, 64));
            canalesSinAsignar[canal] = 8192;
        }
        /* nota de cierre tras el último evento de la toma */
        long ultimaNota = lastNoteTick;
        for (long posicion : channelPositions) ultimaNota = Math.max(ultimaNota, posicion);
        // This closing NoteOff lands 100 ticks after the latest event, which fixes the take's end
        // past everything recorded.
        insertEvent(new NoteOff(ultimaNota + 100, defaultChannel, 0, 0));

        /* la toma del bucle se recorta en su punto B */
        if (bucleActivo && hayBucle()) {
            synchronized (lock) {
                long corteBucle = secondsToTicks(dameBucleB());
                // The take is sliced only if B lies more than 4 ticks past the start tick. It
                // counts as having reached B when recording ended within 0.1 s of it.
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
            // A copy is extended with the additional channel, so the array held in canalesCuerda
            // is left unchanged.
            tCuerdas = Arrays.copyOf(tCuerdas, tCuerdas.length + 1);
            tCuerdas[tCuerdas.length - 1] = tMant;
        }
        if (tCuerdas != null) {
            synchronized (lock) {
                if (insertTrack != null) {
                    insertTrack = CanalesPorCuerda.compacta(insertTrack, tCuerdas,
                            canalFusion, beatsPlayed);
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
                // The +1 skips the base track at index 0. If the counted track is missing or out
                // of range, the take is added as a new track.
                if (indiceCuenta >= 0 && indiceCuenta + 1 < llistaPista.size()) {
                    //la toma se funde en la pista sobre la que se grabó
                    MidiTrack trackfuso = llistaPista.get(indiceCuenta + 1);

                    synchronized (lock) {
                        if (insertTrack != null) {
                            List<MidiEvent> eventos = new ArrayList<>(insertTrack.getEvents());
                            long[] seleccion = this.channelStartTicks;
                            // With a selection, only that tick range is cleared before inserting.
                            // Without one, played rhythms are released and the take is fused from
                            // the start tick.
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
            // On a read failure the take is discarded and nothing is saved, so the project and its
            // .mid stay unchanged.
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
            SafeFileWriter.writeMidi(midiProyecto, salida);
            if (!guardandoMidi) {
                Toast.makeText(this, brirora.band.live.rock.R.string.file_saved, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ClaseUtilidad.reportaNoFatal("grabar MIDI: no se escribe el .mid", e);
            Toast.makeText(this, brirora.band.live.rock.R.string.error, Toast.LENGTH_SHORT).show();
            // A write failure also discards the take before the project is updated.
            descartaToma();
            return;
        }
        if (nuevoProyecto) {
            //la pista nueva ocupa el siguiente índice de las pistas midi
            int int_n = proyecto.dameNumeroPistasMidi();
            proyecto.agregaPistaMidi(0, beatsPlayed, 1f,
                    false, false, false);
            //queda armada, dado que grabé en ella
            pistaArmada = int_n;
        }
        proyecto.saveProject(this);

        // Recording state is reset only after a successful save. The take is released under lock
        // like every other access to it.
        channelStartTicks = null;//no hay selección

        indiceCuenta = -1;
        canalesCuerda = null;

        canalAdicional = -1;
        busy = false;
        synchronized (lock) {
            insertTrack = null;
        }
    }
}
