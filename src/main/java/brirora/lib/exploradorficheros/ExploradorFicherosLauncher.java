package brirora.lib.exploradorficheros;

import android.app.Activity;
import android.content.Intent;

/**
 * Abre el explorador de ficheros de la app (brirora.band.ExploradorFicheros) para elegir un
 * archivo. El explorador devuelve la ruta elegida en el extra "nombre_archivo" con RESULT_OK.
 */
public final class ExploradorFicherosLauncher {

    private ExploradorFicherosLauncher() {
    }

    public static class Builder {

        // Filtros de ExploradorFicheros ("tipobusqueda"): 1234 mp3 (el suyo por defecto), 1245 mid.
        private static final int FILTRO_MP3 = 1234;
        private static final int FILTRO_MIDI = 1245;

        private final Activity activity;
        private int tipoBusqueda = FILTRO_MP3;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * El explorador pone su propio título según el filtro (para .mid, archivos_midi_importar,
         * el mismo texto que pasa CrearProyecto), así que el pie no se le envía.
         */
        public Builder setPie(String pie) {
            return this;
        }

        public Builder setExtensiones(String... extensiones) {
            for (String extension : extensiones) {
                if ("mid".equalsIgnoreCase(extension) || ".mid".equalsIgnoreCase(extension)) {
                    tipoBusqueda = FILTRO_MIDI;
                }
            }
            return this;
        }

        /** El explorador no tiene opción de importar MP3 aparte de su filtro. */
        public Builder setImportarMP3(boolean importar) {
            return this;
        }

        /** El explorador no tiene opción de importar SF2. */
        public Builder setImportarSF2(boolean importar) {
            return this;
        }

        public void launch(int requestCode) {
            Intent intent = new Intent().setClassName(activity, "brirora.band.ExploradorFicheros");
            intent.putExtra("tipobusqueda", tipoBusqueda);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
