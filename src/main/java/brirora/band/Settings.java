/*
 * Shows the app's settings screen and stores every choice in the "Preferencias" shared preferences
 * as soon as the user changes it. onCreate reads the stored values, wires all rows to the single
 * onClick dispatcher and paints chips, switches, the VIP card and the MIDI status. onResume
 * repaints the parts that other screens can change. A pre-draw listener evens out chip and card
 * heights over a few layout passes. The screen hides the system bars at creation, on resume, when
 * focus returns and after volume keys. Its activity result tells the caller whether the VIP row
 * was tapped.
 */
package brirora.band;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.afiliados.Afiliados;
import brirora.band.afiliados.EquipoRecomendado;
import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.ControlVoto;
import brirora.lib.iap.GestorCompras;
import brirora.lib.social.ParametrosSociales;
import brirora.lib.social.Social;

import lib.batalsoft.libmidi.LibMIDI;

/**
 * Each clickable row or chip registers this activity as its listener, so onClick tells them apart
 * by view id, or by parent view for the two switch rows.
 */
public class Settings extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Boolean extra in the result Intent: true only when the screen closed through the buy-VIP
     * row.
     */
    public static final String EXTRA_PULSADO_VIP = "pulsado_vip";

    private MyApplication app;
    private SharedPreferences preferences;
    /**
     * Holds one of the pianoKeysValues constants, mirrored in the "mostrarTeclasPiano" preference.
     */
    private int pianoKeysMode;
    /**
     * Index into notationValues, mirrored in the "indiceNotacion" preference.
     */
    private int notationIndex;
    private boolean vipPressed = false;

    private SwitchCompat recordingSwitch;
    private SwitchCompat normalizeSwitch;
    private SeekBar metronomeVolumeBar;
    /**
     * Set while a purchase check is running, so repeated taps on the restore row start no second
     * check.
     */
    private boolean restoringPurchases = false;

    private final Handler handler = new Handler();
    /**
     * Makes setDecorFitsSystemWindows run only on the first hideSystemBars call; later calls just
     * hide the bars again.
     */
    private boolean decorFitsDisabled = false;

    /**
     * Parallel to pianoKeysValues: the chip at index i selects the value at index i, so both
     * arrays must keep the same order and length.
     */
    private static final int[] pianoKeysIds    = {
            R.id.teclasSoloDo, R.id.teclasTodas, R.id.teclasNinguna
    };
    private static final int[] pianoKeysValues = {
            ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO,
            ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS,
            ConstantesYBancos.MOSTRAR_TECLAS_NO_MOSTRAR
    };

    /**
     * Parallel to notationValues; a chip's stored notation index is its position in this array.
     */
    private static final int[] notationIds    = {
            R.id.notacionInglesa, R.id.notacionAlemana, R.id.notacionLatina,
            R.id.notacionJaponesa, R.id.notacionBengali
    };
    private static final int[] notationValues = {0, 1, 2, 3, 4};

    void refreshImmersiveMode() {
        hideSystemBars();
    }

    void scheduleImmersive() {
        // A zero delay still queues the work, so the bars are hidden on a later pass of the main
        // thread's message loop rather than inside the calling callback.
        handler.postDelayed(hideSystemBarsTask, 0);
    }

    private final Runnable hideSystemBarsTask = new Runnable() {
        @Override public void run() { hideSystemBars(); }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before setContentView; hideSystemBars works only on the window and its decor view,
        // so it needs no content.
        refreshImmersiveMode();

        app = (MyApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        preferences = getSharedPreferences(
                "Preferencias", MODE_PRIVATE);

        // Sets a RESULT_OK result with the extra false at once, so closing by the back button also
        // returns a result.
        setVipResult();

        pianoKeysMode = preferences.getInt(
                "mostrarTeclasPiano", ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS);
        notationIndex = preferences.getInt(
                "indiceNotacion", 0);

        recordingSwitch = findViewById(R.id.swGrabacion);
        // Off by default until the user confirms the explanation dialog in toggleRecording.
        recordingSwitch.setChecked(preferences.getBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, false));
        tintSwitch(recordingSwitch);

        ((View) recordingSwitch.getParent())
                .setOnClickListener(this);

        normalizeSwitch = findViewById(R.id.swNormalizar);
        // Unlike the recording switch, normalisation defaults to on.
        normalizeSwitch.setChecked(
                preferences.getBoolean("normalizar_grabaciones", true));
        tintSwitch(normalizeSwitch);
        ((View) normalizeSwitch.getParent())
                .setOnClickListener(this);
        findViewById(R.id.btnAyudaNormalizar).setOnClickListener(this);

        metronomeVolumeBar = findViewById(R.id.barraVolumenMetronomo);
        // Same default as MyApplication, which plays the metronome at 100 until one is stored.
        metronomeVolumeBar.setProgress(
                preferences.getInt("volumen_metronomo", 100));
        metronomeVolumeBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(
                            SeekBar sb, int p, boolean f) {}
                    @Override public void onStartTrackingTouch(SeekBar sb) {}
                    // The volume is stored only when the drag ends, not on each progress step.
                    @Override public void onStopTrackingTouch(SeekBar sb) {
                        preferences.edit()
                                .putInt("volumen_metronomo", sb.getProgress())
                                .apply();
                    }
                });

        for (int id : pianoKeysIds)
            findViewById(id).setOnClickListener(this);

        for (int id : notationIds)
            findViewById(id).setOnClickListener(this);

        findViewById(R.id.filaMidi).setOnClickListener(this);
        findViewById(R.id.filaEquipo).setOnClickListener(this);
        findViewById(R.id.filaDiscord).setOnClickListener(this);
        findViewById(R.id.filaSeguir).setOnClickListener(this);
        findViewById(R.id.filaValorar).setOnClickListener(this);
        findViewById(R.id.filaComprarVip).setOnClickListener(this);
        findViewById(R.id.filaRestaurar).setOnClickListener(this);
        findViewById(R.id.btnAtras).setOnClickListener(this);
        // The rate row and its separator are shown only when ConstantesYBancos.tienda is 1.
        if (ConstantesYBancos.tienda != 1) {
            findViewById(R.id.filaValorar).setVisibility(View.GONE);
            findViewById(R.id.separadorValorar).setVisibility(View.GONE);
        }

        updatePianoKeyChips();
        updateNotationChips();
        updateVipRow();
        updateMidiStatus();
        updateTeamRowVisibility();
        // Must run after all views exist, because the listener measures chips and cards by id.
        equalizeHeightsOnDraw();
        scheduleImmersive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleImmersive();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The VIP, MIDI and team rows are refreshed here because the MIDI screen, the team screen
        // or a purchase can change them while this screen is paused.
        refreshImmersiveMode();
        updateVipRow();
        updateMidiStatus();
        updateTeamRowVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending purchase check so its callback does not outlive the screen.
        GestorCompras.get().cancelaComprobacion();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Re-ocultar barras tras el cambio de volumen
            handler.postDelayed(hideSystemBarsTask, 0);
        }
        // The key is still passed on, so the volume changes as usual.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Chip loops come first and return early, so a chip id never reaches the branches below.
        for (int i = 0; i < pianoKeysIds.length; i++) {
            if (id == pianoKeysIds[i]) {
                pianoKeysMode = pianoKeysValues[i];
                preferences.edit()
                        .putInt("mostrarTeclasPiano", pianoKeysMode)
                        .apply();
                updatePianoKeyChips();
                return;
            }
        }

        for (int i = 0; i < notationIds.length; i++) {
            if (id == notationIds[i]) {
                notationIndex = notationValues[i];
                preferences.edit()
                        .putInt("indiceNotacion", notationIndex)
                        .apply();
                updateNotationChips();
                return;
            }
        }

        // The recording row is matched by comparing the tapped view with the switch's parent,
        // because the listener sits on that parent row.
        if (view == recordingSwitch.getParent()
                || id == R.id.swGrabacion) {
            toggleRecording();
        } else if (id == R.id.btnAyudaNormalizar) {
            AlertDialog.Builder b = new AlertDialog.Builder(Settings.this);
            b.setTitle(getResources().getString(
                    R.string.ayuda_normalizar_titulo));
            b.setMessage(getResources().getString(
                    R.string.ayuda_normalizar));
            b.setPositiveButton(getResources().getString(R.string.ok), null);
            ConstantesYBancos.muestraDialogoGlass(b);
        } else if (view == normalizeSwitch.getParent()
                || id == R.id.swNormalizar) {
            // The new state is the opposite of the shown state and is stored right away, with no
            // confirmation.
            boolean activado = !normalizeSwitch.isChecked();
            normalizeSwitch.setChecked(activado);
            preferences.edit()
                    .putBoolean("normalizar_grabaciones", activado)
                    .apply();
        } else if (id == R.id.filaMidi) {
            startActivity(new Intent(this, SettingsMidi.class));
        } else if (id == R.id.filaEquipo) {
            startActivity(new Intent(this, EquipoRecomendado.class));
        } else if (id == R.id.filaDiscord) {
            openUrl("https://discord.gg/HwvEK3fTFD");
        } else if (id == R.id.filaSeguir) {
            ParametrosSociales p = new ParametrosSociales();
            p.setMostrarValorar(false);
            new Social(Settings.this, p, "").muestraSocial(321321);
        } else if (id == R.id.filaValorar) {
            ControlVoto.pideVoto(true, this, this);
        } else if (id == R.id.filaRestaurar) {
            restaurarCompras();
        } else if (id == R.id.filaComprarVip) {
            // vipPressed is set and the result rebuilt before finish, so the caller receives the
            // extra as true.
            vipPressed = true;
            setVipResult();
            finish();
        } else if (id == R.id.btnAtras) {
            finish();
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Restaurar compras                                                   */
    /* ------------------------------------------------------------------ */

    private void restaurarCompras() {
        // Guard against a second tap while a check is running; the row is also greyed out below.
        if (restoringPurchases) return;
        restoringPurchases = true;
        setRestoreEnabled(false);
        GestorCompras.get().compruebaCompras(estado -> {
            // The flag is cleared before the lifecycle check, so it never stays set even if the
            // screen is closing.
            restoringPurchases = false;
            if (isFinishing() || isDestroyed()) return;
            setRestoreEnabled(true);
            updateVipRow();
            // estado 0 means purchases were restored, 1 shows the withdrawn-premium notice and
            // then confirms it with the manager, and any other value shows the no-response
            // message.
            if (estado == 0) {
                mostrarMensaje(brirora.lib.iap.R.string.iap_compra_restaurada);
            } else if (estado == 1) {
                ConstantesYBancos.muestraAvisoPremiumRetirado(this);
                GestorCompras.get().confirmaAvisoRetirada();
            } else {
                mostrarMensaje(brirora.lib.iap.R.string.iap_compra_sin_respuesta);
            }
        });
    }

    /**
     * Greys the row to 40% opacity while disabled; it returns quietly if the layout has no such
     * row.
     */
    private void setRestoreEnabled(boolean enabled) {
        View fila = findViewById(R.id.filaRestaurar);
        if (fila == null) return;
        fila.setEnabled(enabled);
        fila.setAlpha(enabled ? 1f : 0.4f);
    }

    private void mostrarMensaje(int idMensaje) {
        // Skips the dialog when the activity is finishing or destroyed, because the callback can
        // arrive late.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getResources().getString(idMensaje));
        b.setPositiveButton(getResources().getString(R.string.ok), null);
        ConstantesYBancos.muestraDialogoGlass(b);
    }

    private void openUrl(String url) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Any failure to start the viewer, such as having no app for the link, falls to the
            // catch block and shows a short toast instead.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        } catch (Exception e) {

            Toast.makeText(this, getResources().getString(R.string.error_opening_link), Toast.LENGTH_SHORT).show();

        }

    }

    private void toggleRecording() {
        // The switch is flipped at once from its old state; for an off-to-on change the dialog
        // below then confirms or undoes it.
        boolean isChecked = recordingSwitch.isChecked();
        recordingSwitch.setChecked(!isChecked);

        // Turning off needs no confirmation: the application flag and the preference are cleared
        // at once.
        if (isChecked) {
            app.externalScreenRecording = false;
            preferences.edit()
                    .putBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, false)
                    .apply();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(Settings.this);
            b.setMessage(getResources().getString(R.string.settings_explica_grabacion_externa));
            b.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a Yes turns on the application flag and stores true; the switch already
                    // shows on from the flip above.
                    app.externalScreenRecording = true;
                    ClaseUtilidad.Logg("BASS SE CHECKEA Y SE HABIKTA");
                    preferences.edit()
                            .putBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, true)
                            .apply();
                }
            });
            b.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.externalScreenRecording = false;
                    recordingSwitch.setChecked(false);
                    preferences.edit()
                            .putBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, false)
                            .apply();
                }
            });
            // Dismissing the dialog without a button is handled like No, so the switch never stays
            // on without a stored true.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    app.externalScreenRecording = false;
                    recordingSwitch.setChecked(false);
                    preferences.edit()
                            .putBoolean(ClaseUtilidad.CADENA_GRABACION_EXTERNA_PANTALLA, false)
                            .apply();
                }
            });
            ConstantesYBancos.muestraDialogoGlass(b);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Igualación iterativa de alturas                                    */
    /* ------------------------------------------------------------------ */

    private void equalizeHeightsOnDraw() {
        // The listener hangs on the piano card's tree observer, but its checks cover the notation
        // chips and both columns too.
        final View root = findViewById(R.id.tarjetaPiano);
        root.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // Counts the layout passes redone so far; the check below allows seven redone
                    // passes before the frame is always drawn.
                    private int attempts = 0;

                    @Override
                    public boolean onPreDraw() {
                        // The bitwise | makes both chip groups equalise in the same pass; a
                        // short-circuit || would skip the notation chips whenever the piano chips
                        // changed.
                        boolean changed =
                                equalizeViewHeights(pianoKeysIds)
                                        | equalizeViewHeights(notationIds);

                        // Igualar columnas solo si los chips no cambiaron
                        if (!changed)
                            changed = balanceColumns();

                        // Returning false cancels this frame after asking for a new layout, so the
                        // next pre-draw sees the new heights. On the eighth change ++attempts
                        // reaches 8, the listener is removed and the frame is drawn as it is.
                        if (changed && ++attempts < 8) {
                            root.requestLayout();
                            return false;
                        }
                        root.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }

    /**
     * Sets every view in the group to the tallest measured height and reports whether any layout
     * param changed. Example: heights 40, 48, 44 all become 48 and it returns true; the next pass
     * finds all at 48 and returns false, which ends the loop.
     */
    private boolean equalizeViewHeights(int[] ids) {
        int max = 0;
        for (int id : ids)
            max = Math.max(max, findViewById(id).getHeight());
        // A maximum of 0 means nothing has been measured yet, so nothing is changed.
        if (max == 0) return false;
        boolean changed = false;
        for (int id : ids) {
            View v = findViewById(id);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp.height != max) {
                lp.height = max;
                v.setLayoutParams(lp);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Evens out the two columns by giving the shorter side's cards the missing height; it returns
     * true only when a change was made.
     */
    private boolean balanceColumns() {
        View left  = findViewById(R.id.columnaIzquierda);
        View right = findViewById(R.id.columnaDerecha);

        // No intentar si el layout todavía no fue medido
        if (left.getHeight() == 0 || right.getHeight() == 0) return false;

        int diff = right.getHeight() - left.getHeight();
        // Differences below 2 px are ignored, so rounding never keeps the pre-draw loop going.
        if (Math.abs(diff) < 2) return false;

        // A positive diff grows tarjetaPantalla and tarjetaMetronomo; a negative one grows
        // tarjetaPiano by the absolute value.
        if (diff > 0)
            addHeightToViews(diff, R.id.tarjetaPantalla, R.id.tarjetaMetronomo);
        else
            addHeightToViews(-diff, R.id.tarjetaPiano);
        return true;
    }

    /**
     * Spreads totalPx over the views and gives the last one the remainder, so the sum is exact.
     * Example: 7 px over two ids gives inc 3, the first gets 3 and the last gets 7 − 3 = 4. At
     * least one id is needed, since the division uses ids.length.
     */
    private void addHeightToViews(int totalPx, int... ids) {
        int inc = totalPx / ids.length;
        for (int i = 0; i < ids.length; i++) {
            View v = findViewById(ids[i]);
            int extra = (i == ids.length - 1)
                    ? totalPx - inc * (ids.length - 1)
                    : inc;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The height is the current measured height plus the extra, so repeated calls keep
            // adding to whatever layout the last pass produced.
            lp.height = v.getHeight() + extra;
            v.setLayoutParams(lp);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Actualización de chips y switches                                   */
    /* ------------------------------------------------------------------ */

    private void updatePianoKeyChips() {
        for (int i = 0; i < pianoKeysIds.length; i++)
            styleChip((TextView) findViewById(pianoKeysIds[i]),
                    pianoKeysValues[i] == pianoKeysMode);
    }

    /**
     * Muestra u oculta la fila de equipo recomendado según disponibilidad.
     */
    private void updateTeamRowVisibility() {
        // Both the row and its separator follow the same visibility, so no stray separator is left
        // behind.
        int vis = Afiliados.disponible(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.filaEquipo).setVisibility(vis);
        findViewById(R.id.separadorEquipo).setVisibility(vis);
    }

    /**
     * Muestra el dispositivo CONECTADO realmente.
     */
    private void updateMidiStatus() {
        // Builds one line listing the connected USB device first and the BLE device second, joined
        // by ", ", and falls back to the disconnected text when neither is connected.
        final TextView tvStatus = findViewById(R.id.textoMidiConectado);
        StringBuilder sb = new StringBuilder();

        // 1. USB MIDI
        try {
            if (LibMIDI.getInstance().getUsbManager().isConnected()) {
                String uName = LibMIDI.getInstance().getUsbManager().getConnectedDeviceName();
                // A null or blank USB name is replaced by the USB label, so the text reads as that
                // label followed by the same label in brackets.
                if (uName == null || uName.trim().isEmpty()) {
                    uName = getString(R.string.connection_type_usb);
                }
                sb.append(uName).append(" (").append(getString(R.string.connection_type_usb)).append(")");
            }
        } catch (Exception ignored) {}

        // 2. BLE MIDI
        try {
            if (LibMIDI.getInstance().getBleManager().isConnected()) {
                if (sb.length() > 0) sb.append(", ");

                // The BLE name is read from the "BleMidiPrefs" file under "lastName", not from the
                // manager, with the Bluetooth label as default.
                SharedPreferences prefs = getSharedPreferences("BleMidiPrefs", MODE_PRIVATE);
                String bName = prefs.getString("lastName", getString(R.string.connection_type_bluetooth));
                sb.append(bName).append(" (").append(getString(R.string.connection_type_bluetooth)).append(")");
            }
        } catch (Exception ignored) {}

        if (sb.length() > 0) {
            tvStatus.setText(sb.toString());
        } else {
            tvStatus.setText(getString(R.string.status_disconnected));
        }
    }

    private void updateVipRow() {
        View tarjetaVip = findViewById(R.id.tarjetaVip);
        // Premium status comes from either the purchase manager or the stored "isPremium" flag,
        // and either one alone hides the VIP card.
        boolean esPremium = GestorCompras.get().esPremium()
                || preferences.getBoolean(
                "isPremium", false);
        tarjetaVip.setVisibility(esPremium ? View.GONE : View.VISIBLE);
        if (esPremium) return;
        TextView txtPrecio = findViewById(R.id.precioVip);
        // The price shows only once the purchase manager reports it is ready; until then the text
        // is empty.
        txtPrecio.setText(GestorCompras.get().estaListo()
                ? GestorCompras.get().precio() : "");
    }

    private void updateNotationChips() {
        for (int i = 0; i < notationIds.length; i++)
            styleChip((TextView) findViewById(notationIds[i]),
                    notationValues[i] == notationIndex);
    }

    /**
     * A selected chip gets the selected background with black text, and any other chip the plain
     * background with white text.
     */
    private void styleChip(TextView tv, boolean selected) {
        tv.setBackgroundResource(
                selected ? R.drawable.bg_chip_glass_sel
                        : R.drawable.bg_chip_glass);
        tv.setTextColor(selected ? Color.BLACK : Color.WHITE);
    }

    private void tintSwitch(SwitchCompat sw) {
        int accent = ContextCompat.getColor(this, R.color.color_accent);
        // Checked thumbs use the app accent colour and unchecked ones a fixed colour; the empty
        // state array matches every state not caught by the checked entry.
        sw.setThumbTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}},
                new int[]{accent, 0xFFBDBDBD}));
        // The checked track keeps the accent's RGB bits through the 0x00FFFFFF mask and ORs in
        // 0x66 as the alpha byte, giving a translucent accent.
        sw.setTrackTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}},
                new int[]{(accent & 0x00FFFFFF) | 0x66000000,
                        0x4DFFFFFF}));
    }

    /**
     * Overwrites any earlier result; setResult keeps only the last Intent given before finish.
     */
    private void setVipResult() {
        Intent result = new Intent();
        result.putExtra(EXTRA_PULSADO_VIP, vipPressed);
        setResult(RESULT_OK, result);
    }

    /* ------------------------------------------------------------------ */
    /*  Inmersión                                                            */
    /* ------------------------------------------------------------------ */

    private void hideSystemBars() {
        if (!decorFitsDisabled) {
            decorFitsDisabled = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat ctrl =
                new WindowInsetsControllerCompat(
                        getWindow(), getWindow().getDecorView());
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        // With this behaviour a swipe from the edge shows the bars only for a while, and they hide
        // again without leaving the screen.
        ctrl.setSystemBarsBehavior(
                WindowInsetsControllerCompat
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
