/*
 * Packs one project into an encrypted zip backup, copies it to the device's Downloads/Band folder
 * and offers it through the system share sheet. compartirProyecto first clears earlier .pbs files
 * from the cache. It then writes the version entry, the .prj, the optional .mid and rhythms JSON,
 * and the given audio files through addFileToZip. The zip stream is layered over
 * CryptoUtils.encryptStream, so the whole archive is encrypted. The Downloads copy runs before
 * sharing, and only its path is returned to the caller, or null on failure.
 */
package brirora.projectsbackup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.lib.anuncios.GestorAnuncios;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProjectExporter {
	
	    /**
	     * Logs a share event, then exposes the cache file through FileProvider under the authority
	     * packageName + ".provider". That authority must match a provider declared for a path
	     * covering the cache directory, or getUriForFile throws. Any failure is only logged, so
	     * the caller never learns whether the chooser opened.
	     */
	    private static void shareFile(Context context, File file) {
	        try {
	        	// Registramos la intención de compartir
	            Bundle bundle = new Bundle();
	            bundle.putString("content_type", "project_backup");
	            bundle.putString("item_id", file.getName());
	            FirebaseAnalytics.getInstance(context).logEvent("share", bundle);
	            String packageName = context.getPackageName();
	            String authority = packageName + ".provider";
	            Uri fileUri = FileProvider.getUriForFile(context, authority, file);
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("application/vnd.bandliverock.pbs");
	            String urlEnlace = "https://play.google.com/store/apps/details?id=com.example.app" + "&referrer=utm_source%3Dcompartir%26utm_medium%3Dcopia_proyecto%26utm_campaign%3Dcompartir_proyecto";
	            String mensajePromo = context.getString(R.string.share_promo_text) + " " + urlEnlace;
	            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
	            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject_text));
	            intent.putExtra(Intent.EXTRA_TEXT, mensajePromo);
	            // Lets the app picked in the chooser read the content URI without having storage
	            // access of its own.
	            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            // NEW_TASK is needed because the context may not be an Activity, for example an
	            // application context.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            Intent chooser = Intent.createChooser(intent, context.getString(R.string.backup_chooser_title));
	            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            GestorAnuncios.get().setEligiendoArchivos(true);
	            context.startActivity(chooser);
	        } catch (Exception e) {
	            ClaseUtilidad.Logg("ERROR INTENT: " + e.getMessage());
	        }
	    }

    // Copia el backup a la carpeta Descargas/Band del dispositivo (MediaStore en Android 10+,
    // carpeta publica en versiones anteriores) y devuelve una ruta legible para mostrar al
    // usuario donde quedo, o null si fallo.
    private static String guardaEnDescargas(Context context, File origen) {
        try {
            // Used both as MediaStore RELATIVE_PATH and as the prefix of the returned path, so
            // each branch returns something like "Download/Band/a1b2.pbs".
            String relativeDir = Environment.DIRECTORY_DOWNLOADS + "/Band";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, origen.getName());
                values.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.bandliverock.pbs");
                values.put(MediaStore.Downloads.RELATIVE_PATH, relativeDir);
                // While IS_PENDING is 1 the item is hidden from other apps. It is cleared only
                // after the copy completes, so a failed copy leaves it pending.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver resolver = context.getContentResolver();
                // insert can return null, for example when the volume is unavailable; the method
                // then returns null without copying.
                Uri dest = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (dest == null) return null;
                try (InputStream in = new FileInputStream(origen);
                     OutputStream out = resolver.openOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int leidos;
                    while ((leidos = in.read(buffer)) > 0) {
                        out.write(buffer, 0, leidos);
                    }
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(dest, values, null, null);
                String name = origen.getName();
                // Reads the stored name back because MediaStore may rename on a clash, e.g. "a1b2
                // (1).pbs", and the returned path should match the real file.
                try (Cursor cursor = resolver.query(dest,
                        new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                }
                return relativeDir + "/" + name;
            } else {
                // Below Android 10 the file is written straight to the public folder. If mkdirs
                // fails, FileOutputStream throws and the catch returns null.
                File downloadsDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "Band");
                if (!downloadsDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    downloadsDir.mkdirs();
                }
                // A file with the same name already in Band is overwritten.
                File dest = new File(downloadsDir, origen.getName());
                try (InputStream in = new FileInputStream(origen);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int leidos;
                    while ((leidos = in.read(buffer)) > 0) {
                        out.write(buffer, 0, leidos);
                    }
                }
                return relativeDir + "/" + dest.getName();
            }
        } catch (Exception e) {
            ClaseUtilidad.Logg("guardaEnDescargas: " + e);
            return null;
        }
    }

	    // Borra backups viejos (.pbs) de la cache.
	    private static void deleteOldBackups(Context context) {
	        try {
	            // Picks the cache directory by the same rule as compartirProyecto, so it cleans
	            // exactly where backups are written.
	            File dir = context.getExternalCacheDir();
	            if (dir == null) dir = context.getCacheDir();
	            // listFiles returns null when the path is not a readable directory.
	            File[] items = dir.listFiles();
	            if (items == null) return;
	            for (File f : items) {
	                if (f.getName().endsWith(".pbs")) {
	                    //noinspection ResultOfMethodCallIgnored
	                    f.delete();
	                }
	            }
	        } catch (Exception ignored) {
	        }
	    }

    public static String compartirProyecto(Context context, String projectHash, String musicPath, File[] listaArchivos) {
        try {
            ClaseUtilidad.Logg("--- EXPORTANDO CON LISTA DE ARCHIVOS (VIA dameArchivosAudioProyecto) ---");
	            // Runs before the new backup is built, so after a successful export only the
	            // current .pbs remains in the cache.
	            deleteOldBackups(context);
	            File cacheDir = context.getExternalCacheDir();
	            if (cacheDir == null) cacheDir = context.getCacheDir();
            File fileProject = new File(musicPath, projectHash + ".prj");
            File fileMidi = new File(musicPath, projectHash + ".mid");
	            // Only the .prj is mandatory; the .mid and rhythm files are added when present.
	            if (!fileProject.exists()) {
	                ClaseUtilidad.Logg("ERROR: No encuentro el .prj en " + fileProject.getAbsolutePath());
	                return null;
	            }
	            // Named after the hash, e.g. hash "a1b2" gives a1b2.pbs, which is also the name
	            // used in Downloads.
	            File outputFile = new File(cacheDir, projectHash + ".pbs");
            try (FileOutputStream fos = new FileOutputStream(outputFile);
                 OutputStream encryptedOut = CryptoUtils.encryptStream(fos);
                 ZipOutputStream zipOut = new ZipOutputStream(encryptedOut)) {
            // Primero el marcador de version.
            ProjectImporter.writeVersionHeader(zipOut);
            addFileToZip(fileProject, fileProject.getName(), zipOut);
            // MIDI: opcional.
            if (fileMidi.exists()) addFileToZip(fileMidi, fileMidi.getName(), zipOut);
            // Ritmos: opcional, se empaqueta desde {hash}.ritmos.json.
            File ritmosJson = new File(musicPath, projectHash + ProjectImporter.ENTRADA_RITMOS);
            // Stored under the fixed name ENTRADA_RITMOS instead of its hashed file name, so the
            // importer can recognise it and rename it to its own base name.
            if (ritmosJson.exists()) addFileToZip(ritmosJson, ProjectImporter.ENTRADA_RITMOS, zipOut);
	            if (listaArchivos != null && listaArchivos.length > 0) {
	                ClaseUtilidad.Logg("Empaquetando " + listaArchivos.length + " audios obtenidos de tu funci\u00f3n...");
	                for (File audioFile : listaArchivos) {
                    // Missing audio files are logged and skipped rather than aborting the export.
                    // Two audio files with the same name would give duplicate entry names, and
                    // ZipOutputStream throws ZipException for those, which ends the export with
                    // null.
                    if (audioFile.exists()) {
                        addFileToZip(audioFile, audioFile.getName(), zipOut);
                    } else {
                        ClaseUtilidad.Logg("AVISO: Tu funci\u00f3n devolvi\u00f3 un archivo que no existe f\u00edsicamente: " + audioFile.getName());
                    }
                }
            } else {
                ClaseUtilidad.Logg("La funci\u00f3n dameArchivosAudioProyecto devolvi\u00f3 0 audios o null.");
            }
            // Closing the zip first writes its central directory through the cipher before the
            // file closes. That way outputFile.length() below measures the complete archive.
            zipOut.close();
            encryptedOut.close();
            fos.close();
            }
	            // Integer division, so 2047 bytes is logged as 1 KB.
	            ClaseUtilidad.Logg("Backup Generado. Tama\u00f1o: " + outputFile.length() / 1024 + " KB");
	            String rutaDescargas = guardaEnDescargas(context, outputFile);
	            // Always shares the cache file, not the Downloads copy, and runs even if that copy
	            // returned null.
	            shareFile(context, outputFile);
	            return rutaDescargas;
        } catch (Exception e) {
            ClaseUtilidad.Logg("EXCEPCI\u00d3N: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hidden files and directories are skipped silently. The entry is left open; the next
     * putNextEntry or the final close of the zip stream finishes it.
     */
    private static void addFileToZip(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        if (fileToZip.isHidden()) return;
        if (fileToZip.isDirectory()) return;
        try (FileInputStream fis = new FileInputStream(fileToZip)) {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        byte[] bytes = new byte[1024];
        int length;
        // Only -1 ends the loop; a read of 0 bytes just writes nothing.
        while ((length = fis.read(bytes)) >= 0) {
            zipOut.write(bytes, 0, length);
        }
        fis.close();
        }
    }
}
