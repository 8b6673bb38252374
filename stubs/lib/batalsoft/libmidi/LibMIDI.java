package lib.batalsoft.libmidi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for LibMIDI of the MIDI device library lib.batalsoft.libmidi (USB and Bluetooth MIDI),
 * which no registry serves. No device is ever found or connected: notes sent out go nowhere, the
 * settings and listeners handed in are kept, and the Bluetooth scan only says that no device was
 * found.
 */
public class LibMIDI {

    /** Receives the library's own errors. */
    public interface ErrorCallback {
        void onError(String origen, Throwable error);
    }

    /** Told the first time a device connects (never, here). */
    public interface AnalyticsCallback {
        void onFirstTimeDeviceConnected(String nombre, String tipo);
    }

    private static LibMIDI instancia;
    private static ErrorCallback errorCallback;

    private final UsbMidiManager usbManager = new UsbMidiManager();
    private final BleMidiManager bleManager = new BleMidiManager();
    private final List<BleMidiManager.BleMidiListener> bleListeners = new CopyOnWriteArrayList<>();
    private AnalyticsCallback analyticsCallback;
    private boolean midiOutputEnabled;
    private int midiOutputChannel;

    public static void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public static synchronized void init(Context context, boolean midiOutputEnabled, int channel) {
        LibMIDI midi = getInstance();
        midi.midiOutputEnabled = midiOutputEnabled;
        midi.midiOutputChannel = channel;
        Log.i("LibMIDI", "init: no USB or Bluetooth MIDI device here (out=" + midiOutputEnabled
                + ", channel=" + channel + ")");
    }

    public static synchronized LibMIDI getInstance() {
        if (instancia == null) instancia = new LibMIDI();
        return instancia;
    }

    public void setAnalyticsCallback(AnalyticsCallback callback) {
        analyticsCallback = callback;
    }

    public void addBleListener(BleMidiManager.BleMidiListener listener) {
        if (listener != null && !bleListeners.contains(listener)) bleListeners.add(listener);
    }

    public void removeBleListener(BleMidiManager.BleMidiListener listener) {
        bleListeners.remove(listener);
    }

    public UsbMidiManager getUsbManager() {
        return usbManager;
    }

    public BleMidiManager getBleManager() {
        return bleManager;
    }

    /** No device is connected: the note goes nowhere. */
    public void sendOutputMidiNoteOn(int note, int velocity) {
    }

    public void sendOutputMidiNoteOff(int note) {
    }

    public void sendOutputMidiPitchBend(int channel, int value) {
    }

    public void setMidiOutputEnabled(boolean enabled) {
        midiOutputEnabled = enabled;
    }

    public void setMidiOutputChannel(int channel) {
        midiOutputChannel = channel;
    }

    /** There is no Bluetooth here: says that no device was found and returns. */
    public void openBleScanActivity(Activity activity, int requestCode) {
        Toast.makeText(activity, "No Bluetooth MIDI device found", Toast.LENGTH_LONG).show();
    }
}
