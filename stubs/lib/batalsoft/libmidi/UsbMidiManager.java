package lib.batalsoft.libmidi;

/**
 * Stand-in for the USB side of the MIDI device library lib.batalsoft.libmidi: no USB MIDI device
 * is ever connected.
 */
public class UsbMidiManager {

    public boolean isConnected() {
        return false;
    }

    /** Name of the connected device; null, as none is. */
    public String getConnectedDeviceName() {
        return null;
    }
}
