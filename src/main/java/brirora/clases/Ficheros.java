package brirora.clases;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

/**
 * Ficheros de audio de un proyecto: "<n>.mp3" en la carpeta de audio externa del proyecto.
 */
public class Ficheros {

    /**
     * Los audios del proyecto en orden de número (el audio i es la pista de audio i), o null si
     * la carpeta no existe. Un nombre que no es número va detrás, por orden de nombre.
     */
    public static File[] dameArchivosAudioProyecto(String nombreProyecto, Context contexto) {
        File carpeta;
        // misma carpeta que usa la grabación del micrófono
        if (ClaseUtilidad.versionMayor30()) {
            carpeta = new File(contexto.getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno + "/" + nombreProyecto);
        } else {
            carpeta = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno + "/" + nombreProyecto);
        }
        File[] archivos = carpeta.listFiles();
        if (archivos == null) return null;
        Arrays.sort(archivos, (a, b) -> {
            int na = numero(a), nb = numero(b);
            if (na != nb) return Integer.compare(na, nb);
            return a.getName().compareTo(b.getName());
        });
        return archivos;
    }

    /** Como compruebaSiCoincidenNumeroPistasMidi: sin carpeta cuenta como que coincide. */
    public static boolean compruebaSiCoincidenNumeroPistasAudio(String nombreProyecto, Context contexto, int numeroPistasAudio) {
        File[] archivos = dameArchivosAudioProyecto(nombreProyecto, contexto);
        return archivos == null || archivos.length == numeroPistasAudio;
    }

    // número del nombre "<n>.mp3"; los demás van al final
    private static int numero(File f) {
        try {
            return Integer.parseInt(f.getName().replace(".mp3", ""));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
