package brirora.projectsbackup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ProjectImporter {

    // Formato del ultimo .pbs importado:
    //  1 -> sin .band_version legible
    //  n -> el formato que indica su .band_version
    // Lo fija readBackupVersion al importar, y lo lee ultimaImportadaEsPosterior
    // para saber si es de un formato mayor que el de esta version.
    private static volatile int formatVersion = 1;

    private static void log(String s) {
        Log.d("ProjectBackup", s);
    }

    // Escribe la entrada .band_version: codigo de version, nombre de version, sistema
    // operativo y formato del proyecto, uno por linea.
    static void writeVersionHeader(ZipOutputStream zipOut) throws IOException {
        zipOut.putNextEntry(new ZipEntry(".band_version"));
        zipOut.write("185\n7.8.0\nandroid\n2\n".getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
    }

    // Nombre del archivo del URI: el _display_name del proveedor si es content://,
    // y si no la ultima parte de la ruta.
    private static String getDisplayName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex("_display_name");
                    if (idx >= 0) result = cursor.getString(idx);
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    // Lee el formato del .band_version desde la entrada ya posicionada, cierra la entrada
    // y devuelve la version, o 1 si la entrada tiene menos de cuatro lineas o es invalida.
    private static int readFormatVersion(ZipInputStream zipIn) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[256];
        int nRead;
        while ((nRead = zipIn.read(data)) != -1 && buffer.size() < 4096) {
            buffer.write(data, 0, nRead);
        }
        zipIn.closeEntry();
        String[] lines = buffer.toString("UTF-8").split("\n");
        log("copia hecha por: " + buffer.toString("UTF-8").replace("\n", " | "));
        if (lines.length < 4) return 1;
        try {
            return Integer.parseInt(lines[3].trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // Versión del formato descifrando el .band_version del archivo.
    private static int readBackupVersion(Context context, Uri sourceUri) {
        try (InputStream fileIn = context.getContentResolver().openInputStream(sourceUri);
             InputStream decryptedIn = CryptoUtils.decryptStream(fileIn);
             ZipInputStream zipIn = new ZipInputStream(decryptedIn)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.getName().equals(".band_version")) {
                    return readFormatVersion(zipIn);
                }
            }
        } catch (Exception e) {
            log("No se pudo leer la version del .pbs: " + e.getMessage());
        }
        return 1;
    }

    // true si la ultima copia importada es de un FORMATO_PROYECTO mayor que el de esta
    // version de la app.
    public static boolean ultimaImportadaEsPosterior() {
        return formatVersion > FORMATO_PROYECTO;
    }

    // Entrada opcional con los ritmos del proyecto; al importar se guarda como
    // {nombre}.ritmos.json junto al .prj.
    public static final String ENTRADA_RITMOS = ".ritmos.json";

		// Formato de proyecto que entiende esta version.
		public static final int FORMATO_PROYECTO = 2;

    public static boolean importarDesdeUri(Context ctx, Uri uriZip, File destPrjDir, File carpetaAudios) {
        try {
            log("--- INICIO IMPORTACI\u00d3N ---");
            // Si la copia es de un formato mayor, se rechaza importarla
            formatVersion = readBackupVersion(ctx, uriZip);
            if (ultimaImportadaEsPosterior()) {
                log("Importacion rechazada: la copia es del formato " + formatVersion + " y esta version lee hasta el " + FORMATO_PROYECTO);
                return false;
            }
            String originalFileName = getDisplayName(ctx, uriZip);
            if (originalFileName == null || originalFileName.isEmpty()) originalFileName = "proyecto";
            // Siempre con el sufijo _imported
            String baseName = originalFileName.contains(".") ? originalFileName.substring(0, originalFileName.lastIndexOf('.')) : originalFileName;
            String newAudioFolderName = baseName + "_imported";
            File audioDir = new File(carpetaAudios, newAudioFolderName);
            log("Destino PRJ: " + destPrjDir.getAbsolutePath());
            log("Destino Audio: " + audioDir.getAbsolutePath());
            try (InputStream fileIn = ctx.getContentResolver().openInputStream(uriZip);
                 InputStream decryptedIn = CryptoUtils.decryptStream(fileIn);
                 ZipInputStream zipIn = new ZipInputStream(decryptedIn)) {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            boolean esPrimera = false;
            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (ENTRADA_RITMOS.equals(entryName)) {
                    try (FileOutputStream ritmosOut = new FileOutputStream(new File(destPrjDir, newAudioFolderName + ENTRADA_RITMOS))) {
                    int len;
                    while ((len = zipIn.read(buffer)) != -1) {
                        ritmosOut.write(buffer, 0, len);
                    }
                    ritmosOut.close();
                    }
				} else if (!entryName.startsWith(".") && !entryName.contains("__MACOSX")) {
                    File fileToWrite;
                    if (entryName.endsWith(".prj") || entryName.endsWith(".mid")) {
                        String ext = entryName.substring(entryName.lastIndexOf('.'));
                        fileToWrite = new File(destPrjDir, newAudioFolderName + ext);
                    } else {
                        if (!esPrimera) {
                            if (!audioDir.exists()) audioDir.mkdirs();
                            esPrimera = true;
                        }
                        fileToWrite = new File(audioDir, entryName);
                        // Evita que una entrada con ".." escriba fuera de la carpeta de audios
                        if (!fileToWrite.getCanonicalPath().startsWith(audioDir.getCanonicalPath() + File.separator)) {
                            log("Entrada ignorada: " + entryName);
                            zipIn.closeEntry();
                            continue;
                        }
                        if (entry.isDirectory()) {
                            fileToWrite.mkdirs();
                            zipIn.closeEntry();
                            continue;
                        }
                        fileToWrite.getParentFile().mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(fileToWrite)) {
                    int len;
                    while ((len = zipIn.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    }
                }
                zipIn.closeEntry();
            }
            zipIn.close();
            decryptedIn.close();
            fileIn.close();
            return true;
            }
        } catch (Exception e) {
            log("ERROR IMPORTANDO: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
