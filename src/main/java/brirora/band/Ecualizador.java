/*
 * Shows a six-band equalizer as a dialog-style activity over the shared MyApplication state. Each
 * SeekBar's progress from 0 to 20 maps to a band value from -10 to 10. That value is sent to
 * app.efectosTracks.cambiaEcualizacion through app.ejecutaTask and kept in bandValues. onCreate
 * loads bandValues from the project, or stores the all-zero array the first time the EQ is opened,
 * and then sets up the bars with one BandChangeListener each. OK saves and closes, Reset zeroes
 * every band and saves, and the system bars are re-hidden on create, resume, focus regain and
 * volume keys.
 */
package brirora.band;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;

public class Ecualizador
	extends AppCompatActivity
	implements View.OnClickListener {
	SeekBar[] seekBars;
	SeekBar seekBarBand0;
	SeekBar seekBarBand1;
	SeekBar seekBarBand2;
	SeekBar seekBarBand3;
	SeekBar seekBarBand4;
	SeekBar seekBarBand5;
	MyApplication app;
	Button okButton;
	Button resetButton;
	// Las bandas van de -10 a 10 (progreso de la barra de 0 a 20)
	final int bandCount = 6;
	/**
	 * Starts as six zeros by Java default, so a first-time project stores a flat EQ; its length
	 * must match the six bars in seekBars.
	 */
	int[] bandValues = new int[bandCount];
	private Handler handler = new Handler();
	/**
	 * Posted with zero delay, so the bars are hidden on a later pass of the main looper, after the
	 * event or layout being handled now.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemBars();
		}
	};
	// El decor se desajusta de las barras del sistema solo la primera vez
	private boolean barsHidden = false;

	/**
	 * The decor stops fitting the system windows only on the first call, but every call hides the
	 * status and navigation bars again; a swipe shows them only briefly.
	 */
	private void hideSystemBars() {
		if (!barsHidden) {
			barsHidden = true;
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
		WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		wic.hide(WindowInsetsCompat.Type.systemBars());
		wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	void applyFullscreen() {
		hideSystemBars();
	}

	void scheduleHideBars() {
		handler.postDelayed(hideRunnable, 0);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			if (app.proyecto != null)
				app.guardaProyectoDesdeApp();
			finish();
		} else if (v == resetButton) {
			for (int i = 0; i < seekBars.length; i++) {
				// Progress 10 means band value 0; if the bar was elsewhere, this also fires the
				// bar's BandChangeListener.
				seekBars[i].setProgress(10);
				final int bandIndex = i;
				// The band index is copied into a final local so the posted Runnable keeps this
				// iteration's value.
				app.ejecutaTask(new Runnable() {
					public void run() {
						app.efectosTracks.cambiaEcualizacion(bandIndex, 0);
					}
				});
				bandValues[i] = 0;
			}
			// Unlike OK, Reset writes through proyecto.saveProject(this), and only when a project
			// is loaded.
			if (app.proyecto != null) {
				app.proyecto.setBandasEq(bandValues);
				app.proyecto.saveProject(this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (MyApplication) getApplicationContext();
		// Ajustar ventana según tamaño de pantalla
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		int width = size.x;
		int height = size.y;
		// The dialog size comes from the real display size, system bar areas included; for
		// example, 2400x1080 gives 1920x918.
		int windowWidth = (int) (width * .8f);
		int windowHeight = (int) (height * .85f);
		// On API 26 alone, the window takes the full screen size and skips the dialog theme, the
		// no-title feature, the transparent background and the landscape lock.
		if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = height;
			params.width = width;
			getWindow().setAttributes(params);
		} else {
			setTheme(R.style.mytheme);
			// Costumizar la activity, para que sea tipo dialogo
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = windowHeight;
			params.width = windowWidth;
			getWindow().setAttributes(params);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// Aplicar fullscreen ANTES de super.onCreate(), pero tras el tema y la ventana sin titulo:
		// pedir la vista decor construye la ventana.
		applyFullscreen();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogo_ecualizacion);
		// Hides the bars again once the layout has been set.
		scheduleHideBars();
		if (app.proyecto != null) {
			// On first activation the project is marked and given the current all-zero bandValues,
			// then saved.
			if (!app.proyecto.isActivadoAlgunaVezEQ()) {
				app.proyecto.setActivadoAlgunaVezEQ(true);
				app.proyecto.setBandasEq(bandValues);
				app.guardaProyectoDesdeApp();
				ClaseUtilidad.Logg("no se había activado eq");
			} else {
				ClaseUtilidad.Logg("Ya se ha activado el eq");
				if (app.proyecto != null && app.proyecto.getBandasEq() != null) {
					// bandValues now refers to whatever array the project returns, and the
					// listeners write into it.
					bandValues = app.proyecto.getBandasEq();
				}
			}
			app.aplicaEfectosTracks();
		}
		// Inicializar seekbars
		seekBarBand0 = (SeekBar) findViewById(R.id.mySeekBar00);
		seekBarBand1 = (SeekBar) findViewById(R.id.mySeekBar01);
		seekBarBand2 = (SeekBar) findViewById(R.id.mySeekBar02);
		seekBarBand3 = (SeekBar) findViewById(R.id.mySeekBar03);
		seekBarBand4 = (SeekBar) findViewById(R.id.mySeekBar04);
		seekBarBand5 = (SeekBar) findViewById(R.id.mySeekBar05);
		seekBars = new SeekBar[6];
		seekBars[0] = seekBarBand0;
		seekBars[1] = seekBarBand1;
		seekBars[2] = seekBarBand2;
		seekBars[3] = seekBarBand3;
		seekBars[4] = seekBarBand4;
		seekBars[5] = seekBarBand5;
		for (int i = 0; i < seekBars.length; i++) {
			final int bandIndex = i;
			seekBars[bandIndex].setMax(20);
			// The value is shifted into bar range, for example -3 gives progress 7; the listener
			// is attached only afterwards, so this initial setProgress sends nothing to the
			// effects.
			seekBars[bandIndex].setProgress(bandValues[bandIndex] + 10);
			seekBars[bandIndex].setKeyProgressIncrement(1);
			seekBars[bandIndex].setOnSeekBarChangeListener(new BandChangeListener(this, bandIndex));
		}
		okButton = (Button) findViewById(R.id.botonOk);
		okButton.setOnClickListener(this);
		resetButton = (Button) findViewById(R.id.botonReset);
		resetButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys can bring the bars back, so hiding is scheduled again; the super call
			// still handles the volume change.
			handler.postDelayed(hideRunnable, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		applyFullscreen();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) scheduleHideBars();
	}

	// Listener de cambios en bandas, se crea aqui
	// para llamar a los metodos de la activity
	static class BandChangeListener implements SeekBar.OnSeekBarChangeListener {
		final int band;
		final Ecualizador owner; // Instancia de activity a la que pertenece

		BandChangeListener(Ecualizador c, int b) {
			owner = c;
			band = b;
		}

		/**
		 * fromUser is ignored, so programmatic setProgress calls, such as Reset's, also reach the
		 * effects.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			ClaseUtilidad.Logg("Cambiada barra " + band + " a valor " + progress);
			// Each change queues its own BandValueTask holding that moment's progress, so the
			// queued tasks apply values in the order they happened.
			owner.app.ejecutaTask(new BandValueTask(this, progress));
			owner.bandValues[band] = progress - 10;
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * The project receives the array only when a touch drag ends; changes made with keys
		 * update bandValues but are not copied here.
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (owner.app.proyecto != null)
				owner.app.proyecto.setBandasEq(owner.bandValues);
		}

		static class BandValueTask implements Runnable {
			final int progress;
			final BandChangeListener listener;

			BandValueTask(BandChangeListener l, int p) {
				listener = l;
				progress = p;
			}

			public void run() {
				listener.owner.app.efectosTracks.cambiaEcualizacion(listener.band, progress - 10);
			}
		}
	}

}
