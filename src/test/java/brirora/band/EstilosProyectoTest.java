/*
 * Robolectric test of creating a project from a style. It opens the style list with the intent
 * that CrearProyecto started and picks Rock. It then hands the style screen's result back to
 * CrearProyecto and checks for a project named with the prefix rock_ that has one MIDI track. That
 * project's file must hold two tracks, the second with more than ten events. A second style screen
 * picks Metal, which must cancel with pulsado_vip set while the loaded project keeps its name.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import brirora.band.live.rock.R;

import com.batalmid.mid.MidiFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EstilosProyectoTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Clicks every row whose text equals the style. Each child is cast to TextView, so any other
     * child type throws. A style that is not listed clicks nothing, and the later asserts fail.
     */
    private static void elige(EstilosProyecto estilos, String estilo) {
        ViewGroup lista = estilos.findViewById(R.id.listaEstilos);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView fila = (TextView) lista.getChildAt(i);
            if (fila.getText().toString().equals(estilo)) fila.performClick();
        }
    }

    @Test
    public void unEstiloCreaElProyectoConSuRitmoYUnoPremiumPideElVip() throws Exception {
        CrearProyecto crear = Robolectric.buildActivity(CrearProyecto.class).setup().get();
        crear.stylesButton.performClick();
        Intent abrir = shadowOf(crear).getNextStartedActivity();
        EstilosProyecto estilos = Robolectric.buildActivity(EstilosProyecto.class, abrir).setup().get();
        elige(estilos, "Rock");
        // The style screen may finish later than the click, so the result code is read only once
        // isFinishing is true.
        Espera.hasta(estilos::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(estilos).getResultCode());
        // Delivers the style screen's result to CrearProyecto, as the system would after the child
        // activity finishes.
        shadowOf(crear).receiveResult(abrir, Activity.RESULT_OK, shadowOf(estilos).getResultIntent());
        assertTrue(crear.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crear).getResultCode());

        String nombre = app.getNombreProyecto();
        assertTrue(nombre.startsWith("rock_"));
        assertEquals(1, app.proyecto.dameNumeroPistasMidi());
        // pista de tempo y la toma con el ritmo
        MidiFile mid = new MidiFile(new File(app.getFilesDir(), nombre + ".mid"));
        assertEquals(2, mid.getTracks().size());
        assertTrue(mid.getTracks().get(1).getEvents().size() > 10);

        EstilosProyecto otra = Robolectric.buildActivity(EstilosProyecto.class).setup().get();
        elige(otra, "Metal");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(otra).getResultCode());
        assertTrue(shadowOf(otra).getResultIntent().getBooleanExtra("pulsado_vip", false));
        assertEquals(nombre, app.getNombreProyecto());
    }
}
