package brirora.band;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.iap.GestorCompras;

/**
 * "Crear desde un estilo": los estilos de la biblioteca de ritmos (assets/ritmos/patrones.json).
 * Elegir uno crea un proyecto nuevo con el primer patrón del estilo grabado como toma de batería y
 * devuelve RESULT_OK; un estilo "premium" sin Premium devuelve RESULT_CANCELED con "pulsado_vip".
 * Los demás estilos no gratuitos se desbloquean con un vídeo, como en la caja de ritmos.
 */
public class EstilosProyecto extends AppCompatActivity {

    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        setContentView(R.layout.estilos_proyecto);
        LinearLayout lista = findViewById(R.id.listaEstilos);
        List<String> estilos = new ArrayList<>();
        for (PatronRitmo p : cargaPatrones()) {
            // un estilo por fila, con su primer patrón
            if (estilos.contains(p.estilo)) continue;
            estilos.add(p.estilo);
            TextView fila = new TextView(this);
            // el nombre del estilo, como en la caja de ritmos; sin cadena, la clave tal cual
            int nombre = getResources().getIdentifier("ritmos_estilo_" + p.estilo, "string", getPackageName());
            fila.setText(nombre != 0 ? getString(nombre) : p.estilo);
            fila.setTextColor(0xFFFFFFFF);
            fila.setTextSize(16);
            fila.setPadding(30, 24, 30, 24);
            fila.setBackgroundResource(R.drawable.bg_fila_tarjetita);
            if (bloqueado(p))
                fila.setCompoundDrawablesWithIntrinsicBounds(0, 0, "premium".equals(p.acceso)
                        ? R.drawable.ui_blr_premium_glass : R.drawable.ic_candado_premium, 0);
            fila.setOnClickListener(v -> elige(p));
            lista.addView(fila);
        }
    }

    private List<PatronRitmo> cargaPatrones() {
        try (InputStream in = getAssets().open("ritmos/patrones.json")) {
            ByteArrayOutputStream bufer = new ByteArrayOutputStream();
            byte[] trozo = new byte[8192];
            int n;
            while ((n = in.read(trozo)) > 0) bufer.write(trozo, 0, n);
            return PatronRitmo.listaDeJson(new String(bufer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            ClaseUtilidad.reportaNoFatal("estilos: no se lee la biblioteca", e);
            return new ArrayList<>();
        }
    }

    // Mismo candado que la caja de ritmos: libre si es gratis, con Premium o desbloqueado por vídeo.
    private boolean bloqueado(PatronRitmo p) {
        if ("gratis".equals(p.acceso) || GestorCompras.get().esPremium()) return false;
        return "premium".equals(p.acceso)
                || !getSharedPreferences("desbloqueos_ritmos", MODE_PRIVATE).getBoolean(p.id, false);
    }

    private void elige(PatronRitmo p) {
        if (!bloqueado(p)) {
            creaProyecto(p);
        } else if ("premium".equals(p.acceso)) {
            setResult(RESULT_CANCELED, new Intent().putExtra("pulsado_vip", true));
            finish();
        } else if (!GestorAnuncios.get().rewarded().muestra(this, recompensa -> runOnUiThread(() -> {
            getSharedPreferences("desbloqueos_ritmos", MODE_PRIVATE).edit().putBoolean(p.id, true).apply();
            creaProyecto(p);
        }), null)) {
            Toast.makeText(this, R.string.ritmos_video_no_listo, Toast.LENGTH_LONG).show();
        }
    }

    // Proyecto nuevo con el compás del patrón y cuatro vueltas del patrón como primera pista.
    private void creaProyecto(PatronRitmo p) {
        String nombre = p.estilo + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        int pack = getSharedPreferences("Preferencias", MODE_PRIVATE).getInt("pack_guardado_bateria", 0);
        app.ejecutaTask(() -> {
            app.creaProyecto(nombre);
            if (app.efectosTracks != null) app.quitaEfectosTracks();
            app.ponValoresProyecto(false, 120, p.compasA, p.compasB, 0);
            app.guardaProyectoDesdeApp();
            if (!app.isBassStarted()) app.inicializaBass();
            app.cargaFuenteToques(0, pack, true);
            app.grabaPatronComoToma(p, null, 4, () -> {
                setResult(RESULT_OK);
                finish();
            });
        });
    }
}
