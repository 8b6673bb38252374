/*
 * Records per id, in one private SharedPreferences file, whether a showcase or sequence has
 * already been shown. The instance methods read, set or remove the key for their own id, while the
 * static helpers clear one id or all of them without needing an instance.
 */
package brirora.lib.showcase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Recuerda qué showcases (o secuencias) ya se han mostrado, por id.
 */
public class PrefsManager {

    /**
     * Every id shares this file; its key is the prefix plus the id, so id "intro" is stored as
     * "disparado_intro".
     */
    private static final String PREFERENCIAS = "showcase_lib";
    private static final String PREFIJO = "disparado_";

    private Context contexto;
    private final String id;

    public PrefsManager(Context contexto, String id) {
        // Keeping the application context means holding this object never keeps an Activity alive.
        this.contexto = contexto.getApplicationContext();
        this.id = id;
    }

    private static SharedPreferences preferencias(Context contexto) {
        return contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    public boolean hasFired() {
        // An id with no stored key counts as not yet shown.
        return preferencias(contexto).getBoolean(PREFIJO + id, false);
    }

    public void markFired() {
        preferencias(contexto).edit().putBoolean(PREFIJO + id, true).apply();
    }

    public void resetShowcase() {
        reset(contexto, id);
    }

    /** Suelta el contexto; el objeto ya no se usa después. */
    public void close() {
        // The instance methods need this context, so call them only before close.
        contexto = null;
    }

    public static void reset(Context contexto, String id) {
        preferencias(contexto).edit().remove(PREFIJO + id).apply();
    }

    public static void resetAll(Context contexto) {
        // Wipes every id in this file, whether it belongs to a showcase or a sequence.
        preferencias(contexto).edit().clear().apply();
    }
}
