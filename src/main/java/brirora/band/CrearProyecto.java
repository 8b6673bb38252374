/*
 * Collects the settings for a new project: a name that defaults to the current timestamp, tempo,
 * time signature, metronome and count-in bars. On confirm it checks each field, creates an empty
 * .prj file in the app's files directory, has the shared MyApplication build, configure and save
 * the project, stores the chosen values in the "Preferencias" preferences and finishes with
 * RESULT_OK. A "create from" popup instead forwards to the styles activity or to a MIDI file
 * browser. Their results come back through onActivityResult, which either passes the styles result
 * up or asks for a name and imports the MIDI into app.proyecto. Immersive mode is reapplied on
 * resume, on window focus gain and after volume keys, through one handler and runnable.
 */
package brirora.band;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.exploradorficheros.ExploradorFicherosLauncher;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One onClick dispatches on which view was clicked, compared by identity against the fields. One
 * onFocusChange runs the field validators when an editor loses focus.
 */
public class CrearProyecto extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Optional intent extras that override the stored tempo and time signature. If EXTRA_COMPAS_A
	 * is present, onCreate locks both time-signature fields.
	 */
	public static final String EXTRA_BPM = "crear_bpm";
	public static final String EXTRA_COMPAS_A = "crear_compas_a";
	public static final String EXTRA_COMPAS_B = "crear_compas_b";

	MyApplication app;
	EditText projectNameEdit;
	EditText bpmEdit;
	CheckBox metronomeCheck;
	View stylesButton;
	View createFromButton;
	EditText timeSignatureAEdit;
	EditText timeSignatureBEdit;
	EditText countInEdit;
	Button yesButton;
	Button noButton;
	Button importMidiButton;
	LinearLayout advancedOptionsLayout;
	LinearLayout countInContainer;
	View countInLabel;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single shared runnable is posted each time instead of a new one.
	 */
	private final Runnable hideSystemBarsRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemBars();
		}
	};


	boolean isSelecting = false;
	final int requestCodeReserved1 = 1234;
	final int requestCodeReserved2 = 1245;
	/**
	 * These codes let onActivityResult tell a MIDI browser result from a styles result.
	 */
	final int requestCodeMidiFile = 1942;
	final int requestCodeStyles = 1943;

	/**
	 * "Crear desde": desplegable dentro de la app con las dos opciones
	 * (desde un estilo o importando un MIDI).
	 */
	private void showCreateFromPopup() {
		// Every size below is given in dp and multiplied by density. At density 2.0, 300 dp
		// becomes 600 px.
		float d = getResources().getDisplayMetrics().density;
		View root = findViewById(R.id.root_layout);
		// Before layout the root has width 0 and the popup would be empty, so the method quietly
		// does nothing.
		if (root == null || root.getWidth() == 0) return;

		// contenedor a pantalla completa: oscurece y cierra al tocar fuera
		FrameLayout overlay = new FrameLayout(this);
		overlay.setBackgroundColor(0x99000000);

		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setBackgroundResource(R.drawable.bg_menu_glass_tracks);
		menu.setPadding(0, (int) (4 * d), 0, (int) (6 * d));
		// A clickable menu consumes its own touches, so they never reach the overlay's dismiss
		// listener.
		menu.setClickable(true);                       // toques dentro no cierran
		// The menu width is 300 dp capped at 80% of the root. With root 1000 px and density 2:
		// min(600, 800) = 600 px.
		int mw = (int) Math.min(300 * d, root.getWidth() * 0.80f);
		overlay.addView(menu, new FrameLayout.LayoutParams(mw, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		GestorAnuncios.get().rewarded().precargaSiNecesario();

		// The popup is as big as the root and focusable, so it takes all touches and the back key.
		final PopupWindow pw = new PopupWindow(overlay,
				root.getWidth(), root.getHeight(), true);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setAnimationStyle(0);
		overlay.setOnClickListener(v -> pw.dismiss());  // toque fuera → cierra

		// tipografía Montserrat; null si no carga → usa la del tema
		Typeface tfBold = null;
		// If the font fails to load, the exception is swallowed and tfBold stays null.
		try { tfBold = ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold); } catch (Exception ignored) {}

		// cabecera
		TextView header = new TextView(this);
		// se quitan los puntos suspensivos del texto
		header.setText(getString(R.string.crear_desde).replace("…", "").replace("...", "").trim());
		header.setAllCaps(true);
		header.setLetterSpacing(0.10f);
		header.setTextSize(11);
		header.setTextColor(0x80FFFFFF);           // blanco suave
		header.setMaxLines(1);
		if (tfBold != null) header.setTypeface(tfBold);
		int pad = (int) (18 * d);
		header.setPadding(pad, (int) (10 * d), pad, (int) (6 * d));
		menu.addView(header);

		// The three arrays are parallel: index j pairs a title, a subtitle and the button whose
		// click that row repeats. The loop bound of 2 must match their length.
		final int[] titulos = { R.string.crear_desde_estilo, R.string.crear_desde_midi };
		final int[] subs    = { R.string.crear_desde_estilo_sub, R.string.crear_desde_midi_sub };
		// The rows reuse the existing buttons' listeners, so these fields must already be set by
		// onCreate, which happens before the popup can open.
		final View[] destinos = { stylesButton, importMidiButton };

		for (int j = 0; j < 2; j++) {
			final View destino = destinos[j];
			// separador fino antes de cada opción
			View sep = new View(this);
			sep.setBackgroundColor(0x1AFFFFFF);
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) (1 * d)));
			sp.setMargins((int) (14 * d), 0, (int) (14 * d), 0);
			menu.addView(sep, sp);

			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinimumHeight((int) (56 * d));
			row.setPadding(pad, (int) (6 * d), (int) (12 * d), (int) (6 * d));

			LinearLayout textos = new LinearLayout(this);
			textos.setOrientation(LinearLayout.VERTICAL);
			TextView tT = new TextView(this);
			tT.setText(titulos[j]);
			tT.setTextColor(0xFFFFFFFF);
			tT.setTextSize(15);
			tT.setMaxLines(1);
			tT.setEllipsize(TextUtils.TruncateAt.END);
			if (tfBold != null) tT.setTypeface(tfBold);
			textos.addView(tT);
			TextView tS = new TextView(this);
			tS.setText(subs[j]);
			tS.setTextColor(0x99FFFFFF);
			tS.setTextSize(12);
			tS.setMaxLines(2);
			textos.addView(tS);
			// Width 0 with weight 1 gives the text column all the width the 28 dp arrow leaves
			// free.
			row.addView(textos, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			TextView flecha = new TextView(this);
			flecha.setText("›");
			flecha.setTextSize(22);
			flecha.setTextColor(0xFF38BDF8);          // cian
			flecha.setGravity(Gravity.CENTER);
			row.addView(flecha, new LinearLayout.LayoutParams((int) (28 * d),
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// Dismisses before forwarding, so the styles activity or file browser opens with the
			// overlay already gone.
			row.setOnClickListener(v -> { pw.dismiss(); destino.performClick(); });
			menu.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		try {
			int[] loc = new int[2];
			root.getLocationOnScreen(loc);
			// Placing it at the root's screen position makes the overlay cover the root exactly.
			// Any exception is reported through reportaNoFatal instead of crashing.
			pw.showAtLocation(root, Gravity.NO_GRAVITY, loc[0], loc[1]);
			overlay.setAlpha(0f);                      // aparece con un fundido corto
			overlay.animate().alpha(1f).setDuration(120).start();
		} catch (Exception e) {
			ClaseUtilidad.reportaNoFatal("crear proyecto: no sale el selector de crear desde", e);
		}
	}



	private boolean decorFitsSet = false;

	/** setDecorFitsSystemWindows solo se aplica la primera vez */
	private void hideSystemBars() {
		if (!decorFitsSet) {
			decorFitsSet = true;
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
		WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(
				getWindow(), getWindow().getDecorView());
		// Hides both status and navigation bars. A swipe brings them back only for a while.
		c.hide(WindowInsetsCompat.Type.systemBars());
		c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	void applyImmersiveMode() { hideSystemBars(); }
	/**
	 * Posting with no delay runs the hide after the current callback has finished, for example
	 * after a focus change.
	 */
	void scheduleHideSystemBars() { handler.postDelayed(hideSystemBarsRunnable, 0L); }

	/**
	 * Returns true only for an integer from 40 to 350. "30" shows the range toast and resets the
	 * field to 120. Empty or non-numeric text throws, and the field is reset to 120 with no toast.
	 * When called on the UI thread, runOnUiThread runs the reset at once.
	 */
	public boolean compruebaValorBPM(){
		try {
			int bpmIntroducido = Integer.parseInt(bpmEdit.getText().toString());
			if(bpmIntroducido < 40 || bpmIntroducido > 350) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bpm_not_in_range)+" 40-350bpm", Toast.LENGTH_LONG).show();
						bpmEdit.setText("120");
					}
				});
				return false;
			}
		}
		catch(Exception e)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					bpmEdit.setText("120");
				}
			});

			return false;
		}
		return true;
	}

	/**
	 * Accepts any integer not above 10. "11" shows the 0-10 message and resets to 0. Unparseable
	 * text silently resets to 0.
	 */
	public boolean compruebaValorCountIn(){
		try {
			int countInIntroducido = Integer.parseInt(countInEdit.getText().toString());
			if(countInIntroducido >10 ) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bpm_not_in_range)+" 0-10 "+getResources().getString(R.string.measure), Toast.LENGTH_LONG).show();
						countInEdit.setText("0");
					}
				});
				return false;
			}
		}
		catch(Exception e)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					countInEdit.setText("0");
				}
			});

			return false;
		}
		return true;
	}


	/**
	 * Accepts 1 to 12. Out-of-range values get a toast and unparseable ones are silent; both reset
	 * to 4.
	 */
	public boolean compruebaValorSubdivisionA(){
		try {
			int subdivisionAintroducido = Integer.parseInt(timeSignatureAEdit.getText().toString());
			if(subdivisionAintroducido < 1 || subdivisionAintroducido > 12) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bpm_not_in_range)+" 1-12", Toast.LENGTH_LONG).show();
						timeSignatureAEdit.setText("4");
					}
				});
				return false;
			}
		}
		catch(Exception e)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					timeSignatureAEdit.setText("4");
				}
			});

			return false;
		}
		return true;
	}


	/**
	 * Accepts exactly 4, 8 or 16. For example "2" is rejected and reset to 4.
	 */
	public boolean compruebaValorSubdivisionB(){
		try {
			int subdivisionBintroducido = Integer.parseInt(timeSignatureBEdit.getText().toString());
			if(subdivisionBintroducido != 4 && subdivisionBintroducido != 8 && subdivisionBintroducido != 16) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bpm_not_in_range)+" 4,8,16", Toast.LENGTH_LONG).show();
						timeSignatureBEdit.setText("4");
					}
				});
				return false;
			}
		}
		catch(Exception e)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					timeSignatureBEdit.setText("4");
				}
			});

			return false;
		}
		return true;
	}


	public void muestraSiProcedeTipImportarMidi() {
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(150); // 150 ms antes de mostrar cada paso

		// The id "tutorial_importar_midi" is the same one onCreate checks with hasFired, so the
		// two strings must stay equal.
		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_importar_midi");
		sequence.setConfig(config);
		sequence.addSequenceItem(
				new MaterialShowcaseView.Builder(this)
						.setTarget(createFromButton)
						.setShapePadding(6).setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_finish))
						.setContentText(getResources().getString(R.string.showcase_importar_midi))
						.withRectangleShape()
						.setDismissOnTouch(true)
						.build()
		);

		sequence.start();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful style choice closes this screen too, passing RESULT_OK up to the caller.
		if(requestCode == requestCodeStyles){
			if(resultCode == RESULT_OK)
			{
				Intent returnIntent = new Intent();
				setResult(RESULT_OK,returnIntent);
				finish();
				overridePendingTransition(0, 0);
				return;
			}
			// A cancel carrying "pulsado_vip" is passed on as RESULT_CANCELED with the same flag.
			// Other cancels leave this screen open.
			if(data != null && data.getBooleanExtra("pulsado_vip", false)) {
				Intent returnIntent = new Intent().putExtra("pulsado_vip", true);
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				overridePendingTransition(0, 0);
				return;
			}
		}
		if(requestCode == requestCodeMidiFile)
		{
			if(resultCode == RESULT_OK)
			{
				// The browser returns the chosen path in "nombre_archivo". The suggested name is
				// the file name with ".mid" removed: "/x/song.mid" gives "song".
				final String fileName = data.getStringExtra("nombre_archivo");
				final String defaultName = new File(fileName).getName().replace(".mid","");

			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(R.string.typenewname);

				final EditText nameEdit = new EditText(this);
				nameEdit.setText(defaultName);
				// Selecting all lets typing replace the suggested name in one step.
				nameEdit.setSelectAllOnFocus(true);
				nameEdit.setGravity(Gravity.CENTER);
				builder.setView(nameEdit);

			    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){

						                SharedPreferences preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
										boolean esPremium = preferences.getBoolean("isPremium",false);

										// The import works on the current app.proyecto. A null
										// return is taken as a refusal, shown with the instruments
										// message, and the screen stays open.
										ArregloMidi aMidi = new ArregloMidi(CrearProyecto.this,"",app.proyecto,false);
										app.proyecto = aMidi.anadeArchivoMidi(fileName,esPremium, nameEdit.getText().toString());
										if(app.proyecto == null)
										{
											Toast.makeText(getApplicationContext(), R.string.cannot_add_midi_to_projects_with_instruments, Toast.LENGTH_SHORT).show();
											return;
										}
										ClaseUtilidad.Logg("Sí se puede añadir midi");
										// Only after a successful import is the project flagged as
										// MIDI-imported, saved and this screen closed with
										// RESULT_OK.
										app.proyecto.setProyectoImportadoMIDI(true);
										app.guardaProyectoDesdeApp();
										Intent returnIntent = new Intent();
										setResult(RESULT_OK,returnIntent);

										finish();

										// para que se cierre sin animación
										overridePendingTransition(0, 0);
									}
								});

			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
			            // do nothing
			        }
			    });
			    ConstantesYBancos.muestraDialogoGlass(builder);

			}
			else
			{
				// A cancelled or empty file choice is only logged, and the screen stays as it was.
				ClaseUtilidad.Logg("no has seleccionado o has cancelado accion");
			}

		}



	}

	public void onClick(View v) {

		if(v == importMidiButton)
		{
			// Set before the file browser opens. onResume clears it once this activity is back in
			// front.
			GestorAnuncios.get().setEligiendoArchivos(true);
			new ExploradorFicherosLauncher.Builder(this)
					.setPie(getResources().getString(R.string.archivos_midi_importar))
					.setExtensiones("mid")
					.setImportarMP3(false)
					.setImportarSF2(true)
					.launch(requestCodeMidiFile);
		}
		else if(v == noButton)
			finish();
		else if(v == metronomeCheck)
		{
			// INVISIBLE, not GONE, so the layout keeps its space and does not shift when toggled.
			if(metronomeCheck.isChecked())
			{
					countInContainer.setVisibility(View.VISIBLE);
					countInLabel.setVisibility(View.VISIBLE);
			}
			else
			{
					countInContainer.setVisibility(View.INVISIBLE);
					countInLabel.setVisibility(View.INVISIBLE);
			}
		}
		else if(v == yesButton) { //si pulsa el botón de aceptar
			// Short-circuit order is BPM, then the two time-signature parts, then count-in. Only
			// the first failing field is reset and reported. The user must press accept again.
			if(!compruebaValorBPM() || ! compruebaValorSubdivisionA()  || !compruebaValorSubdivisionB() || !compruebaValorCountIn())
				return;

			if (app != null) {

				String name = projectNameEdit.getText().toString().trim();

				if (name.isEmpty()) {
					Toast.makeText(this, getResources().getString(R.string.error_project_name_empty), Toast.LENGTH_SHORT).show();
					return;
				}

				// se debe crear el archivo correspondiente al nuevo proyecto en la carpeta donde estén todos
				File nuevoProyecto = new File(getFilesDir() + "//" + name + ".prj");

				// An existing file with this name blocks creation, so an existing project is never
				// overwritten.
				if (nuevoProyecto.exists()) {
					Toast.makeText(this, getResources().getString(R.string.error_project_name_exists), Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					// On failure the exception message is shown and no project is created.
					nuevoProyecto.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
					return;
				}

				//creamos el proyecto y le ponemos nombre
				app.creaProyecto(name);

				//quitamos efectos anteriores
				if(app.efectosTracks != null)
					app.quitaEfectosTracks();

				// Count-in stays 0 when the metronome is off or the text does not parse.
				int numCountIn = 0;

				if(metronomeCheck.isChecked())
				{
					try {
						numCountIn = Integer.parseInt(countInEdit.getText().toString());
					} catch (Exception e) {
					}
				}

				// The validators above have already made these fields parseable. The emptiness
				// check guards the call that parses them.
				if(bpmEdit.getText().toString().compareTo("") != 0 && timeSignatureAEdit.getText().toString().compareTo("") != 0 && timeSignatureBEdit.getText().toString().compareTo("") != 0) {
					app.ponValoresProyecto(metronomeCheck.isChecked(), Integer.parseInt(bpmEdit.getText().toString()), Integer.parseInt(timeSignatureAEdit.getText().toString()), Integer.parseInt(timeSignatureBEdit.getText().toString()), numCountIn);
				}
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.fill_all_fields), Toast.LENGTH_LONG).show();
					return;
				}

				try {
					nuevoProyecto.createNewFile();
					nuevoProyecto.exists();

					app.guardaProyectoDesdeApp();

					//guardamos las preferencias
					SharedPreferences settings = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("metronomo_activo", metronomeCheck.isChecked());
					// Parsed without a catch because compruebaValorBPM has already accepted this
					// text.
					editor.putInt("bpm_activo", Integer.parseInt(bpmEdit.getText().toString()));
					try {
						editor.putInt("time_signature_a", Integer.parseInt(timeSignatureAEdit.getText().toString()));
					} catch (NumberFormatException e) {
						editor.putInt("time_signature_a", 4);
					}
					try {
						editor.putInt("time_signature_b", Integer.parseInt(timeSignatureBEdit.getText().toString()));
					} catch (NumberFormatException e) {
						editor.putInt("time_signature_b", 4);
					}
					try {
						editor.putInt("count_in", Integer.parseInt(countInEdit.getText().toString()));
					} catch (NumberFormatException e) {
						editor.putInt("count_in", 0);
					}

					// al crear un nuevo proyecto, ponemos si el metrónomo suena
					if (metronomeCheck.isChecked()) {
						editor.putBoolean("metronomo_suena", true);
						app.ponSiMetronomoSuena(true);
					}

					// apply() writes the preferences in the background and does not report
					// failure.
					editor.apply();

					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);

					finish();

					// para que se cierre sin animación
					overridePendingTransition(0, 0);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window is sized and themed before super.onCreate and setContentView, because
		// requestWindowFeature must come before any content is added.
		app = (MyApplication)getApplicationContext();
		applyImmersiveMode();
		// Dimensiones de pantalla real
		Display display = getWindowManager().getDefaultDisplay();
		Point pantalla = new Point();
		display.getRealSize(pantalla);
		int anchoPantalla = pantalla.x, altoPantalla = pantalla.y;
		final int anchoDialog = (int)(anchoPantalla * 0.8f);
		final int altoDialog = (int)(altoPantalla * 0.85f);
		// On API 26 the window fills the real screen and keeps its theme and orientation.
		// Elsewhere it is a transparent dialog of 80% by 85% of the screen in sensor landscape. A
		// 2400x1080 screen gives 1920x918.
		if (Build.VERSION.SDK_INT == 26) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = altoPantalla;
			params.width = anchoPantalla;
			getWindow().setAttributes(params);
		} else {
			setTheme(R.style.mytheme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = altoDialog;
			params.width = anchoDialog;
			getWindow().setAttributes(params);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crear_proyecto);
		// Hides the bars after the content view is attached.
		scheduleHideSystemBars();

		projectNameEdit = findViewById(R.id.nombreProyecto);

		bpmEdit = findViewById(R.id.bpmText);
		// Done on the keyboard runs the BPM check. Returning false lets the editor's default Done
		// handling still run.
		bpmEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    compruebaValorBPM();
                    handled = false;
                }
                return handled;
            }
        });
		// Losing focus also validates, through onFocusChange.
		bpmEdit.setOnFocusChangeListener(this);


		SharedPreferences settings = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);


		countInContainer = findViewById(R.id.contenedorCountIn);
		countInLabel = findViewById(R.id.textoCountIn);
		metronomeCheck = findViewById(R.id.checkMetronome);
		metronomeCheck.setOnClickListener(this);

		// The default is true, so a first run starts with the metronome on. Otherwise the checkbox
		// keeps its layout state and the count-in views are hidden.
		if(settings.getBoolean("metronomo_activo", true))
			metronomeCheck.setChecked(true);
		else
		{

			countInContainer.setVisibility(View.INVISIBLE);
			countInLabel.setVisibility(View.INVISIBLE);
		}


		timeSignatureAEdit  = findViewById(R.id.timeSignatureA);
		timeSignatureAEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    compruebaValorSubdivisionA();
                    handled = false;
                }
                return handled;
            }
        });
		timeSignatureAEdit.setOnFocusChangeListener(this);
		timeSignatureBEdit  = findViewById(R.id.timeSignatureB);
		timeSignatureBEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    compruebaValorSubdivisionB();
                    handled = false;
                }
                return handled;
            }
        });
		timeSignatureBEdit.setOnFocusChangeListener(this);
		countInEdit = findViewById(R.id.countinButton);
		countInEdit.setOnClickListener(this);
		yesButton = findViewById(R.id.yesButton);
		yesButton.setOnClickListener(this);
		noButton = findViewById(R.id.noButton);
		noButton.setOnClickListener(this);
		advancedOptionsLayout = findViewById(R.id.contenedorOpcionesAvanzadas);

		ponFechaActual();
		int tempo = settings.getInt("bpm_activo",120);
		int timeSignatureA = settings.getInt("time_signature_a",4);
		int timeSignatureB = settings.getInt("time_signature_b",4);
		int countIn = settings.getInt("count_in",0);

		// Valores pre-rellenados por el intent; si no vienen, los guardados en preferencias.
		tempo = getIntent().getIntExtra(EXTRA_BPM, tempo);
		timeSignatureA = getIntent().getIntExtra(EXTRA_COMPAS_A, timeSignatureA);
		timeSignatureB = getIntent().getIntExtra(EXTRA_COMPAS_B, timeSignatureB);

		bpmEdit.setText(""+tempo);


		timeSignatureAEdit.setText(""+timeSignatureA);
		timeSignatureBEdit.setText(""+timeSignatureB);
		countInEdit.setText(""+countIn);
		countInEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    compruebaValorCountIn();
                    handled = false;
                }
                return handled;
            }
        });
		countInEdit.setOnFocusChangeListener(this);


		importMidiButton = findViewById(R.id.importMidi);
		importMidiButton.setOnClickListener(this);
		final Activity self = this;
		stylesButton = findViewById(R.id.estilosButton);
		// The styles result arrives in onActivityResult under requestCodeStyles.
		stylesButton.setOnClickListener(v ->
				self.startActivityForResult(new Intent(self, EstilosProyecto.class), requestCodeStyles));
		createFromButton = findViewById(R.id.crearDesdeButton);
		createFromButton.setOnClickListener(v -> showCreateFromPopup());


		// Si el intent trae el compás, se muestra como dato fijo
		final boolean compasFijo = getIntent().hasExtra(EXTRA_COMPAS_A);
		if (compasFijo) {
			final String compasTxt = timeSignatureAEdit.getText().toString()
					+ "/" + timeSignatureBEdit.getText().toString();
			// Con compás fijo NO editable; al tocar a/b salta una nota que lo explica.
			for (EditText t : new EditText[] { timeSignatureAEdit, timeSignatureBEdit }) {
				// Non-focusable fields never trigger the focus-loss validators. A tap shows the
				// snackbar explanation instead.
				t.setFocusable(false);
				t.setFocusableInTouchMode(false);
				t.setLongClickable(false);
				t.setCursorVisible(false);
				t.setAlpha(0.5f);
				final android.app.Activity host = this;
				t.setOnClickListener(v -> {
					View root = host.findViewById(android.R.id.content);
					if (root == null) return;
					com.google.android.material.snackbar.Snackbar sb =
							com.google.android.material.snackbar.Snackbar.make(root,
									host.getString(R.string.crear_compas_del_ritmo, compasTxt),
									com.google.android.material.snackbar.Snackbar.LENGTH_LONG);
					sb.setBackgroundTint(0xEE202020);
					sb.setTextColor(0xFFFFFFFF);
					((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setMaxLines(4);
					sb.show();
				});
			}
			// con compás fijo se oculta el botón "crear desde" (INVISIBLE, sigue ocupando su sitio)
			createFromButton.setVisibility(View.INVISIBLE);
		}

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_importar_midi");
		// The tutorial is offered only when the time signature is editable and the sequence has
		// not fired before.
		if (!compasFijo && !sequence.hasFired())
			muestraSiProcedeTipImportarMidi();


	}

	/**
	 * Validates only when focus is lost, and only for the four numeric editors. Other views and
	 * focus gains do nothing.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus)
        {
            if(v == bpmEdit)
            {
                compruebaValorBPM();
                return;
            }
            else if(v == timeSignatureAEdit)
            {
                compruebaValorSubdivisionA();
                return;
            }
            else if(v == timeSignatureBEdit)
            {
                compruebaValorSubdivisionB();
                return;
            }
            else if(v == countInEdit)
            {
                compruebaValorCountIn();
                return;
            }
        }



	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A volume key can bring the bars back, so hiding is queued again. super still handles the
		// key, so the volume changes.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			handler.postDelayed(hideSystemBarsRunnable, 0L);
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onResume() {
		super.onResume();
		// Clears the flag that onClick sets before opening the MIDI browser.
		GestorAnuncios.get().setEligiendoArchivos(false);
		applyImmersiveMode();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after dialogs, the popup or another activity, and any bars shown meanwhile
		// are hidden again.
		if (hasFocus) scheduleHideSystemBars();
	}

	//pone fecha actual como nombre del proyecto
	public void ponFechaActual() {
		//primero obtenemos fecha actual y se la ponem,os al proyecto como nombre
		Date d = new Date();
		// Builds a name from year, month and day, an underscore, then 24-hour hours, minutes and
		// seconds, so names made a second apart differ. Select-all on focus lets the user
		// overwrite it quickly.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fechaAcutal = sdf.format(d);
		projectNameEdit.setText(fechaAcutal);
		projectNameEdit.setSelectAllOnFocus(true);
	}

}
