/*
 * Holds one fixed table of every instrument and answers lookups over it: by tipo, by preset, by
 * tipo plus packIndex, and by preset for bank gain, octave shift and loose-percussion status.
 * Incoming General MIDI programs are mapped to internal presets through a second table. That
 * mapping falls back from VIP sounds when they are unavailable, and to preset 10 when nothing
 * matches. The selector helpers first declare the categories for a tipo, then add each instrument
 * of that tipo in table order. Each entry gets its display name resolved through the Android
 * Context and its video policy resolved by seAbreConVideo. Both tables are built once in static
 * fields and never modified by this class, and every lookup is a linear scan over them.
 */
package brirora.clases;

import android.content.Context;

import brirora.band.live.rock.R;
import brirora.lib.selectorinstrumento.SelectorInstrumento;

import java.util.ArrayList;
import java.util.List;

/**
 * Registro de los instrumentos: banco, identidad en los selectores, icono, demo, política de
 * video rewarded, programa GM de exportación y ganancia del banco.
 */
public final class CatalogoInstrumentos {

    /** Tipos de instrumento (el mismo orden que usa el selector y el render). */
    public static final int CATEGORIA_PRINCIPAL = 0;

    /**
     * ¿Al abrir un instrumento se ve el video (y recompensa) o se deja usar directo sin video?
     *
     *  - {@link #REW_SI}: siempre muestra el video.
     *  - {@link #REW_NO}: nunca muestra el video — se usa directo.
     *  - {@link #REW_SEGUN_AJUSTE}: muestra el video sólo si {@code ConstantesYBancos.mostramosInstrumentosRewarded}
     */
    public static final int REW_NO            = 0;
    public static final int REW_SI            = 1;
    /**
     * REW_SEGUN_AJUSTE defers to the global flag, and seAbreConVideo reads that flag on every
     * call, so the same instrument can switch between video and direct use without touching the
     * table.
     */
    public static final int REW_SEGUN_AJUSTE  = 2;

    /**
     * Subcategory ids only mean something inside one tipo's selector: DRUM and KEYBOARD share 2,
     * and PERCUSSION and STRINGS share 3, because declaraCategorias declares only the set for the
     * tipo being shown. Every table row lists both 0 (CATEGORIA_PRINCIPAL) and 1 (ALL), so each
     * instrument appears in both general lists.
     */
    public static final int SUBCATEGORIA_ALL        = 1;
    public static final int SUBCATEGORIA_DRUM       = 2;
    public static final int SUBCATEGORIA_KEYBOARD   = 2;
    public static final int SUBCATEGORIA_PERCUSSION = 3;
    public static final int SUBCATEGORIA_STRINGS    = 3;
    public static final int SUBCATEGORIA_WIND       = 4;
    public static final int SUBCATEGORIA_OTHERS     = 5;
    /**
     * Used only by tipo 1 rows, such as the synth lead, pad, pluck, 808 bass and 8-bit entries,
     * which may also belong to another subcategory.
     */
    public static final int SUBCATEGORIA_ELECTRONIC = 6;

    /** Un instrumento completo: fuente, identidad en los selectores y mapeo a GeneralMIDI (0-127). */
    public static final class Instrumento {
        /** Id interno del instrumento. */
        public final int preset;
        /** Tipo de instrumento. */
        public final int tipo;
        /** Nombre del archivo del banco. */
        public final String banco;
        /** Índice dentro del banco / selector del tipo. */
        public final int packIndex;
        /** id del selector. */
        public final int idSelector;
        /** Recurso de string con el nombre para mostrar. */
        public final int nombreRes;
        /** Recurso de drawable del icono. */
        public final int iconoRes;
        /** ¿Instrumento VIP? */
        public final boolean vip;
        /** Política de video rewarded al abrir este instrumento (REW_NO / REW_SI / REW_SEGUN_AJUSTE). */
        public final int rewarded;
        /** rawID del demo (0 = sin demo). */
        public final int demoRes;
        /** Programa GM 0-127 para exportar. */
        public final int gmExport;
        /** ¿El instrumento suena por la pista? false = percusión suelta. Ver {@link #esPercusionSuelta(int)}. */
        public final boolean enPistas;
        /** Ganancia del banco del instrumento. Ver {@link #gananciaDe(int)}. */
        public final float gananciaBanco;
        /** Subcategorías del selector a las que pertenece (pueden ser varias). */
        public final int[] categorias;

        /**
         * Package-private, so rows are normally built through inst inside this class.
         */
        Instrumento(final int preset,
                    final int tipo,
                    final String banco,
                    final int packIndex,
                    final int idSelector,
                    final int nombreRes,
                    final int iconoRes,
                    final boolean vip,
                    final int rewarded,
                    final int demoRes,
                    final int gmExport,
                    final boolean enPistas,
                    final float gananciaBanco,
                    final int... categorias) {
            // Every argument is stored as given, with no range checks. Nothing here enforces that
            // gmExport stays within 0-127 or that rewarded is one of the REW constants.
            this.preset = preset;
            this.tipo = tipo;
            this.banco = banco;
            this.packIndex = packIndex;
            this.idSelector = idSelector;
            this.nombreRes = nombreRes;
            this.iconoRes = iconoRes;
            this.vip = vip;
            this.rewarded = rewarded;
            this.demoRes = demoRes;
            this.gmExport = gmExport;
            this.enPistas = enPistas;
            this.gananciaBanco = gananciaBanco;
            // The categorias array is kept as passed rather than copied, so writing into it
            // through the public field changes what every later llenaSelector call hands to the
            // selector.
            this.categorias = categorias;
        }

        /** ¿Abrirlo muestra el video (y otorga la recompensa)? Decide {@link #rewarded} contra el
         *  ajuste global. */
        public boolean seAbreConVideo() {
            // With preset 15 (trumpet, REW_SI) this is always true, and with preset 0 (REW_NO) it
            // is always false. For a REW_SEGUN_AJUSTE row such as preset 1, the result is whatever
            // ConstantesYBancos.mostramosInstrumentosRewarded holds at the moment of the call.
            return rewarded == REW_SI
                    || (rewarded == REW_SEGUN_AJUSTE && ConstantesYBancos.mostramosInstrumentosRewarded);
        }
    }

    /** Tabla única de instrumentos. */
    private static final Instrumento[] instrumentos = new Instrumento[] {
        // ---------- Percusión ----------
        inst( 0, 0, "drum_pack4.sf2pack",       0, 200, R.string.bateria_clasica,     R.drawable.icon_drum_classic,      false, REW_NO,           0, 0, true,  0.69f, 0, 1, 2),
        inst( 1, 0, "drum_pack1.sf2pack",       1, 201, R.string.bateria_moderna,     R.drawable.icon_drum_modern,       false, REW_SEGUN_AJUSTE, 0, 0, true,  1.00f, 0, 1, 2),
        inst( 2, 0, "drum_pack2.sf2pack",       2, 202, R.string.bateria_jazz,        R.drawable.icon_drum_jazz,         false, REW_SEGUN_AJUSTE, 0, 0, true,  0.60f, 0, 1, 2),
        inst( 3, 0, "drum_disco.sf2pack",       3, 203, R.string.drum_machine,        R.drawable.icon_drum_machine,      false, REW_SEGUN_AJUSTE, 0, 0, true,  0.93f, 0, 1, 2),
        inst(66, 0, "drum_electro.sf2pack",     9, 209, R.string.bateria_electronica, R.drawable.icon_drum_electronic,   false, REW_SEGUN_AJUSTE, 0, 0, true,  0.74f, 0, 1, 2),
        inst(67, 0, "drum_lofi.sf2pack",       10, 210, R.string.bateria_lofi,        R.drawable.icon_drum_lofi,         false, REW_SEGUN_AJUSTE, 0, 0, true,  0.38f, 0, 1, 2),
        inst( 4, 0, "drum_pack0.sf2pack",       4, 204, R.string.bateria_rock,        R.drawable.icono_drum_rock,        false, REW_SEGUN_AJUSTE, 0, 0, true,  0.74f, 0, 1, 2),
        inst( 5, 0, "bongos.sf2pack",           5, 205, R.string.bongos,              R.drawable.icono_bongo,            false, REW_SEGUN_AJUSTE, 0, 0, false, 1.01f, 0, 1, 3),
        inst( 6, 0, "congas.sf2pack",           6, 206, R.string.congas,              R.drawable.icono_conga,            false, REW_SEGUN_AJUSTE, 0, 0, false, 0.60f, 0, 1, 3),
        inst( 7, 0, "timbales.sf2pack",         7, 207, R.string.timbales,            R.drawable.icono_timbales,         false, REW_SEGUN_AJUSTE, 0, 0, false, 0.95f, 0, 1, 3),
        inst( 8, 0, "percusion_latina.sf2pack", 8, 208, R.string.percusion_latina,    R.drawable.icono_percusion_latina, false, REW_SEGUN_AJUSTE, 0, 0, false, 2.16f, 0, 1, 3),
        // ---------- Instrumentos ----------
        inst(10, 1, "grand_piano.sf3",          0, 300, R.string.grandpiano,                 R.drawable.icon_piano_grand,       false, REW_NO,           0,                       0,  true, 2.36f, 0, 1, 2),
        inst(60, 1, "electric_piano.sf2pack",  30, 321, R.string.instrumento_electric_piano, R.drawable.icon_electric_piano,    false, REW_SEGUN_AJUSTE, 0,                       4,  true, 1.19f, 0, 1, 2, 6),
        inst(11, 1, "church_organ.sf3",         1, 301, R.string.organ,                      R.drawable.icon_piano_organ,       false, REW_SEGUN_AJUSTE, 0,                       19, true, 1.44f, 0, 1, 2),
        inst(12, 1, "synth_bass.sf2pack",       2, 302, R.string.synth,                      R.drawable.icon_piano_synth,       true,  REW_NO,           R.raw.demo_piano_synth,  81, true, 1.76f, 0, 1, 2, 6),
        inst(61, 1, "synth_lead.sf2pack",      31, 322, R.string.instrumento_synth_lead,     R.drawable.icon_synth_lead,        false, REW_SEGUN_AJUSTE, 0,                       80, true, 0.64f, 0, 1, 6),
        inst(62, 1, "synth_pad.sf2pack",       32, 323, R.string.instrumento_synth_pad,      R.drawable.icon_synth_pad,         false, REW_SEGUN_AJUSTE, 0,                       89, true, 1.21f, 0, 1, 6),
        inst(63, 1, "synth_pluck.sf2pack",     33, 324, R.string.instrumento_synth_pluck,    R.drawable.icon_synth_pluck,       false, REW_SEGUN_AJUSTE, 0,                       84, true, 1.25f, 0, 1, 6),
        inst(65, 1, "bass_808.sf2pack",        34, 103, R.string.instrumento_bajo_808,       R.drawable.icon_bass_808,          false, REW_SEGUN_AJUSTE, 0,                       39, true, 0.32f, 0, 1, 6),
        inst(13, 1, "piano_violin.sf2pack",     3, 303, R.string.violin,                     R.drawable.icon_piano_violin,      false, REW_SEGUN_AJUSTE, 0,                       40, true, 1.82f, 0, 1, 3),
        inst(14, 1, "alto_sax.sf3",             4, 304, R.string.instrumento_sax,            R.drawable.alto_saxophone,         false, REW_SEGUN_AJUSTE, 0,                       65, true, 0.44f, 0, 1, 4),
        inst(58, 1, "tenor_sax.sf3",           28, 319, R.string.instrumento_sax_tenor,      R.drawable.tenor_saxophone,        false, REW_SEGUN_AJUSTE, 0,                       66, true, 0.26f, 0, 1, 4),
        inst(15, 1, "trumpet.sf2pack",          5, 305, R.string.instrumento_trumpet,        R.drawable.trumpet,                false, REW_SI,           R.raw.demo_trumpet,      56, true, 0.79f, 0, 1, 4),
        inst(59, 1, "trombone.sf2pack",        29, 320, R.string.instrumento_trombone,       R.drawable.trombone,               false, REW_SEGUN_AJUSTE, 0,                       57, true, 1.17f, 0, 1, 4),
        inst(16, 1, "xylophone.sf2pack",        6, 306, R.string.xylophone,                  R.drawable.xylophone,              false, REW_SEGUN_AJUSTE, 0,                       13, true, 1.46f, 0, 1, 5),
        inst(17, 1, "harpsichord.sf2pack",      7, 307, R.string.harpsichord,                R.drawable.harpsichord,            false, REW_SEGUN_AJUSTE, 0,                       6,  true, 3.44f, 0, 1, 2),
        inst(18, 1, "games.sf2pack",            8, 308, R.string.ochobit,                    R.drawable.portable_gaming_device, true,  REW_NO,           R.raw.game_bits,         81, true, 2.59f, 0, 1, 5, 6),
        inst(19, 1, "accordion.sf2pack",        9, 309, R.string.accordion,                  R.drawable.accordion,              false, REW_SEGUN_AJUSTE, 0,                       21, true, 1.60f, 0, 1, 2, 4),
        // ---------- Guitarras ----------
        inst(20, 2, "guitar_spanish.sf3",       0, 0, R.string.classical_guitar, R.drawable.icono_blr_guitarra_clasica,   false, REW_NO,           0,                            24,  true, 1.07f, 0, 1),
        inst(21, 2, "guitar_overdrive.sf2pack", 1, 1, R.string.distortedguitar,  R.drawable.icono_blr_guitarra_overdrive, false, REW_SEGUN_AJUSTE, 0,                            29,  true, 0.72f, 0, 1),
        inst(22, 2, "guitar_acoustic.sf2pack",  2, 2, R.string.acousticguitar,   R.drawable.icono_blr_guitarra_acustica,  true,  REW_NO,           R.raw.demo_guitar_accoustic,  25,  true, 1.01f, 0, 1),
        inst(23, 2, "banjo.sf2pack",            3, 3, R.string.banjo,            R.drawable.icono_blr_guitarra_banjo,     false, REW_SEGUN_AJUSTE, 0,                            105, true, 1.25f, 0, 1),
        inst(24, 2, "guitar_twelve.sf2pack",    4, 4, R.string.twelve_strings,   R.drawable.icono_blr_guitarra_doce,      false, REW_SEGUN_AJUSTE, 0,                            25,  true, 0.74f, 0, 1),
        inst(25, 2, "jazz.sf3",                 5, 5, R.string.guitarra_jazz,    R.drawable.icono_blr_guitarra_jazz,      false, REW_SEGUN_AJUSTE, 0,                            26,  true, 0.61f, 0, 1),
        // ---------- Bajos ----------
        inst(30, 3, "bass_fingered.sf2pack",    0, 100, R.string.normal_bass,          R.drawable.icon_bass_finger, false, REW_NO,           0, 33, true, 0.71f, 0, 1),
        inst(31, 3, "bass_picked.sf2pack",      1, 101, R.string.slap_bass,            R.drawable.icon_bass_pick,   false, REW_SEGUN_AJUSTE, 0, 34, true, 1.00f, 0, 1),
        inst(32, 3, "bass_synth.sf2pack",       2, 102, R.string.synth_bass,           R.drawable.icon_bass_synth,  false, REW_SEGUN_AJUSTE, 0, 38, true, 0.94f, 0, 1),
        inst(64, 3, "bass_808.sf2pack",         3, 103, R.string.instrumento_bajo_808, R.drawable.icon_bass_808,    false, REW_SEGUN_AJUSTE, 0, 39, true, 0.32f, 0, 1),
        // ---------- Continuación de instrumentos ----------
        inst(40, 1, "choirs.sf3",               10, 310, R.string.choir,            R.drawable.group,                       true,  REW_NO,           R.raw.choirs,                53,  true, 1.08f, 0, 1, 5),
        inst(41, 1, "flute.sf2pack",            11, 311, R.string.flauta,           R.drawable.vertical_flute,              false, REW_SEGUN_AJUSTE, 0,                           74,  true, 0.89f, 0, 1, 4),
        inst(42, 1, "sitar.sf2pack",            12, 312, R.string.sitar,            R.drawable.sitar,                       false, REW_SEGUN_AJUSTE, 0,                           104, true, 2.45f, 0, 1, 3),
        inst(43, 1, "clarinet.sf2pack",         13, 313, R.string.clarinet,         R.drawable.alto_clarinet,               false, REW_SEGUN_AJUSTE, 0,                           71,  true, 0.67f, 0, 1, 4),
        inst(44, 1, "harp.sf3",                 14, 314, R.string.harp,             R.drawable.harp,                        true,  REW_NO,           R.raw.harp,                  46,  true, 0.51f, 0, 1, 3),
        inst(45, 1, "synth_strings.sf3",        15, 315, R.string.synth_strings,    R.drawable.synth_strings,               false, REW_SEGUN_AJUSTE, 0,                           51,  true, 1.29f, 0, 1, 2, 3, 6),
        inst(46, 1, "harmonica.sf2pack",        16, 316, R.string.harmonica,        R.drawable.harmonica,                   false, REW_SEGUN_AJUSTE, 0,                           22,  true, 0.53f, 0, 1, 4),
        inst(47, 1, "cello.sf2pack",            17, 317, R.string.cello,            R.drawable.icon_cello,                  false, REW_SEGUN_AJUSTE, 0,                           42,  true, 0.49f, 0, 1, 3),
        inst(48, 1, "guitar_spanish.sf3",       18, 0,   R.string.classical_guitar, R.drawable.icono_blr_guitarra_clasica,   false, REW_NO,           0,                           24,  true, 1.07f, 0, 1, 3),
        inst(49, 1, "guitar_overdrive.sf2pack", 19, 1,   R.string.distortedguitar,  R.drawable.icono_blr_guitarra_overdrive, false, REW_SEGUN_AJUSTE, 0,                           29,  true, 0.72f, 0, 1, 3),
        inst(50, 1, "guitar_acoustic.sf2pack",  20, 2,   R.string.acousticguitar,   R.drawable.icono_blr_guitarra_acustica,  true,  REW_NO,           R.raw.demo_guitar_accoustic, 25,  true, 1.01f, 0, 1, 3),
        inst(51, 1, "banjo.sf2pack",            21, 3,   R.string.banjo,            R.drawable.icono_blr_guitarra_banjo,     false, REW_SEGUN_AJUSTE, 0,                           105, true, 1.25f, 0, 1, 3),
        inst(52, 1, "guitar_twelve.sf2pack",    22, 4,   R.string.twelve_strings,   R.drawable.icono_blr_guitarra_doce,      false, REW_SEGUN_AJUSTE, 0,                           25,  true, 0.74f, 0, 1, 3),
        inst(53, 1, "jazz.sf3",                 23, 5,   R.string.guitarra_jazz,    R.drawable.icono_blr_guitarra_jazz,      false, REW_SEGUN_AJUSTE, 0,                           26,  true, 0.61f, 0, 1, 3),
        inst(54, 1, "bass_fingered.sf2pack",    24, 100, R.string.normal_bass,      R.drawable.icon_bass_finger,            false, REW_NO,           0,                           33,  true, 0.71f, 0, 1, 3),
        inst(55, 1, "bass_picked.sf2pack",      25, 101, R.string.slap_bass,        R.drawable.icon_bass_pick,              false, REW_SEGUN_AJUSTE, 0,                           34,  true, 1.00f, 0, 1, 3),
        inst(56, 1, "bass_synth.sf2pack",       26, 102, R.string.synth_bass,       R.drawable.icon_bass_synth,             false, REW_SEGUN_AJUSTE, 0,                           38,  true, 0.94f, 0, 1, 3, 6),
        inst(57, 1, "tuba.sf3",                 27, 318, R.string.tuba,             R.drawable.icon_blr_tuba,               false, REW_SEGUN_AJUSTE, 0,                           58,  true, 1.50f, 0, 1, 4)
    };

    /**
     * Mapa de programa General MIDI al preset interno con el sonido más análogo. Un tercer valor,
     * si lo hay, es el preset de respaldo cuando el principal es VIP y no hay VIP disponibles.
     */
    private static final int[][] tablaGeneralMidi = {
            // Piano eléctrico, clave, marimba, xilófono
            {4, 60}, {5, 60}, {6, 17}, {12, 16}, {13, 16},
            // Órganos, acordeón, armónica
            {16, 11}, {17, 11}, {18, 11}, {19, 11}, {20, 11}, {21, 19}, {22, 46},
            // Guitarras
            {24, 20}, {25, 22, 20}, {26, 25}, {29, 21}, {30, 21},
            // Bajos
            {32, 30}, {33, 30}, {34, 31}, {35, 30}, {36, 31}, {37, 31}, {38, 32}, {39, 64},
            // Cuerdas
            {40, 13}, {42, 47}, {46, 44},
            // Conjuntos y coros
            {48, 45}, {49, 45}, {50, 45}, {51, 45}, {52, 40, 45}, {53, 40, 45}, {54, 40, 45}, {55, 45},
            // Metales
            {56, 15}, {57, 59}, {58, 57}, {59, 15},
            // Saxos
            {64, 14}, {65, 14}, {66, 58}, {67, 58},
            // Viento madera
            {71, 43}, {73, 41}, {75, 41},
            // Sintetizadores
            {80, 61}, {81, 12}, {82, 12}, {83, 12}, {84, 63}, {85, 12}, {86, 12}, {87, 12},
            {88, 62}, {89, 62}, {90, 62}, {91, 62}, {92, 62}, {93, 62}, {94, 62}, {95, 62},
            {96, 12}, {97, 12}, {98, 12}, {99, 12}, {100, 12}, {101, 12}, {102, 12}, {103, 12},
            // Sitar, banjo
            {104, 42}, {105, 23}};

    /**
     * Short factory that keeps each table row on one line. It only forwards its arguments to the
     * constructor in the same order, so the column order of the table must match this parameter
     * list exactly.
     */
    private static Instrumento inst(final int preset,
                                    final int tipo,
                                    final String banco,
                                    final int packIndex,
                                    final int idSelector,
                                    final int nombreRes,
                                    final int iconoRes,
                                    final boolean vip,
                                    final int rewarded,
                                    final int demoRes,
                                    final int gmExport,
                                    final boolean enPistas,
                                    final float gananciaBanco,
                                    final int... categorias) {
        return new Instrumento(preset, tipo, banco, packIndex, idSelector, nombreRes, iconoRes, vip, rewarded,
                demoRes, gmExport, enPistas, gananciaBanco, categorias);
    }

    // ------------------------------------------------------------------
    // Accesores
    // ------------------------------------------------------------------

    /** Todos los instrumentos, en el mismo orden que usa el selector. */
    public static Instrumento[] todos() {
        // Returns the table array itself, not a copy, so a caller that writes into it changes the
        // result of every lookup in this class.
        return instrumentos;
    }

    /** Los instrumentos de un tipo. */
    public static List<Instrumento> porTipo(final int tipo) {
        // Builds a new list on each call and keeps table order. For example, tipo 0 yields the
        // seven drum kits, with presets 66 and 67 placed before 4, followed by the four loose
        // percussion rows. An unknown tipo gives an empty list.
        final List<Instrumento> resultado = new ArrayList<>();
        for (Instrumento i : instrumentos)
            if (i.tipo == tipo) resultado.add(i);
        return resultado;
    }

    /** El instrumento con ese preset, o null. */
    public static Instrumento porPreset(final int preset) {
        // Linear scan that returns the first row whose preset matches. Presets in the table are
        // distinct, so at most one row can match. packDe, gananciaDe, suenaOctavaAbajo,
        // esPercusionSuelta and desdeGeneralMidi all resolve presets through this method.
        for (Instrumento i : instrumentos)
            if (i.preset == preset) return i;
        // Null marks an unknown preset; each caller in this class checks for it before reading
        // fields.
        return null;
    }

    /** El preset del primer instrumento de ese tipo con ese índice, o -1. */
    public static int presetDe(final int tipo, final int packIndex) {
        // The same packIndex recurs across tipos, since packIndex 0 exists in tipos 0 to 3, so
        // both values must match. For example, (1, 18) gives 48, the classical guitar copy listed
        // under tipo 1, while (2, 0) gives 20.
        for (Instrumento i : instrumentos)
            if (i.tipo == tipo && i.packIndex == packIndex) return i.preset;
        // -1 is not a preset in the table, so callers can test for it as "not found".
        return -1;
    }

    /** Índice del instrumento con ese preset, o -1 si no existe. */
    public static int packDe(final int preset) {
        // Delegates to porPreset, so its cost and its not-found rule are the same.
        final Instrumento i = porPreset(preset);
        // -1 mirrors presetDe for a missing preset; real packIndex values start at 0.
        return i == null ? -1 : i.packIndex;
    }

    /** Ganancia del banco del preset; 1.0 si no existe. */
    public static float gananciaDe(final int preset) {
        final Instrumento i = porPreset(preset);
        // Unknown presets get 1.0 instead of an error. Gains in the table range from 0.26 (tenor
        // sax, preset 58) to 3.44 (harpsichord, preset 17).
        return i == null ? 1.0f : i.gananciaBanco;
    }

    /** ¿El preset usa un banco de bajo (suena una octava abajo)? */
    public static boolean suenaOctavaAbajo(final int preset) {
        final Instrumento i = porPreset(preset);
        if (i != null) {
            final String banco = i.banco;
            // Decided by the bank file name prefix alone, not by tipo. bass_808.sf2pack makes both
            // 64 and 65 true, and so do the tipo 1 copies 54 to 56. Preset 12 uses
            // synth_bass.sf2pack and stays false. The null check covers a row built with a null
            // banco.
            if (banco != null && banco.startsWith("bass_")) return true;
        }
        // Also the answer for an unknown preset.
        return false;
    }

    // ------------------------------------------------------------------
    // General MIDI → internos
    // ------------------------------------------------------------------

    /**
     * Traduce un programa General MIDI al preset interno con el sonido más análogo.
     */
    public static int desdeGeneralMidi(final int gm,
                                       final boolean vipsDisponibles,
                                       final int canal) {
        // Canal de percusión de MIDI (canal 10): el kit de batería rock.
        if (canal == 9) return 4;

        // Scans tablaGeneralMidi in order and stops at the first row whose first value equals gm.
        // Only the channel check above runs before it, so channel 9 bypasses the table entirely.
        for(final int[] entrada : tablaGeneralMidi){
            if(entrada[0]==gm){
                final Instrumento instPaquete = porPreset(entrada[1]);
                // A VIP target is replaced only when vipsDisponibles is false. For example, gm 25
                // maps to preset 22, the VIP acoustic guitar; with no VIPs available, the row's
                // third value gives 20, the classical guitar. gm 81 maps to VIP preset 12 with no
                // third value, so it becomes 10. gm 52 with no VIPs goes from 40 to 45.
                if(instPaquete != null && instPaquete.vip && !vipsDisponibles) {
                    if (entrada.length >= 3) {
                        return entrada[2];
                    } else {
                        // Sin respaldo: piano
                        return 10;
                    }
                } else {
                    // Also reached when porPreset finds no row for the target. In that case the
                    // table value is returned without further checks.
                    return entrada[1];
                }
            }

        }
        // Programas que no tienen análogo en el catálogo: piano, para que por lo menos SUENE.
        return 10;
    }

    /** ¿Es un preset de percusión "suelta" (kit que no vive en las pistas)? */
    public static boolean esPercusionSuelta(final int preset) {
        // True only for tipo 0 rows with enPistas false, which in the table are presets 5 to 8
        // (bongos, congas, timbales and Latin percussion). Drum kits, every other tipo and unknown
        // presets all give false.
        final Instrumento i = porPreset(preset);
        return i != null && i.tipo == CATEGORIA_PRINCIPAL && !i.enPistas;
    }

    // ------------------------------------------------------------------
    // Poblado de selectores
    // ------------------------------------------------------------------

    /** Declara en el selector las categorías del tipo. */
    public static void declaraCategorias(final SelectorInstrumento selector, final int tipo) {
        // Always declared first, and with different flag values (true, -1) from the subcategories,
        // which all pass (false, 0).
        selector.addCategoria(CATEGORIA_PRINCIPAL, R.string.all_instruments, true, -1);
        // Tipo 0 gets ALL, DRUM and PERCUSSION, matching the 2 and 3 carried by its drum kit and
        // percussion rows.
        if (tipo == 0) {
            selector.addCategoria(SUBCATEGORIA_ALL, R.string.all_instruments, false, 0);
            selector.addCategoria(SUBCATEGORIA_DRUM, R.string.drum_kits, false, 0);
            selector.addCategoria(SUBCATEGORIA_PERCUSSION, R.string.percussion, false, 0);
            return;
        }
        // Tipo 1 declares keyboard, electronic, strings, wind and others, then ALL last, unlike
        // tipo 0 where ALL comes first. Codes 2 to 6 are the ones its rows carry.
        if (tipo == 1) {
            selector.addCategoria(SUBCATEGORIA_KEYBOARD, R.string.subcategory_keyboard, false, 0);
            selector.addCategoria(SUBCATEGORIA_ELECTRONIC, R.string.subcategory_electronic, false, 0);
            selector.addCategoria(SUBCATEGORIA_STRINGS, R.string.subcategory_strings, false, 0);
            selector.addCategoria(SUBCATEGORIA_WIND, R.string.subcategory_wind, false, 0);
            selector.addCategoria(SUBCATEGORIA_OTHERS, R.string.subcategory_others, false, 0);
            selector.addCategoria(SUBCATEGORIA_ALL, R.string.all_instruments, false, 0);
            return;
        }
        // Any other tipo, including guitars (2) and basses (3), gets only ALL, since their rows
        // carry just 0 and 1.
        selector.addCategoria(SUBCATEGORIA_ALL, R.string.all_instruments, false, 0);
    }

    /** Llena un selector con los instrumentos del tipo, identificados por idSelector. */
    public static void llenaSelector(final SelectorInstrumento selector,
                                     final android.content.Context contexto,
                                     final int tipo) {
        // soloPistas is false, so every instrument of the tipo is added, including loose
        // percussion.
        llenaSelector(selector, contexto, tipo, false);
    }

    /**
     * Igual que {@link #llenaSelector(SelectorInstrumento, Context, int)}, con la opción de filtrar
     * sólo los que viven en las pistas ({@code soloPistas}).
     */
    public static void llenaSelector(final SelectorInstrumento selector,
                                     final android.content.Context contexto,
                                     final int tipo,
                                     final boolean soloPistas) {
        // Follows porTipo's table order, so the selector lists entries in the order the rows
        // appear in the table, not sorted by packIndex or idSelector.
        for (Instrumento i : porTipo(tipo)) {
            // Only tipo 0 has rows with enPistas false in the table, so for other tipos soloPistas
            // changes nothing.
            if (soloPistas && !i.enPistas) continue;
            // The name is resolved from its string resource through the Context on each call. The
            // video decision is passed as a boolean computed now, so a later change of the global
            // flag is not reflected until the selector is filled again.
            selector.anadeInstrumento(i.idSelector,
                    i.packIndex,
                    contexto.getString(i.nombreRes),
                    i.iconoRes,
                    i.vip,
                    i.seAbreConVideo(),
                    i.demoRes,
                    i.categorias);
        }
    }
}
