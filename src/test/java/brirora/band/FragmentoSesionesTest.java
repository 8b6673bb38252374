/*
 * Robolectric tests of the sessions list: renaming and deleting through each row's popup menu,
 * exporting to WAV, and backing up to a .pbs file that is then imported back through a document
 * picker. The proyecto helper creates a project, sets its values, saves it and drains the
 * executor. The opcion helper opens a row's menu and clicks an option, and acepta fills and
 * confirms the latest dialog. Both helpers read the most recent popup or dialog, so each action
 * must open the one the next helper expects.
 */
package brirora.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import brirora.band.live.rock.R;
import brirora.clases.Ficheros;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FragmentoSesionesTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Draining after the save makes the file exist before a sessions screen is built and lists it.
     */
    private void proyecto(String nombre, int bpm) throws InterruptedException {
        app.creaProyecto(nombre);
        app.ponValoresProyecto(false, bpm, 4, 4, 0);
        app.guardaProyectoDesdeApp();
        Espera.tareas();
    }

    // Abre el menú de la fila y pulsa su opción.
    private static void opcion(FragmentoSesiones sesiones, int fila, int opcion) {
        ((ViewGroup) sesiones.listContainer.getChildAt(fila)).getChildAt(1).performClick();
        // The menu is the latest popup recorded on the application shadow, and the option is found
        // by id in its content view.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(opcion).performClick();
    }

    // Escribe el texto (si lo hay) en el diálogo abierto y pulsa su botón de aceptar.
    private static void acepta(String texto) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Espera.primera searches the dialog depth-first for the first EditText. Passing null
        // skips typing, as the delete confirmation does.
        if (texto != null) Espera.primera(dialogo.getWindow().getDecorView(), EditText.class).setText(texto);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any main-thread work posted by the confirmation run before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renombraYBorraDesdeElMenuDeLaFila() throws Exception {
        proyecto("a", 100);
        proyecto("b", 110);
        FragmentoSesiones sesiones = Robolectric.buildActivity(FragmentoSesiones.class).setup().get();

        // Row 0 holds a in the name-ordered list. A failed rename leaves it in place, so each
        // retry opens row 0's menu again.
        opcion(sesiones, 0, R.id.opcion_rename);
        acepta("b");
        assertEquals(sesiones.getString(R.string.error_project_name_exists), ShadowToast.getTextOfLatestToast());
        opcion(sesiones, 0, R.id.opcion_rename);
        acepta("c/d");
        assertEquals(sesiones.getString(R.string.error_project_name_invalid), ShadowToast.getTextOfLatestToast());
        opcion(sesiones, 0, R.id.opcion_rename);
        acepta("c");
        // After the rename, the list reads b then c, which is why c is row 1 for the delete below.
        assertArrayEquals(new String[]{"b", "c"}, sesiones.projectNames);
        assertTrue(app.cargaProyecto("c"));
        // The 100 bpm belongs to the old project a, so the renamed project keeps its contents.
        assertEquals(100, app.proyecto.getBpmProyecto());

        // borrar el proyecto cargado lo descarga
        opcion(sesiones, 1, R.id.opcion_delete);
        // The loaded project at this point is c, from cargaProyecto above, so deleting it must
        // remove c.prj and leave no project loaded.
        acepta(null);
        assertArrayEquals(new String[]{"b"}, sesiones.projectNames);
        assertFalse(new File(app.getFilesDir(), "c.prj").exists());
        assertFalse(app.isProyectoCargado());
    }

    @Test
    public void unaExportacionDesdeLaFilaTerminaEnElAvisoDeDondeQuedo() throws Exception {
        proyecto("exportado", 120);
        FragmentoSesiones sesiones = Robolectric.buildActivity(FragmentoSesiones.class).setup().get();

        opcion(sesiones, 0, R.id.opcion_export_wav);
        // The expected text is location_message, a newline, and the WAV path in the public Music
        // directory. startsWith allows more text after it.
        String aviso = sesiones.getString(R.string.location_message) + "\n"
                + new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "exportado.wav");
        // The notice can appear some time after the click, so the latest dialog is polled until
        // its message matches.
        Espera.hasta(() -> {
            TextView mensaje = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return mensaje != null && mensaje.getText().toString().startsWith(aviso);
        });
    }

    @Test
    public void unaCopiaPbsSeImportaComoElMismoProyectoYOtroTipoSeRechaza() throws Exception {
        proyecto("copia", 97);
        File audios = new File(app.getExternalFilesDir("") + "/Band/Audio/copia");
        audios.mkdirs();
        // The file starts with the ID3 tag bytes, so its contents can be compared byte for byte
        // after the import.
        Files.write(new File(audios, "0.mp3").toPath(), new byte[]{'I', 'D', '3', 1, 2, 3});
        app.proyecto.agregaPistaAudio(0, 100, 1f, false, false, true);
        app.guardaProyectoDesdeApp();
        Espera.tareas();

        FragmentoSesiones sesiones = Robolectric.buildActivity(FragmentoSesiones.class).setup().get();
        opcion(sesiones, 0, R.id.opcion_backup);
        Dialog progreso = ShadowDialog.getLatestDialog();
        // The backup is treated as done once its progress dialog is no longer showing.
        Espera.hasta(() -> !progreso.isShowing());
        File pbs = new File(app.getExternalCacheDir(), "copia.pbs");
        assertTrue(pbs.length() > 0);

        sesiones.findViewById(R.id.btnImportProject).performClick();
        Intent selector = shadowOf(sesiones).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, selector.getAction());
        File texto = new File(app.getCacheDir(), "notas.txt");
        Files.write(texto.toPath(), new byte[]{1});
        shadowOf(sesiones).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(texto)));
        assertEquals(sesiones.getString(R.string.error_invalid_file_format), ShadowToast.getTextOfLatestToast());

        // como la da un selector de documentos: content:// de un proveedor, aqui el de la app
        Robolectric.setupContentProvider(FileProvider.class);
        Uri contenido = FileProvider.getUriForFile(app, "brirora.band.live.rock.provider", pbs);
        shadowOf(sesiones).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(contenido));
        // The import completes later than the result delivery, so the test waits for a second
        // name. The imported name gets the _imported suffix, placed after copia.
        Espera.hasta(() -> sesiones.projectNames.length == 2);
        assertEquals("copia_imported", sesiones.projectNames[1]);
        assertTrue(app.cargaProyecto("copia_imported"));
        assertEquals(97, app.proyecto.getBpmProyecto());
        File[] importados = Ficheros.dameArchivosAudioProyecto("copia_imported", app);
        assertEquals(1, importados.length);
        // The imported audio must match the original bytes, ID3 header included.
        assertArrayEquals(Files.readAllBytes(new File(audios, "0.mp3").toPath()), Files.readAllBytes(importados[0].toPath()));
    }
}
