/*
 * Robolectric tests of the CajaRitmos drum-machine screen in landscape: writing the pattern to a
 * track, playback advancing the current step, and the premium lock in the pattern library. The
 * first test computes its expected notes from the first entry of the assets file
 * ritmos/patrones.json, touches one grid cell, picks the first option of the length dialog, and
 * compares the new track's notes as sorted lists. Each dialog is read through
 * ShadowDialog.getLatestDialog after the main looper is idled, so it must be the one most recently
 * shown.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import brirora.band.live.rock.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class CajaRitmosTest {

    @Test
    public void elRitmoLlevadoAUnaPistaEscribeSusGolpes() throws Exception {
        MyApplication app = PruebaInstrumento.proyectoNuevo();
        CajaRitmos caja = Robolectric.buildActivity(CajaRitmos.class).setup().get();
        Espera.tareas();
        // The track count is taken after the startup tasks drain, so it can be checked for exactly
        // one more track at the end.
        int pistasAntes = app.proyecto.dameNumeroPistasTotales();
        // el patron inicial es el primero de la biblioteca (rock_1, de un compas de 16 pasos)
        JSONArray filas = new JSONArray(new String(caja.getAssets().open("ritmos/patrones.json").readAllBytes()))
                .getJSONObject(0).getJSONArray("filas");
        // la rejilla anade vacias las piezas que faltan; se pone un bombo (fila 0) en el paso 2
        Set<Integer> piezas = new HashSet<>();
        // The row count is the union of the pattern's notes and VistaRejillaRitmo.PIEZAS. The set
        // collapses duplicates, so one row is the grid height divided by that count.
        for (int f = 0; f < filas.length(); f++) piezas.add(filas.getJSONObject(f).getInt("nota"));
        for (int n : VistaRejillaRitmo.PIEZAS) piezas.add(n);
        View rejilla = caja.findViewById(R.id.ritmosRejilla);
        // An x of 2.5/16 of the width is the middle of step 2, counting from 0, on a 16-step grid;
        // an 800 px grid gets x = 125. Half a row height is the middle of row 0.
        PruebaInstrumento.toca(rejilla, rejilla.getWidth() * 2.5f / 16, rejilla.getHeight() * 0.5f / piezas.size());

        caja.findViewById(R.id.ritmosAPista).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "4 compases" desde el compas actual
        AlertDialog compases = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick fires the list's item listener for position 0 even with a null view.
        compases.getListView().performItemClick(null, 0, 0);
        Espera.tareas();

        // los golpes del patron mas el bombo puesto, cuatro veces
        List<Integer> esperadas = new ArrayList<>();
        for (int r = 0; r < 4; r++) {
            // Each of the four repeats adds the placed kick once, taking its note from row 0. It
            // then adds one note per step whose value is above 0 in every row, so pasos [1, 0, 2,
            // 0] adds two hits per repeat.
            esperadas.add(filas.getJSONObject(0).getInt("nota"));
            for (int f = 0; f < filas.length(); f++) {
                JSONArray pasos = filas.getJSONObject(f).getJSONArray("pasos");
                for (int p = 0; p < pasos.length(); p++) {
                    if (pasos.getInt(p) > 0) esperadas.add(filas.getJSONObject(f).getInt("nota"));
                }
            }
        }
        List<Integer> escritas = new ArrayList<>(PruebaInstrumento.notasDeLaUltimaPista(app));
        // Both lists are sorted, so only how many times each note occurs is checked, not the order
        // of hits across rows.
        Collections.sort(esperadas);
        Collections.sort(escritas);
        assertEquals(pistasAntes + 1, app.proyecto.dameNumeroPistasTotales());
        assertEquals(esperadas, escritas);
        // The activity must also have set a result intent carrying RESULTADO_A_PISTAS as true.
        assertTrue(shadowOf(caja).getResultIntent().getBooleanExtra(CajaRitmos.RESULTADO_A_PISTAS, false));
    }

    @Test
    public void playHaceAvanzarElPasoQueSuena() throws Exception {
        PruebaInstrumento.proyectoNuevo();
        CajaRitmos caja = Robolectric.buildActivity(CajaRitmos.class).setup().get();
        Espera.tareas();
        // pasoActual is read by reflection with access checks turned off, because the test has no
        // accessor for it.
        Field pasoActual = VistaRejillaRitmo.class.getDeclaredField("pasoActual");
        pasoActual.setAccessible(true);
        View rejilla = caja.findViewById(R.id.ritmosRejilla);

        caja.findViewById(R.id.ritmosPlay).performClick();
        Espera.tareas();
        // Espera.hasta idles the main looper in 20 ms slices of real time for up to 15 s. The
        // IllegalAccessException is rethrown as an AssertionError because a BooleanSupplier cannot
        // throw checked exceptions.
        Espera.hasta(() -> {
            try {
                return pasoActual.getInt(rejilla) > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void unRitmoPremiumSigueBloqueadoSinPremium() throws Exception {
        PruebaInstrumento.proyectoNuevo();
        CajaRitmos caja = Robolectric.buildActivity(CajaRitmos.class).setup().get();
        Espera.tareas();
        TextView nombre = caja.findViewById(R.id.ritmosNombre);
        // Recorded so the final assert can show that the locked pattern did not replace the
        // current one.
        String antes = nombre.getText().toString();

        caja.findViewById(R.id.ritmosBiblioteca).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog biblioteca = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> metal = new ArrayList<>();
        // The library entry is found by its visible text, the metal style name followed by " 1".
        // If no view matches, get(0) throws instead of clicking.
        biblioteca.getWindow().getDecorView().findViewsWithText(metal,
                caja.getString(R.string.ritmos_estilo_metal) + " 1", View.FIND_VIEWS_WITH_TEXT);
        metal.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the click, the latest dialog is the notice, and its message view must hold the
        // premium-only text.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView mensaje = aviso.findViewById(android.R.id.message);
        assertEquals(caja.getString(R.string.ritmos_solo_premium), mensaje.getText().toString());
        assertEquals(antes, nombre.getText().toString());
    }
}
