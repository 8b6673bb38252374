/*
 * Builds a three-track MIDI file and imports it through ArregloMidi. It then checks the project's
 * tempo, its track count and presets, and the channel that the drums get in the written file.
 */
package brirora.band;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ArregloMidiTest {

    @Test
    public void alImportarUnMidCadaProgramaGeneralMidiPasaASuPresetEnUnCanalLibre() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // 480 ticks per quarter note, so the guitar note lasts one beat and the drum hit half a
        // beat.
        MidiFile externo = new MidiFile(480);
        MidiTrack tempo = new MidiTrack();
        Tempo t = new Tempo();
        t.setBpm(100);
        tempo.insertEvent(t);
        MidiTrack guitarra = new MidiTrack();
        // Program 25 is set on channel 0 before the guitar's only note.
        guitarra.insertEvent(new ProgramChange(0, 0, 25));
        guitarra.insertEvent(new NoteOn(0, 0, 60, 100));
        guitarra.insertEvent(new NoteOff(480, 0, 60, 0));
        MidiTrack bateria = new MidiTrack();
        // Channel 9 is the General MIDI percussion channel, and this track has no ProgramChange.
        bateria.insertEvent(new NoteOn(0, 9, 36, 100));
        bateria.insertEvent(new NoteOff(240, 9, 36, 0));
        externo.addTrack(tempo);
        externo.addTrack(guitarra);
        externo.addTrack(bateria);
        File origen = new File(ctx.getCacheDir(), "externo.mid");
        externo.writeToFile(origen);

        Proyecto p = new ArregloMidi(ctx, "importado", null, false).anadeArchivoMidi(origen.getPath(), false, "importado");

        // Three tracks go in, but only two count as MIDI tracks, because the first one holds only
        // the tempo.
        assertEquals(100, p.getBpmProyecto());
        assertEquals(2, p.dameNumeroPistasMidi());
        assertEquals(20, p.damePresetPista(0)); // GM 25 sin VIP: su respaldo
        assertEquals(4, p.damePresetPista(1));  // canal 9 sin programa: batería rock
        // la batería no va al canal 9 sino al primero libre tras la guitarra (canal 0)
        MidiFile escrito = new MidiFile(new File(ctx.getFilesDir(), "importado.mid"));
        // Keeps the channel of the last ProgramChange in written track 2; it stays -1, and the
        // test fails, if that track has none.
        int canal = -1;
        for (MidiEvent e : escrito.getTracks().get(2).getEvents())
            if (e instanceof ProgramChange) canal = ((ProgramChange) e).getChannel();
        assertEquals(1, canal);
    }
}
