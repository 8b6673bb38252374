/*
 * Renders a timed series of frames through a caller's painter, encodes them to H.264 and writes an
 * MPEG-4 file with the PCM of a WAV file encoded to AAC. codificaAudio runs first and keeps every
 * AAC sample in memory, because the muxer needs both track formats before it can start. codifica
 * then paints each frame into one reused bitmap and converts it with aYuv to the layout
 * eligeTamano chose. It feeds the video encoder and interleaves the stored audio by timestamp as
 * encoded video comes out. The codec name and color format found by eligeTamano are kept in fields
 * and reused by later calls.
 */
package brirora.band;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Codifica el video del proyecto: pinta cada fotograma con el Pintor, lo pasa a H.264 con el
 * MediaCodec de la plataforma y lo junta en un mp4 (MediaMuxer) con el audio del WAV en AAC.
 */
public class VideoCodificador {

    /** Avance de 0 a 1; devolver false para la codificacion. */
    public interface Avance {
        /**
         * Called once after each painted frame is queued, with frames queued divided by total, so
         * the last call gets exactly 1; returning false makes codifica return false at once.
         */
        boolean sigue(float progreso);
    }

    /** Dibuja el fotograma del segundo indicado. */
    public interface Pintor {
        /**
         * Receives frame index divided by fps, so frame 45 at 30 fps gets 1.5; the bitmap behind
         * the canvas is never cleared, so anything not redrawn keeps the previous frame's pixels.
         */
        void pinta(Canvas lienzo, double segundos);
    }

    private static final String TIPO_VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String TIPO_AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * AAC bit rate in bits per second, used by the audio encoder and counted again in
     * bytesPorSegundo.
     */
    private static final int BITS_AUDIO = 192000;
    /**
     * Timeout of 10 ms for every dequeue call, so each loop pass tries input and output in turn
     * without blocking long on either.
     */
    private static final long ESPERA_US = 10000;

    private final int ancho, alto, fps;
    /**
     * Multiplied by pixels per second in bitsVideo; changes only affect encodings started
     * afterwards.
     */
    private float bitsPorPixel = 0.07f;
    /**
     * Set only by eligeTamano; while null, codifica searches for an encoder before anything else.
     */
    private String nombreCodec;
    /**
     * Either YUV420SemiPlanar or YUV420Planar; aYuv reads it to decide where chroma bytes go.
     */
    private int formatoColor;
    /** El fallo de la ultima codificacion, para las estadisticas. */
    public Throwable error;

    public VideoCodificador(int ancho, int alto, int fps) {
        this.ancho = ancho;
        this.alto = alto;
        this.fps = fps;
    }

    public void ponBitsPorPixel(float bpp) {
        bitsPorPixel = bpp;
    }

    private int bitsVideo() {
        // For example 0.07 × 1280 × 720 × 30 gives 1,935,360 bits per second.
        return (int) (bitsPorPixel * ancho * alto * fps);
    }

    /** Bytes por segundo del mp4: video mas audio. */
    public double bytesPorSegundo() {
        // With the 1280×720 at 30 fps example, (1,935,360 + 192,000) / 8 = 265,920 bytes per
        // second.
        return (bitsVideo() + BITS_AUDIO) / 8.0;
    }

    /** Busca un codificador H.264 de la plataforma que admita el tamano y un formato YUV420 de bufer. */
    public boolean eligeTamano() {
        // Returns on the first match in list order, so a codec offering both YUV layouts is kept
        // with whichever it lists first.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String tipo : info.getSupportedTypes()) {
                if (!tipo.equalsIgnoreCase(TIPO_VIDEO)) continue;
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(tipo);
                // Skips types with no video capabilities or that reject this exact width and
                // height.
                if (caps.getVideoCapabilities() == null || !caps.getVideoCapabilities().isSizeSupported(ancho, alto)) continue;
                for (int color : caps.colorFormats) {
                    if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            || color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        nombreCodec = info.getName();
                        formatoColor = color;
                        return true;
                    }
                }
            }
        }
        // No encoder qualified; nombreCodec stays null, so the next codifica searches again and
        // fails the same way.
        return false;
    }

    /** Una muestra AAC ya codificada, a la espera de su turno en el mp4. */
    private static final class Muestra {
        final byte[] datos;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        /**
         * Copies the bytes out because the codec reuses its output buffer once it is released.
         */
        Muestra(ByteBuffer origen, MediaCodec.BufferInfo i) {
            datos = new byte[i.size];
            origen.position(i.offset);
            origen.get(datos);
            // Offset becomes 0 since the data now starts the private array; timestamp and flags
            // are kept for the muxer.
            info.set(0, i.size, i.presentationTimeUs, i.flags);
        }
    }

    /**
     * Pinta y codifica segundos * fps fotogramas y los guarda en mp4 con el audio del wav. False
     * si falla (el fallo queda en error) o si el avance pide parar.
     */
    public boolean codifica(File wav, File mp4, double segundos, Pintor pintor, Avance avance) {
        // Cleared first so error describes only this call; a stop requested through avance returns
        // false with error still null.
        error = null;
        MediaCodec video = null;
        MediaMuxer muxer = null;
        boolean muxerArrancado = false;
        try {
            if (nombreCodec == null && !eligeTamano()) throw new IOException("sin codificador de video");
            List<Muestra> audio = new ArrayList<>();
            // Audio is encoded completely before the video codec exists, so its output format is
            // ready when the muxer must add both tracks.
            MediaFormat formatoAudio = codificaAudio(wav, audio);

            video = MediaCodec.createByCodecName(nombreCodec);
            MediaFormat formato = MediaFormat.createVideoFormat(TIPO_VIDEO, ancho, alto);
            formato.setInteger(MediaFormat.KEY_COLOR_FORMAT, formatoColor);
            formato.setInteger(MediaFormat.KEY_BIT_RATE, bitsVideo());
            formato.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Asks for one key frame per second of video.
            formato.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video.configure(formato, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            video.start();
            muxer = new MediaMuxer(mp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            Bitmap cuadro = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
            Canvas lienzo = new Canvas(cuadro);
            int[] pixeles = new int[ancho * alto];
            // Y plane plus two quarter-size chroma planes: 1280×720 gives 921,600 + 460,800 =
            // 1,382,400 bytes.
            byte[] yuv = new byte[ancho * alto * 3 / 2];
            // Rounds up and never goes below one frame: 2.5 s at 30 fps gives 75 frames, and 0
            // seconds still gives 1.
            int total = Math.max(1, (int) Math.ceil(segundos * fps));
            int pistaVideo = -1, pistaAudio = -1, siguienteAudio = 0;
            int enviados = 0;
            boolean fin = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!fin) {
                // entrada: el siguiente fotograma, o el fin de la secuencia
                if (enviados <= total) {
                    int entrada = video.dequeueInputBuffer(ESPERA_US);
                    if (entrada >= 0) {
                        // Frame n starts at n × 1,000,000 / fps microseconds, so frame 1 at 30 fps
                        // is at 33,333.
                        long pts = enviados * 1000000L / fps;
                        // Index total is one past the last frame and queues an empty end-of-stream
                        // buffer; enviados then exceeds total and input stops.
                        if (enviados == total) {
                            video.queueInputBuffer(entrada, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            pintor.pinta(lienzo, enviados / (double) fps);
                            cuadro.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
                            aYuv(pixeles, yuv);
                            ByteBuffer destino = video.getInputBuffer(entrada);
                            // Clear resets position and limit so the frame is written from the
                            // start of the buffer.
                            destino.clear();
                            destino.put(yuv);
                            video.queueInputBuffer(entrada, 0, yuv.length, pts, 0);
                            // Returning here still runs finally, which releases both the codec and
                            // the muxer.
                            if (!avance.sigue((enviados + 1) / (float) total)) return false;
                        }
                        enviados++;
                    }
                }
                // salida: al saber el formato se arranca el mp4, y el audio va junto a su video
                int salida = video.dequeueOutputBuffer(info, ESPERA_US);
                if (salida == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Both tracks are added here because a muxer accepts no new tracks after
                    // start.
                    pistaVideo = muxer.addTrack(video.getOutputFormat());
                    pistaAudio = muxer.addTrack(formatoAudio);
                    muxer.start();
                    muxerArrancado = true;
                } else if (salida >= 0) {
                    // The end flag may come on a buffer that also carries data, so that buffer is
                    // still written below.
                    fin = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Codec-config buffers are skipped because the output format already carries
                    // that data, and nothing can be written before the muxer starts.
                    if (muxerArrancado && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(pistaVideo, video.getOutputBuffer(salida), info);
                        // Writes every stored audio sample up to this video timestamp: after video
                        // at 33,333 µs, audio samples at 0 and 21,333 go out.
                        for (; siguienteAudio < audio.size() && audio.get(siguienteAudio).info.presentationTimeUs <= info.presentationTimeUs; siguienteAudio++) {
                            muxer.writeSampleData(pistaAudio, ByteBuffer.wrap(audio.get(siguienteAudio).datos), audio.get(siguienteAudio).info);
                        }
                    }
                    video.releaseOutputBuffer(salida, false);
                }
            }
            // Without a format change the muxer never started and cannot be stopped.
            if (!muxerArrancado) throw new IOException("el codificador no dio formato");
            // Audio longer than the video is written after the last video sample.
            for (; siguienteAudio < audio.size(); siguienteAudio++) {
                muxer.writeSampleData(pistaAudio, ByteBuffer.wrap(audio.get(siguienteAudio).datos), audio.get(siguienteAudio).info);
            }
            muxer.stop();
            return true;
        } catch (Throwable t) {
            error = t;
            return false;
        } finally {
            if (video != null) {
                try {
                    // stop can throw when the codec never started, for example after a failed
                    // configure; catching it lets release still run.
                    video.stop();
                } catch (Exception ignored) {
                }
                video.release();
            }
            if (muxer != null) {
                try {
                    // release para tambien un muxer que no llego a stop
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** ARGB a YUV 4:2:0 (BT.601) en el orden de planos que pide el codificador. */
    private void aYuv(int[] argb, byte[] yuv) {
        int tamY = ancho * alto;
        // For 1280×720, the U index starts at 921,600 and the V index at 1,152,000.
        int u = tamY, v = tamY + tamY / 4;
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                int c = argb[y * ancho + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 studio range: white (255, 255, 255) gives (56,228 >> 8) + 16 =
                // 235, and black gives 16.
                yuv[y * ancho + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One chroma pair per 2×2 block, taken from its top-left pixel.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    byte cu = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte cv = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    // Semi-planar keeps U and V interleaved in one plane after Y; planar fills the
                    // separate U plane, then the V plane.
                    if (formatoColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        yuv[u++] = cu;
                        yuv[u++] = cv;
                    } else {
                        yuv[u++] = cu;
                        yuv[v++] = cv;
                    }
                }
            }
        }
    }

    /** Codifica en AAC el PCM de 16 bits del wav y devuelve el formato de salida. */
    private MediaFormat codificaAudio(File wav, List<Muestra> muestras) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(wav, "r");
        MediaCodec codec = null;
        try {
            // trozos del RIFF: fmt da canales y frecuencia, data el PCM
            int canales = 2, frecuencia = 48000;
            // Starts at byte 12, past the RIFF id, its size and the WAVE tag; the defaults hold if
            // no fmt chunk comes before data.
            long inicio = -1, largo = 0, pos = 12;
            byte[] cabecera = new byte[16];
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(cabecera, 0, 8);
                String id = new String(cabecera, 0, 4, "US-ASCII");
                // Little-endian size read as unsigned so values over 2 GB do not go negative.
                long tam = ByteBuffer.wrap(cabecera, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("fmt ")) {
                    raf.readFully(cabecera, 0, 16);
                    ByteBuffer fmt = ByteBuffer.wrap(cabecera).order(ByteOrder.LITTLE_ENDIAN);
                    // Channel count is at offset 2 and sample rate at offset 4 of the fmt body; a
                    // channel count of 0 or less becomes 1.
                    canales = Math.max(1, fmt.getShort(2));
                    frecuencia = fmt.getInt(4);
                } else if (id.equals("data")) {
                    inicio = pos + 8;
                    // Clamped to the bytes actually in the file, so a data size larger than the
                    // file cannot make the reads run past its end.
                    largo = Math.min(tam, raf.length() - inicio);
                    break;
                }
                // Chunks are padded to even length: a 17-byte chunk moves pos by 8 + 17 + 1 = 26.
                pos += 8 + tam + (tam & 1);
            }
            if (inicio < 0) throw new IOException("WAV sin datos");

            codec = MediaCodec.createEncoderByType(TIPO_AUDIO);
            MediaFormat formato = MediaFormat.createAudioFormat(TIPO_AUDIO, frecuencia, canales);
            formato.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            formato.setInteger(MediaFormat.KEY_BIT_RATE, BITS_AUDIO);
            codec.configure(formato, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            raf.seek(inicio);
            long leidos = 0;
            // 16-bit samples, so 48,000 Hz stereo is 192,000 bytes per second.
            int bytesPorSegundo = frecuencia * canales * 2;
            boolean entradaAcabada = false;
            MediaFormat salidaFormato = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                if (!entradaAcabada) {
                    int entrada = codec.dequeueInputBuffer(ESPERA_US);
                    if (entrada >= 0) {
                        ByteBuffer destino = codec.getInputBuffer(entrada);
                        destino.clear();
                        // trozos de tramas enteras
                        int cabe = (int) Math.min(destino.remaining() / (canales * 2) * (canales * 2), largo - leidos);
                        byte[] trozo = new byte[cabe];
                        raf.readFully(trozo);
                        destino.put(trozo);
                        // Timestamp from bytes already read: after 192,000 bytes at 48 kHz stereo
                        // it is 1,000,000 µs.
                        long pts = leidos * 1000000L / bytesPorSegundo;
                        leidos += cabe;
                        // An empty data chunk makes the first buffer zero bytes with the end flag
                        // set.
                        entradaAcabada = leidos >= largo;
                        codec.queueInputBuffer(entrada, 0, cabe, pts, entradaAcabada ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int salida = codec.dequeueOutputBuffer(info, ESPERA_US);
                if (salida == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    salidaFormato = codec.getOutputFormat();
                } else if (salida >= 0) {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muestras.add(new Muestra(codec.getOutputBuffer(salida), info));
                    }
                    codec.releaseOutputBuffer(salida, false);
                    // Ends only on the output end flag, after that buffer has been stored and
                    // released.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // An encoder that never reported a format leaves no audio track, so the whole encoding
            // fails.
            if (salidaFormato == null) throw new IOException("el codificador de audio no dio formato");
            return salidaFormato;
        } finally {
            raf.close();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
        }
    }
}
