package brirora.band;

import android.content.Context;

import androidx.core.content.ContextCompat;

import brirora.band.live.rock.R;
import brirora.clases.Barra;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.SeccionMusical;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Datos precargados de un proyecto para renderizado de VIDEO.
 *
 * Todo se extrae una sola vez y se guarda en listas planas + un buffer PCM
 * mapeado a memoria, de modo que el render solo hace busquedas por indice de
 * barra y acceso aleatorio al WAV.
 */
public class VideoDatos {
    /** Escalones con que se extraen las secciones de las pistas MIDI. */
    public static final int ESCALONES_MIDI = 12;
    public static final int ESCALONES_AUDIO = 15;

    public String titulo;
    public int bpm;
    public int compasA;
    public int compasB;

    public final List<PistaVideo> pistas = new ArrayList<>();

    /** Audio PCM 16-bit LE mapeado a memoria. */
    private MappedByteBuffer audioBuffer;
    private int sampleRate = 48000;
    private int channels = 2;
    private long frameCount;

    /** Una pista lista para dibujar: su fila en el multitubo + sus datos. */
    public static class PistaVideo {
        public String nombre;
        public int color;
        /** Icono de fila: tipo de pista (bateria / teclado / guitarra ...). */
        public int iconoFila;
        /** Icono del instrumento + sonido concreto (banco + preset). */
        public int iconoInstrumento;
        public int tipo;            // ConstantesYBancos.dimeTipoInstrumento, 4 = audio
        public boolean audio;
        public boolean muda;        // mute o solo ajeno: tubo apagado
        /** Secciones musicales validas de la pista. */
        public final List<SeccionMusical> secciones = new ArrayList<>();
        /**
         * Barras APLANADAS de todas las secciones de la pista, ordenadas por
         * msInicio: la actividad se resuelve con un binary search en vez de
         * recorrer el arbol seccion->barra en cada lookup.
         */
        final List barras = new ArrayList<Barra>();
        /** Desfase en ms del audio respecto al tiempo musical: offset * 1000. */
        public double offsetMs;
        /** La barra con mayor duracion de toda la pista; acota la ventana del escaneo inverso. */
        double maxBarDuration;
    }

    /**
     * Carga todo y devuelve los datos listos. Las barras de cada pista se
     * aplanan y ordenan por msInicio para buscarlas en binario.
     */
    public static VideoDatos carga(Context context, final MyApplication application, File audio) throws IOException {
        VideoDatos datos = new VideoDatos();
        Proyecto yo = application.proyecto;
        datos.titulo = yo.getNombreProyecto();
        // Tempo and time signature are never allowed below 1.
        datos.bpm = Math.max(1, yo.getBpmProyecto());
        datos.compasA = Math.max(1, yo.getTimeSignatureA());
        datos.compasB = Math.max(1, yo.getTimeSignatureB());

        boolean tieneMidi = yo.dameNumeroPistasMidi() != 0;
        final ArregloMidi analizador = new ArregloMidi(context,
                yo.getNombreProyecto(), yo, tieneMidi);

        for (int i = 0; i < yo.dameNumeroPistasTotales(); i++) {
            Pista pista = yo.damePista(i);
            if (pista == null) continue;
            PistaVideo video = new PistaVideo();
            video.audio = pista.isAudio();
            // Audio tracks get tipo 4, which falls through to the default colour and icon (voz /
            // mic).
            video.tipo = video.audio ? 4 : ConstantesYBancos.dimeTipoInstrumento(pista.getInstrumento());
            // The track is off when muted, or when another track is soloed.
            video.muda = yo.isTrackMute(i) || (yo.hayAlgunSolo() && !yo.isTrackSolo(i));
            video.color = ContextCompat.getColor(context, trackColor(video.tipo));
            video.iconoFila = trackIcon(video.tipo);
            // Instrumento + sonido concreto; sin catalogo se usa el icono de fila.
            CatalogoInstrumentos.Instrumento instrSonido = video.audio ? null
                    : CatalogoInstrumentos.porPreset(pista.getInstrumento());
            video.iconoInstrumento = instrSonido != null ? instrSonido.iconoRes : video.iconoFila;
            // Nombre del instrumento exacto; las de audio (o sin nombre) llevan el texto de audio.
            video.nombre = video.audio ? ""
                    : ClaseUtilidad.dameInstrumentoIdiomas(pista.getInstrumento(), context);
            if (video.nombre.isEmpty()) {
                video.nombre = context.getString(R.string.video_pista_audio);
            }

            List<SeccionMusical> secciones = null;
            try {
                secciones = video.audio
                        ? analizador.extraeSeccionesMusicalesAudio(i, ESCALONES_AUDIO)
                        : analizador.extraeSeccionesMusicales(i, ESCALONES_MIDI, video.tipo == 0);
                if (video.audio) {
                    video.offsetMs = yo.getOffsetPista(i) * 1000.0;
                }
            } catch (Exception ignored) {
            }
            if (secciones != null) {
                for (SeccionMusical seccion : secciones) {
                    if (seccion == null) continue;
                    // Secciones vacias o de duracion absurda no se anaden.
                    double durSeccion = seccion.gettFin() - seccion.gettInicio();
                    // A skipped section contributes no bars either.
                    if (durSeccion <= 0 || durSeccion >= 1e10) continue;
                    video.secciones.add(seccion);
                    if (seccion.getBarras() == null) continue;
                    for (Barra barra : seccion.getBarras()) {
                        video.barras.add(barra);
                        // maxBarDuration starts at 0; actividad floors its window at 250 ms
                        // anyway.
                        video.maxBarDuration = Math.max(video.maxBarDuration, barra.getDuracion());
                    }
                }
                // Orden por msInicio: base del binary search.
                Collections.sort(video.barras, new Comparator<Barra>() {
                    @Override
                    public int compare(Barra a, Barra b) {
                        return Double.compare(a.getMsInicio(), b.getMsInicio());
                    }
                });
            }
            datos.pistas.add(video);
        }

        datos.loadWav(audio);
        return datos;
    }

    static int trackColor(int tipo) {
        switch (tipo) {
            case 0: return R.color.color_track_drum;
            case 1: return R.color.color_track_piano;
            case 2: return R.color.color_track_guitarra;
            case 3: return R.color.color_track_bajo;
            default: return R.color.color_track_voz;
        }
    }

    static int trackIcon(int tipo) {
        switch (tipo) {
            case 0: return R.drawable.logo_drum_small;
            case 1: return R.drawable.logo_piano_small;
            case 2: return R.drawable.logo_guitar_small;
            case 3: return R.drawable.logo_bass_small;
            default: return R.drawable.logo_mic_small;
        }
    }

    /** Parsea el WAV y mapea el chunk "data" a un MappedByteBuffer. */
    private void loadWav(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            byte[] hdr = new byte[8];
            long pos = 12;
            // If no fmt chunk comes before data, the 48000 Hz stereo defaults are kept.
            long dataOffset = -1, dataSize = 0;
            // The chunk walk starts at 12, past the RIFF header (id, size, form type). Each step
            // needs a full 8-byte chunk header inside the file.
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(hdr);
                ByteBuffer bb = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(hdr, 0, 4, "US-ASCII");
                // Chunk sizes are unsigned 32-bit, so the mask keeps sizes above 2 GB positive.
                long size = bb.getInt(4) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    // Only the first 16 bytes of fmt are read: channel count at offset 2, sample
                    // rate at offset 4. Bit depth is not read; samples are always treated as
                    // 16-bit.
                    byte[] fmt = new byte[16];
                    raf.readFully(fmt);
                    ByteBuffer fb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    channels = Math.max(1, fb.getShort(2));
                    sampleRate = fb.getInt(4);
                } else if (id.equals("data")) {
                    dataOffset = pos + 8;
                    // A zero data size, or one that runs past the end of the file, is taken as the
                    // rest of the file.
                    dataSize = size == 0 ? raf.length() - dataOffset : size;
                    if (dataOffset + dataSize > raf.length()) {
                        dataSize = raf.length() - dataOffset;
                    }
                    break;
                }
                // Chunks are padded to an even length, so an odd size skips one extra byte.
                pos += 8 + size + (size & 1);
            }
            if (dataOffset < 0) throw new IOException("WAV sin datos");
            FileChannel channel = raf.getChannel();
            // The mapping stays valid after the file is closed in finally.
            audioBuffer = channel.map(FileChannel.MapMode.READ_ONLY, dataOffset, dataSize);
            audioBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Example: 1,920,000 bytes of stereo 16-bit audio make 480,000 frames, which is 10 s
            // at 48000 Hz.
            frameCount = dataSize / (channels * 2L);
        } finally {
            raf.close();
        }
    }

    public double duracionAudio() {
        return frameCount / (double) sampleRate;
    }

    /**
     * Nivel RMS del audio en la ventana de ventanaSeg segundos que acaba en
     * tAudio (segundos), tomando una de cada dos tramas.
     * out[0]=izq, out[1]=der. Sin audio, ceros.
     */
    public void nivel(double tAudio, double ventanaSeg, float[] out) {
        out[0] = 0;
        out[1] = 0;
        if (audioBuffer == null) return;
        // The window end is clamped to the last frame. A negative tAudio gives an empty window and
        // zeros.
        long finLong = Math.min(frameCount, (long) (tAudio * sampleRate));
        long ini = Math.max(0, finLong - (long) (ventanaSeg * sampleRate));
        if (finLong <= ini) return;
        double sumI = 0, sumD = 0;
        int n = 0;
        // Every second frame is read: 0.05 s at 48000 Hz spans 2400 frames, of which 1200 are
        // read. n is at least 1 because the window is not empty.
        for (long f = ini; f < finLong; f += 2) {
            int off = (int) (f * channels * 2);
            float l = audioBuffer.getShort(off) / 32768f;
            // Mono files use the left sample for both sides.
            float r = channels > 1 ? audioBuffer.getShort(off + 2) / 32768f : l;
            sumI += l * l;
            sumD += r * r;
            n++;
        }
        out[0] = (float) Math.sqrt(sumI / n);
        out[1] = (float) Math.sqrt(sumD / n);
    }

    /**
     * Muestras del audio (mezcla a mono) en una ventana centrada en tSeg;
     * fuera de rango o sin audio, ceros.
     */
    public void muestras(double tSeg, float[] out) {
        int len = out.length;
        long centro = (long) (tSeg * sampleRate);
        // Example: 1024 samples centred on frame 48000 cover frames 47488 to 48511. Frames outside
        // the file give 0.
        long ini = centro - len / 2;
        for (int i = 0; i < len; i++) {
            long frame = ini + i;
            if (audioBuffer == null || frame < 0 || frame >= frameCount) {
                out[i] = 0;
                continue;
            }
            int off = (int) (frame * channels * 2);
            float l = audioBuffer.getShort(off) / 32768f;
            float r = channels > 1 ? audioBuffer.getShort(off + 2) / 32768f : l;
            out[i] = (l + r) * 0.5f;
        }
    }

    /**
     * Actividad 0..1 de la pista en el instante tMs (milisegundos).
     * MIDI: golpe que cae linealmente en 250 ms o sostenido mientras dure la
     * barra, escalado por la velocidad. Audio: nivel de la nota de la barra
     * vigente mientras dure.
     *
     * Binary search de la ultima barra con msInicio <= t y escaneo inverso
     * acotado, sin estado en la clase. Con Mute/Solo ajeno devuelve 0.
     */
    public float actividad(PistaVideo pista, double tMs) {
        if (pista.muda || pista.barras.isEmpty()) return 0;
        if (pista.audio) {
            // Audio bars are placed in audio time, so the offset is subtracted before the lookup.
            int idx = indexAtOrBefore(pista.barras, tMs - pista.offsetMs);
            if (idx < 0) return 0;
            Barra barra = (Barra) pista.barras.get(idx);
            // La barra sigue viva mientras dure (minimo 20 ms).
            double finSost = Math.max(barra.getDuracion(), 20);
            if (tMs - pista.offsetMs > barra.getMsInicio() + finSost) return 0;
            // Example: nota 12 gives 13/17*1.3 ≈ 0.99. From 13 upward the value saturates at 1.
            return Math.min(1f, (barra.getNota() + 1f) / 17f * 1.3f);
        }

        float championActividad = 0;
        int index = indexAtOrBefore(pista.barras, tMs);
        // Ventana hacia atras acotada por la barra mas larga de la pista (minimo 250 ms).
        double inicioVentana = tMs - Math.max(pista.maxBarDuration, 250);
        while (index >= 0) {
            Barra barra = (Barra) pista.barras.get(index);
            if (barra.getMsInicio() < inicioVentana) break;
            double dms = tMs - barra.getMsInicio();

            float golpe1 = dms < 250 ? (float) (1.0 - dms / 250.0) : 0;

            float sost = dms <= barra.getDuracion() ? 0.55f : 0;

            // A velocity floor of 0.25 keeps soft notes visible. Example: velocity 64 at 100 ms
            // gives max(0.6, 0.55) * 0.504 ≈ 0.30.
            float nivel = Math.max(0.25f, barra.getVelocidad() / 127f);
            float activa = Math.max(golpe1, sost) * nivel;

            championActividad = Math.max(championActividad, activa);
            index--;
        }

        return Math.min(1f, championActividad);
    }

    /** Indice de la ultima barra con msInicio <= t, o -1. */
    static int indexAtOrBefore(List arrayBarras, double msTiempo) {
        int lowIndex = 0;
        int highIndex = arrayBarras.size() - 1;
        int indiceChampion = -1;
        while (lowIndex <= highIndex) {
            // The unsigned shift keeps the midpoint correct even if the sum overflows.
            int medioIndex = (lowIndex + highIndex) >>> 1;
            if (((Barra) arrayBarras.get(medioIndex)).getMsInicio() <= msTiempo) {
                indiceChampion = medioIndex;
                lowIndex = medioIndex + 1;
            } else {
                highIndex = medioIndex - 1;
            }
        }
        return indiceChampion;
    }
}
