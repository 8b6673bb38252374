/*
 * Builds a two-step MaterialShowcaseSequence keyed "tutorial" on one plain view, starts it, and
 * steps through by clicking each step's next button. After each step it counts the
 * MaterialShowcaseView children of the window's decor view. Only one view shows at a time, the
 * second shows "2 / 2", and none remain after the last. A new sequence with the same key then
 * reports that it has fired and shows nothing.
 */
package brirora.lib.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialShowcaseSequenceTest {

    private static MaterialShowcaseSequence secuencia(Activity activity, View objetivo) {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150);
        MaterialShowcaseSequence secuencia = new MaterialShowcaseSequence(activity, "tutorial");
        secuencia.setConfig(config);
        for (int i = 0; i < 2; i++) {
            secuencia.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                    .setTarget(objetivo).setDismissText("ok").setTitleText("paso " + i).build());
        }
        return secuencia;
    }

    private static List<MaterialShowcaseView> mostrados(Activity activity) {
        // Advancing the main looper clock by 2 s lets posts delayed that long, such as the 150 ms
        // step delay, run before the decor view is scanned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<MaterialShowcaseView> vistas = new ArrayList<>();
        // Only direct children are checked, which is where the showcase views are found.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) vistas.add((MaterialShowcaseView) decor.getChildAt(i));
        }
        return vistas;
    }

    @Test
    public void muestraSusPasosUnaVezYNoTrasDispararse() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View objetivo = new View(activity);
        MaterialShowcaseSequence primera = secuencia(activity, objetivo);
        assertFalse(primera.hasFired());
        primera.start();

        List<MaterialShowcaseView> vistas = mostrados(activity);
        assertEquals(1, vistas.size());
        vistas.get(0).findViewById(R.id.showcase_siguiente).performClick();
        vistas = mostrados(activity);
        assertEquals(1, vistas.size());
        assertEquals("2 / 2", ((android.widget.TextView) vistas.get(0).findViewById(R.id.showcase_paso)).getText().toString());
        vistas.get(0).findViewById(R.id.showcase_siguiente).performClick();
        assertTrue(mostrados(activity).isEmpty());

        // The fired state outlives the first object under the "tutorial" id, so a new sequence
        // with that id sees it.
        MaterialShowcaseSequence otra = secuencia(activity, objetivo);
        assertTrue(otra.hasFired());
        otra.start();
        assertTrue(mostrados(activity).isEmpty());
    }
}
