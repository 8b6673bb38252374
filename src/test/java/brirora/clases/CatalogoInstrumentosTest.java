package brirora.clases;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatalogoInstrumentosTest {

    @Test
    public void elProgramaGeneralMidiDeLaImportacionDaElPresetAnalogo() {
        assertEquals(4, CatalogoInstrumentos.desdeGeneralMidi(0, true, 9));    // canal de percusión
        assertEquals(22, CatalogoInstrumentos.desdeGeneralMidi(25, true, 0));  // guitarra acústica VIP
        assertEquals(20, CatalogoInstrumentos.desdeGeneralMidi(25, false, 0)); // sin VIP, su respaldo
        assertEquals(10, CatalogoInstrumentos.desdeGeneralMidi(81, false, 0)); // VIP sin respaldo: piano
        assertEquals(10, CatalogoInstrumentos.desdeGeneralMidi(0, false, 0));  // sin análogo: piano
        // lo exportado vuelve como el mismo instrumento
        for (int preset : new int[]{20, 30, 47})
            assertEquals(preset, CatalogoInstrumentos.desdeGeneralMidi(CatalogoInstrumentos.porPreset(preset).gmExport, true, 0));
    }
}
