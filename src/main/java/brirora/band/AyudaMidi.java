package brirora.band;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.band.afiliados.Afiliados;

import java.util.List;

import lib.batalsoft.libmidi.R;

/**
 * Help screen for MIDI setup. It builds the help text into styled views, hides the system bars
 * and, when available, shows a cable affiliate button after the paragraph that mentions OTG.
 */
public class AyudaMidi extends Activity implements View.OnClickListener {
	
    private TextView textoOtg;
	ImageView backButton;
	private Handler handler = new Handler();
	private Runnable ocultarBarrasRunnable = new Runnable() {
		@Override
		public void run() {
			ocultaBarras();
		}
	};
	//el decor se ajusta una sola vez por actividad.
	private boolean decorConfigurado = false;
	

	/** Rellena el area de texto con el formato de las pantallas de ayuda:
	 *  - Linea corta EN MAYUSCULAS = cabecera de seccion, en color de acento.
	 *  - Primer parrafo (sin cabecera previa) = texto suelto fuera de la tarjeta.
	 *  - Resto de parrafos = dentro de una tarjeta glass hasta la siguiente cabecera;
	 *    las lineas numeradas ("1. ...") van en negrita.
	 *  Los parrafos se separan por linea en blanco (\n\n).
	 *  Devuelve el parrafo de la tarjeta que menciona "OTG", o null. */
	private TextView rellenaTexto(LinearLayout areaTexto, String mensaje) {
		// Density converts dp to pixels; at 2.0, the 20 dp top margin is 40 px.
		float scale = getResources().getDisplayMetrics().density;
		Typeface fuente = null;
		Typeface fuenteBold;
		// If loading fails, the bold font stays null while the medium one may already be set.
		// Views with a null font keep the default typeface.
		try {
			fuente = ResourcesCompat.getFont(this, R.font.montserrat_medium);
			fuenteBold = ResourcesCompat.getFont(this, brirora.lib.social.R.font.montserrat_bold);
		} catch (Exception e) {
			fuenteBold = null;
		}
		//color de acento del tema para las cabeceras.
		int colorAcento = ContextCompat.getColor(this,
				brirora.band.live.rock.R.color.color_accent);
		TextView fretboardTextView = null;
		// Primera seccion: va como texto suelto, fuera de la tarjeta.
		boolean primeraSeccion = true;
		//tarjeta glass que agrupa los parrafos hasta la siguiente cabecera.
		LinearLayout cajaIndice = null;
		//los parrafos se separan por linea en blanco; un "\n" suelto queda dentro del parrafo.
		String[] angulos = mensaje.split("\\n\\s*\\n");
		for (String angulo : angulos) {
			String angulo2 = angulo.trim();
			// This skips blank segments, such as those left by leading blank lines.
			if (angulo2.isEmpty()) {
				continue;
			}
			//'latin' = hay alguna letra en el texto.
			boolean latin = false;
			for (int ci = 0; ci < angulo2.length(); ci++) {
				if (Character.isLetter(angulo2.charAt(ci))) { latin = true; break; }
			}
			//cabecera de seccion: todo en mayusculas y corto.
			boolean esCabecera = angulo2.length() < 80 && !(!latin || angulo2.equals(angulo2.toLowerCase()) || !angulo2.equals(angulo2.toUpperCase()));
			//fila numerada: empieza por "N. " y no es parrafo ni cabecera.
			boolean esFila = !esCabecera && angulo2.length() < 90 && angulo2.matches("^\\d+\\.\\s.*") && !(angulo2.contains(":") || angulo2.contains("\n"));
			TextView etiqueta = new TextView(this);
			etiqueta.setText(angulo2);
			if (esCabecera) {
				//cabecera de seccion: en color de acento.
				if (fuenteBold != null) etiqueta.setTypeface(fuenteBold); // BOLD
				etiqueta.setTextColor(colorAcento);
				etiqueta.setTextSize(12);
				etiqueta.setLetterSpacing(0.1f);
				LinearLayout.LayoutParams pCab = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				pCab.topMargin = Math.round(20 * scale); //hueco amplio antes de cada seccion
				pCab.bottomMargin = Math.round(8 * scale);
				pCab.leftMargin = Math.round(6 * scale);
				areaTexto.addView(etiqueta, pCab);
				cajaIndice = null; //una cabecera cierra la tarjeta
			} else {
				// Once a card is open, every later non-header paragraph joins it until the next
				// header.
				if (!primeraSeccion || cajaIndice != null) {
					//abre (o continua) la tarjeta.
					if (cajaIndice == null) {
						cajaIndice = new LinearLayout(this);
						cajaIndice.setOrientation(LinearLayout.VERTICAL);
						cajaIndice.setBackgroundResource(brirora.band.live.rock.R.drawable.bg_tarjeta_glass);
						int inCaja = Math.round(16 * scale);
							cajaIndice.setPadding(inCaja, Math.round(6 * scale), inCaja, Math.round(14 * scale));
						LinearLayout.LayoutParams pCaja = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						areaTexto.addView(cajaIndice, pCaja);
					}
					if (esFila) {
						if (fuenteBold != null) etiqueta.setTypeface(fuenteBold); // BOLD de la fila numerada
						// Alpha 0xF2 is about 95%; normal card text uses 0xE6, about 90%.
						etiqueta.setTextColor(0xF2FFFFFF); //blanco (realzado sobre la tarjeta)
						etiqueta.setTextSize(15);
					} else {
						if (fuente != null) etiqueta.setTypeface(fuente);
						etiqueta.setTextColor(0xE6FFFFFF);
						etiqueta.setTextSize(14);
						etiqueta.setLineSpacing(0f, 1.15f);
					}
					LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					pi.topMargin = Math.round((esFila ? 14 : 8) * scale);
					cajaIndice.addView(etiqueta, pi);
					// Only paragraphs inside a card are checked, and only the first match is kept.
					// A loose first paragraph is never returned, even if it mentions OTG.
					if (fretboardTextView == null && angulo2.contains("OTG")) {
						fretboardTextView = etiqueta;
					}
					primeraSeccion = false;
				} else {
					//primer parrafo: texto suelto fuera de la tarjeta.
					if (fuente != null) etiqueta.setTypeface(fuente);
					etiqueta.setTextColor(0xB3FFFFFF); //blanco 70%
					etiqueta.setTextSize(14);
					etiqueta.setLineSpacing(0f, 1.15f);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					p.topMargin = Math.round(6 * scale);
					p.leftMargin = Math.round(6 * scale);
					p.rightMargin = Math.round(6 * scale);
					areaTexto.addView(etiqueta, p);
				}
			}
			// This is cleared after every paragraph, headers included. So only the very first
			// non-empty paragraph can be loose, and if the text opens with a header, nothing is
			// loose.
			primeraSeccion = false;
		}
		return fretboardTextView;
	}
	
	
    
    /**
     * Decor fitting is turned off once; hiding is repeated on every call because the bars can come
     * back.
     */
    private void ocultaBarras()
    {
    	if (!decorConfigurado) {
    		decorConfigurado = true;
    		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    	}
		//barras del sistema ocultas; un deslizamiento las muestra de forma transitoria.
		WindowInsetsControllerCompat controlador =
				new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		controlador.hide(WindowInsetsCompat.Type.systemBars());
		controlador.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Muestra el boton de afiliados de cables y su aviso tras el parrafo del OTG. */
    private void configuraAfiliados(boolean esPrimeraVista) {
        // If affiliates are unavailable or there is no cable product, the views keep their layout
        // visibility. Only the first cable product is used.
        if (!Afiliados.disponible(this)) return;
        List<Afiliados.Producto> cables =
                Afiliados.deTipos(Afiliados.productos(this), "cable");
        if (cables.isEmpty()) return; //Afiliados sin producto cable: no se muestra
        final Afiliados.Producto p = cables.get(0);
        View boton = findViewById(brirora.band.live.rock.R.id.btnAdaptadores);
        View aviso = findViewById(brirora.band.live.rock.R.id.avisoAfiliados);
        //coloca el boton y el aviso justo detras del parrafo del OTG.
        if (textoOtg != null && textoOtg.getParent() instanceof ViewGroup) {
            ViewGroup listado = (ViewGroup) textoOtg.getParent();
            int idx = listado.indexOfChild(textoOtg);
            ((ViewGroup) boton.getParent()).removeView(boton);
            ((ViewGroup) aviso.getParent()).removeView(aviso);
            // The button goes right after the OTG paragraph, with the notice just below it.
            listado.addView(boton, idx + 1);
            listado.addView(aviso, idx + 2);
        }
        boton.setVisibility(View.VISIBLE);
        aviso.setVisibility(View.VISIBLE);
        boton.setOnClickListener(v -> Afiliados.abre(
                AyudaMidi.this, p, "ayuda_midi"));
        //vista: solo en la primera creacion, no al recrear la actividad
        if (esPrimeraVista)
            Afiliados.vista(this, "ayuda_midi");
    }

    void ocultaBarrasInmediato() { ocultaBarras(); }

    @Override
    public void onClick(View v) {
		if (v == backButton)
		{
	       	 finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the bars are hidden before any content is shown.
		ocultaBarrasInmediato();
		super.onCreate(savedInstanceState);
		
		
		
		setContentView(brirora.band.live.rock.R.layout.help_settings_midi);
		// A zero delay still defers the hiding until after onCreate returns and the new content is
		// set.
		programaOcultarBarras();

		backButton = (ImageView) findViewById(brirora.lib.social.R.id.backButton);
		backButton.setOnClickListener(this);
		LinearLayout linea = (LinearLayout) findViewById(brirora.lib.social.R.id.listado);
		textoOtg = rellenaTexto(linea, getString(brirora.band.live.rock.R.string.help_midi_text1));

        // A null state means first creation, so the view is counted only then and not when the
        // activity is recreated.
        configuraAfiliados(savedInstanceState == null);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        Afiliados.vuelta();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On getting focus back, for example after a dialog closes, the bars are hidden again.
		if (hasFocus )
        {
			//al recuperar el foco se vuelven a ocultar las barras.
			programaOcultarBarras();
            
        }
    }
	
	
	void programaOcultarBarras()
	{
		handler.postDelayed(ocultarBarrasRunnable, 0);
	}	

}
