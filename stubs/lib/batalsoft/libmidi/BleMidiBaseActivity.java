package lib.batalsoft.libmidi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for BleMidiBaseActivity of the MIDI device library lib.batalsoft.libmidi: an
 * AppCompatActivity that listens to Bluetooth MIDI events while it lives. As no device is ever
 * connected here, the callbacks are never called.
 */
public class BleMidiBaseActivity extends AppCompatActivity implements BleMidiManager.BleMidiListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibMIDI.getInstance().addBleListener(this);
    }

    @Override
    protected void onDestroy() {
        LibMIDI.getInstance().removeBleListener(this);
        super.onDestroy();
    }

    @Override
    public void onBleMidiConnected(String dispositivo) {
    }

    @Override
    public void onBleMidiDisconnected(String dispositivo) {
    }

    @Override
    public void onBleMidiConnectionFailed(String motivo) {
    }

    @Override
    public void onBleMidiNoteOn(int nota, int velocidad) {
    }

    @Override
    public void onBleMidiNoteOff(int nota) {
    }

    @Override
    public void onBleMidiControlChange(int control, int valor) {
    }

    @Override
    public void onBleMidiPitchBend(int canal, int valor) {
    }
}
