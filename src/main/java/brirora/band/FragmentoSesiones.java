/*
 * Shows the app's saved projects as a scrolling list of rows and returns the chosen project's name
 * to the calling activity. Each row's menu can rename, export in several formats, write a .pbs
 * backup, or delete the project. Import opens the system document picker and checks the picked
 * file's name or MIME type, then imports it on a worker thread. creaListaFicheros fills
 * projectNames and rebuildProjectList draws it, in that order, after every change, because row
 * listeners hold positions into that array. Worker threads report back through runOnUiThread, or
 * through backupPath, which onResume reads; the scroll position is saved in onPause and restored
 * in onCreate.
 */
package brirora.band;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Ficheros;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.projectsbackup.ProjectExporter;
import brirora.projectsbackup.ProjectImporter;

import java.util.Comparator;

/**
 * Ventana donde se muestra el listado de proyectos que se han hecho o guardado,
 * e incluso la posibilidad de importar y exportar estos a .pbs
 */
public class FragmentoSesiones extends AppCompatActivity implements View.OnClickListener {
    /**
     * Permission request codes that onRequestPermissionsResult switches on, plus
     * REQUEST_PICK_FILE, which onActivityResult matches. Each value must differ from the others so
     * that a result cannot reach the wrong branch.
     */
    final int PERMISSION_EXPORT_ANY=1305;
    final int PERMISSION_EXPORT_MP3=1306;
    final int PERMISSION_EXPORT_OTHER=1307;
    final int PERMISSION_IMPORT=9001;
    final int REQUEST_PICK_FILE=999;
    //
    ListaQueRecuerda scrollView;
    Button backButton;
    LinearLayout importContainer;
    TextView titleView;
    LinearLayout listContainer;
    /**
     * Project names without the ".prj" suffix, sorted, or null when there are none. Rows and menu
     * listeners capture positions into this array, so whenever it is rebuilt, rebuildProjectList
     * must run too, or a stale position would act on a different project.
     */
    String [] projectNames;
    MyApplication app;
    private Handler handler = new Handler();

    /**
     * Kept in step with projectNames by creaListaFicheros: true exactly when the array was
     * created. onCreate reads it to show the no-projects toast.
     */
    Boolean hasProjects=false;
    /**
     * Format codes handed unchanged to ExportadorProyecto.exporta. On older versions,
     * exportProject only uses them to pick the request code: MP3 gets PERMISSION_EXPORT_MP3 and
     * every other code gets PERMISSION_EXPORT_OTHER.
     */
    public final int FORMATO_MP3=0;
    public final int FORMATO_STEMS=5;
    public final int FORMATO_OGG=1;
    public final int FORMATO_MID=2;
    public final int FORMATO_WAV=3;
    public final int FORMATO_FLAC=4;

    /**
     * Builds a .pbs backup of one project on a worker thread while a non-cancelable progress
     * dialog covers the screen. The path that compartirProyecto returns goes into backupPath, and
     * onResume later turns it into a confirmation Snackbar. A null result shows an error toast
     * instead.
     */
    private void exportProjectBackup(String nombreProyecto) {
        ClaseUtilidad.Logg("3. Iniciando Exportación (Usando dameArchivosAudioProyecto)");
        ProgressDialog progress = createProgressDialog(getString(R.string.compressing_file));
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String rutaBaseLocal = getFilesDir().getAbsolutePath();
                // The array, or null, is passed to the exporter as is. The log lines only record
                // which of the two came back.
                java.io.File[] archivosDeAudio = Ficheros.dameArchivosAudioProyecto(nombreProyecto, getApplicationContext());
                if (archivosDeAudio != null) {
                    ClaseUtilidad.Logg("Tu función ha devuelto " + archivosDeAudio.length + " archivos.");
                } else {
                    ClaseUtilidad.Logg("Tu función ha devuelto NULL.");
                }
                try {
                    String resultado = ProjectExporter.compartirProyecto(
                            getApplicationContext(),
                            nombreProyecto,
                            rutaBaseLocal,
                            archivosDeAudio
                    );
                    // Assigned even when the result is null, which clears any path that onResume
                    // has not yet shown.
                    backupPath = resultado;
                    // compartirProyecto catches its own errors and returns null.
                    if (resultado == null) runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                            R.string.error, Toast.LENGTH_LONG).show());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after the try/catch, so the dialog closes both on success and when
                // compartirProyecto throws.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClaseUtilidad.cierraDialogo(progress);

                    }
                });
            }
        }).start();
    }
    // backupPath se asigna desde el hilo de trabajo y se lee en onResume (Snackbar).
    private volatile String backupPath = null;

    /**
     * Guards setDecorFitsSystemWindows so it runs once per activity instance. The bars themselves
     * are hidden again on every call, because hideSystemBars runs whenever the window regains
     * focus.
     */
    private boolean decorFitsSet = false;
    /**
     * Lets content draw under the system bars, hides them, and sets them to reappear only briefly
     * on a swipe. It is called before super.onCreate and again from onWindowFocusChanged.
     */
    private void hideSystemBars() {
        if (!decorFitsSet) {
            decorFitsSet = true;
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        androidx.core.view.WindowInsetsControllerCompat windowInsetsController;
        windowInsetsController = new androidx.core.view.WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    /**
     * Imports a picked .pbs document on a worker thread. Project files go into the internal files
     * directory and audio goes into the external audio folder, which is app-specific when
     * versionMayor30 holds and on shared storage otherwise. Back on the UI thread, a success
     * reloads the list in the required order. A refusal because the project is newer than this
     * version can read gets an explanatory dialog, and any other failure gets a toast.
     */
    private void importProject(android.net.Uri uri) {
        ProgressDialog progress = createProgressDialog(getString(R.string.importing_project));
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                java.io.File targetInternal = getFilesDir();
                java.io.File targetExternal;
                if (ClaseUtilidad.versionMayor30()) {
                    targetExternal = new java.io.File(getExternalFilesDir("")
                            + ConstantesYBancos.pathAudioExterno);
                } else {
                    targetExternal = new java.io.File(Environment.getExternalStorageDirectory()
                            + ConstantesYBancos.pathAudioExterno);
                }
                // The folder is created before the importer runs so that it has a place to write
                // audio. The result of mkdirs is not checked here.
                if (!targetExternal.exists()) targetExternal.mkdirs();

                boolean success = ProjectImporter.importarDesdeUri(
                        getApplicationContext(),
                        uri,
                        targetInternal,
                        targetExternal
                );

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ClaseUtilidad.cierraDialogo(progress);
                            if (success) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.project_imported_success,
                                        Toast.LENGTH_SHORT
                                ).show();
                                creaListaFicheros();
                                rebuildProjectList();
                            } else if (ProjectImporter.ultimaImportadaEsPosterior()) {
                                // No se importó porque el proyecto es más nuevo de lo que esta
                                // versión sabe leer: avisar explícitamente para que el usuario
                                // actualice la app.
                                ConstantesYBancos.muestraDialogoGlass(new androidx.appcompat.app.AlertDialog.Builder(FragmentoSesiones.this)
                                        .setMessage(R.string.proyecto_version_posterior)
                                        .setPositiveButton(R.string.ok, null));
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.error_import_failed,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        }).start();
    }

    private void openFilePicker() {
        android.content.Intent intent;
        intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        GestorAnuncios.get().setEligiendoArchivos(true);
        try {
            startActivityForResult(intent, REQUEST_PICK_FILE);
        } catch (android.content.ActivityNotFoundException e) {
            android.content.Intent fallback = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            fallback.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            fallback.setType("*/*");
            try {
                startActivityForResult(fallback, REQUEST_PICK_FILE);
            } catch (android.content.ActivityNotFoundException e2) {
                // Sin explorador de archivos que pueda abrir .pbs: avisar al usuario en vez de fallar en silencio.
                GestorAnuncios.get().setEligiendoArchivos(false);
                Toast.makeText(this, R.string.explorador_no_app, Toast.LENGTH_LONG).show();
                ClaseUtilidad.reportaNoFatal("sesiones: no hay selector de archivos para importar", e2);
            }
        }
    }

    /**
     * For content URIs, asks the resolver for the DISPLAY_NAME column. If that gives nothing or
     * fails, it falls back to the last segment of the URI path: a path "/docs/song.pbs" gives
     * "song.pbs", and a path without a '/' is returned whole.
     */
    private String getFileName(android.net.Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (android.database.Cursor cursor = getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(
                            android.provider.OpenableColumns.DISPLAY_NAME
                    );
                    if (index >= 0) result = cursor.getString(index);
                }
            } catch (Exception ignored) {}
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Indeterminate and not cancelable, so only the worker's closing runnable, through
     * ClaseUtilidad.cierraDialogo, removes it. The background drawable is set only when the dialog
     * already has a window.
     */
    private ProgressDialog createProgressDialog(String msg) {
        ProgressDialog d = new ProgressDialog(FragmentoSesiones.this,
                R.style.mytheme);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(
                    R.drawable.bg_sidebar_glass_todo_redondeado);
        d.setMessage(msg);
        d.setIndeterminate(true);
        d.setCancelable(false);
        return d;
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel: at density
     * 2.75, 48 dp becomes 132 px and 10 dp becomes 28 px (27.5 rounded up).
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a 48 dp square icon with 2 dp side margins and 10 dp padding, which leaves a 28 dp
     * area for the drawable. Its background is the theme's borderless ripple, resolved at run
     * time.
     */
    private ImageView createIcon(int drawableRes) {
        ImageView icon = new ImageView(this);
        icon.setImageResource(drawableRes);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        int size = dpToPx(48);
        int margin = dpToPx(2);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(size, size);
        lp.setMargins(margin, 0, margin, 0);
        icon.setLayoutParams(lp);

        int pad = dpToPx(10);
        icon.setPadding(pad, pad, pad, pad);

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, tv, true);
        icon.setBackgroundResource(tv.resourceId);
        return icon;
    }

    /**
     * Shows the per-project menu next to the anchor. The popup is measured without constraints to
     * learn its height, then placed above the anchor when it would run past the bottom of the
     * screen. Example: screen 2000 px, anchorY 1700, anchor 132 px and popup 400 px give a sum of
     * 2232, which is over 2000, so the popup opens upward with y offset -(400+132)+10 = -522.
     */
    private void showProjectMenu(View anchor, final int index) {
        android.view.LayoutInflater inflater =
                android.view.LayoutInflater.from(this);
        View popupView = inflater.inflate(
                R.layout.layout_menu_glass_sesiones, null);

        popupView.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(
                        0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(
                        0, android.view.View.MeasureSpec.UNSPECIFIED));
        int popupHeight = popupView.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorY = location[1];
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        boolean isEnOverflow =
        	(anchorY + popupHeight + anchor.getHeight()) <=
                  screenHeight;
        // The comparison above tests "fits below". Negating it turns the flag into "would
        // overflow", which selects the upward branch further down.
        isEnOverflow = !isEnOverflow;
        android.widget.PopupWindow popup =
                new android.widget.PopupWindow(
                		popupView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setElevation(10f);
        popup.setBackgroundDrawable(
                new android.graphics.drawable.ColorDrawable(
                        android.graphics.Color.TRANSPARENT));

        // Rename gets the popup and the position so that it can dismiss the popup and act on
        // projectNames[index] itself.
        popupView.findViewById(R.id.opcion_rename).setOnClickListener(new RenameListener(FragmentoSesiones.this, popup, index));

        
        popupView.findViewById(R.id.opcion_publicar_video).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        // Passes code 6, which is none of the FORMATO_ constants, straight through
                        // to exportProject.
                        exportProject(projectNames[index], 6);
                    }
                });
        popupView.findViewById(R.id.opcion_export_mp3).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        exportProject(projectNames[index], FORMATO_MP3);
                    }
                });
        popupView.findViewById(R.id.opcion_export_midi).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        exportProject(projectNames[index], FORMATO_MID);
                    }
                });
        popupView.findViewById(R.id.opcion_export_stems).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        exportProject(projectNames[index], FORMATO_STEMS);
                    }
                });
        popupView.findViewById(R.id.opcion_export_ogg).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        exportProject(projectNames[index], FORMATO_OGG);
                    }
                });
        popupView.findViewById(R.id.opcion_export_wav).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        exportProject(projectNames[index], FORMATO_WAV);
                    }
                });
        popupView.findViewById(R.id.opcion_export_flac).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        exportProject(projectNames[index], FORMATO_FLAC);
                    }
                });
        popupView.findViewById(R.id.opcion_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( popup != null )
                	popup.dismiss();
                // Runs the backup for the project at this row's position, which is why
                // projectNames must not change while the menu is open.
                exportProjectBackup(projectNames[index]);
            }
        });
        popupView.findViewById(R.id.opcion_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null)
                    popup.dismiss();
                confirmDelete(index);
            }
        });
        if (isEnOverflow) {
            popup.setAnimationStyle(R.style.Animation_Popup_UnrollUp);
            popup.showAsDropDown(anchor, 0,
                    -(popupHeight + anchor.getHeight()) + 10);
        } else {
            popup.setAnimationStyle(R.style.Animation_Popup_UnrollDown);
            popup.showAsDropDown(anchor, 0, -20);
        }
    }

    /**
     * Asks for confirmation before deleting. Companion files are removed only if the .prj itself
     * was deleted. Then the project's external audio folder is emptied of its direct entries and
     * removed. If the deleted project is the one the app has loaded, app.porProyectoNull is
     * called. The list is reloaded at the end of the positive handler, except on the early return
     * when the folder cannot be listed.
     */
    private void confirmDelete(final int index) {
        // Skips the dialog when the activity is finishing, since showing a dialog on a window that
        // is going away can fail.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.confirm_delete_project);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteFile(projectNames[index] + ".prj")) {
                            deleteFile(projectNames[index] + ".mid");
                            deleteFile(projectNames[index] + ".prj.bak");
                            deleteFile(projectNames[index] + ".ritmos.json");
                            String path;
                            if (ClaseUtilidad.versionMayor30()) {
                                path = getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno
                                        + projectNames[index];
                            } else {
                                path = Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno
                                        + projectNames[index];
                            }
                            java.io.File dir = new java.io.File(path);
                            if (dir.exists()) {
                                String[] fx = dir.list();
                                if (fx == null) {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.error, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                for (int i = 0; i < fx.length; i++) {
                                    new java.io.File(dir, fx[i]).delete();
                                }
                                dir.delete();
                            }
                            // Clears the application's current project so that it no longer points
                            // at files that were just deleted.
                            if (projectNames[index].compareTo(app.getNombreProyecto()) == 0)
                                app.porProyectoNull();
                            Toast.makeText(getApplicationContext(),
                                    R.string.file_deleted, Toast.LENGTH_SHORT).show();
                        }
                        creaListaFicheros();
                        rebuildProjectList();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    /**
     * Accepts a picked file when its name ends in ".pbs" in any letter case, when its MIME type is
     * the app's pbs type, or when its name has no dot at all, because some providers report names
     * without extensions. Examples: "Song.PBS" is imported. "song.zip" with MIME application/zip
     * is rejected with a toast. A name such as "1234" is passed on to importProject.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FILE
                && resultCode == RESULT_OK && data != null) {
            android.net.Uri uri = data.getData();
            if (uri != null) {
                String nombre = getFileName(uri);
                String mime = null;
                try {
                    mime = getContentResolver().getType(uri);
                } catch (Exception ignored) {}
                android.util.Log.d("BRIRORA", "importar proyecto (selector): nombre=" + nombre + " mime=" + mime);

                boolean pbsPorNombre = nombre != null && nombre.toLowerCase().endsWith(".pbs");
                boolean pbsPorMime = "application/vnd.bandliverock.pbs".equals(mime);

                if (nombre != null && nombre.contains(".") && !pbsPorNombre && !pbsPorMime) {
                    Toast.makeText(this, R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
                    return;
                }
                importProject(uri);
            }
        }
    }

    /**
     * An empty grantResults array means the request was cancelled and is treated as a denial. The
     * export codes only show a toast, so the user has to start the export again. PERMISSION_IMPORT
     * opens the picker straight away once permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_EXPORT_ANY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),R.string.now_you_can_export,Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_EXPORT_MP3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),R.string.now_you_can_export,Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_EXPORT_OTHER:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),R.string.now_you_can_export,Toast.LENGTH_SHORT).show();
                }
                break;

            case PERMISSION_IMPORT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    Toast.makeText(this, R.string.permission_denied_import,
                            Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Sorts the array in place by String.compareTo and returns the same array, or null for null
     * input. The order is case-sensitive, so "Zeta" comes before "alpha". The raw Comparator sends
     * its Object arguments on to the typed overload.
     */
    public static String[] ordenaFicheros(String[] f){
		if ( f!= null ){
			java.util.Arrays.sort(f, new Comparator(){
				int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
				@Override
				public int compare(Object arg0, Object arg1){
					return compare((String) arg0, (String) arg1);
				}
			});

			return f;
		}
		return null;
	}

    /**
     * Clears the container and adds one card row per name in projectNames. The row and its name
     * both open the project, and a trailing icon opens the options popup. When projectNames is
     * null, the container is left empty.
     */
    void rebuildProjectList() {
        listContainer.removeAllViews();
        if (projectNames == null) return;

        // Resolves the white text color and the bold font once, before the loop, and every row
        // reuses them.
        int textColor = getResources().getColor(R.color.blanco);
        int padH = dpToPx(14);
        int padV = dpToPx(10);
        android.graphics.Typeface fBold = ResourcesCompat.getFont(this, lib.batalsoft.libmidi.R.font.montserrat_medium);

        for (int i = 0; i < projectNames.length; i++) {
            final int idx = i;

            // Fila
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(padH, padV, padH, padV);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (i == 0) ? dpToPx(4) : 0;  // margen superior solo en la primera fila
            lp.bottomMargin = dpToPx(8);
            row.setLayoutParams(lp);
            row.setBackgroundResource(R.drawable.bg_fila_tarjetita);

            // Nombre proyecto clicable
            TextView nameView = new TextView(this);
            nameView.setText(projectNames[i]);
            nameView.setTextColor(textColor);
            nameView.setTypeface(fBold);
            nameView.setTextSize(16);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams( 0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,1f);
            nameView.setLayoutParams(nlp);
            // Saves the scroll state with fija, then returns the chosen name under the
            // "nombre_archivo" extra with RESULT_OK. Finishes with no transition animation.
            View.OnClickListener openProject = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView.fija();
                    android.content.Intent intent = new android.content.Intent();
                    intent.putExtra("nombre_archivo", projectNames[idx]);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            };
            nameView.setOnClickListener(openProject);
            row.setOnClickListener(openProject);
            row.addView(nameView);

            // Botón del menú de opciones del proyecto
            ImageView menuBtn = createIcon(R.drawable.ic_more_vert_white);
            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		showProjectMenu(v, idx);
                }
            });
            row.addView(menuBtn);

            // En la primera fila, enseñar el tip de backups si aún no se ha mostrado
            if (i == 0) {
                // Uses the same sequence id as muestraSiProcedeTipInicial, so hasFired reports
                // whether the backup tip was already shown. Only the first row's menu button
                // anchors it.
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_backup");
                boolean firedInPast = sequence.hasFired();
                if (!firedInPast)
                    muestraSiProcedeTipInicial(menuBtn);
            }
            listContainer.addView(row);
        }
    }

    /**
     * When versionMayor30 holds, exports right away with no storage permission check. Otherwise a
     * missing WRITE_EXTERNAL_STORAGE permission is requested, after a rationale dialog when the
     * system asks for one, and no export happens in this call. Only an already granted permission
     * leads to exporta.
     */
    void exportProject(String project, final int format){
		if ( ClaseUtilidad.versionMayor30()){
			new ExportadorProyecto(FragmentoSesiones.this).exporta(project, format);
			return;
		}
        if (ContextCompat.checkSelfPermission(FragmentoSesiones.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(FragmentoSesiones.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            	AlertDialog.Builder dialogobeta = new AlertDialog.Builder(FragmentoSesiones.this);
				dialogobeta.setMessage(getResources().getString(R.string.permiso_exportar));
				dialogobeta.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
                                if ( format == FORMATO_MP3 )
				                    ActivityCompat.requestPermissions(FragmentoSesiones.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_EXPORT_MP3);
                                else
				                ActivityCompat.requestPermissions(FragmentoSesiones.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            PERMISSION_EXPORT_OTHER);
							}
						});
				dialogobeta.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
				ConstantesYBancos.muestraDialogoGlass(dialogobeta);
            } else {
                // No explanation needed, we can request the permission.
                if ( format == FORMATO_MP3 )
                    ActivityCompat.requestPermissions(FragmentoSesiones.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_EXPORT_MP3);
                else
                    ActivityCompat.requestPermissions(FragmentoSesiones.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_EXPORT_OTHER);

            }
        } else {
             new ExportadorProyecto(FragmentoSesiones.this).exporta(project, format);
        }
    }


    void enterImmersiveMode() {
    	hideSystemBars();
    }
	/**
	 * Makes two passes over fileList(): the first counts matching files and the second fills an
	 * array of exactly that size. Only names ending in ".prj" count, so companions such as
	 * ".prj.bak" are skipped, and the Temp_MiniPlayer_Virtual project is also excluded. For
	 * example, "Song1.prj" becomes "Song1". A count of zero leaves projectNames null and
	 * hasProjects false.
	 */
	public void creaListaFicheros() {
		String[] nameFiles= fileList();
		int count=0;
		for ( int i=0; i< nameFiles.length;i++){
			if (nameFiles[i].endsWith(".prj") && ! nameFiles[i].equals("Temp_MiniPlayer_Virtual.prj")){ 
				count++;
			}
		}
		if ( count !=0 ){
			projectNames=new String[count];
			int cont=0;
			for ( int i=0; i< nameFiles.length;i++){
		        if (nameFiles[i].endsWith(".prj") && ! nameFiles[i].equals("Temp_MiniPlayer_Virtual.prj")){
		                projectNames[cont] = nameFiles[i].replace(".prj", "");
		                cont++;
		               }
		        }

			projectNames=ordenaFicheros(projectNames);
			hasProjects=true;
		}else {
			projectNames=null;
			hasProjects=false;
		}
	}
	
	/**
	 * Shows a one-step tutorial pointing at the given menu button after a 150 ms delay, and it
	 * closes on touch. The sequence id "tutorial_backup" is the one that rebuildProjectList checks
	 * with hasFired.
	 */
	public void muestraSiProcedeTipInicial(View anchor){
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150); 
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_backup");
        sequence.setConfig(config);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                        .setTarget(anchor)
                        .setShapePadding(25)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_finish))
                        .setContentText(getResources().getString(R.string.backup_info_message))
                        .withRectangleShape()
                       	.setDismissOnTouch(true)
                        .build());
        sequence.start();  
	}
	
	/**
	 * The order in this method matters. Immersive mode is set before super.onCreate. The file list
	 * is read before the views are built, and rebuildProjectList runs before the saved scroll
	 * offset is passed to vuelveA. The import button opens the picker directly when versionMayor33
	 * holds, and otherwise goes through the WRITE_EXTERNAL_STORAGE request with code
	 * PERMISSION_IMPORT, whose result comes back in onRequestPermissionsResult. situaBotones runs
	 * last, after every referenced view has been found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		enterImmersiveMode();
		app=(MyApplication)getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado);
		backButton=findViewById(brirora.lib.social.R.id.backButton);
		backButton.setOnClickListener(this);
		//
		creaListaFicheros();
		//
		titleView=findViewById(brirora.lib.social.R.id.titleListado);
		titleView.setText(getText(R.string.listadoSessions));
		listContainer=findViewById(R.id.listadoPistasLinear);
		scrollView=findViewById(R.id.scrollPistas);
		scrollView.setSmoothScrollingEnabled(true);
		rebuildProjectList();
		// Reads the offset that onPause stores under "scrollPantallaSesiones", or 0 on the first
		// visit.
		int posicion=getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("scrollPantallaSesiones", 0);
		scrollView.vuelveA(posicion);
		importContainer = findViewById(R.id.btnImportProject);
		importContainer.setOnClickListener(v -> {
			if (ClaseUtilidad.versionMayor33()) {
				openFilePicker();
				return;
			}
			// En versiones anteriores se pide WRITE_EXTERNAL_STORAGE antes
			// de abrir el selector.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(R.string.explica_permisos);
					dialog.setPositiveButton(R.string.yes, (d, w) ->
					  ActivityCompat.requestPermissions(this,
					  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					  PERMISSION_IMPORT));
					dialog.setNegativeButton(R.string.no, null);
					ConstantesYBancos.muestraDialogoGlass(dialog);
				} else {
					ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_IMPORT);
				}
			} else {
				openFilePicker();
			}
		});
		if ( !hasProjects ){
			Toast.makeText(this, R.string.no_projects, Toast.LENGTH_SHORT).show();
		}
		situaBotones();
	}
	/**
	 * Saves the current scroll offset for the next onCreate, and queues app.destruyeBass through
	 * app.ejecutaTask instead of calling it directly on this thread.
	 */
	@Override
	protected void onPause() {
		if ( scrollView != null )
			getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit().putInt("scrollPantallaSesiones", scrollView.paraGuardar()).apply();
		app.ejecutaTask(new Runnable() {
			@Override
			public void run() {
				app.destruyeBass();
			}
		});

		super.onPause();
	}

    /**
     * Runs when returning from the picker or the share flow, so it clears the file-choosing flag.
     * A pending backupPath is copied and nulled before the Snackbar is built, so each backup is
     * announced only once, even if onResume runs again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Volviendo del selector de archivos: la siguiente salida ya no es elegir export.
        GestorAnuncios.get().setEligiendoArchivos(false);
		// Snackbar de confirmación del backup.
		// backupPath lo escribe el hilo de backup (volatile overwrite) y onResume lo toma y anula también en hilo UI.
		if (backupPath != null) {
			final String path = backupPath;
			backupPath = null;
			View root = findViewById(android.R.id.content);
			if (root != null) {
				com.google.android.material.snackbar.Snackbar bar = com.google.android.material.snackbar.Snackbar
						.make(root, getString(R.string.backup_copy_saved_in, path),
						com.google.android.material.snackbar.Snackbar.LENGTH_LONG);
				bar.setBackgroundTint(0xEE202020);
				bar.setTextColor(0xFFFFFFFF);
				bar.show();
			}
		}
    }
	
	/**
	 * Hides the system bars again whenever focus returns, for example after a dialog, popup or
	 * picker has shown them.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			enterImmersiveMode();
		}
	}
	
	/**
	 * Sizes the header controls from the parent's height after layout, which is why the work is
	 * posted. A height of 0 means layout has not happened yet, and nothing is changed. Example: a
	 * parent 150 px tall gives a 120 px back button, a 105 px import container, a 63 px icon and
	 * 42 px text. The icon and text are sized only when the container has at least two children,
	 * taken as the icon at position 0 and the text at position 1.
	 */
	void situaBotones(){
		final View parent = (View)backButton.getParent();
		parent.post(new Runnable() {
			@Override
			public void run() {
				int parentHeight = parent.getHeight();
				if (parentHeight == 0) return;
				
				// Ajustar Boton Volver (80%)
				int backBtnSize = (int)(parentHeight * 0.8f);
				ViewGroup.LayoutParams lpBack = backButton.getLayoutParams();
				lpBack.width = backBtnSize;
				lpBack.height = backBtnSize;
				backButton.setLayoutParams(lpBack);
				
				// Ajustar Contenedor Importar (70%)
				int importHeight = (int)(parentHeight * 0.7f);
				ViewGroup.LayoutParams lpImport = importContainer.getLayoutParams();
				lpImport.height = importHeight;
				importContainer.setLayoutParams(lpImport);
				
				// Ajustar internos del contenedor (mas chiquitos dentro del 70%)
				if (importContainer.getChildCount() >= 2) {
					View iconImport = importContainer.getChildAt(0);
					int iconSize = (int)(importHeight * 0.6f);
					ViewGroup.LayoutParams lpIcon = iconImport.getLayoutParams();
					lpIcon.width = iconSize;
					lpIcon.height = iconSize;
					iconImport.setLayoutParams(lpIcon);
					
					TextView tvImport = (TextView) importContainer.getChildAt(1);
					tvImport.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, importHeight * 0.4f);
				}
				
				// Ajustar Titulo
				titleView.setTextSize(14);
			}
		});
	}
	/**
	 * Only the back button uses this listener; it closes the activity without setting a result.
	 */
	@Override
	public void onClick(View view) {
		if ( view == backButton ){
			finish();
		}
	}
}
