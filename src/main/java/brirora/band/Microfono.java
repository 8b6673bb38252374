/*
 * Records the voice instrument from the microphone into the loaded project in a full-screen
 * activity, and shows a scrolling live level waveform while recording. Clicks drive the flow: the
 * record toggle queues the file stream on the app's task runner, the app calls onCountInFinished
 * when the count-in ends and that adds the waveform, and a second press stops the mic and shows a
 * saved-or-wait toast. The shared MyApplication owns the audio engine, the project (p0) and all
 * audio work, which is always submitted through ejecutaTask. The recording flag is the state that
 * the click handlers, lifecycle methods and the waveform view's draw loop all share. onPause
 * destroys the engine and onResume rebuilds it, and this activity is the count-in listener only
 * between onStart and onStop.
 */
package brirora.band;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.ZonaToqueBarra;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnCountInListener so the app can tell it when the count-in before a take has
 * finished.
 */
public class Microfono extends AppCompatActivity implements
		View.OnClickListener, MyApplication.OnCountInListener
{
	ToggleButton recordButton;
	MyApplication app;

	ControladorBanner adBanner;

    Button multitracksButton;
	ToggleButton metronomeToggle, fxToggle;
	Button backButton;
	TextView closeButton;
	LinearLayout waveContainer;
	RelativeLayout messageLayout;

	/**
	 * Whether the help message is shown; the close button clears it, onPause saves it as
	 * "muestra_aviso" in "PreferenciasMicro", and onResume reads it back.
	 */
	Boolean showWarning = true;
	boolean paused = false;

	/**
	 * True from a record press until stop, back or pause; the waveform view reads it on every
	 * frame, so clearing it freezes the drawing.
	 */
	Boolean recording = false;
	Boolean wasRecording = false;
		
	Boolean countInDone = false;
	int resumeCount = 0;

	private Handler handler = new Handler();

	Boolean premium = false;

	/**
	 * Posted through handler so the bars are hidden on the main thread after the current event
	 * finishes; used at creation, on regaining focus and after volume keys.
	 */
	private Runnable hideBarsTask = new Runnable() {
		@Override
		public void run() {
			hideSystemBars();
		}
	};
	/**
	 * Ensures the edge-to-edge window setup is applied only once per activity instance.
	 */
	private boolean decorFitSet = false;

	MyAnimationController animationController;
	FrameLayout topBar, topBarBanner;
	
	int screenWidth, screenHeight, bannerHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate and setContentView because it works on the activity's window
		// and not on any view.
		setupFullscreen();
														
		app = (MyApplication) this.getApplicationContext();
		app.ponDecodificandoDatos(false);
		
		super.onCreate(savedInstanceState);

		// The premium flag is read before the layout is set, because it decides whether the banner
		// area is sized or hidden.
		SharedPreferences settings = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		premium = settings.getBoolean("isPremium", false);
		
		countInDone = false;
		
		setContentView(R.layout.micro);
		
		scheduleHideBars();

		topBarBanner = findViewById(R.id.barra_superio_mic);
		adBanner = GestorAnuncios.get().nuevoBanner();
		bannerHeight = adBanner.alturaPx(this);

		// The container gets the banner's pixel height at once so the layout reserves room, but
		// the ad is attached only after ConstantesYBancos.milisegundosCargarBanner; the TimerTask
		// runs on the timer's own thread, so the attach is moved back to the UI thread.
		if (!premium)
		{
			ViewGroup.LayoutParams lp = topBarBanner.getLayoutParams();
			lp.height =  bannerHeight;
			topBarBanner.setLayoutParams(lp);

			new Timer().schedule(new TimerTask() {
											   @Override
											   public void run() {
												   runOnUiThread(new Runnable() {
													   @Override
													   public void run() {
														   if (isFinishing() || isDestroyed()) return;
														   if (adBanner == null)
															   adBanner = GestorAnuncios.get().nuevoBanner();
														   adBanner.attach(topBarBanner, Microfono.this,
																   getResources().getString(R.string.id_admob_mic_gp));
													   }
												   });
											   }
										   },
					ConstantesYBancos.milisegundosCargarBanner);
		}
		else
			topBarBanner.setVisibility(View.GONE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		FrameLayout frame = (FrameLayout) findViewById(R.id.FrameLayout1);
		
		animationController = new AnimationHelper.Builder(this, frame)
				.animaEntrada(false)
				.build();

		// Shown here and hidden again at the end of situaBotones, so it stays up until the first
		// layout pass has sized the buttons.
		animationController.setVisible(true, 0);

		topBar = findViewById(R.id.botonera_superior);

		multitracksButton = (Button) findViewById(R.id.multitracksButton);
		multitracksButton.setOnClickListener(this);
		// Without a project there is nothing to mix into, so the button stays hidden until the
		// first take is stopped.
		if(! app.isProyectoCargado())
			multitracksButton.setVisibility(View.GONE);

		recordButton = (ToggleButton) findViewById(R.id.recordDrum);
		recordButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.backhome);
		backButton.setOnClickListener(this);

		closeButton = (TextView) findViewById(R.id.cerrar);
		closeButton.setOnClickListener(this);

		waveContainer = findViewById(R.id.uv);
		messageLayout = (RelativeLayout) findViewById(R.id.mensaje);

		app.ponInstrumentoVoz();
		metronomeToggle = (ToggleButton) findViewById(R.id.metronomeButton);
		metronomeToggle.setOnClickListener(this);

		fxToggle = (ToggleButton) findViewById(R.id.toggleFX);
		fxToggle.setOnClickListener(this);
		// The FX toggle appears only once effects have ever been enabled; its checked state is the
		// inverse of the project's mute flag, so isMuteaFXEnInstrumentos true gives an unchecked
		// toggle.
		if(! app.seHaActivadoAlgunaVezFx())
		{
			fxToggle.setVisibility(View.GONE);
		}
		if(app.isProyectoCargado())
			fxToggle.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());

		// The metronome toggle is shown only when a project is loaded and its metronome is active;
		// its checked state mirrors whether the metronome currently sounds.
		if(app.isProyectoCargado())
		{
			boolean metronomo = app.proyecto.isMetronomoActivo();
			if(!metronomo)
				metronomeToggle.setVisibility(View.GONE);
			else
			{
				boolean suena = app.dimeSiMetronomoSuena();
				metronomeToggle.setChecked(suena);
			}
		}
		else
			metronomeToggle.setVisibility(View.GONE);

		// Sizing needs topBar's measured height, which is zero before layout, so it waits for the
		// first global layout and removes the listener so it runs only once.
		metronomeToggle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Aquí podemos obtener el ancho del botón después de que la vista ha sido dibujada
				metronomeToggle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				situaBotones();
			}
		});

		Intent intentRecibido = getIntent();
		// When opened from the tracks screen, modoToma is created; onResume may then start
		// recording on its own, and stopping a take returns straight to tracks.
		boolean desdeTracks = intentRecibido.getBooleanExtra("desde_tracks", false);

		if(desdeTracks)
		{
			modoToma = ModoToma.indicadorMicrofono(this, waveContainer);
		}
        
    }
	/**
	 * Null unless the activity was started with the "desde_tracks" extra; several click paths
	 * branch on it.
	 */
	ModoToma modoToma;
	/**
	 * Makes every top-bar button a square of factorIcono times the bar height, with a left margin
	 * of a tenth of that height. For example, a 100 px bar with factor 0.8 gives 80 x 80 px
	 * buttons spaced 10 px apart. The back button also gets a right margin. The casts require the
	 * parent's layout params to support margins.
	 */
	public void situaBotones()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		
		int h = topBar.getHeight();
		
		float factorIcono = ClaseUtilidad.factorIconoBarra(this);
		ZonaToqueBarra.aplica(topBar);
		
		ViewGroup.LayoutParams lp = recordButton.getLayoutParams();
		lp.height = (int)(factorIcono* h);
		lp.width = (int)(factorIcono * h);
		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
		int separacionAlIzquierda = (int) (h * 0.1f);
		mp.setMargins(separacionAlIzquierda, 0, 0, 0);
		recordButton.setLayoutParams(lp);
		
		ViewGroup.LayoutParams lp2 = multitracksButton.getLayoutParams();
		lp2.width = (int)(factorIcono * h);
		lp2.height = (int)(factorIcono * h);
		ViewGroup.MarginLayoutParams mp2 = (ViewGroup.MarginLayoutParams) lp2;
		mp2.setMargins(separacionAlIzquierda, 0, 0, 0);
		multitracksButton.setLayoutParams(lp2);

		ViewGroup.LayoutParams lp3 = fxToggle.getLayoutParams();
		lp3.width = (int)(factorIcono * h);
		lp3.height = (int)(factorIcono * h);
		ViewGroup.MarginLayoutParams mp3 = (ViewGroup.MarginLayoutParams) lp3;
		mp3.setMargins(separacionAlIzquierda, 0, 0, 0);
		fxToggle.setLayoutParams(lp3);

		ViewGroup.LayoutParams lp4 = metronomeToggle.getLayoutParams();
		lp4.width = (int)(factorIcono * h);
		lp4.height = (int)(factorIcono * h);
		ViewGroup.MarginLayoutParams mp4 = (ViewGroup.MarginLayoutParams) lp4;
		mp4.setMargins(separacionAlIzquierda, 0, 0, 0);
		metronomeToggle.setLayoutParams(lp4);

		ViewGroup.LayoutParams lp5 = backButton.getLayoutParams();
		lp5.width = (int)(factorIcono * h);
		lp5.height = (int)(factorIcono * h);
		ViewGroup.MarginLayoutParams mp5 = (ViewGroup.MarginLayoutParams) lp5;
		mp5.setMargins(separacionAlIzquierda, 0, separacionAlIzquierda, 0);
		backButton.setLayoutParams(lp5);

		animationController.setVisible(false, 0);
	}

	@Override
	protected void onDestroy()
	{
		// The listener is cleared only if it is still this activity, so a newer instance that
		// registered itself keeps its registration.
		if (adBanner != null)
			adBanner.destroy();

		if (app.getCountInListener() == this)
			app.setCountInListener(null);

		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys can bring the system bars back, so hiding is posted again 500 ms later; the
        // key is still passed on, so the music stream volume changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Oculta las barras del sistema tras un corto retraso
            handler.postDelayed(hideBarsTask, 500);
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * A running take is stopped and saved first. Then clearing the recording point and destroying
	 * the engine are submitted to ejecutaTask, in that order. The waveforms are removed so their
	 * draw loops stop while the activity is not visible.
	 */
	@Override
	protected void onPause() {
		
		paused = true;
		if(recording)
		{
			recording = false;
			recordButton.setChecked(false);
			paraMicMuestraMensaje();
		}
		app.ejecutaTask(new Runnable() {
			public void run() {
				app.limpiaPuntoDeGrabacion();
			}
		});

		
		removeWaveforms();

		app.ejecutaTask(new Runnable() {
			public void run() {
				app.destruyeBass();
			}
		});

		// Saves the warning flag so the dismissed message stays hidden on later visits.
		SharedPreferences settings = getSharedPreferences(
				"PreferenciasMicro", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("muestra_aviso", showWarning);
		
		editor.apply();
		
		recording = false;
		wasRecording = false;
		
		if (adBanner != null)
		{
			adBanner.pause();
		}

		super.onPause();
	}

	/**
	 * On the task runner, starts the engine if it is not running, recreates the touch stream and
	 * applies or removes track effects from the project's mute flag; p0 is checked because no
	 * project may be loaded yet.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		app.ejecutaTask(new Runnable() {
			public void run() {

				if(!app.isBassStarted())
				{
					app.inicializaBass();
				}

				app.creaStreamToques();
				if (app.proyecto != null)
				{
					if(!app.proyecto.isMuteaFXEnInstrumentos())
						app.aplicaEfectosTracks();
					else
						app.quitaEfectosTracks();
				}

				ClaseUtilidad.Logg("terminado resume");
			}
		});

		if(!premium) {
			if (adBanner != null) {
				adBanner.resume();
			}
		}

		// The UI always comes back idle, because onPause stopped any take and destroyed the
		// engine.
		SharedPreferences settings = getSharedPreferences(
				"PreferenciasMicro", Context.MODE_PRIVATE);
		recording = false;
		wasRecording = false;
		paused = false;
		
		showWarning = settings.getBoolean("muestra_aviso", true);		
		if (!showWarning)
			messageLayout.setVisibility(View.GONE);
	
		resumeCount++;

		recordButton.setChecked(false);

		// With a take mode from the tracks screen, modoToma gets the record button and may start a
		// take on resume.
		if (modoToma != null)
			modoToma.arrancaGrabacionSiToca(recordButton);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registers only while started; onStop unregisters, so count-in callbacks never reach a
		// stopped activity.
		app.setCountInListener(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (app.getCountInListener() == this)
			app.setCountInListener(null);
	}

	/**
	 * Restores the full opacity that was halved during the count-in, then starts the waveform for
	 * the take.
	 */
	@Override
	public void onCountInFinished()
	{
		ClaseUtilidad.Logg("Callback recibido: FIN COUNT IN (Directo)");
		waveContainer.setAlpha(1.0f);
		ponGrabarMicro();
	}

	/**
	 * Dispatches by comparing the clicked view with the stored button references.
	 */
	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			showWarning = false;
			messageLayout.setVisibility(View.GONE);
		} 
		else if (v == recordButton) 
		{
			// Starting without a project opens CrearProyecto with request 17, handled in
			// onActivityResult. With a project, the wave area is dimmed to half while a count-in
			// runs, the file stream starts on the task runner with effects on non-track streams if
			// FX is checked, and the button flashes. In this activity, the waveform is added only
			// from onCountInFinished.
			if (!recording)
			{
				if(! app.isProyectoCargado())
				{
					Intent selectTracks = new Intent(this, CrearProyecto.class)
							.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(selectTracks, 17);
					selectTracks.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}		
				else
				{
					if(app.hayCountIn())
					{
						// Hacemos la alerta de espera principal el tiempo que
						// dura el count in
						waveContainer.setAlpha(0.5f); // Dejamos el Alpha a la mitad
					}
					
					app.ejecutaTask(new Runnable() {
						public void run() {
							app.iniciaStreamFichero();

							if (fxToggle.isChecked())
								app.aplicaEfectosNoTracks();
						}
					});
					recording = true;
					startFlashing(recordButton);
				}
			}
			else
			{
				// Stopping restores the opacity, clears the flag, stops and saves the mic with a
				// toast, stops playback, reveals the multitracks button and ends the flashing.
				waveContainer.setAlpha(1.0f);
				
				recording = false;
				recordButton.setChecked(false);
				paraMicMuestraMensaje();
				
				app.ejecutaTask(new Runnable() {
					public void run() {
						app.paraStreamReproduccion();
					}
				});
				
				multitracksButton.setVisibility(View.VISIBLE);
				stopFlashing(recordButton);
				
				// Si venimos con una modoToma dada, queremos que al parar volvamos a multipistas
				if (modoToma != null)
				{
					// Finishing is queued through ejecutaTask behind the stop tasks, then posted
					// to the UI thread; isFinishing avoids a second finish, for example if back
					// was pressed meanwhile.
					app.ejecutaTask(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									if (isFinishing())
										return ;
									finish();
									overridePendingTransition(0, 0);
								}
							});
						}
					});
				}
			}
		} 
		else if (v == multitracksButton) 
		{
			// While recording, a toast refuses the click. In take mode, it simply finishes back to
			// the tracks screen. Otherwise it opens Tracks with request 27 from the UI thread
			// after the queued tasks, preloading an interstitial first.
			if(!recording)
			{
				if(modoToma != null)
				{
					finish();
				    overridePendingTransition(0, 0);
				}
				else
				{
					app.ejecutaTask(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									// Código que se ejecutará en el hilo de la UI
									if(app.isProyectoCargado())
									{
										Intent selectTracks = new Intent(Microfono.this,
												Tracks.class);
										selectTracks.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										GestorAnuncios.get().intersticial().precargaSiNecesario();
										startActivityForResult (selectTracks, 27);
									}
								}
							});
						}
					});
				}
			}
			else
				Toast.makeText(this, R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();

		} 
		else if (v == backButton) 
		{		
			// A running take is stopped and saved before leaving, with no transition animation.
			if (recording)
			{
				recording = false;
				recordButton.setChecked(false);
				paraMicMuestraMensaje();
			}
			finish();
			overridePendingTransition(0,0);
		}
		else if (v == metronomeToggle)
		{
			// Saves the state as "metronomo_suena" in "Preferencias", where onActivityResult for
			// request 17 reads it back with a default of true, and applies it to the app.
			SharedPreferences settings = getSharedPreferences("Preferencias",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putBoolean("metronomo_suena", metronomeToggle.isChecked());
			app.ponSiMetronomoSuena(metronomeToggle.isChecked());
			editor.apply();
		}
		else if (v == fxToggle)
		{
			// On the task runner, unchecked removes effects from the touch and non-track streams
			// and sets the project's mute flag; checked does the reverse. Both save the project,
			// so onCreate and onActivityResult for request 27 read the same flag.
			app.ejecutaTask(new Runnable() {
				public void run() {
					if(!fxToggle.isChecked())
					{
						app.quitaEfectosToque();
						app.quitaEfectosNoTracks();
						app.setMuteaFXEnInstrumentos(true);
						app.guardaProyectoDesdeApp();
					}
					else
					{
						app.aplicaEfectosToque();
						app.aplicaEfectosNoTracks();
						app.setMuteaFXEnInstrumentos(false);
						app.guardaProyectoDesdeApp();
					}
				}
			});
		}
	}

	/**
	 * Checks the flag on the app's task runner, starts the mic recording there (queued ahead of a
	 * later stop) and posts addWaveform to the UI thread only if still recording, so a take stopped
	 * during the count-in records nothing.
	 */
	public void ponGrabarMicro() {
		
		
		app.ejecutaTask(new Runnable() {
		     public void run() {
		    	 if(recording)
		    	 {
		    		 app.grabaMicrofono();
		    		 runOnUiThread(new Runnable() {
						    public void run() {
						    	addWaveform();
						    }
						});
		    	 }
				}});
	}
	
	
	/**
	 * Fades alpha from 1 to ConstantesYBancos.valorFlasheoMinimo over 500 ms and back, repeating
	 * until stopFlashing clears the animation.
	 */
	private void startFlashing(View view) {
        float flashAlpha = ConstantesYBancos.valorFlasheoMinimo; // Puedes ajustar esto
        Animation flashAnimation = new AlphaAnimation(1.0f, flashAlpha); // Alpha inicial 1 (completamente visible) y final alpha
        flashAnimation.setDuration(500); // Ajusta la duración según tus preferencias
        flashAnimation.setInterpolator(new LinearInterpolator());
        flashAnimation.setRepeatCount(Animation.INFINITE); // Para repetir la animación indefinidamente
        flashAnimation.setRepeatMode(Animation.REVERSE); // Para revertir la animación en cada repetición
        view.startAnimation(flashAnimation);
    }
	
	private void stopFlashing(View view) {
        
        view.clearAnimation();
    }
	
	/**
	 * Removes any earlier waveform first, so only one self-invalidating draw loop runs, then
	 * inserts the new one at index 0 to fill the container.
	 */
	private void addWaveform() {
		
		removeWaveforms();

		WaveformView waveform = new WaveformView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, // Cambia según tus preferencias
				LinearLayout.LayoutParams.MATCH_PARENT  // Cambia según tus preferencias
		);
		waveContainer.addView(waveform, 0, params);
	}
	
	/**
	 * Iterates backwards so each removal does not shift children not yet visited; stopDrawing runs
	 * first so any pending delayed redraw returns early.
	 */
	private void removeWaveforms()
	{
		for (int i = waveContainer.getChildCount() - 1; i >= 0; i--)
	    {
			View child = waveContainer.getChildAt(i);
	        if (child instanceof WaveformView) {
	        	((WaveformView)child).stopDrawing();
	            waveContainer.removeViewAt(i);
	        }
	    }
	}
	
	/**
	 * Uses the activity's recording flag and app, keeps the last 300 levels scrolling left, and
	 * draws them as a filled shape mirrored about the centre line, redrawing itself every 20 ms
	 * while drawing is on.
	 */
	public class WaveformView extends View {
        private Paint paint;
        private Path path;
        private float[] samples;
        private int maxSamples = 300; // Número máximo de muestras en la onda
        private int colorPurple = Color.parseColor("#9900FF");
        private int colorRed = Color.parseColor("#FF0000");
        private int colorYellow = Color.parseColor("#FFFF00");
        private int colorSkyBlue = Color.parseColor("#38BDF8");
        private int colorBlue = Color.parseColor("#0000FF");
        private boolean drawing = true;
        private long startTime;

        public WaveformView(Context context) {
            super(context);
            init();
            startTime = System.currentTimeMillis();
        }
        
        private void init() {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            path = new Path();
            samples = new float[maxSamples];
        }
        
        /**
         * Returns 0 when not recording, when app is null, or when the app reports a level of -1.
         */
        public double getAmplitude() {
            if (recording) {
                if (app != null) {
                    double nivelGrabacion = app.dameNivelGrabacion();
                    if (nivelGrabacion != -1) {
                        return nivelGrabacion;
                    }
                }
            }
            return 0;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
        	// A detached view or a stopped loop draws nothing and schedules no further redraw,
        	// which ends the loop.
        	if (!this.isAttachedToWindow())
        		return;

            super.onDraw(canvas);

			// samples es null tras stopDrawing()
        	if (!drawing || !recording || samples == null)
        		return ;

            // The first 200 ms after creation are forced to zero amplitude.
            float  amplitude = (float) getAmplitude();

            // Durante los primeros 200 milisegundos desde que se crea la vista
            // silenciamos la amplitud
            if (System.currentTimeMillis() - startTime < 200)
            {
                amplitude = 0;
            }

	        // Normalizar la amplitud a un rango de 0 a 1
	        float clampedAmplitude = (float) Math.min(amplitude / 26000.0f, 1.0f);

	        // Desplazar todos los datos a la izquierda
	        System.arraycopy(samples, 1, samples, 0, maxSamples - 1);
	        // The oldest sample is dropped and the newest is appended at the end. The level is
	        // divided by 26000 and capped at 1, so 13000 gives 0.5 and 52000 gives 1.
	        samples[maxSamples - 1] = clampedAmplitude;

	        // Obtener el ancho y la altura de la vista
	        int width = getWidth();
	        int height = getHeight();
	        // The shape traces the top edge left to right, then the bottom edge right to left, and
	        // closes. With height 200 and value 0.5, the edges sit at 52.5 and 147.5. The 0.01
	        // floor keeps a band about 1 px high at silence. Width 598 gives 2 px per sample.
	        int centerY = height / 2; // Centro vertical para la forma de onda

	        // Calcular el desplazamiento horizontal en píxeles por muestra
	        float widthPerSample = (float) width / (maxSamples - 1);

	        // Dibujar la forma de onda en el Path
	        path.reset();
	        path.moveTo(0, centerY); // Iniciar en la parte izquierda y en el centro vertical

	        for (int i = 0; i < maxSamples; i++) {
	            float valor = samples[i];
	            if (valor < 0.01f)     // Evitar líneas rectas para amplitudes muy bajas
	                valor = 0.01f;

	            float y = centerY - (height * 0.95f * valor / 2);
	            float x = i * widthPerSample;
	            path.lineTo(x, y); // Línea hacia la parte superior
	        }

	        // Línea inferior (simétrica a la parte superior)
	        for (int i = maxSamples - 1; i >= 0; i--) {
	            float valor = samples[i];
	            if (valor < 0.01f) // Evitar líneas rectas para amplitudes muy bajas
	                valor = 0.01f;

	            float y = centerY + (height * 0.95f * valor / 2);
	            float x = i * widthPerSample;
	            path.lineTo(x, y); // Línea hacia la parte inferior
	        }

	        path.close(); // Cerrar el Path para formar una forma completa

	        // Dibujar el Path
	        canvas.drawPath(path, paint);

	        // Siguiente invalidación
	        if (drawing)
	            postInvalidateDelayed(20); // Ajusta el delay para cambios más o menos rápidos
        }

        
        /**
         * The vertical gradient spans exactly the view's height, so it is rebuilt whenever the
         * size changes; its five colours sit at even 25% stops.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Crear el gradiente con los colores deseados
            Shader gradient = new LinearGradient(
                    0, 0, 0, h, // Punto inicial (0,0) y punto final (0,h) para gradiente vertical
                    new int[] { colorPurple, colorRed, colorYellow, colorSkyBlue, colorBlue },
                    new float[] { 0, 0.25f, 0.5f, 0.75f, 1 }, // Porcentajes de posición de cada color en el rango de 0 a 1
                    Shader.TileMode.CLAMP // Modo de mosaico para el gradiente
            );

            paint.setShader(gradient); // Aplicar el gradiente al paint
        }
        
        /**
         * Nulls the buffers so onDraw's null check returns before touching them.
         */
        public void stopDrawing() {
            drawing = false;
            samples = null;
            path = null;
        }
    }

	/**
	 * Turns off decor fitting once for edge-to-edge content, then hides the status and navigation
	 * bars; a swipe shows them only temporarily.
	 */
	private void hideSystemBars() {
		if (!decorFitSet) {
			decorFitSet = true;

			// Prepara para contenido de borde a borde
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}

		WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	/**
	 * Regaining focus re-hides the bars, which may have reappeared while another window had focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			scheduleHideBars();
		}
	}

	/**
	 * A zero delay still defers hiding until after the current message, for example after onCreate
	 * has set the layout.
	 */
	void scheduleHideBars() {
		handler.postDelayed(hideBarsTask, 0);
	}

	void setupFullscreen() {
		hideSystemBars();
	}
	
	/**
	 * paraMicrofono runs on the task runner and reports whether a file was saved; the toast is
	 * shown on the UI thread with file_saved for true and wait_countin for false.
	 */
	public void paraMicMuestraMensaje()
	{
		app.ejecutaTask(new Runnable() {
			public void run() {
				final boolean guardado = app.paraMicrofono();
				
				runOnUiThread(new Runnable() {
					public void run() {
						Toast t;
						if(guardado)
						{
							t = Toast.makeText(Microfono.this, R.string.file_saved, Toast.LENGTH_SHORT);
						}
						else
							t = Toast.makeText(Microfono.this, R.string.wait_countin, Toast.LENGTH_SHORT);
						t.show();
					}
				});
				
			}
		});
	}

	/**
	 * For request 17, from CrearProyecto, a "pulsado_vip" extra shows a premium-only toast and
	 * stops there. Otherwise, if a project is now loaded with its metronome active, the metronome
	 * toggle is shown with its saved state. For request 27, from Tracks, an interstitial is shown
	 * if due or preloaded if none was available, and the FX toggle is refreshed from the same
	 * values onCreate uses.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == 17)
	    {
	    	if(data != null)
	    	{
		    	Bundle res = data.getExtras();
		        if (res != null)
		        {
		        	boolean pulsadoPremium = res.getBoolean("pulsado_vip", false);
		        	if (pulsadoPremium)
		        	{
						Toast.makeText(this, R.string.estilos_solo_premium, Toast.LENGTH_LONG).show();
		        		return ;
		        	}	        	
		        }
	    	}
	    	
	    	
			if(app.isProyectoCargado())
			{
				if(app.proyecto.isMetronomoActivo())
			    {
					metronomeToggle.setVisibility(View.VISIBLE);
					SharedPreferences settings = getSharedPreferences("Preferencias", MODE_PRIVATE);
					boolean suena = settings.getBoolean("metronomo_suena", true);
					metronomeToggle.setChecked(suena);
			    }
			}
	    }
		else if(requestCode == 27)
		{
			ResultadoIntersticial res = GestorAnuncios.get().intersticial().muestraSiProcede(this);
			if (res == ResultadoIntersticial.SIN_ANUNCIO) {
				GestorAnuncios.get().intersticial().precargaSiNecesario();
			}

			if(! app.seHaActivadoAlgunaVezFx())
			{
				fxToggle.setVisibility(View.GONE);
			}
			else
			{
				fxToggle.setVisibility(View.VISIBLE);
			}
			if(app.isProyectoCargado())
				fxToggle.setChecked(!app.proyecto.isMuteaFXEnInstrumentos());
		}
	}
}
