/*
 * Each test runs against a project named efectos that is created, given its values and has its
 * engine started in the @Before method. Every assertion goes through guardado, which drains the
 * executor, drops the loaded project and loads it again from disk, so the tests check persisted
 * settings, not the in-memory object. Closing a screen, pressing OK or Reset, or just clicking a
 * checkbox must therefore write the project.
 */
package brirora.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import brirora.band.live.rock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ecualizador, compresor y chorus sobre el proyecto cargado, con el motor arrancado como en Pistas. */
@RunWith(RobolectricTestRunner.class)
public class EfectosPantallasTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void proyecto() throws Exception {
        app.creaProyecto("efectos");
        app.ponValoresProyecto(false, 120, 4, 4, 0);
        app.inicializaBass();
        Espera.tareas();
    }

    @Test
    public void unaBandaSeGuardaConOkYResetLaBorra() throws Exception {
        Ecualizador eq = Robolectric.buildActivity(Ecualizador.class).setup().get();
        SeekBar banda = eq.findViewById(R.id.mySeekBar02);
        banda.setProgress(17);
        // setProgress fires only onProgressChanged, so the end of the drag is simulated by calling
        // onStopTrackingTouch on the registered listener.
        shadowOf(banda).getOnSeekBarChangeListener().onStopTrackingTouch(banda);
        eq.findViewById(R.id.botonOk).performClick();
        // Bar position 17 is saved as 7 in slot 2, and the other five bands stay 0. Reopening the
        // screen must show the bar back at 17.
        assertArrayEquals(new int[]{0, 0, 7, 0, 0, 0}, guardado().getBandasEq());

        eq = Robolectric.buildActivity(Ecualizador.class).setup().get();
        assertEquals(17, ((SeekBar) eq.findViewById(R.id.mySeekBar02)).getProgress());
        eq.findViewById(R.id.botonReset).performClick();
        // new int[6] is six zeros, so Reset must clear every band and save without OK being
        // pressed.
        assertArrayEquals(new int[6], guardado().getBandasEq());
    }

    @Test
    public void cadaBarraDiceLaBandaDeEfectosQueMueve() {
        // las frecuencias de Efectos.FRECUENCIAS_EQ, banda 0 a 5
        String[] bandas = {"63 Hz", "150 Hz", "400 Hz", "1 kHz", "2.4 kHz", "15 kHz"};
        int[] barras = {R.id.mySeekBar00, R.id.mySeekBar01, R.id.mySeekBar02, R.id.mySeekBar03, R.id.mySeekBar04, R.id.mySeekBar05};
        Ecualizador eq = Robolectric.buildActivity(Ecualizador.class).setup().get();
        for (int b = 0; b < barras.length; b++) {
            // The label is taken as the first child of the bar's parent row, so the label must
            // stay before the bar in each row.
            ViewGroup fila = (ViewGroup) eq.findViewById(barras[b]).getParent();
            assertEquals(bandas[b], ((TextView) fila.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void lasCasillasDeActivarGuardanSuEstado() throws Exception {
        Compresor compresor = Robolectric.buildActivity(Compresor.class).setup().get();
        compresor.findViewById(R.id.enableCompres).performClick();
        Chorus chorus = Robolectric.buildActivity(Chorus.class).setup().get();
        chorus.findViewById(R.id.enableChorus).performClick();
        // y un preset del menú de cristal: flanger
        chorus.findViewById(R.id.botonPresets).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        Proyecto guardado = guardado();
        // Both checkboxes were clicked on separate screens, and both flags must be on after the
        // reload.
        assertTrue(guardado.isCompressActivo() && guardado.isChorusActivo());
        assertEquals(5, guardado.getChorusMaxDelay());

        // A second click turns compression off, and OK then saves it, so the reload sees it off.
        compresor.findViewById(R.id.enableCompres).performClick();
        compresor.findViewById(R.id.botonOk).performClick();
        assertFalse(guardado().isCompressActivo());
    }

    /** El proyecto tal y como queda en disco. */
    private Proyecto guardado() throws Exception {
        Espera.tareas();
        // Clearing the loaded project before cargaProyecto means app.proyecto afterwards holds
        // what the load set.
        app.porProyectoNull();
        assertTrue(app.cargaProyecto("efectos"));
        return app.proyecto;
    }
}
