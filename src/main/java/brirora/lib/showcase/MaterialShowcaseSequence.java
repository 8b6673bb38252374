package brirora.lib.showcase;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra sus pasos uno detrás de otro, una sola vez por id. Como un showcase de un solo uso, se
 * marca como visto al empezar y se desmarca si un paso deja la ventana sin que se pulse siguiente,
 * saltar ni anterior (por ejemplo, al cerrarse la pantalla), para que se vea la próxima vez.
 */
public class MaterialShowcaseSequence implements ShowcaseDetachListener {

    private final Activity activity;
    private final PrefsManager prefsManager;
    private final List<MaterialShowcaseView> pasos = new ArrayList<>();
    private ShowcaseConfig config;
    private int actual = 0;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.prefsManager = new PrefsManager(activity, id);
    }

    /** Se aplica a los pasos que se añadan después. */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView paso) {
        if (config != null) paso.setConfig(config);
        pasos.add(paso);
    }

    public boolean hasFired() {
        return prefsManager.hasFired();
    }

    public void start() {
        if (pasos.isEmpty() || hasFired()) return;
        prefsManager.markFired();
        muestra(0);
    }

    private void muestra(int indice) {
        actual = indice;
        MaterialShowcaseView paso = pasos.get(indice);
        paso.setDetachedListener(this);
        // Contador 1-based: "2 / 4"; anterior sólo aparece desde el segundo paso.
        paso.setSequenceCounts(indice + 1, pasos.size());
        paso.setBotonAnterior(true);
        paso.show(activity);
    }

    @Override
    public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean dismissedByHide,
                                   boolean skipped, boolean previousPressed) {
        showcaseView.setDetachedListener(null);
        if (previousPressed && actual > 0) {
            muestra(actual - 1);
        } else if (dismissedByHide && actual < pasos.size() - 1) {
            muestra(actual + 1);
        } else if (!dismissedByHide && !skipped && !previousPressed) {
            // Quitado sin pulsar nada: se volverá a mostrar.
            prefsManager.resetShowcase();
        }
    }
}
