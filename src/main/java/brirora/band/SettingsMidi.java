/*
 * Shows the MIDI settings screen. It reports which USB and Bluetooth MIDI links LibMIDI has open,
 * and it stores the output channel and the MIDI-out switch in the "Preferencias" file and pushes
 * them to LibMIDI. It also opens the Bluetooth scan, help and note-mapping screens.
 * actualizarEstado is the single refresh path: onResume, the MIDI-out switch and every Bluetooth
 * connect, disconnect or failure callback call it, and it rebuilds the status line and then shows
 * or hides the affiliates block through actualizaAfiliados. That block is laid out by
 * layoutColumns and re-measured by relayoutOnPreDraw, and the Bluetooth listener is held from
 * onCreate to onDestroy.
 */
package brirora.band;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.live.rock.R;
import brirora.clases.PalabrasEnteras;

import lib.batalsoft.libmidi.BleMidiManager;
import lib.batalsoft.libmidi.LibMIDI;

/**
 * One onClick serves all five clickable views; of the Bluetooth MIDI events, only the connection
 * callbacks do anything here.
 */
public class SettingsMidi extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		BleMidiManager.BleMidiListener {
	
	private CheckBox midiOutCheckBox;
	private Spinner channelSpinner;
	private TextView statusText;
	private LinearLayout bluetoothMenu;
	private ImageView backButton;
	private SharedPreferences preferences;
	private Button helpButton;
	/**
	 * Created while the activity is constructed on the main thread, so tasks posted to it run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private LinearLayout mappingButton;
	/** La vista de afiliados se registra una única vez por pantalla. */
	private boolean afiliadosViewed = false;

	/**
	 * Builds the status on the UI thread, so it can be called from any thread. Each LibMIDI probe
	 * is wrapped so that a failing USB or Bluetooth manager simply counts as not connected. With
	 * both links up, the text is the status label, the USB entry, and on a second line the
	 * Bluetooth entry; with neither, it shows the disconnected string.
	 */
	private void actualizarEstado() {
		runOnUiThread(() -> {
			StringBuilder deviceInfo = new StringBuilder();
			boolean hasConnection = false;
			
			// 1. Check USB Connection
			try {
				if (LibMIDI.getInstance().getUsbManager().isConnected()) {
					hasConnection = true;
					String deviceName = LibMIDI.getInstance().getUsbManager().getConnectedDeviceName();
					// A blank or missing USB device name falls back to the USB type label, so the
					// entry then shows that label twice.
					if (deviceName == null || deviceName.trim().isEmpty()) deviceName = getString(brirora.band.live.rock.R.string.connection_type_usb);
					deviceInfo.append(deviceName).append(" (").append(getString(brirora.band.live.rock.R.string.connection_type_usb)).append(")");
				}
			} catch (Exception e) {}

			// 2. Check BLE Connection
			boolean isBleConnected = false;
			try {
				isBleConnected = LibMIDI.getInstance().getBleManager().isConnected();
			} catch (Exception e) {}

			if (isBleConnected) {
				// The Bluetooth entry goes on its own line only when a USB entry precedes it.
				if (hasConnection) deviceInfo.append("\n");
				hasConnection = true;
				
				SharedPreferences blePrefs = getSharedPreferences("BleMidiPrefs", MODE_PRIVATE);
				// The Bluetooth name is read from the "lastName" key of the "BleMidiPrefs" file,
				// with the Bluetooth label as the default when nothing is stored.
				String bleName = blePrefs.getString("lastName", getString(brirora.band.live.rock.R.string.connection_type_bluetooth));
				deviceInfo.append(bleName).append(" (").append(getString(brirora.band.live.rock.R.string.connection_type_bluetooth)).append(")");
			}
			
			if (hasConnection) {
				statusText.setText(getString(brirora.band.live.rock.R.string.midi_status_label) + ": " + deviceInfo.toString());
			} else {
				statusText.setText(getString(brirora.band.live.rock.R.string.midi_status_label) + ": " + getString(brirora.band.live.rock.R.string.status_disconnected));
			}
			
			// The Bluetooth entry is enabled whatever the connection state, so the scan screen can
			// always be opened.
			bluetoothMenu.setAlpha(1.0f);
			bluetoothMenu.setEnabled(true);
			// The affiliates block depends on whether any link, USB or Bluetooth, is up.
			actualizaAfiliados(hasConnection);
		});
	}
	
	/**
	 * Reparte las columnas a lo ancho con 720dp o más y las apila por debajo de eso.
	 */
	private void layoutColumns(View bloque) {
		android.widget.LinearLayout columnas =
				(android.widget.LinearLayout) findViewById(R.id.columnasMidi);
		// Width in dp is divided by the font scale, so larger system text makes the screen count
		// as narrower. Example: 800dp at scale 1.3 gives about 615, below 720, so the columns
		// stack; at scale 1.0 they sit side by side. A font scale of 0 or less counts as 1.
		Configuration conf = getResources().getConfiguration();
		float scale = conf.fontScale > 0f ? conf.fontScale : 1f;

		float densidad = getResources().getDisplayMetrics().density;
		float anchoDp = conf.screenWidthDp / scale;
		boolean apilado = anchoDp < 720f;

		columnas.setOrientation(apilado ? android.widget.LinearLayout.VERTICAL
				: android.widget.LinearLayout.HORIZONTAL);
		for (int i = 0; i < columnas.getChildCount(); i++) {
			View col = columnas.getChildAt(i);
			android.widget.LinearLayout.LayoutParams lp =
					(android.widget.LinearLayout.LayoutParams) col.getLayoutParams();
			// Side by side, each column gets width 0 and weight 1, which splits the row equally;
			// stacked, each fills the width with no weight.
			lp.width = apilado ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
			lp.weight = apilado ? 0f : 1f;
			col.setLayoutParams(lp);
		}
		// Padding goes on the block itself: 16dp at the start only when side by side, 22dp on top
		// when stacked and 6dp otherwise, and 8dp at the bottom. At density 2 a stacked block gets
		// 0, 44, 0 and 16 px.
		int margenLateral = apilado ? 0 : (int) (16 * densidad);
		int margenSuperior = (int) ((apilado ? 22 : 6) * densidad);
		bloque.setPaddingRelative(
				margenLateral, margenSuperior, 0, (int) (densidad * 8));
	}

	/**
	 * Makes the edge-to-edge switch happen once per activity, while hiding the bars is repeated on
	 * every call.
	 */
	private boolean systemBarsConfigured = false;

	private void hideSystemBars() {
        if (!systemBarsConfigured) {
            systemBarsConfigured = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Bars brought back by a swipe show only transiently, and onWindowFocusChanged hides them
        // again when focus returns.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
    }

    /**
     * Runs the hide after setContentView in onCreate has finished, as a second pass after the one
     * made before it.
     */
    private void hideSystemBarsDelayed() {
        // Se aplica en el siguiente ciclo del hilo principal
        handler.postDelayed(this::hideSystemBars, 0);
    }

    @Override
    protected void onResume() {
		super.onResume();
		// Afiliados.vuelta runs before the refresh on every return to this screen. The refresh
		// then picks up links made or dropped while away, such as in the Bluetooth scan screen.
		brirora.band.afiliados.Afiliados.vuelta();
		actualizarEstado();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hideSystemBarsNow();
		
		setContentView(brirora.band.live.rock.R.layout.settings_midi);
		
		hideSystemBarsDelayed();
		
		statusText = (TextView) findViewById(brirora.band.live.rock.R.id.midiStatusText);
		bluetoothMenu = (LinearLayout) findViewById(brirora.band.live.rock.R.id.btnBluetoothMenu);
		midiOutCheckBox = (CheckBox) findViewById(brirora.band.live.rock.R.id.checkMidiOut);
		channelSpinner = (Spinner) findViewById(brirora.band.live.rock.R.id.spinnerChannel);
		backButton = (ImageView) findViewById(brirora.lib.social.R.id.backButton);
		helpButton = (Button) findViewById(brirora.band.live.rock.R.id.helpMidi);
		mappingButton = (LinearLayout) findViewById(brirora.band.live.rock.R.id.btnMidiMapping);
		
		bluetoothMenu.setOnClickListener(this);
		midiOutCheckBox.setOnClickListener(this);
		backButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		mappingButton.setOnClickListener(this);
		
		// Configurar spinner de canales
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				brirora.band.live.rock.R.array.array_canales, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(adapter);
		channelSpinner.setOnItemSelectedListener(this);
		
		// Cargar preferencias
		preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
		// The stored value is the 1-based channel, so subtracting one gives the spinner position.
		// With nothing stored, the default 1 selects position 0, and the MIDI-out switch defaults
		// to on.
		channelSpinner.setSelection(preferences.getInt("selectorCanal", 1) - 1);
		midiOutCheckBox.setChecked(preferences.getBoolean("checkMidiOut", true));
		
		// Registrar listener de conexión
		LibMIDI.getInstance().addBleListener(this);

		// actualizaAfiliados also calls this each time it shows the affiliates block, so several
		// pre-draw listeners may be waiting at once; each one removes itself.
		relayoutOnPreDraw();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LibMIDI.getInstance().removeBleListener(this);
	}

	/** Repite el layout en hasta seis pasadas de dibujo mientras el texto no quepa en palabras enteras. */
	private void relayoutOnPreDraw() {
		final View content = findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					private int n = 0;
					@Override public boolean onPreDraw() {
						// Returning false cancels the frame and asks for a new layout. Trace: n
						// reaches 1 on the first failing check, and frames are cancelled for n
						// from 1 to 5. On the sixth failing check, or on the first passing one,
						// the listener removes itself and the frame is drawn.
						if (PalabrasEnteras.arbol(content) && ++n < 6) {
							content.requestLayout();
							return false;
						}
						content.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});
	}

	private void actualizaAfiliados(boolean conectado) {
		View bloque = findViewById(R.id.bloqueAfiliados);

		// Sólo se ofrece sin ninguna conexión MIDI activa.
		if (conectado || !brirora.band.afiliados.Afiliados.disponible(this)) {
			bloque.setVisibility(View.GONE);
			return;
		}

		brirora.band.afiliados.Afiliados.pintaFilas(this, (LinearLayout)
				findViewById(R.id.listaAfiliados),
				brirora.band.afiliados.Afiliados.teclados(this), "ajustes_midi");
		// Laid out before it becomes visible, then re-measured over the following pre-draw passes.
		layoutColumns(bloque);
		bloque.setVisibility(View.VISIBLE);
		relayoutOnPreDraw();

		// The flag lives only in this activity instance, so a new instance of the screen reports
		// the view again.
		if (!afiliadosViewed) {
			afiliadosViewed = true;
			brirora.band.afiliados.Afiliados.vista(this, "ajustes_midi");
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemBarsDelayed();
		}
    }
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == bluetoothMenu) {
			// Leaves the scan to LibMIDI's own activity; on return, onResume refreshes the status.
			LibMIDI.getInstance().openBleScanActivity(this, 6);
		} else if (v == midiOutCheckBox) {
			// The new state is stored, then applied to LibMIDI's output, then shown in the
			// refreshed status.
			boolean isChecked = midiOutCheckBox.isChecked();
			preferences.edit().putBoolean("checkMidiOut", isChecked).apply();
			LibMIDI.getInstance().setMidiOutputEnabled(isChecked);
			actualizarEstado();
		} else if (v == helpButton) {
			Intent intent = new Intent(this, AyudaMidi.class);
			startActivity(intent);
		} else if (v == mappingButton) {
			Intent intent = new Intent(this, SettingsMidiMapping.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 maps to MIDI channel 1. LibMIDI takes the channel 0-based, as init does.
		int channel = position + 1;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("selectorCanal", channel).apply();
		LibMIDI.getInstance().setMidiOutputChannel(position);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	@Override
	public void onBleMidiConnected(String deviceName) {
		// Connect, disconnect and failure all just rebuild the status line.
		actualizarEstado();
	}
	
	@Override
	public void onBleMidiDisconnected(String deviceName) {
		actualizarEstado();
	}
	
	@Override
	public void onBleMidiConnectionFailed(String deviceName) {
		actualizarEstado();
	}
	
	/**
	 * Note, control-change and pitch-bend messages are ignored on this screen.
	 */
	@Override
	public void onBleMidiNoteOn(int note, int velocity) {}
	
	@Override
	public void onBleMidiNoteOff(int note) {}
	
	@Override
	public void onBleMidiControlChange(int controller, int value) {}
	
	@Override
	public void onBleMidiPitchBend(int bendValue, int channel) {}
	
	/**
	 * Hides the bars at once; onCreate calls it before the content view is set.
	 */
	void hideSystemBarsNow() {
        hideSystemBars();
    }
}
