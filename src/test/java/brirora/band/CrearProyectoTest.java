/*
 * Robolectric test of the new-project screen with a saved and loaded project named cancion. It
 * tries a blank name, an existing name and a name containing a slash, and after each one checks
 * that the loaded Proyecto is still the same instance and the screen has not finished. It then
 * creates " nueva " at 90 bpm and loads it back by the name nueva.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import brirora.band.live.rock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrearProyectoTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void creaElProyectoYRechazaUnNombreVacioOExistenteSinTocarElCargado() throws Exception {
        app.creaProyecto("cancion");
        // Draining the executor after the save lets the file for cancion exist, so the
        // duplicate-name case has something to collide with.
        app.guardaProyectoDesdeApp();
        Espera.tareas();
        Proyecto cargado = app.proyecto;

        CrearProyecto crear = Robolectric.buildActivity(CrearProyecto.class).setup().get();
        String[][] casos = {{"  ", crear.getString(R.string.error_project_name_empty)},
                {"cancion", crear.getString(R.string.error_project_name_exists)}};
        for (String[] caso : casos) {
            crear.projectNameEdit.setText(caso[0]);
            crear.yesButton.performClick();
            assertEquals(caso[1], ShadowToast.getTextOfLatestToast());
            // assertSame checks identity, so even a reload of the same project into a new object
            // would fail here.
            assertSame(cargado, app.proyecto);
            assertFalse(crear.isFinishing());
        }

        // un nombre que no puede ser fichero avisa y tampoco toca el cargado
        crear.projectNameEdit.setText("a/b");
        // No toast text is checked for this case, only that nothing changed and the screen stayed
        // open.
        crear.yesButton.performClick();
        assertSame(cargado, app.proyecto);
        assertFalse(crear.isFinishing());

        crear.projectNameEdit.setText(" nueva ");
        crear.bpmEdit.setText("90");
        crear.yesButton.performClick();
        Espera.tareas();
        // The screen returns RESULT_OK. Loading by the trimmed name and reading 90 bpm show that
        // the project was written with the entered tempo.
        assertEquals(Activity.RESULT_OK, shadowOf(crear).getResultCode());
        assertTrue(app.cargaProyecto("nueva"));
        assertEquals(90, app.proyecto.getBpmProyecto());
    }
}
