/*
 * Checks that PalabrasEnteras leaves the text size alone when one of the views has never been laid
 * out. In that case factor returns -1 and grupo returns false.
 */
package brirora.clases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PalabrasEnterasTest {

    @Test
    public void unaVistaSinMedirNoCambiaElGrupo() {
        TextView medida = new TextView(RuntimeEnvironment.getApplication());
        TextView sinMedir = new TextView(RuntimeEnvironment.getApplication());
        medida.setText("palabra");
        // Only this view gets a 400 by 100 layout; the other keeps zero size.
        medida.layout(0, 0, 400, 100);
        float antes = medida.getTextSize();
        assertEquals(-1f, PalabrasEnteras.factor(medida, sinMedir), 0f);
        assertFalse(PalabrasEnteras.grupo(medida, sinMedir));
        assertEquals(antes, medida.getTextSize(), 0f);
    }
}
