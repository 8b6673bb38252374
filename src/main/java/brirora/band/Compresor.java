/*
 * Runs a compressor settings screen in which five seek bars map their integer progress to gain,
 * threshold, ratio, attack and release. Piecewise-linear functions convert in both directions, so
 * stored values can be shown on the sliders and slider positions can be stored. onCreate sizes the
 * window, loads the values from app.proyecto (or the defaults on first use) and wires the
 * listeners. After that, a slider release, the reset button or a chosen preset sends the slider
 * values to app.efectosTracks through app.ejecutaTask when the checkbox is ticked, and writes them
 * back to the project with a save. What is applied and stored is always read from the seek bars,
 * not from the numeric fields.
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

public class Compresor extends AppCompatActivity implements View.OnClickListener {
    /**
     * Working values in display units, filled in onCreate and by cargaPreset; dragging a slider
     * does not update them, because the listeners and ponValoresProyecto read the seek bars
     * directly.
     */
    int gain;
    int threshold;//-60-0
    float ratio;//1-40

    float attack;//0.5-250

    float release;//5-2500
    boolean compressActive;

    SeekBar gainSeekBar;
    SeekBar thresholdSeekBar;
    SeekBar ratioSeekBar;
    SeekBar attackSeekBar;
    SeekBar releaseSeekBar;
    Button resetButton,presetsButton;

    TextView gainText, thresholdText, ratioText, attackText, releaseText;


    MyApplication app;

    CheckBox enableCheckBox;

    /**
     * Defaults used when the project has never opened the compressor, and by presetReset; on the
     * sliders they sit at gain progress 50, threshold progress 45, attack progress 19 and release
     * progress 21.
     */
    final int defaultGain = 0;
    final int defaultThreshold = -15;
    final float defaultRatio = 3.0f;
    final float defaultAttack = 10.0f;
    final float defaultRelease = 200.0f;

    PresetCompresor presetReset=new PresetCompresor(defaultGain, defaultThreshold, defaultRatio, defaultAttack, 200);

    /**
     * Fixed presets offered by the presets menu; each one uses a 200 ms release, which the release
     * slider holds exactly at progress 21.
     */
    PresetCompresor presetClassic = new PresetCompresor(3, -23, 5, 10, 200);
    PresetCompresor presetLive = new PresetCompresor(5, -15, 2.2f, 5, 200);
    PresetCompresor presetKickBoost = new PresetCompresor(5, -30, 4, 75, 200);
    PresetCompresor presetSoft = new PresetCompresor(3, -8, 4, 5.5f, 200);
    /**
     * Set once setDecorFitsSystemWindows has been called, so later calls to hideStatusBars only
     * hide the bars again.
     */
    private boolean decorConfigured;

    private void hideStatusBars() {
        if (!decorConfigured) {
            decorConfigured = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        // A new controller is made on each call; the status bars are hidden and reappear only
        // briefly when the user swipes from the edge.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    void initWindow() {
        hideStatusBars();
    }

    // Si el compresor esta activado, aplica a los efectos los valores actuales de los SeekBars
    // mediante app.ejecutaTask.
    private void applyCompressionToProject() {
        // Nothing is sent while the checkbox is unticked, but ponValoresProyecto still stores the
        // values, so ticking it later applies whatever the sliders hold at that moment.
        if(!enableCheckBox.isChecked())
            return;
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                // The seek bars are read when the task runs, not when it is queued, so the effect
                // gets their state at that moment; gain and threshold subtract the same offsets
                // that cargaPreset and onCreate add.
                app.efectosTracks.ponCompress(
                        gainSeekBar.getProgress() - 50,
                        thresholdSeekBar.getProgress() - 60,
                        dameValorRatioFuncionProgreso(ratioSeekBar.getProgress()),
                        dameValorAttackFuncionProgreso(attackSeekBar.getProgress()),
                        dameValorReleaseFuncionProgreso(releaseSeekBar.getProgress())
                );
            }
        });
    }

    /**
     * Copies a preset into the fields, moves the sliders to match and sets the labels. The sliders
     * must be set before applyCompressionToProject and ponValoresProyecto run, because both read
     * the seek bars and not the fields.
     */
    public void cargaPreset(PresetCompresor preset) {
        gain = preset.gain;
        threshold = preset.threshold;
        ratio = preset.ratio;
        attack = preset.attack;
        release = preset.release;
        gainSeekBar.setProgress(gain + 50);
        thresholdSeekBar.setProgress(threshold + 60);
        ratioSeekBar.setProgress(dameProgresoFuncionRatio(ratio));
        attackSeekBar.setProgress(dameProgresoFuncionAttack(attack));
        releaseSeekBar.setProgress(dameProgresoFuncionRelease(release));
        // The labels show the preset values directly; when a slider's progress does not change,
        // setProgress calls no listener, so without these lines that label would keep its old
        // text.
        gainText.setText(gain + "dB");
        thresholdText.setText(threshold + "dB");
        ratioText.setText(String.format("%.1f", ratio) + ":1");
        attackText.setText(String.format("%.1f", attack) + "ms");
        releaseText.setText(String.format("%.1f", release) + "ms");
        applyCompressionToProject();
        ponValoresProyecto();
    }

    /**
     * Inverse of dameValorAttackFuncionProgreso, with 0.5 ms steps up to 20 ms and 5 ms steps
     * above. For example, 10 ms gives 10/0.5 - 1 = 19, and 250 ms gives 230/5 + 39 = 85, the
     * slider maximum. The cast truncates, so a value between steps lands on the step below.
     */
    public int dameProgresoFuncionAttack(float attack) {

        int progreso = 0;
        if (attack <= 20.0f) {
            progreso = (int) ((float) attack / 0.5f - 1);
        } else {
            progreso = (int) ((attack - 20.0f) / 5.0f + 39);
        }
        return progreso;

    }

    // release. inversa de dameValorReleaseFuncionProgreso: x = release/5 - 1 hasta 100 ms, x = (release-100)/50 + 19 por encima
    public int dameProgresoFuncionRelease(float release) {
        // Example: 50 ms gives 50/5 - 1 = 9, and 2500 ms gives 2400/50 + 19 = 67, the slider
        // maximum; values between steps are truncated down.
        int progreso = 0;
        if (release <= 100) {
            progreso = (int) (release / 5 - 1);

        } else {
            progreso = (int) ((release - 100) / 50 + 19);
        }
        return progreso;

    }

    // ratio. inversa de dameValorRatioFuncionProgreso: x = ratio/0.2 - 5 hasta 10, x = ratio - 10 + 45 por encima
    public int dameProgresoFuncionRatio(float ratio) {
        // Example above 10: a ratio of 20 gives 20 - 10 + 45 = 55, which
        // dameValorRatioFuncionProgreso turns back into 55 - 35 = 20. A ratio of 40 gives 75, the
        // slider maximum.
        int progreso = 0;
        if (ratio <= 10) {
            progreso = (int) (ratio / 0.2f - 5);
        } else {
            progreso = (int) (ratio - 10 + 45);
        }
        return progreso;

    }

    // attack. siendo x progreso, funcion f(x) =(x+1)/2 si x esta entre 0 y 39, y 20+5*(x-39) si x esta entre 40 y 85
    public float dameValorAttackFuncionProgreso(int progress) {
        // Progress 39 gives 0.5 * 40 = 20 ms and progress 40 gives 20 + 5 = 25 ms, so the two
        // pieces join at 20 ms and the step grows from 0.5 to 5 ms.
        float value = 0.0f;
        if (progress <= 39) {
            value = 0.5f * (progress + 1);
        } else {
            value = 20 + 5 * (progress - 39);
        }
        return value;
    }

    // ratio. siendo x progreso, funcion f(x) =(1+0.2*x) si x esta entre 0 y 45, y x-35 si x esta entre 46 y 75
    public float dameValorRatioFuncionProgreso(int progress) {
        // Progress 45 gives 1 + 9 = 10 and progress 46 gives 11, so the step grows from 0.2 to 1
        // above a ratio of 10.
        float value = 0.0f;
        if (progress <= 45) {
            value = 1 + 0.2f * progress;
        } else {
            value = progress - 35;
        }
        return value;
    }

    // release. siendo x progreso, funcion f(x) = (x+1)*5 si x esta entre 0 y 19, y 100+50*(x-19) si x esta entre 20 y 67
    public float dameValorReleaseFuncionProgreso(int progress) {
        // Progress 19 gives 100 ms and progress 20 gives 150 ms; progress 67, the slider maximum,
        // gives 100 + 50 * 48 = 2500 ms.
        float value = 0.0f;
        if (progress <= 19) {
            value = 5 * (progress + 1);
        } else {
            value = 100 + 50 * (progress - 19);
        }
        return value;
    }

    /**
     * Handles only the reset and presets buttons; the OK button and the checkbox get their own
     * listeners in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v == resetButton) {
            cargaPreset(presetReset);
        } else if (v == presetsButton) {
            String[] presetOptions = {getResources().getString(R.string.preset_comp_clasica),
                    getResources().getString(R.string.preset_comp_live),
                    getResources().getString(R.string.preset_comp_kick_boost),
                    getResources().getString(R.string.preset_comp_soft)};
            // Each menu entry loads its preset through cargaPreset, which also applies and saves
            // it; the menu is anchored to the presets button.
            MenuCristal menu = new MenuCristal(this);
            menu.addItem(presetOptions[0], () -> cargaPreset(presetClassic));
            menu.addItem(presetOptions[1], () -> cargaPreset(presetLive));
            menu.addItem(presetOptions[2], () -> cargaPreset(presetKickBoost));
            menu.addItem(presetOptions[3], () -> cargaPreset(presetSoft));
            menu.muestra(presetsButton);
        }

    }

    /**
     * The window is set up before super.onCreate, because the theme and the no-title feature must
     * be requested before any content exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = ((MyApplication) getApplicationContext());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        float density = getResources().getDisplayMetrics().density;
        // For the dialog-sized window, the height is 85% of the real screen height capped at 520
        // dp, and the width is 80% of the real width capped at 780 dp. On a 2400x1080 px display
        // at density 3, the height is min(918, 1560) = 918 px and the width is min(1920, 2340) =
        // 1920 px.
        int width2 = Math.min((int) (height * 0.85f), (int) (520 * density));
        int width3 = Math.min((int) (width * 0.80f), (int) (780 * density));

        // On API 26 exactly, the window takes the full real screen size and keeps its current
        // theme and orientation; every other level gets the themed, transparent, landscape window.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = size.y;
            params.width = size.x;
            getWindow().setAttributes(params);
        } else {
            setTheme(R.style.mytheme);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = width2;
            params.width = width3;
            getWindow().setAttributes(params);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // The bars are hidden only after the theme and the no-title feature are set, because
        // fetching the decor view builds the window with the theme it has at that moment.
        initWindow();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialogo_compresion);

        presetsButton= findViewById(R.id.botonPresets);
        resetButton= findViewById(R.id.botonReset);
        presetsButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // A project that has opened the compressor before gets back its stored values and on/off
        // state; otherwise the defaults are used and the compressor starts off.
        if (app.proyecto.isActivadoAlgunaVezCompress()) {
            gain = app.proyecto.getCompressGain();
            threshold = app.proyecto.getCompresThreshold();
            ratio = app.proyecto.getCompressRatio();
            attack = app.proyecto.getCompressAttack();
            release = app.proyecto.getCompressRelease();
            compressActive = app.proyecto.isCompressActivo();
            ClaseUtilidad.Logg("ya se ha activado alguna vez compress");
        } else {
            gain = defaultGain;
            threshold = defaultThreshold;
            ratio = defaultRatio;
            attack = defaultAttack;
            release = defaultRelease;
            compressActive = false;
            ClaseUtilidad.Logg("NO se ha activado alguna vez compress");
        }

        gainSeekBar = (SeekBar) findViewById(R.id.seekbarGain);
        thresholdSeekBar = (SeekBar) findViewById(R.id.seekbarThreshold);
        ratioSeekBar = (SeekBar) findViewById(R.id.seekbarRatio);
        attackSeekBar = (SeekBar) findViewById(R.id.seekbarAttack);
        releaseSeekBar = (SeekBar) findViewById(R.id.seekbarRelease);

        gainText = (TextView) findViewById(R.id.textGain);
        thresholdText = (TextView) findViewById(R.id.textThreshold);
        ratioText = (TextView) findViewById(R.id.textRatio);
        attackText = (TextView) findViewById(R.id.textAttack);
        releaseText = (TextView) findViewById(R.id.textRelease);

        // The labels are set from the fields here because the seek bar listeners are attached
        // later, so the first setProgress calls below refresh no text.
        gainText.setText(gain + "dB");
        thresholdText.setText(threshold + "dB");
        ratioText.setText(String.format("%.1f", ratio) + ":1");
        attackText.setText(String.format("%.1f", attack) + "ms");
        releaseText.setText(String.format("%.1f", release) + "ms");

        enableCheckBox = (CheckBox) findViewById(R.id.enableCompres);
        // OK stores and saves the slider values before closing; it does not call
        // applyCompressionToProject.
        findViewById(R.id.botonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ponValoresProyecto();
                finish();
            }
        });


        // setChecked does not fire the click listener below, so restoring the state neither
        // applies nor removes the effect.
        enableCheckBox.setChecked(compressActive);
        // Activa o desactiva el compresor; al activarlo guarda el proyecto.
        enableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the click listener runs, isChecked already holds the new state. Turning it
                // off removes the effect and clears the project flag without a save. Turning it on
                // applies the current slider values, then sets the flag and saves.
                if (!enableCheckBox.isChecked()) {
                    app.proyecto.setCompressActivo(false);
                    app.efectosTracks.quitaCompress();
                    return;
                }
                applyCompressionToProject();

                app.proyecto.setCompressActivo(true);
                app.guardaProyectoDesdeApp();

            }

        });

        // SeekBar Gain: min -50, max 50
        gainSeekBar.setMax(100);
        // Progress 0..100 stands for -50..50 dB, so a stored gain of 5 sits at progress 55.
        gainSeekBar.setProgress(gain + 50);
        gainSeekBar.setKeyProgressIncrement(1);
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; the effect and the project change once the
                // touch ends.
                gainText.setText((gainSeekBar.getProgress() - 50) + "dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyCompressionToProject();
                ponValoresProyecto();
            }
        });

        // SeekBar Threshold: min -60, max 0
        thresholdSeekBar.setMax(60);
        // Progress 0..60 stands for -60..0 dB; the default of -15 dB sits at progress 45.
        thresholdSeekBar.setProgress(threshold + 60);
        thresholdSeekBar.setKeyProgressIncrement(1);
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                thresholdText.setText((thresholdSeekBar.getProgress() - 60) + "dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyCompressionToProject();
                ponValoresProyecto();
            }
        });

        // SeekBar Ratio: min 1.0, max 40.0
        // Siendo x progreso: f(x) = 1 + 0.2*x en [0,45], y f(x) = x - 35 en [46,75]


        ratioSeekBar.setMax(75);
        // The maximum of 75 equals dameProgresoFuncionRatio(40), and the stored ratio is turned
        // into a position with that same inverse function.
        ratioSeekBar.setProgress(dameProgresoFuncionRatio(ratio));
        ratioSeekBar.setKeyProgressIncrement(1);
        ratioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Interpolación lineal para obtener el valor real
                float ratioValor = dameValorRatioFuncionProgreso( progress);
                ratioText.setText(String.format("%.1f", ratioValor) + ":1");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyCompressionToProject();
                ponValoresProyecto();
            }
        });

        // SeekBar Attack: min 0.5, max 250.0
        // Siendo x progreso: f(x) = (x+1)/2 en [0,39], y f(x) = 20 + (x - 39)*5 en [40,85]



        attackSeekBar.setMax(85);
        // The maximum of 85 is the position of 250 ms; the default of 10 ms sits at progress 19.
        attackSeekBar.setProgress(dameProgresoFuncionAttack(attack));
        attackSeekBar.setKeyProgressIncrement(1);
        attackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float realValue = dameValorAttackFuncionProgreso( progress);
                attackText.setText(String.format("%.1f", realValue) + "ms");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyCompressionToProject();
                ponValoresProyecto();
            }
        });

        // SeekBar Release: min 5, max 2500
        // Siendo x progreso: f(x) = 5*(x+1) en [0,19], y f(x) = 100 + 50*(x-19) en [20,67]



        releaseSeekBar.setMax(67);
        // The maximum of 67 is the position of 2500 ms; the default of 200 ms sits at progress
        // 100/50 + 19 = 21.
        releaseSeekBar.setProgress(dameProgresoFuncionRelease(release));
        releaseSeekBar.setKeyProgressIncrement(1);
        releaseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                float realValue = dameValorReleaseFuncionProgreso(progress);
                releaseText.setText(String.format("%.1f", realValue) + "ms");


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyCompressionToProject();
                ponValoresProyecto();
            }
        });

// Si es primera vez que se activa el compresor en este proyecto, guarda los valores iniciales
        if (!app.proyecto.isActivadoAlgunaVezCompress()) {
            app.proyecto.setActivadoAlgunaVezCompress(true);
            // This stores the values just loaded, which on this path are the defaults, because the
            // sliders already hold them.
            ponValoresProyecto();
        }
    }

    //Pone los valores actuales en el proyecto
    public void ponValoresProyecto() {
        // Each slider is converted with the same offsets and functions as
        // applyCompressionToProject, so what is stored matches what is sent to the effect. The
        // project is saved on every call, including every slider release.
        app.proyecto.setCompressGain(gainSeekBar.getProgress() - 50);
        app.proyecto.setCompresThreshold(thresholdSeekBar.getProgress() - 60);
        app.proyecto.setCompressRatio(dameValorRatioFuncionProgreso( ratioSeekBar.getProgress()));
        app.proyecto.setCompressAttack(dameValorAttackFuncionProgreso(attackSeekBar.getProgress()));
        app.proyecto.setCompressRelease(dameValorReleaseFuncionProgreso( releaseSeekBar.getProgress()));


        app.guardaProyectoDesdeApp();

    }

    /**
     * Inner class holding one set of compressor values in display units (dB, ratio, ms);
     * cargaPreset converts them to slider positions.
     */
    public class PresetCompresor{
        int gain;
        int threshold;//-60-0
        float ratio;//1-40

        float attack;//0.5-250

        float release;//5-2500

        public PresetCompresor(int gain, int threshold, float ratio, float attack, float release) {
            this.gain = gain;
            this.threshold = threshold;
            this.ratio = ratio;
            this.attack = attack;
            this.release = release;
        }
    }

}
