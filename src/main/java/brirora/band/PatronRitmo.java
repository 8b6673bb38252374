package brirora.band;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Un patrón de la caja de ritmos: una fila por pieza de batería (su nota MIDI) con la velocidad
 * de cada paso (0 = silencio). Un paso es 1/pasosPorPulso de negra, así que un compás de 4/4 con
 * 4 pasos por pulso tiene 16 pasos. Se guarda como JSON (biblioteca, ritmos propios y ritmos del
 * proyecto) con las mismas claves que los campos.
 */
public class PatronRitmo {

    public String id;
    public String nombre;
    /** Estilo de la biblioteca ("rock", "funk"...; "usuario" los propios). */
    public String estilo;
    /** "gratis", "premium" (solo con Premium) u otro (se desbloquea con un vídeo). */
    public String acceso;
    /** Papel del patrón en la canción ("base"...). */
    public String papel;
    public int compasA = 4;
    public int compasB = 4;
    /** Compases que dura el patrón (1 o 2). */
    public int compases = 1;
    /** Swing 0..100: 100 retrasa los pasos impares un tercio de paso (aire de tresillo). */
    public int swing;
    /** Pasos por negra. */
    public int pasosPorPulso = 4;
    public List<Fila> filas = new ArrayList<>();

    public static class Fila {
        public final int nota;
        /** Velocidad 0..127 de cada paso; 0 = no suena. */
        public final byte[] pasos;

        public Fila(int nota, byte[] pasos) {
            this.nota = nota;
            this.pasos = pasos;
        }
    }

    /** Un golpe del patrón, en ticks desde su inicio. */
    public static class Golpe {
        public final long tick;
        public final int nota, velocidad;

        Golpe(long tick, int nota, int velocidad) {
            this.tick = tick;
            this.nota = nota;
            this.velocidad = velocidad;
        }
    }

    /** Pasos de todo el patrón: 16 por compás en 4/4 a 4 pasos por pulso, 12 en 6/8. */
    public int numeroPasos() {
        return compases * compasA * pasosPorPulso * 4 / compasB;
    }

    /** Duración del patrón en ticks a la resolución dada (ticks por negra). */
    public long ticksPatron(int resolucion) {
        return (long) numeroPasos() * resolucion / pasosPorPulso;
    }

    /** Los golpes de repeticiones vueltas seguidas del patrón, por orden de tick. */
    public List<Golpe> golpes(int repeticiones, int resolucion) {
        List<Golpe> golpes = new ArrayList<>();
        int pasos = numeroPasos();
        long ticksPaso = resolucion / pasosPorPulso;
        long retrasoSwing = ticksPaso * swing / 300;
        for (int r = 0; r < repeticiones; r++) {
            long inicio = r * ticksPatron(resolucion);
            for (Fila fila : filas) {
                for (int i = 0; i < pasos && i < fila.pasos.length; i++) {
                    int velocidad = Math.min(127, fila.pasos[i] & 0xFF);
                    if (velocidad == 0) continue;
                    long tick = inicio + i * ticksPaso + (i % 2 == 1 ? retrasoSwing : 0);
                    golpes.add(new Golpe(tick, fila.nota, velocidad));
                }
            }
        }
        Collections.sort(golpes, (a, b) -> Long.compare(a.tick, b.tick));
        return golpes;
    }

    public JSONObject aJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("nombre", nombre);
        json.put("estilo", estilo);
        json.put("acceso", acceso);
        json.put("papel", papel);
        json.put("compasA", compasA);
        json.put("compasB", compasB);
        json.put("compases", compases);
        json.put("swing", swing);
        json.put("pasosPorPulso", pasosPorPulso);
        JSONArray arrayFilas = new JSONArray();
        for (Fila fila : filas) {
            JSONArray pasos = new JSONArray();
            for (byte paso : fila.pasos) pasos.put(paso & 0xFF);
            arrayFilas.put(new JSONObject().put("nota", fila.nota).put("pasos", pasos));
        }
        json.put("filas", arrayFilas);
        return json;
    }

    public static PatronRitmo deJson(JSONObject json) throws JSONException {
        PatronRitmo p = new PatronRitmo();
        p.id = json.optString("id", "");
        p.nombre = json.has("nombre") ? json.getString("nombre") : null;
        p.estilo = json.optString("estilo", "");
        p.acceso = json.optString("acceso", "gratis");
        p.papel = json.optString("papel", "base");
        p.compasA = json.optInt("compasA", 4);
        p.compasB = json.optInt("compasB", 4);
        p.compases = json.optInt("compases", 1);
        p.swing = json.optInt("swing", 0);
        p.pasosPorPulso = json.optInt("pasosPorPulso", 4);
        JSONArray arrayFilas = json.optJSONArray("filas");
        for (int f = 0; arrayFilas != null && f < arrayFilas.length(); f++) {
            JSONObject fila = arrayFilas.getJSONObject(f);
            JSONArray pasos = fila.getJSONArray("pasos");
            byte[] valores = new byte[pasos.length()];
            for (int i = 0; i < valores.length; i++) valores[i] = (byte) pasos.getInt(i);
            // cada fila con tantos pasos como el patrón
            p.filas.add(new Fila(fila.getInt("nota"), Arrays.copyOf(valores, p.numeroPasos())));
        }
        return p;
    }

    /** Los patrones de un texto JSON con un array de patrones. */
    public static List<PatronRitmo> listaDeJson(String texto) throws JSONException {
        JSONArray array = new JSONArray(texto);
        List<PatronRitmo> lista = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) lista.add(deJson(array.getJSONObject(i)));
        return lista;
    }
}
