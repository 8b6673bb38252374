package brirora.band;

import android.view.View;

import brirora.clases.ClaseUtilidad;

class BassModoRunnable implements Runnable
{
	final BassModo estado;
	
	BassModoRunnable(BassModo estado)
	{
		this.estado = estado;
	}

	@Override
	public void run() 
	{	
   		// Only modes 0 and 2 are handled; any other value changes nothing.
   		switch(estado.modo)
   		{
   		case 0: //modo solo
   			ClaseUtilidad.Logg("modo solo");
   			estado.bass.baseNoteButton.setVisibility(View.GONE); //la nota raiz solo se usa en el modo acordes
   			estado.bass.slideToggle.setVisibility(View.VISIBLE);			
   			estado.bass.app.ponLegatoCuerdas(true, estado.bass.stringCount);	
   			estado.bass.updateNavigator();
   			estado.bass.refreshBackground(estado.fondo);
   			estado.bass.hideChordPanel();
   			break;
   		case 2: //modo acordes
   			ClaseUtilidad.Logg("establecemodo acordes");
   			estado.bass.chordButtons[estado.bass.selectedChord].setChecked(true);
   			estado.bass.baseNoteButton.setVisibility(View.VISIBLE); //solo cuando se esta viendo el panel
			estado.bass.slideToggle.setVisibility(View.GONE);		
			// Legato is switched off for every string while in chord mode.
			estado.bass.app.ponLegatoCuerdas(false, estado.bass.stringCount); //aqui no hay legato	
			// INVISIBLE keeps the navigator's space in the layout.
			estado.bass.neckNavigator.setVisibility(View.INVISIBLE);		
			estado.bass.chordButtons[estado.bass.selectedChord].setChecked(true); //para que no se quede desmarcado
			estado.bass.updateChordLabels(estado.bass.chordBase);
			estado.bass.refreshBackground(estado.fondo);
   			estado.bass.showChordPanel();
   			estado.bass.compruebaVisibilidadAcorde();
   			break;
   		}
		
	}

}
