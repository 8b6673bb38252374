/*
 * Activity that edits a chorus audio effect through six seek bars, shown as a sized, transparent
 * landscape dialog except on API 26, where it fills the screen. onCreate loads values from the
 * shared project, or built-in defaults on first use, places them on the seek bars and wires the
 * listeners. Each finished drag, preset pick or reset pushes the seek bar values to the effect
 * engine via applyChorusEffect and saves them via ponValoresProyecto. Both of those read seek bar
 * progress, not the float and int fields, so the bars are the working state. The enable check box
 * decides whether the effect is sent to the engine at all.
 */
package brirora.band;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;

public class Chorus extends  AppCompatActivity   implements View.OnClickListener
	{
    // valores por defecto en Android
	final float defaultDryMix=0.9f,defaultWetMix=0.5f,defaultFeedback=0.5f;
	final int defaultMinDelay=1,defaultMaxDelay=400,defaultRate=10;

	/**
	 * Values in effect units, filled in onCreate or by cargaPreset; they are used only to position
	 * the seek bars and labels, and later edits live in the bars.
	 */
	float dryMix,wetMix,feedback;
	int minDelay,maxDelay,rate;
	boolean chorusActive;
	SeekBar seekDryMix,seekWetMix,seekFeedback,seekMinDelay,seekMaxDelay,seekRate;
	Button resetButton,presetsButton;
	TextView textDryMix,textWetMix,textFeedback,textMinDelay,textMaxDelay,textRate;
	MyApplication app;
	CheckBox enableCheckBox;
	/**
	 * Holds one preset in effect units: mixes from -2 to 2, feedback from -1 to 1, and delays and
	 * rate as raw seek bar steps; as a non-static inner class each instance belongs to this
	 * activity.
	 */
	public class PresetChorus {
	float dryMix,wetMix,feedback;
	int minDelay,maxDelay,rate;
	public PresetChorus(float dryMix, float wetMix, float feedback, int minDelay, int maxDelay, int rate) {
	this.dryMix = dryMix;
	this.wetMix = wetMix;
	this.feedback = feedback;
	this.minDelay = minDelay;
	this.maxDelay = maxDelay;
	this.rate = rate;
		}
	}

	/**
	 * resetPreset matches the first-use defaults in onCreate, so Reset returns to them; the
	 * flanger through plane presets are the ones offered by the Presets menu.
	 */
	PresetChorus resetPreset=new PresetChorus(0.9f,0.5f,0.5f,1,400,10);
	PresetChorus flangerPreset=new PresetChorus(1.f,0.35f,0.50f,1,5,1);
	PresetChorus excessivePreset=new PresetChorus(0.7f,0.25f,0.5f,1,200,50);
	PresetChorus scooterPreset=new PresetChorus(0.9f,0.45f,0.5f,1,100,25);
	PresetChorus widePreset=new PresetChorus(0.9f,0.35f,0.5f,1,400,200);
	PresetChorus chipmunkPreset=new PresetChorus(0.9f,-.2f,0.5f,1,400,400);
	PresetChorus waterPreset=new PresetChorus(0.9f,-.4f,0.5f,1,2,1);
	PresetChorus planePreset=new PresetChorus(.3f,0.4f,0.5f,1,10,5);

    /**
     * Lets content draw under the system bars, applied once per activity through insetsApplied,
     * then hides the status bar; with the swipe behavior a swipe shows the bar only briefly.
     */
    private void hideStatusBar() {
        if (!insetsApplied) {
            insetsApplied = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
	private boolean insetsApplied=false;

    /**
     * Does nothing while the enable box is unchecked. Otherwise it queues a task on the
     * application, and the bars are read when the task runs, not when it is queued. Mixes map as
     * progress/10-2, feedback as progress/10-1, and delays and rate pass unchanged; wet progress
     * 25 gives 0.5.
     */
    private void applyChorusEffect() {
    if (enableCheckBox.isChecked()) {
	app.ejecutaTask(new Runnable() {
	@Override public void run() {app.efectosTracks.ponChorus(seekDryMix.getProgress() / 10.0f - 2.0f, seekWetMix.getProgress() / 10.0f - 2.0f, seekFeedback.getProgress() / 10.0f - 1.0f, seekMinDelay.getProgress(), seekMaxDelay.getProgress(), seekRate.getProgress()); }

	  });	
	}
	}
    void setupFullscreen() {
        hideStatusBar();
    }
	/**
	 * Copies the preset into the fields, then reverses the applyChorusEffect mapping to place the
	 * bars, e.g. wet 0.5 gives (0.5+2)*10 = 25. setProgress can refresh labels through the
	 * listeners, but setting them here also covers a bar that did not move. It ends by applying
	 * and saving, like a finished drag.
	 */
	public void cargaPreset(PresetChorus preset) {
		dryMix=preset.dryMix;
		wetMix=preset.wetMix;
		feedback=preset.feedback;
		minDelay=preset.minDelay;
		maxDelay=preset.maxDelay;
		rate=preset.rate;
		seekDryMix.setProgress((int) ((dryMix+2.0f) * 10.0f));
		seekWetMix.setProgress((int) ((wetMix+2.0f) * 10.0f));
		seekFeedback.setProgress((int) ((feedback+1.0f) * 10.0f));
		seekMinDelay.setProgress(minDelay);
		seekMaxDelay.setProgress(maxDelay);
		seekRate.setProgress(rate);
		textDryMix.setText(String.format("%.1f", dryMix));
		textWetMix.setText(String.format("%.1f", wetMix));
		textFeedback.setText(String.format("%.1f", feedback));
		textMinDelay.setText(minDelay + "ms");
		textMaxDelay.setText(maxDelay + "ms");
		textRate.setText(rate + "ms/s");
		applyChorusEffect();
		ponValoresProyecto();
	}
	@Override
	public void onClick(View v) {
		
		if (v==resetButton) {
		cargaPreset(resetPreset);	
	}
	
	else if (v==presetsButton) {
				// Labels are in the same order as the addItem calls below, so each items index
				// must stay paired with its preset.
				String[] items = {
					getResources().getString(R.string.preset_chorus_flanger),
					getResources().getString(R.string.preset_chorus_excessive),
					getResources().getString(R.string.preset_chorus_scooter),
					getResources().getString(R.string.preset_chorus_chipmunk),
					getResources().getString(R.string.preset_chorus_water),
					getResources().getString(R.string.preset_chorus_plane)
					};
				// Each menu entry pairs a label with a callback that loads the matching preset.
				MenuCristal m=new MenuCristal(this);
				m.addItem(items[0], () -> cargaPreset(flangerPreset));
				m.addItem(items[1], () -> cargaPreset(excessivePreset));
				m.addItem(items[2], () -> cargaPreset(scooterPreset));
				m.addItem(items[3], () -> cargaPreset(chipmunkPreset));
				m.addItem(items[4], () -> cargaPreset(waterPreset));
				m.addItem(items[5], () -> cargaPreset(planePreset));
                m.muestra(presetsButton);
		}
		
	
	}
@Override
public void onCreate(Bundle savedInstanceState) {
		// The cast requires the application class to be MyApplication; app supplies the shared
		// project and the effect engine.
		app=(MyApplication)getApplicationContext();
		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getRealSize includes the system bar areas, so this is the whole physical display.
		display.getRealSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		float density = getResources().getDisplayMetrics().density;
		
		// The dialog takes 80% of the width and 85% of the height, capped at 780 x 440 dp; 2400 x
		// 1080 px at density 2.75 gives min(1920, 2145) = 1920 by min(918, 1210) = 918.
		int dialogWidth = Math.min((int) (screenWidth * 0.8f), (int) (780 * density));
		int dialogHeight = Math.min((int) (screenHeight * 0.85f), (int) (440 * density));
		// On API 26 the window is only stretched to the full display; the theme, no-title,
		// transparency and landscape request are skipped.
		if ((Build.VERSION.SDK_INT == 26)) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = screenHeight; params.width = screenWidth; getWindow().setAttributes(params);
	}
	else
	{setTheme(R.style.mytheme);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	WindowManager.LayoutParams params = getWindow().getAttributes();
	params.height = dialogHeight; params.width = dialogWidth; getWindow().setAttributes(params);
	getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	// After the theme and the no-title feature: fetching the decor view builds the window.
	setupFullscreen();
  super.onCreate(savedInstanceState);
  setContentView(R.layout.dialogo_chorus);
  presetsButton=(Button)findViewById(R.id.botonPresets);
resetButton=(Button)findViewById(R.id.botonReset);

	presetsButton.setOnClickListener(this);
	resetButton.setOnClickListener(this);


	// A project where the chorus was opened before supplies its stored values and enabled state;
	// otherwise the defaults apply and the effect starts disabled.
	if (app.proyecto.isActivadoAlgunaVezChorus()) {
	dryMix=app.proyecto.getChorusDryMix(); wetMix=app.proyecto.getChorusWetMix();
	 feedback=app.proyecto.getChorusFeedback();
	 minDelay=app.proyecto.getChorusMinDelay();
	 maxDelay=app.proyecto.getChorusMaxDelay();
	 rate=app.proyecto.getChorusRate();
	 chorusActive = app.proyecto.isChorusActivo();
	 ClaseUtilidad.Logg("ya se ha activado alguna vez chorus");
	} else { 
	// Valores por defecto en Android
	dryMix = 0.9f; wetMix =0.5f; feedback = 0.5f; minDelay=1;maxDelay=400;rate=10;chorusActive=false;  ClaseUtilidad.Logg("NO se ha activado alguna vez chorus");}
	
	seekDryMix=(SeekBar)findViewById(R.id.seekbarDryMix);
	seekWetMix=(SeekBar)findViewById(R.id.seekbarWetMix);
	seekFeedback=(SeekBar)findViewById(R.id.seekbarFeedback);
	seekMinDelay=(SeekBar)findViewById(R.id.seekbarMinDelay);
	seekMaxDelay=(SeekBar)findViewById(R.id.seekbarMaxDelay);
	seekRate=(SeekBar)findViewById(R.id.seekbarRate);
	textDryMix=(TextView)findViewById(R.id.textChorusDryMix);
	textWetMix=(TextView)findViewById(R.id.textChorusWetMix);
	textFeedback=(TextView)findViewById(R.id.textChorusFeedback);
	textMinDelay=(TextView)findViewById(R.id.textChorusMinDelay);
	textMaxDelay=(TextView)findViewById(R.id.textChorusMaxDelay);
	textRate=(TextView)findViewById(R.id.textChorusRate);
	
	// Pongo por defecto los valores en Android
	textDryMix.setText(String.format("%.1f", dryMix));
	textWetMix.setText(String.format("%.1f", wetMix));
	textFeedback.setText(String.format("%.1f", feedback));
	textMinDelay.setText(minDelay + "ms");
	textMaxDelay.setText(maxDelay + "ms");
	textRate.setText(rate + "ms/s");
	
	
	enableCheckBox=(CheckBox)findViewById(R.id.enableChorus);
	// OK saves the current bar values before closing; any other way out relies on the saves made
	// after each change.
	findViewById(R.id.botonOk).setOnClickListener(new View.OnClickListener() {
	@Override public void onClick(View v) {ponValoresProyecto();Chorus.this.finish(); }
    });
    // Pongo la activación
	enableCheckBox.setChecked(chorusActive);
	// Al clikar sobre el enableCheckBox compruebo si está marcado y lo meto como activo o no
	enableCheckBox.setOnClickListener(new View.OnClickListener() {
	// Unchecking marks the chorus inactive and removes it from the engine. Checking reapplies the
	// current bars, which applyChorusEffect allows because the box is already checked, then marks
	// it active and saves.
	@Override     public void onClick(View v) {if (!enableCheckBox.isChecked()) {app.proyecto.setChorusActivo(false);app.efectosTracks.quitaChorus();}   else { applyChorusEffect();app.proyecto.setChorusActivo(true);app.guardaProyectoDesdeApp();} }
	});
	
	   // Seek bar DryMix
	seekDryMix.setMax(40);
    seekDryMix.setProgress((int) ((dryMix+2.0f) * 10.0f));
    seekDryMix.setKeyProgressIncrement(1);
	seekDryMix.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	textDryMix.setText(String.format("%.1f", seekDryMix.getProgress() / 10.0f-2.0f));}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	// The label follows every move, but the effect is applied and saved only when the drag ends.
	public void onStopTrackingTouch(SeekBar seekBar) {applyChorusEffect();ponValoresProyecto();}
	});
	
	  // Seek bar Wet Mix
	seekWetMix.setMax(40);
    seekWetMix.setProgress((int) ((wetMix+2.0f) * 10.0f));
    seekWetMix.setKeyProgressIncrement(1);
	seekWetMix.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
	textWetMix.setText(String.format("%.1f", seekWetMix.getProgress() / 10.0f-2.0f));}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) { applyChorusEffect();  ponValoresProyecto(); }
	});
	
	// Seek bar feedback
	seekFeedback.setMax(20);
    seekFeedback.setProgress((int) ((feedback+1.0f) * 10.0f));
    seekFeedback.setKeyProgressIncrement(1);
	seekFeedback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	textFeedback.setText(String.format("%.1f", seekFeedback.getProgress() / 10.0f-1.0f));}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) { applyChorusEffect(); ponValoresProyecto();}
	});	
	
	// mindelay
	seekMinDelay.setMax(100);
    seekMinDelay.setProgress(minDelay);
    seekMinDelay.setKeyProgressIncrement(1);
	seekMinDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	textMinDelay.setText(seekMinDelay.getProgress() + "ms");}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) { applyChorusEffect(); ponValoresProyecto(); }
	});	
	// max delay
	seekMaxDelay.setMax(500);
    seekMaxDelay.setProgress(maxDelay);
    seekMaxDelay.setKeyProgressIncrement(1);
	seekMaxDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	textMaxDelay.setText(seekMaxDelay.getProgress() + "ms");}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) { applyChorusEffect(); ponValoresProyecto();}
	});	
	// rate
	seekRate.setMax(500);
    seekRate.setProgress(rate);
    seekRate.setKeyProgressIncrement(1);
	seekRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	textRate.setText(seekRate.getProgress() + "ms/s");}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) { applyChorusEffect();  ponValoresProyecto();   }
	});	
	
	// First use marks the chorus as opened and saves the defaults; this runs last because
	// ponValoresProyecto reads the bars, which only now hold those values.
	if (!app.proyecto.isActivadoAlgunaVezChorus()) {
	app.proyecto.setActivadoAlgunaVezChorus(true);
	ponValoresProyecto();}
	
}





/**
 * Converts bar progress with the same mapping as applyChorusEffect and saves the project, so after
 * a drag the project matches the bars while the fields keep their loaded values.
 */
public void ponValoresProyecto() {
	app.proyecto.setChorusDryMix(seekDryMix.getProgress() / 10.0f - 2.0f);
    app.proyecto.setChorusWetMix(seekWetMix.getProgress() / 10.0f - 2.0f);
    app.proyecto.setChorusFeedback(seekFeedback.getProgress() / 10.0f - 1.0f);
    app.proyecto.setChorusMinDelay(seekMinDelay.getProgress());
    app.proyecto.setChorusMaxDelay(seekMaxDelay.getProgress());
    app.proyecto.setChorusRate(seekRate.getProgress());
	 app.guardaProyectoDesdeApp();
}

}
