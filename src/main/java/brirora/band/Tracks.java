/*
 * Shows the project's tracks as rows. Each row's header holds the name, mute, solo, mix, a menu
 * and volume, and its timeline draws one block per musical section. cargaPistas is the central
 * refresh: it stops playback, re-reads the sections through ArregloMidi, and recomputes duracion
 * and pxPorSegundo. It then rebuilds every row and cursor, and most edits end by calling it.
 * segundoCursor is shared state: playback starts there, the loop is placed from it, section
 * splits, moves and pastes use it, and takes begin there. Screens opened for takes, the rhythm box
 * or the piano roll set recargar, so onResume rebuilds the rows when the user comes back.
 */
package brirora.band;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import brirora.band.live.rock.R;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.Ficheros;
import brirora.clases.SeccionMusical;

import com.batalmid.mid.MidiFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Pantalla de pistas: transporte, medidor de la mezcla, una fila por pista con su mezcla y sus
 * secciones, bucle, ediciones de seccion, efectos, tomas y exportacion.
 */
public class Tracks extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the piano roll's answer.
     */
    static final int PEDIDO_PIANO_ROLL = 1;
    /**
     * Width of the header column. It is subtracted from the screen width to get the timeline width
     * in cargaPistas.
     */
    private static final int ANCHO_CABECERA = 160; // dp

    /** Pantalla de toma por tipo de instrumento: bateria, piano, guitarra, bajo y voz. */
    private static final Class<?>[] pantallasToma = {Drum.class, Piano.class, Guitar.class, Bass.class, Microfono.class};

    /**
     * MyApplication owns playback, the open project and the save calls used throughout this
     * screen.
     */
    private MyApplication app;
    private LinearLayout listaPistas;
    private LienzoTracks lienzo;
    private BarraBucle barraBucle;
    private TextView textoMinutero;
    private TextView textoBpm;
    /**
     * Kept as a field so the go-to dialog keeps its state between openings.
     */
    private final DialogoIrA.Estado estadoIrA = new DialogoIrA.Estado();
    /**
     * One cursor view per row, all moved together by ponCursor. The list is cleared whenever the
     * rows are rebuilt.
     */
    private final List<View> cursores = new ArrayList<>();
    /**
     * Handler on the main looper, so refresco can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * reproduciendo lets para act only once, however many paths call it.
     */
    private boolean reproduciendo;
    /**
     * Set before leaving for another screen and used once in onResume.
     */
    private boolean recargar;
    /** Segundo del cursor: donde arranca la reproduccion y la toma, y donde se parte o se pega. */
    private double segundoCursor;
    /**
     * Seconds up to the latest section end, plus one bar of trailing room.
     */
    private double duracion;
    /**
     * Shared horizontal scale for the blocks, their margins and the cursors.
     */
    private float pxPorSegundo;

    // mientras suena: cursor en el segundo que se oye y medidor con el nivel de la mezcla
    private final Runnable refresco = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued when para was called ends here without posting itself
            // again.
            if (!reproduciendo) return;
            // When the engine reports it is no longer playing, the screen stops as well.
            if (app.dimeSiReproduciendo() == 0) {
                para();
                return;
            }
            segundoCursor = app.dameSegundoActual();
            ponCursor();
            lienzo.ponAmplitudL(app.dameNivelMix(0));
            lienzo.ponAmplitudR(app.dameNivelMix(1));
            // Posts itself every 50 ms, about 20 updates a second, while playback continues.
            handler.postDelayed(this, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        // sin proyecto, BandActivity avisa de que hay que crear uno primero
        if (!app.isProyectoCargado()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // los efectos de las pistas (Ecualizador, Compresor, Chorus) viven en el mezclador de BASS
        if (!app.isBassStarted()) app.inicializaBass();
        setContentView(R.layout.tracks);
        listaPistas = findViewById(R.id.listaPistas);
        lienzo = findViewById(R.id.lienzoTracks);
        View barra = findViewById(R.id.barraTransporte);
        // el transporte de pistas no usa estos controles
        for (int id : new int[]{R.id.help, R.id.zoomVertical, R.id.cajaZoom, R.id.botonUndo, R.id.botonRedo, R.id.scrollLeft, R.id.scrollRight}) {
            barra.findViewById(id).setVisibility(View.GONE);
        }
        // el boton de bucle va en el transporte, tras el de grabar
        TextView grabar = barra.findViewById(R.id.recTrack);
        // The loop button is built in code and given the id botonBucle, so the findViewById below
        // finds it.
        Button bucle = new Button(this);
        bucle.setId(R.id.botonBucle);
        bucle.setText(R.string.tracks_bucle);
        // Copies the record button's size in pixels so both read the same.
        bucle.setTextSize(TypedValue.COMPLEX_UNIT_PX, grabar.getTextSize());
        bucle.setAllCaps(false);
        bucle.setPadding(0, 0, 0, 0);
        LinearLayout transporte = (LinearLayout) grabar.getParent();
        // Inserted right after the record button as a 44 dp square.
        transporte.addView(bucle, transporte.indexOfChild(grabar) + 1, new LinearLayout.LayoutParams(dp(44), dp(44)));
        ControlsLayoutHelper.fitControls(barra, null);
        textoMinutero = barra.findViewById(R.id.textoMinutero);
        textoBpm = barra.findViewById(R.id.bpmText);

        barra.findViewById(R.id.backhome).setOnClickListener(v -> finish());
        // The same button toggles between play and stop.
        barra.findViewById(R.id.playTrack).setOnClickListener(v -> {
            if (reproduciendo) para();
            else reproduce();
        });
        barra.findViewById(R.id.goToBeginning).setOnClickListener(v -> irA(0));
        barra.findViewById(R.id.recTrack).setOnClickListener(v -> eligeToma());
        barra.findViewById(R.id.botonBucle).setOnClickListener(v -> {
            if (barraBucle.estaVisible()) quitaBucle();
            else ponBucle();
        });
        // A tempo change rewrites the .mid through ArregloMidi first, then updates the project's
        // BPM, then rebuilds the rows from the rewritten file.
        View.OnClickListener bpm = v -> DialogoBPM.muestra(this, app.proyecto.getBpmProyecto(), valor -> {
            new ArregloMidi(this, app.getNombreProyecto(), app.proyecto, false).cambiaBPM(valor);
            app.cambiaBPMProyecto(valor);
            cargaPistas();
        });
        barra.findViewById(R.id.cajaBPM).setOnClickListener(bpm);
        textoBpm.setOnClickListener(bpm);
        // The go-to dialog gets the time-signature numerator, the BPM and the current duracion,
        // and choosing a point calls irA.
        barra.findViewById(R.id.cajaTimer).setOnClickListener(v -> DialogoIrA.muestra(this, estadoIrA,
                app.proyecto.getTimeSignatureA(), app.proyecto.getBpmProyecto(), duracion, this::irA));
        final ToggleButton metronomo = barra.findViewById(R.id.metronomeButton);
        metronomo.setChecked(app.dimeSiMetronomoSuena());
        // Switching off also silences the metronome that may already be sounding in this screen.
        metronomo.setOnClickListener(v -> {
            app.ponSiMetronomoSuena(metronomo.isChecked());
            if (!metronomo.isChecked()) app.silenciaMetronomoTracks();
        });
        barra.findViewById(R.id.fxButton).setOnClickListener(v -> muestraEfectos());
        // Export stops playback before the format menu opens.
        barra.findViewById(R.id.exportButton).setOnClickListener(v -> {
            para();
            new ExportadorProyecto(this).muestraMenuFormatos(app.getNombreProyecto());
        });

        // Cancelling removes the loop. Changing the snap setting places the loop again, so
        // ponBucle reads the new setting.
        barraBucle = new BarraBucle(this, findViewById(R.id.raizTracks), new BarraBucle.Oyente() {
            @Override
            public void cancela() {
                quitaBucle();
            }

            @Override
            public void cambiaAjuste(boolean activo) {
                ponBucle();
            }

            @Override
            public void ayuda() {
                Toast.makeText(getApplicationContext(), R.string.tracks_ayuda_bucle, Toast.LENGTH_LONG).show();
            }
        });
        // Called last, because it uses textoBpm, textoMinutero and listaPistas assigned above.
        cargaPistas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // la toma ya ha vuelto del instrumento
        app.ponModoToma(false);
        // The reload is done once and the flag is cleared, so later resumes keep the existing
        // rows.
        if (recargar) {
            recargar = false;
            cargaPistas();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops playback and the refresh loop.
        para();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a piano-roll answer that reports a change sets the flag. The rebuild happens in
        // onResume, which Android calls after onActivityResult.
        if (requestCode == PEDIDO_PIANO_ROLL && data != null && data.getBooleanExtra(PianoRoll.EXTRA_CAMBIADO, false)) {
            recargar = true;
        }
    }

    private int dp(int v) {
        // Example: 160 dp at density 2 gives 320 px. The cast truncates fractions.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private static String minutos(double segundos) {
        // Example: 125.7 s gives "02:05". Minutes are not capped, so 6000 s gives "100:00".
        return String.format(Locale.US, "%02d:%02d", (int) (segundos / 60), (int) (segundos % 60));
    }

    // ----- Transporte -----

    private void reproduce() {
        // The start point is set before the stream starts, so playback begins at the cursor.
        app.ponPuntoDeGrabacion(segundoCursor);
        app.iniciaStreamFicheroTracks();
        reproduciendo = true;
        lienzo.setEstaPlaying(true);
        // Posted at once, so the cursor and meter update without waiting 50 ms.
        handler.post(refresco);
    }

    private void para() {
        if (!reproduciendo) return;
        reproduciendo = false;
        handler.removeCallbacks(refresco);
        app.paraStreamReproduccion();
        lienzo.setEstaPlaying(false);
    }

    private void irA(double segundos) {
        segundoCursor = segundos;
        // While playing, the running stream is moved. While stopped, only the start of the next
        // play changes.
        if (reproduciendo) app.ponPosicionStreamArchivo(segundos);
        else app.ponPuntoDeGrabacion(segundos);
        ponCursor();
    }

    private void ponCursor() {
        // Every row's timeline starts at the same left edge, so one offset fits all cursors.
        // Example: 12 s at 30 px/s gives 360 px.
        for (View cursor : cursores) cursor.setTranslationX((float) (segundoCursor * pxPorSegundo));
        textoMinutero.setText(minutos(segundoCursor));
    }

    /** Bucle de cuatro compases desde el cursor; con el iman empieza en el compas. */
    private void ponBucle() {
        double compas = app.dameSegundosCompas();
        // Example with a 2 s bar and the cursor at 5.3 s: with snap a = floor(2.65) * 2 = 4 and b
        // = 12. Without snap a = 5.3 and b = 13.3.
        double a = barraBucle.ajusta() ? Math.floor(segundoCursor / compas) * compas : segundoCursor;
        double b = a + 4 * compas;
        app.ponBucle(a, b, barraBucle.ajusta());
        barraBucle.muestra(minutos(a) + " - " + minutos(b));
    }

    private void quitaBucle() {
        // A 0 to 0 range with snap off clears the loop in the app.
        app.ponBucle(0, 0, false);
        barraBucle.oculta();
    }

    // ----- Pistas -----

    /** Vuelve a leer el proyecto y su .mid y rehace las filas. */
    private void cargaPistas() {
        // Playback stops first, since the cursor views it moves are about to be replaced.
        para();
        Proyecto proyecto = app.proyecto;
        textoBpm.setText(String.valueOf(proyecto.getBpmProyecto()));
        listaPistas.removeAllViews();
        cursores.clear();
        ArregloMidi arreglo = new ArregloMidi(this, app.getNombreProyecto(), proyecto, true);
        List<List<SeccionMusical>> secciones = new ArrayList<>();
        duracion = 0;
        for (int i = 0; i < proyecto.dameNumeroPistasTotales(); i++) {
            Pista pista = proyecto.damePista(i);
            // Audio tracks take sections from their audio and MIDI tracks from the .mid. The last
            // argument is true for instrument type 0, which pantallasToma maps to the drum screen.
            List<SeccionMusical> lista = pista.isAudio()
                    ? arreglo.extraeSeccionesMusicalesAudio(i, VideoDatos.ESCALONES_AUDIO)
                    : arreglo.extraeSeccionesMusicales(i, VideoDatos.ESCALONES_MIDI, ConstantesYBancos.dimeTipoInstrumento(pista.getInstrumento()) == 0);
            // A null result becomes an empty list, so the track still gets a row with no blocks.
            if (lista == null) lista = new ArrayList<>();
            // Section times are in milliseconds and the track offset in seconds. Example: an end
            // at 8000 ms with a 1.5 s offset gives 9.5 s.
            for (SeccionMusical s : lista) duracion = Math.max(duracion, s.gettFin() / 1000.0 + proyecto.getOffsetPista(i));
            secciones.add(lista);
        }
        // One bar is added after the last section end as trailing room.
        duracion += app.dameSegundosCompas();
        // The timeline width is divided by the duration, with 10 s as a floor. Example: 1080 px,
        // with a 320 px header, over 11.5 s gives about 66 px/s, while any project shorter than 10
        // s gets 76 px/s.
        pxPorSegundo = (getResources().getDisplayMetrics().widthPixels - dp(ANCHO_CABECERA)) / (float) Math.max(duracion, 10);
        // Row i uses sections[i], which lines up with project track i because both loops run in
        // the same order.
        for (int i = 0; i < secciones.size(); i++) listaPistas.addView(creaFila(i, proyecto.damePista(i), secciones.get(i)));
        ponCursor();
    }

    private View creaFila(final int i, final Pista pista, List<SeccionMusical> secciones) {
        // Audio tracks use type 4, the same index as the voice screen in pantallasToma, and it
        // picks the track colour.
        int tipo = pista.isAudio() ? 4 : ConstantesYBancos.dimeTipoInstrumento(pista.getInstrumento());
        int color = ContextCompat.getColor(this, VideoDatos.trackColor(tipo));
        LinearLayout fila = new LinearLayout(this);

        LinearLayout cabecera = new LinearLayout(this);
        cabecera.setOrientation(LinearLayout.VERTICAL);
        TextView nombre = new TextView(this);
        nombre.setText(pista.isAudio() ? getString(R.string.video_pista_audio) : ClaseUtilidad.dameInstrumentoIdiomas(pista.getInstrumento(), this));
        nombre.setTextColor(color);
        // tocar el nombre arma la pista para grabar encima
        nombre.setAlpha(app.damePistaArmada() == i ? 1f : 0.6f);
        nombre.setOnClickListener(v -> {
            app.ponPistaArmada(app.damePistaArmada() == i ? -1 : i);
            cargaPistas();
        });
        cabecera.addView(nombre);
        LinearLayout controles = new LinearLayout(this);
        final ToggleButton mute = creaInterruptor(R.string.tracks_mute, pista.isMute());
        mute.setOnClickListener(v -> {
            // Mute and solo take effect at once and are saved on each tap.
            app.cambiaMute(i, mute.isChecked());
            app.guardaProyectoDesdeApp();
        });
        final ToggleButton solo = creaInterruptor(R.string.tracks_solo, pista.isSolo());
        solo.setOnClickListener(v -> {
            app.cambiaSolo(i, solo.isChecked());
            app.guardaProyectoDesdeApp();
        });
        Button mezcla = new Button(this);
        mezcla.setText(R.string.mix);
        mezcla.setOnClickListener(v -> muestraMezcla(i));
        ImageView menu = new ImageView(this);
        menu.setImageResource(R.drawable.ic_more_vert_white);
        menu.setOnClickListener(v -> menuPista(i, pista));
        for (View control : new View[]{mute, solo, mezcla}) {
            control.setPadding(0, 0, 0, 0);
            controles.addView(control, new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        controles.addView(menu, new LinearLayout.LayoutParams(dp(32), dp(32)));
        cabecera.addView(controles);
        SeekBar volumen = new SeekBar(this);
        volumen.setMax(100);
        // The volume is a float 0..1 and the bar runs 0..100, so 0.75 shows as 75.
        volumen.setProgress(Math.round(pista.getVolumen() * 100));
        volumen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progreso, boolean usuario) {
                // Only user drags reach the engine, so the setProgress call above sends nothing.
                // Saving waits for the drag to end.
                if (usuario) app.cambiaVolumen(i, progreso / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                app.guardaProyectoDesdeApp();
            }
        });
        cabecera.addView(volumen);
        // The header has a fixed width, and -2 lets its height wrap its content.
        fila.addView(cabecera, new LinearLayout.LayoutParams(dp(ANCHO_CABECERA), -2));

        // linea de tiempo: un bloque por seccion y el cursor
        FrameLayout linea = new FrameLayout(this);
        double desfase = app.proyecto.getOffsetPista(i);
        for (int k = 0; k < secciones.size(); k++) {
            final int indice = k;
            final SeccionMusical s = secciones.get(k);
            View bloque = new View(this);
            bloque.setBackgroundColor(ColorUtils.setAlphaComponent(color, 0x99));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    Math.max(dp(2), (int) ((s.gettFin() - s.gettInicio()) / 1000.0 * pxPorSegundo)), -1);
            // The block's left edge is the section start plus the track offset, on the same scale
            // as the cursor.
            lp.leftMargin = (int) ((s.gettInicio() / 1000.0 + desfase) * pxPorSegundo);
            // Only MIDI sections open the edit menu. Audio blocks only show where the audio lies.
            if (!pista.isAudio()) bloque.setOnClickListener(v -> menuSeccion(i, indice, s));
            linea.addView(bloque, lp);
        }
        View cursor = new View(this);
        cursor.setBackgroundColor(Color.WHITE);
        // The cursor is added after the blocks, so it draws over them. It sits at margin 0 and
        // ponCursor moves it by translation.
        linea.addView(cursor, new FrameLayout.LayoutParams(dp(2), -1));
        cursores.add(cursor);
        // Weight 1 gives the timeline all the width the header leaves.
        fila.addView(linea, new LinearLayout.LayoutParams(0, -1, 1));
        return fila;
    }

    private ToggleButton creaInterruptor(int texto, boolean activo) {
        ToggleButton t = new ToggleButton(this);
        t.setTextOn(getString(texto));
        t.setTextOff(getString(texto));
        t.setChecked(activo);
        return t;
    }

    /** Envios de la pista a reverb, chorus y delay. */
    private void muestraMezcla(final int i) {
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        // The index e of each bar is the send type passed to getTrackMezcla and cambiaMezclaPista.
        int[] nombres = {R.string.tracks_reverb, R.string.chorus, R.string.delay_sin_ms};
        for (int e = 0; e < nombres.length; e++) {
            final int efecto = e;
            TextView titulo = new TextView(this);
            titulo.setText(nombres[e]);
            caja.addView(titulo);
            SeekBar barra = new SeekBar(this);
            barra.setMax(127);
            int valor = app.proyecto.getTrackMezcla(i, e);
            // A level below 0 means the track sets none, so the bar shows the MEZCLA_DEFECTO value
            // for that send.
            barra.setProgress(valor < 0 ? Pista.MEZCLA_DEFECTO[e] : valor);
            barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progreso, boolean usuario) {
                    // Changes are heard while dragging and saved once on release.
                    if (usuario) app.cambiaMezclaPista(i, efecto, progreso);
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                    app.guardaProyectoDesdeApp();
                }
            });
            caja.addView(barra);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mix);
        builder.setView(ConstantesYBancos.desplazableGlass(this, caja));
        builder.setPositiveButton(R.string.ok, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void menuPista(final int i, final Pista pista) {
        // Audio tracks only offer delete, so option 1, duplicate, can only come from a MIDI track.
        String[] opciones = pista.isAudio()
                ? new String[]{getString(R.string.tracks_borrar_pista)}
                : new String[]{getString(R.string.tracks_borrar_pista), getString(R.string.tracks_duplicar_pista)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(opciones, (d, opcion) -> {
            if (opcion == 0) borraPista(i, pista);
            else duplicaPista(i);
            // The rows are rebuilt after either option, because track indexes shift.
            cargaPistas();
        });
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void duplicaPista(int i) {
        // The .mid track is duplicated before the project entry, so both gain the copy.
        new ArregloMidi(this, app.getNombreProyecto(), app.proyecto, false).duplicarTrack(i);
        app.duplicaPistaProyecto(i);
    }

    /** Quita la pista del proyecto junto con su pista del .mid o su audio. */
    private void borraPista(int i, Pista pista) {
        if (pista.isAudio()) {
            // The file is found through the project's audio position for track i. Nothing is
            // deleted if that position is outside the list.
            File[] audios = Ficheros.dameArchivosAudioProyecto(app.getNombreProyecto(), this);
            int n = app.proyecto.damePosicionAudio(i);
            if (audios != null && n < audios.length) audios[n].delete();
        } else {
            EditorMidi editor = new EditorMidi(this);
            MidiFile mf = editor.lee();
            // Project track i is track i + 1 of the .mid, and the size check skips files too short
            // to have it.
            if (mf != null && i + 1 < mf.getTracks().size()) {
                mf.removeTrack(i + 1);
                editor.escribe(mf);
            }
        }
        // The project entry is removed in both branches, even when no file was deleted.
        app.eliminaPistaProyecto(i);
    }

    // ----- Secciones -----

    private void menuSeccion(final int i, final int k, final SeccionMusical s) {
        List<String> opciones = new ArrayList<>();
        for (String opcion : getResources().getStringArray(R.array.tracks_menu_seccion)) opciones.add(opcion);
        // The rhythm option is appended last, only for sections made from a rhythm, so its index
        // equals the length of the base array.
        if (s.ritmoId != null) opciones.add(getString(R.string.tracks_editar_ritmo));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(opciones.toArray(new String[0]), (d, opcion) -> editaSeccion(i, k, s, opcion));
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    /** Las opciones en el orden de tracks_menu_seccion; la 11 es el ritmo de la seccion. */
    private void editaSeccion(final int i, final int k, SeccionMusical s, int opcion) {
        // Playback stops before the .mid is edited.
        para();
        final ArregloMidi arreglo = new ArregloMidi(this, app.getNombreProyecto(), app.proyecto, false);
        boolean ok = true;
        // Cases 0 to 5 share the error toast and reload below. The others return, because they end
        // in a dialog or another screen that handles its own refresh.
        switch (opcion) {
            case 0: ok = arreglo.borraSeccion(i, k); break;
            case 1: ok = arreglo.splitSeccion(i, k, segundoCursor); break;
            // Joins the section with the next one, k + 1.
            case 2: ok = arreglo.joinSections(i, k, k + 1); break;
            case 3: arreglo.mueveSeccionMusical(i, k, true, segundoCursor); break;
            case 4: arreglo.pegaSeccionMusical(i, k, true, segundoCursor); break;
            // The paste point is the section's own end, converted from ms to s, so the copy
            // follows it directly.
            case 5: arreglo.pegaSeccionMusical(i, k, true, s.gettFin() / 1000.0); break;
            case 6:
                // Offers an octave or a semitone up or down. eligeValor applies the choice and
                // reloads.
                eligeValor(new int[]{-12, -1, 1, 12}, "%+d", v -> arreglo.transposeSeccionMusical(i, k, v));
                return;
            case 7:
                eligeValor(new int[]{40, 64, 96, 127}, "%d", v -> arreglo.changeVelocitySeccionMusical(i, k, v));
                return;
            case 8:
                cambiaInstrumento(i);
                return;
            case 9:
                // Quantizes through EditorMidi, giving the function the neighbouring sections. An
                // error is read back afterwards with dameError.
                DialogoCuantizar.muestra(this, (rejilla, fuerza, finales) -> {
                    EditorMidi editor = new EditorMidi(this);
                    editor.transformaSeccion(i, k, (seccion, ppq, anterior, siguiente) ->
                            Cuantizador.cuantiza(seccion, rejilla, ppq, fuerza, finales, anterior, siguiente));
                    if (editor.dameError() != EditorMidi.SIN_ERROR) Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                    cargaPistas();
                });
                return;
            case 10:
                // A result is requested here, so the reload is decided in onActivityResult.
                startActivityForResult(new Intent(this, PianoRoll.class).putExtra(PianoRoll.EXTRA_PISTA, i)
                        .putExtra(PianoRoll.EXTRA_SECCION, k), PEDIDO_PIANO_ROLL);
                return;
            default:
                // No result comes back from the rhythm box, so recargar is set before it opens.
                recargar = true;
                startActivity(new Intent(this, CajaRitmos.class).putExtra("desde_tracks", true)
                        .putExtra(CajaRitmos.EXTRA_RITMO_ID, s.ritmoId).putExtra(CajaRitmos.EXTRA_RITMO_TICK, s.ritmoTick)
                        .putExtra(CajaRitmos.EXTRA_RITMO_REPETICIONES, s.ritmoRepeticiones));
                return;
        }
        // Only cases 0 to 2 can set ok to false.
        if (!ok) Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
        cargaPistas();
    }

    private void eligeValor(final int[] valores, String formato, final IntConsumer aplica) {
        String[] etiquetas = new String[valores.length];
        // Example: "%+d" turns -12 into "-12" and 1 into "+1".
        for (int n = 0; n < valores.length; n++) etiquetas[n] = String.format(Locale.US, formato, valores[n]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(etiquetas, (d, n) -> {
            aplica.accept(valores[n]);
            cargaPistas();
        });
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    /** Otro sonido del mismo tipo; los VIP y los de video solo para premium, como en el selector. */
    private void cambiaInstrumento(final int i) {
        final Pista pista = app.proyecto.damePista(i);
        // Premium is read from the "isPremium" preference.
        boolean premium = getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean("isPremium", false);
        final List<CatalogoInstrumentos.Instrumento> lista = new ArrayList<>();
        for (CatalogoInstrumentos.Instrumento x : CatalogoInstrumentos.porTipo(ConstantesYBancos.dimeTipoInstrumento(pista.getInstrumento()))) {
            // Without premium, instruments that are VIP or open with a video are left out.
            if (premium || (!x.vip && !x.seAbreConVideo())) lista.add(x);
        }
        String[] nombres = new String[lista.size()];
        for (int n = 0; n < nombres.length; n++) nombres[n] = getString(lista.get(n).nombreRes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(nombres, (d, n) -> {
            int preset = lista.get(n).preset;
            // The project is changed only if the .mid change succeeded. Otherwise the rows are
            // just rebuilt.
            if (new ArregloMidi(this, app.getNombreProyecto(), app.proyecto, false).changeInstrument(i, preset)) {
                // la pista del proyecto toma el sonido nuevo, con su volumen y su mezcla
                Pista nueva = new Pista(i, preset, pista.getVolumen(), pista.isMute(), pista.isSolo(), false);
                // Copies the three send levels, including -1 for levels that were never set.
                for (int e = 0; e <= 2; e++) nueva.setMezcla(e, pista.getMezcla(e));
                app.proyecto.damePistas().set(i, nueva);
                app.guardaProyectoDesdeApp();
            }
            cargaPistas();
        });
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    // ----- Tomas -----

    /** Con una pista MIDI armada se elige fundir la toma en ella o grabar una pista nueva. */
    private void eligeToma() {
        para();
        final int armada = app.damePistaArmada();
        final Pista pista = app.proyecto.damePista(armada);
        // With no armed track, or an armed audio track, the take always goes to a new track.
        if (pista == null || pista.isAudio()) {
            eligeInstrumento();
            return;
        }
        String[] opciones = {getString(R.string.recording_merge), getString(R.string.add_track)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(opciones, (d, opcion) -> {
            // Merging opens the screen for the armed track's instrument type.
            if (opcion == 0) grabaToma(pantallasToma[ConstantesYBancos.dimeTipoInstrumento(pista.getInstrumento())], armada);
            else eligeInstrumento();
        });
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void eligeInstrumento() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Position n in tracks_instrumentos picks pantallasToma[n], so the two must keep the same
        // order.
        builder.setItems(R.array.tracks_instrumentos, (d, n) -> grabaToma(pantallasToma[n], -1));
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    /** Abre el instrumento en modo toma desde el compas del cursor; fusion -1 es pista nueva. */
    private void grabaToma(Class<?> pantalla, int fusion) {
        // Take mode, the armed and merge track, and the start point are all set before the screen
        // opens. onResume turns take mode off on return.
        app.ponModoToma(true);
        app.ponPistaArmada(fusion);
        app.ponPistaFusion(fusion);
        app.ponPuntoDeGrabacion(segundoCursor);
        // recargar makes onResume rebuild the rows once the take is done.
        recargar = true;
        startActivity(new Intent(this, pantalla).putExtra("desde_tracks", true)
                .putExtra(fusion >= 0 ? "toma_fusion" : "toma_pista_nueva", true));
    }

    // ----- Efectos -----

    private void muestraEfectos() {
        View vista = getLayoutInflater().inflate(R.layout.dialog_fx_grid, null);
        // The grid is styled from the project and the master volume before it is shown.
        ButtonStyler.updateButtons(vista, app.proyecto, app.dameVolumenMaster());
        final AlertDialog dialogo = new AlertDialog.Builder(this).setView(vista).create();
        // A transparent window lets the layout's own background show.
        if (dialogo.getWindow() != null) dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // pistas solo abre las pantallas de ecualizador, compresor y chorus
        vista.findViewById(R.id.btnReverb).setVisibility(View.GONE);
        vista.findViewById(R.id.btnDelay).setVisibility(View.GONE);
        // botones and pantallas are parallel arrays, so entry n of one goes with entry n of the
        // other.
        int[] botones = {R.id.btnEQ, R.id.btnCompressor, R.id.btnChorus};
        final Class<?>[] pantallas = {Ecualizador.class, Compresor.class, Chorus.class};
        for (int n = 0; n < botones.length; n++) {
            final Class<?> pantalla = pantallas[n];
            vista.findViewById(botones[n]).setOnClickListener(v -> {
                // The dialog closes before the effect screen opens.
                dialogo.dismiss();
                startActivity(new Intent(this, pantalla));
            });
        }
        dialogo.show();
    }
}
