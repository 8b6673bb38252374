/*
 * Checks that notes taught to MidiMappingHelper survive into a freshly built instance, so they are
 * kept in persistent state. Each mode's table stays separate, and reassigning a note within a mode
 * moves it off its previous instrument.
 */
package brirora.clases;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidiMappingHelperTest {

    @Test
    public void laNotaAprendidaSeConservaEnOtraInstanciaYSoloEnSuGrupo() {
        Context ctx = RuntimeEnvironment.getApplication();
        MidiMappingHelper.getInstance(ctx).assignNote(60, 1);   // caja
        MidiMappingHelper.getInstance(ctx).assignNote(61, 1);
        MidiMappingHelper.getInstance(ctx).assignNote(60, 15);  // bongo 2: otra tabla

        MidiMappingHelper nueva = new MidiMappingHelper(ctx);
        // Note 60 maps to 1 in mode 0 and to 15 in mode 1, and mode 2 gives -1 because it has no
        // mapping for it.
        assertEquals(1, nueva.getInstrumentForMode(60, 0));
        assertEquals(15, nueva.getInstrumentForMode(60, 1));
        assertEquals(-1, nueva.getInstrumentForMode(60, 2));
        assertEquals("60, 61", nueva.getNotesStringForInstrument(1));

        nueva.assignNote(61, 0);  // pasa al bombo y deja la caja
        assertEquals("60", new MidiMappingHelper(ctx).getNotesStringForInstrument(1));
        assertEquals("", nueva.getNotesStringForInstrument(2));
    }
}
