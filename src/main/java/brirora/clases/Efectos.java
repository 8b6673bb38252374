package brirora.clases;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import brirora.band.Proyecto;

/**
 * Efectos de BASS_FX sobre un canal de BASS (stream o mezclador): reverb, chorus, compresor,
 * delay y ecualizador de seis bandas. Guarda los parámetros puestos para poder pasarlos a otro
 * canal con cambiaStreamMix.
 */
public class Efectos {

    /** Centro en Hz de cada banda del ecualizador (63 Hz .. 15 kHz). */
    static final float[] FRECUENCIAS_EQ = {63f, 150f, 400f, 1000f, 2400f, 15000f};

    /** Tamaño de sala de cada tipo de reverb: 1 sala pequeña, 2 mediana, 3 grande, 4 iglesia, 5 catedral. */
    private static final float[] SALAS_REVERB = {0f, 0.3f, 0.5f, 0.7f, 0.85f, 0.95f};

    /** Ms de delay por cada paso de la barra (0..100 pasos = 0..1000 ms). */
    private static final int MS_POR_PASO_DELAY = 10;

    private int canal;
    private int fxReverb, fxChorus, fxCompresor, fxDelay, fxEq;
    // parámetros puestos; null = efecto quitado
    BASS_FX.BASS_BFX_FREEVERB reverb;
    BASS_FX.BASS_BFX_CHORUS chorus;
    BASS_FX.BASS_BFX_COMPRESSOR2 compresor;
    BASS_FX.BASS_BFX_ECHO4 delay;
    BASS_FX.BASS_BFX_PEAKEQ[] bandas;

    public Efectos(int canal) {
        this.canal = canal;
    }

    /** Ms de delay para una posición 0..100 de la barra. */
    public static int msDelay(int progreso) {
        return Math.max(0, Math.min(100, progreso)) * MS_POR_PASO_DELAY;
    }

    /** Posición 0..100 de la barra para un delay en ms (inversa de msDelay). */
    public static int progresoDelay(int ms) {
        return Math.max(0, Math.min(100, Math.round(ms / (float) MS_POR_PASO_DELAY)));
    }

    /** Pasa los efectos puestos al canal nuevo (el mezclador se ha vuelto a crear). */
    public void cambiaStreamMix(int nuevoCanal) {
        if (nuevoCanal == canal) return;
        quitaFx();
        canal = nuevoCanal;
        if (reverb != null) fxReverb = pon(0, BASS_FX.BASS_FX_BFX_FREEVERB, 1, reverb);
        if (chorus != null) fxChorus = pon(0, BASS_FX.BASS_FX_BFX_CHORUS, 3, chorus);
        if (compresor != null) fxCompresor = pon(0, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 4, compresor);
        if (delay != null) fxDelay = pon(0, BASS_FX.BASS_FX_BFX_ECHO4, 2, delay);
        if (bandas != null) {
            fxEq = 0;
            for (BASS_FX.BASS_BFX_PEAKEQ banda : bandas) fxEq = pon(fxEq, BASS_FX.BASS_FX_BFX_PEAKEQ, 5, banda);
        }
    }

    /** Pone todos los efectos que guarda el proyecto (y quita los demás). */
    public void ponTodosEfectos(Proyecto p) {
        quitaTodosEfectos();
        if (p == null) return;
        if (p.getTipoReverb() > 0) ponReverb(p.getTipoReverb());
        if (p.isChorusActivo()) ponChorus(p.getChorusDryMix(), p.getChorusWetMix(), p.getChorusFeedback(),
                p.getChorusMinDelay(), p.getChorusMaxDelay(), p.getChorusRate());
        if (p.isCompressActivo()) ponCompress(p.getCompressGain(), p.getCompresThreshold(),
                p.getCompressRatio(), p.getCompressAttack(), p.getCompressRelease());
        if (p.isDelayActivo()) ponDelay(p.getDelayMix(), p.getDelayFeedback(), p.getDelayDelay());
        int[] eq = p.getBandasEq();
        if (p.isActivadoAlgunaVezEQ() && eq != null) {
            inicializaEcualizacion();
            for (int b = 0; b < eq.length && b < FRECUENCIAS_EQ.length; b++) cambiaEcualizacion(b, eq[b]);
        }
    }

    public void quitaTodosEfectos() {
        quitaFx();
        reverb = null;
        chorus = null;
        compresor = null;
        delay = null;
        bandas = null;
    }

    /** tipo 0 quita la reverb; 1..5 de sala pequeña a catedral. */
    public void ponReverb(int tipo) {
        if (tipo <= 0 || tipo >= SALAS_REVERB.length) {
            quitaEfectoReverb();
            return;
        }
        BASS_FX.BASS_BFX_FREEVERB r = new BASS_FX.BASS_BFX_FREEVERB();
        r.fDryMix = 1f;
        r.fWetMix = 0.4f;
        r.fRoomSize = SALAS_REVERB[tipo];
        r.fDamp = 0.5f;
        r.fWidth = 1f;
        r.lMode = 0;
        r.lChannel = BASS_FX.BASS_BFX_CHANALL;
        reverb = r;
        fxReverb = pon(fxReverb, BASS_FX.BASS_FX_BFX_FREEVERB, 1, r);
    }

    public void quitaEfectoReverb() {
        fxReverb = quita(fxReverb);
        reverb = null;
    }

    /** Mezclas de -2 a 2, realimentación de -1 a 1, barridos en ms y velocidad en Hz. */
    public void ponChorus(float dry, float wet, float feedback, int minDelay, int maxDelay, int rate) {
        BASS_FX.BASS_BFX_CHORUS c = new BASS_FX.BASS_BFX_CHORUS();
        c.fDryMix = dry;
        c.fWetMix = wet;
        c.fFeedback = feedback;
        c.fMinSweep = minDelay;
        c.fMaxSweep = maxDelay;
        c.fRate = rate;
        c.lChannel = BASS_FX.BASS_BFX_CHANALL;
        chorus = c;
        fxChorus = pon(fxChorus, BASS_FX.BASS_FX_BFX_CHORUS, 3, c);
    }

    public void quitaChorus() {
        fxChorus = quita(fxChorus);
        chorus = null;
    }

    /** Ganancia y umbral en dB, ratio x:1, ataque y relajación en ms. */
    public void ponCompress(int gain, int threshold, float ratio, float attackMs, float releaseMs) {
        BASS_FX.BASS_BFX_COMPRESSOR2 c = new BASS_FX.BASS_BFX_COMPRESSOR2();
        c.fGain = gain;
        c.fThreshold = threshold;
        c.fRatio = ratio;
        c.fAttack = attackMs;
        c.fRelease = releaseMs;
        c.lChannel = BASS_FX.BASS_BFX_CHANALL;
        compresor = c;
        fxCompresor = pon(fxCompresor, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 4, c);
    }

    public void quitaCompress() {
        fxCompresor = quita(fxCompresor);
        compresor = null;
    }

    /** mix y feedback en % (0..100), retardo en ms. La señal seca se mantiene entera. */
    public void ponDelay(int mix, int feedback, int ms) {
        BASS_FX.BASS_BFX_ECHO4 d = new BASS_FX.BASS_BFX_ECHO4();
        d.fDryMix = 1f;
        d.fWetMix = mix / 100f;
        d.fFeedback = feedback / 100f;
        d.fDelay = ms / 1000f;
        d.bStereo = false;
        d.lChannel = BASS_FX.BASS_BFX_CHANALL;
        delay = d;
        fxDelay = pon(fxDelay, BASS_FX.BASS_FX_BFX_ECHO4, 2, d);
    }

    public void quitaDelay() {
        fxDelay = quita(fxDelay);
        delay = null;
    }

    /** Ecualizador nuevo con las seis bandas a 0 dB. */
    public void inicializaEcualizacion() {
        fxEq = quita(fxEq);
        bandas = new BASS_FX.BASS_BFX_PEAKEQ[FRECUENCIAS_EQ.length];
        for (int b = 0; b < bandas.length; b++) {
            BASS_FX.BASS_BFX_PEAKEQ banda = new BASS_FX.BASS_BFX_PEAKEQ();
            banda.lBand = b;
            banda.fCenter = FRECUENCIAS_EQ[b];
            banda.fBandwidth = 1.5f;
            banda.fGain = 0f;
            banda.lChannel = BASS_FX.BASS_BFX_CHANALL;
            bandas[b] = banda;
            fxEq = pon(fxEq, BASS_FX.BASS_FX_BFX_PEAKEQ, 5, banda);
        }
    }

    /** Ganancia en dB (-10..10) de la banda 0..5. */
    public void cambiaEcualizacion(int banda, int ganancia) {
        if (bandas == null) inicializaEcualizacion();
        if (banda < 0 || banda >= bandas.length) return;
        bandas[banda].fGain = ganancia;
        fxEq = pon(fxEq, BASS_FX.BASS_FX_BFX_PEAKEQ, 5, bandas[banda]);
    }

    // crea el efecto si hace falta y le pone los parámetros
    private int pon(int fx, int tipo, int prioridad, Object parametros) {
        if (fx == 0) fx = BASS.BASS_ChannelSetFX(canal, tipo, prioridad);
        if (fx != 0) BASS.BASS_FXSetParameters(fx, parametros);
        return fx;
    }

    private int quita(int fx) {
        if (fx != 0) BASS.BASS_ChannelRemoveFX(canal, fx);
        return 0;
    }

    private void quitaFx() {
        fxReverb = quita(fxReverb);
        fxChorus = quita(fxChorus);
        fxCompresor = quita(fxCompresor);
        fxDelay = quita(fxDelay);
        fxEq = quita(fxEq);
    }
}
