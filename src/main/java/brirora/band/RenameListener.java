/*
 * Renames a project chosen in the project list. A click closes the row's popup and opens a dialog
 * whose text box starts with the selected name. The OK button passes the trimmed text to renombra.
 * renombra checks the name, renames each companion file that exists and the audio folder, and
 * points the loaded project at the new name if they match. It then re-reads the file list from
 * disk and rebuilds the list. FragmentoSesiones supplies the name array, the files directory and
 * the app state.
 */
package brirora.band;

import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;

/**
 * Opción "renombrar" del menú de una fila del listado de proyectos: pide el nombre nuevo y
 * renombra el .prj, sus ficheros y su carpeta de audios; si es el proyecto cargado, también éste.
 */
class RenameListener implements View.OnClickListener {

    private final FragmentoSesiones sesiones;
    private final PopupWindow popup;
    private final int index;

    /**
     * index is the row's position in sesiones.projectNames, so that array must still hold the same
     * order when the click arrives.
     */
    RenameListener(FragmentoSesiones sesiones, PopupWindow popup, int index) {
        this.sesiones = sesiones;
        this.popup = popup;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (popup != null) popup.dismiss();
        // The name is read at click time from the fragment's array, not stored when the listener
        // was built.
        final String actual = sesiones.projectNames[index];
        final EditText nameEdit = new EditText(sesiones);
        nameEdit.setText(actual);
        // With the whole name selected, typing replaces it instead of appending to it.
        nameEdit.setSelectAllOnFocus(true);
        nameEdit.setGravity(Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(sesiones);
        builder.setMessage(R.string.typenewname);
        builder.setView(nameEdit);
        // The name is trimmed first, so " demo " is checked and stored as "demo".
        builder.setPositiveButton(R.string.ok, (dialog, which) -> renombra(actual, nameEdit.getText().toString().trim()));
        builder.setNegativeButton(R.string.no, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void renombra(String actual, String nuevo) {
        // An empty name or one with a path separator is refused with its own message, since "a/b"
        // would point into a subfolder.
        if (nuevo.isEmpty() || nuevo.indexOf(File.separatorChar) >= 0) {
            Toast.makeText(sesiones, nuevo.isEmpty() ? R.string.error_project_name_empty
                    : R.string.error_project_name_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A clash is judged by the .prj file alone. The rename stops here before any file is
        // moved.
        if (sesiones.getFileStreamPath(nuevo + ".prj").exists()) {
            Toast.makeText(sesiones, R.string.error_project_name_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each companion file moves only if it exists, so a project without a .ritmos.json or
        // .prj.bak still renames.
        for (String ext : new String[]{".prj", ".mid", ".prj.bak", ".ritmos.json"}) {
            File f = sesiones.getFileStreamPath(actual + ext);
            if (f.exists()) f.renameTo(sesiones.getFileStreamPath(nuevo + ext));
        }
        // misma carpeta de audios que usan el borrado y la importación
        String audios = ClaseUtilidad.versionMayor30()
                ? sesiones.getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno
                : Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno;
        // The audio folder is the base path followed directly by the project name, renamed only if
        // it exists.
        File carpeta = new File(audios + actual);
        if (carpeta.exists()) carpeta.renameTo(new File(audios + nuevo));
        // The in-memory name changes only when the renamed project is the one currently loaded.
        if (sesiones.app.isProyectoCargado() && actual.equals(sesiones.app.getNombreProyecto()))
            sesiones.app.setNombreProyecto(nuevo);
        // The files are re-read before the list is rebuilt, so the new name shows up.
        sesiones.creaListaFicheros();
        sesiones.rebuildProjectList();
    }
}
