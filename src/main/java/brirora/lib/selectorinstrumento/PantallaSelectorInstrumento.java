/*
 * Shows the instrument picker: one tab per category and, under it, a grid of cells for the chosen
 * category's instruments. Data comes only from the intent extras that
 * SelectorInstrumento.muestraPantallaInstrumentos fills. A tap goes through pulsa, which either
 * closes with a flag, asks the static ProveedorRewarded for a video, or saves the pack and closes.
 * The only state kept across taps is the demo MediaPlayer, which is released when replaced and in
 * onDestroy.
 */
package brirora.lib.selectorinstrumento;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import brirora.band.live.rock.R;

/**
 * Pantalla de {@link SelectorInstrumento}: pestañas de categorías y rejilla de instrumentos.
 * Uno libre se guarda y se vuelve; uno VIP sin premium vuelve con "pulsado_vip"; uno con video
 * pasa antes por el {@link ProveedorRewarded}; "Demo" hace sonar su muestra.
 */
public class PantallaSelectorInstrumento extends AppCompatActivity {

    static final String EXTRA_PARAMETROS = "parametros";
    static final String EXTRA_CATEGORIAS = "categorias";
    static final String EXTRA_INSTRUMENTOS = "instrumentos";
    static final String EXTRA_COLUMNAS = "columnas";

    private ParametrosInstrumentos parametros;
    private ArrayList<SelectorInstrumento.Instrumento> instrumentos;
    private int columnas;
    private LinearLayout pestanas;
    private LinearLayout rejilla;
    private MediaPlayer reproductorDemo;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        parametros = (ParametrosInstrumentos) intent.getSerializableExtra(EXTRA_PARAMETROS);
        ArrayList<SelectorInstrumento.Categoria> categorias =
                (ArrayList<SelectorInstrumento.Categoria>) intent.getSerializableExtra(EXTRA_CATEGORIAS);
        instrumentos = (ArrayList<SelectorInstrumento.Instrumento>) intent.getSerializableExtra(EXTRA_INSTRUMENTOS);
        // Values below 1 become 1, so a row is always closed once it has columnas cells.
        columnas = Math.max(1, intent.getIntExtra(EXTRA_COLUMNAS, 5));
        // The orientation is requested before super.onCreate and the layout are set up.
        setRequestedOrientation(parametros.portrait
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector_instrumento);

        findViewById(R.id.selector_atras).setOnClickListener(v -> finish());
        pestanas = findViewById(R.id.selector_categorias);
        rejilla = findViewById(R.id.selector_rejilla);

        for (SelectorInstrumento.Categoria categoria : categorias) {
            // The main category gets a tab only when the parameters ask for it.
            if (categoria.principal && !parametros.mostrarCategoriaPrincipal) continue;
            TextView pestana = new TextView(this);
            pestana.setText(categoria.nombre);
            int margen = dp(12);
            pestana.setPadding(margen, margen, margen, margen);
            pestana.setOnClickListener(v -> muestraCategoria(categoria.id, pestana));
            pestanas.addView(pestana);
            // The first tab added is selected right away, so the grid is never empty when tabs
            // exist.
            if (pestanas.getChildCount() == 1) muestraCategoria(categoria.id, pestana);
        }
        // Sin pestañas, todos los instrumentos.
        if (pestanas.getChildCount() == 0) muestraCategoria(-1, null);
    }

    private int dp(int valor) {
        return (int) (valor * getResources().getDisplayMetrics().density);
    }

    private void muestraCategoria(int categoria, View pestana) {
        for (int i = 0; i < pestanas.getChildCount(); i++) {
            // The chosen tab stays opaque and the rest dim to 0.5. With a null tab, which is the
            // case for all instruments, every tab dims.
            pestanas.getChildAt(i).setAlpha(pestanas.getChildAt(i) == pestana ? 1f : 0.5f);
        }
        rejilla.removeAllViews();
        LinearLayout fila = null;
        for (SelectorInstrumento.Instrumento instrumento : instrumentos) {
            // A negative category skips the filter and lists every instrument.
            if (categoria >= 0 && !instrumento.esDe(categoria)) continue;
            if (fila == null || fila.getChildCount() == columnas) {
                fila = new LinearLayout(this);
                // Each row's weight sum equals columnas, so a short last row keeps full-row cell
                // widths. With 5 columns and 7 instruments, the second row's 2 cells each take one
                // fifth.
                fila.setWeightSum(columnas);
                rejilla.addView(fila);
            }
            fila.addView(creaCelda(instrumento),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private View creaCelda(final SelectorInstrumento.Instrumento instrumento) {
        LinearLayout celda = new LinearLayout(this);
        celda.setOrientation(LinearLayout.VERTICAL);
        celda.setGravity(Gravity.CENTER_HORIZONTAL);
        celda.setPadding(dp(4), dp(8), dp(4), dp(8));
        celda.setId(instrumento.idSelector);
        celda.setOnClickListener(v -> pulsa(instrumento));

        ImageView icono = new ImageView(this);
        icono.setImageResource(instrumento.icono);
        celda.addView(icono, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView nombre = new TextView(this);
        nombre.setText(instrumento.nombre);
        nombre.setGravity(Gravity.CENTER);
        celda.addView(nombre);
        // The VIP label shows even to premium users. The video label shows only when the
        // instrument is not VIP and the user is not premium.
        if (instrumento.vip || (instrumento.conVideo && !parametros.esVIP)) {
            TextView marca = new TextView(this);
            marca.setText(instrumento.vip ? R.string.selector_vip : R.string.selector_video);
            celda.addView(marca);
        }
        if (instrumento.demo != 0) {
            TextView demo = new TextView(this);
            demo.setText(R.string.selector_demo);
            demo.setPadding(0, dp(4), 0, 0);
            // The demo label has its own listener, so tapping it plays the sample instead of
            // selecting the cell.
            demo.setOnClickListener(v -> tocaDemo(instrumento.demo));
            celda.addView(demo);
        }
        return celda;
    }

    private void pulsa(final SelectorInstrumento.Instrumento instrumento) {
        // VIP is checked before video, so a non-premium tap on an instrument that is both returns
        // "pulsado_vip".
        if (instrumento.vip && !parametros.esVIP) {
            devuelve("pulsado_vip");
        } else if (instrumento.conVideo && !parametros.esVIP) {
            pideVideo(instrumento);
        } else {
            elige(instrumento);
        }
    }

    /** Video con recompensa; si no hay, la alternativa sin video, el aviso de consentimiento o un aviso. */
    private void pideVideo(final SelectorInstrumento.Instrumento instrumento) {
        ProveedorRewarded proveedor = SelectorInstrumento.proveedorRewarded;
        if (proveedor == null) {
            Toast.makeText(this, R.string.selector_video_no_listo, Toast.LENGTH_LONG).show();
            return;
        }
        // Selection runs on the UI thread whichever thread the provider calls back from.
        Runnable alCompletar = () -> runOnUiThread(() -> elige(instrumento));
        // If the video fails to show, its failure callback preloads another. Otherwise the chain
        // falls through to the no-video alternative, then the consent check, then the toast.
        if (proveedor.hayDisponible() && proveedor.muestra(this, alCompletar, proveedor::precarga)) return;
        if (proveedor.ofreceSinVideo(this, alCompletar)) return;
        if (proveedor.requiereRevisarConsentimiento(this)) {
            // The result carries the consent dialog key as a true extra so the caller can act on
            // it.
            devuelve(parametros.claveDialogoPersonalizado);
            return;
        }
        Toast.makeText(this, R.string.selector_video_no_listo, Toast.LENGTH_LONG).show();
        // A preload is started so a later tap may find a video ready.
        proveedor.precarga();
    }

    private void elige(SelectorInstrumento.Instrumento instrumento) {
        // The chosen pack is written before finishing, because the result intent carries no data
        // and the caller reads the pack from "Preferencias".
        getSharedPreferences("Preferencias", MODE_PRIVATE).edit()
                .putInt(parametros.clavePack, instrumento.pack).apply();
        setResult(RESULT_OK, new Intent());
        finish();
        // Called after finish, so the screen closes without the transition animation.
        overridePendingTransition(0, 0);
    }

    private void devuelve(String clave) {
        setResult(RESULT_OK, new Intent().putExtra(clave, true));
        finish();
        overridePendingTransition(0, 0);
    }

    private void tocaDemo(int raw) {
        // The previous sample is released first, so only one demo plays at a time.
        if (reproductorDemo != null) reproductorDemo.release();
        reproductorDemo = MediaPlayer.create(this, raw);
        // MediaPlayer.create returns null when it can't prepare the resource, and in that case
        // nothing plays.
        if (reproductorDemo != null) reproductorDemo.start();
    }

    @Override
    protected void onDestroy() {
        if (reproductorDemo != null) reproductorDemo.release();
        reproductorDemo = null;
        super.onDestroy();
    }
}
