package brirora.band.afiliados;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;

/**
 * La pantalla "El Equipo recomendado": lista de teclados y controladores con enlace de
 * afiliado, a pantalla completa.
 */
public class EquipoRecomendado extends Activity {

    private final Handler handler = new Handler();
    private boolean decorFitted = false;// setDecorFitsSystemWindows solo se llama una vez

    /** Inmersivo: barras ocultas, reaparecen temporalmente al deslizar. */
    private void hideSystemBars() {
        if (!decorFitted) {
            decorFitted = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemBars();
        setContentView(R.layout.equipo_recomendado);

        LinearLayout lista = findViewById(R.id.listaAfiliados);
        // Rows are built once, in onCreate. Products with no link for SITIO_EQUIPO are left out.
        Afiliados.pintaFilas(this, lista, Afiliados.teclados(this), Afiliados.SITIO_EQUIPO);

        findViewById(R.id.btnAtras).setOnClickListener(v -> finish());

        // The view is logged only on first creation, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            Afiliados.vista(this, Afiliados.SITIO_EQUIPO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first display and the return from an opened
        // link, and clears the flag set by Afiliados.abre.
        Afiliados.vuelta();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {// al recuperar el foco se vuelven a ocultar las barras
            // The hide is posted to run after this callback returns instead of inside it.
            handler.postDelayed(this::hideSystemBars, 0);
        }
    }
}
