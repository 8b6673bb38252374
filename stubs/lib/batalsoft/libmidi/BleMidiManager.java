package lib.batalsoft.libmidi;

/**
 * Stand-in for BleMidiManager of the MIDI device library lib.batalsoft.libmidi (Bluetooth MIDI):
 * no Bluetooth MIDI device is ever found or connected.
 */
public class BleMidiManager {

    /** Bluetooth MIDI input and connection events. */
    public interface BleMidiListener {
        void onBleMidiConnected(String dispositivo);

        void onBleMidiDisconnected(String dispositivo);

        void onBleMidiConnectionFailed(String motivo);

        void onBleMidiNoteOn(int nota, int velocidad);

        void onBleMidiNoteOff(int nota);

        void onBleMidiControlChange(int control, int valor);

        void onBleMidiPitchBend(int canal, int valor);
    }

    public boolean isConnected() {
        return false;
    }
}
