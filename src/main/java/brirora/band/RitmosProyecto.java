package brirora.band;

import android.content.Context;

import brirora.clases.ClaseUtilidad;

import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Los ritmos del proyecto, guardados aparte en "{idProyecto}.ritmos.json" y
 * referenciados desde las pistas por eventos de texto con el formato
 * "brirora-ritmo:{id}:{índice}".
 */
public final class RitmosProyecto {

    public static final String PREFIJO = "brirora-ritmo:";

    /**
     * A missing file, a read error or malformed JSON all yield an empty object. Errors are
     * reported, not thrown.
     */
    private static JSONObject leeJson(Context ctx, String idProyecto) {
        try {
            return leeJsonEstricto(ctx, idProyecto);
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("ritmos del proyecto: no se lee " + fichero(ctx, idProyecto).getName(), e);
            return new JSONObject();
        }
    }

    public static File fichero(Context ctx, String idProyecto) {
        return new File(ctx.getFilesDir(), idProyecto + ".ritmos.json");
    }

    /**
     * Like leeJson, but a read error is thrown, so guarda does not overwrite rhythms it could not
     * read. Malformed JSON, which nothing can read, is reported and yields an empty object.
     */
    private static JSONObject leeJsonEstricto(Context ctx, String idProyecto) throws java.io.IOException {
        File fichero = fichero(ctx, idProyecto);
        if (!fichero.exists()) return new JSONObject();
        try (java.io.InputStream in = new java.io.FileInputStream(fichero)) {
            int tam = (int) fichero.length();
            byte[] datos = new byte[tam];
            int leido = 0;
            // read may return fewer bytes than asked, so it loops until the file length is reached
            // or the stream ends, and only the bytes read are decoded.
            while (leido < tam) {
                int n = in.read(datos, leido, tam - leido);
                if (n <= 0) break;
                leido += n;
            }
            return new JSONObject(new String(datos, 0, leido, java.nio.charset.StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            ClaseUtilidad.reportaNoFatal("ritmos del proyecto: no se lee " + fichero.getName(), e);
            return new JSONObject();
        }
    }

    public static void guarda(Context ctx, String idProyecto, String id, PatronRitmo patron) {
        try {
            JSONObject json = leeJsonEstricto(ctx, idProyecto);
            json.put(id, patron.aJson());
            SafeFiles.writeTextSafely(fichero(ctx, idProyecto), json.toString());
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("ritmos del proyecto: no se guarda " + id, e);
        }
    }

    /** Id corto en base 36: tiempo + aleatorio. */
    public static String idNuevo() {
        // 1296 is 36 squared, so the suffix is at most two base-36 digits (0 to zz) and is not
        // padded. Ids made in the same millisecond differ only by this suffix.
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 1296), 36);
    }

    /** Partes tras el prefijo de un evento que sea marca de ritmo ({id, índice, ...}) o null. */
    public static String[] leeMarca(MidiEvent event) {
        if (!(event instanceof Text)) return null;
        String texto = ((Text) event).getText();
        if (texto == null || !texto.startsWith(PREFIJO)) return null;
        // split drops trailing empty parts. At least the id and the index must remain, and
        // partes[0] is the id.
        String[] partes = texto.substring(PREFIJO.length()).split(":");
        return partes.length >= 2 ? partes : null;
    }

    /** Borra las entradas del JSON que ninguna pista referencia ya. */
    public static void limpia(Context ctx, String idProyecto, Iterable<MidiTrack> pistas) {
        JSONObject json = leeJson(ctx, idProyecto);
        boolean cambiado = false;
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            String id = it.next();
            // usos walks every track once per key, so pistas must be iterable more than once.
            if (usos(pistas, id) == 0) { it.remove(); cambiado = true; }
        }
        // With nothing removed, the file is not rewritten.
        if (!cambiado) return;
        try { SafeFiles.writeTextSafely(fichero(ctx, idProyecto), json.toString()); }
        catch (Exception e) { ClaseUtilidad.reportaNoFatal("ritmos del proyecto: no se limpia", e); }
    }

    /** Crea la marca de ritmo "{id}:{índice}" en el tick dado. */
    public static Text marca(long tick, String id, int indiceCompas) {
        Text texto = new Text(tick, 0, PREFIJO + id + ":" + indiceCompas);
        return texto;
    }

    /** Primera marca de ritmo en [desde, hasta], o null. */
    public static Text marcaEntre(MidiTrack pista, long desde, long hasta) {
        if (pista == null) return null;
        for (MidiEvent event : pista.getEvents()) {
            if (event.getTick() < desde) continue;
            // Stops at the first event past hasta, so the track's events must be in tick order.
            if (event.getTick() > hasta) break;
            if (leeMarca(event) != null) return (Text) event;
        }
        return null;
    }

    /** El patrón guardado de una marca, o null si no existe o el JSON está mal. */
    public static PatronRitmo patron(Context ctx, String idProyecto, String idRitmo) {
        try {
            JSONObject entrada = leeJson(ctx, idProyecto).optJSONObject(idRitmo);
            return entrada != null ? PatronRitmo.deJson(entrada) : null;
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("ritmos del proyecto: patron " + idRitmo + " ilegible", e);
            return null;
        }
    }

    /**
     * Si los eventos dados incluyen alguna nota, borra todas las marcas de
     * ritmo de la pista.
     *
     * @return cuántas marcas se borraron
     */
    public static int sueltaRitmosTocados(MidiTrack pista, List<MidiEvent> mutaciones) {
        boolean toca = false;
        for (MidiEvent e : mutaciones)
            if (e instanceof NoteOn && ((NoteOn) e).getNoteValue() > 0) { toca = true; break; }
        if (!toca) return 0;
        // Marks are collected first and removed afterwards, so the track is not changed while its
        // events are iterated.
        List<MidiEvent> marcas = new ArrayList<>();
        for (MidiEvent e : pista.getEvents()) if (leeMarca(e) != null) marcas.add(e);
        for (MidiEvent e : marcas) pista.removeEvent(e);
        return marcas.size();
    }

    public static boolean tieneRitmos(MidiTrack pista) {
        for (MidiEvent e : pista.getEvents()) if (leeMarca(e) != null) return true;
        return false;
    }

    /** Cuántas marcas sobre todas las pistas apuntan al patrón. */
    public static int usos(Iterable<MidiTrack> pistas, String idRitmo) {
        int cuantos = 0;
        for (MidiTrack pista : pistas)
            for (MidiEvent event : pista.getEvents()) {
                String[] marca = leeMarca(event);
                // Every mark counts, so several marks of one pattern in one track each add one.
                if (marca != null && marca[0].equals(idRitmo)) cuantos++;
            }
        return cuantos;
    }
}
