package brirora.band;

import android.view.ViewTreeObserver;

class BassLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final Bass bass;
	final boolean animar;
	
	BassLayoutListener(Bass bass, boolean animar)
	{
		this.bass = bass;
		this.animar = animar;
	}

	@Override
	public void onGlobalLayout() 
	{
		// The listener is removed first, so later layout passes do not scroll or animate again.
		bass.stringImage0.getViewTreeObserver().removeOnGlobalLayoutListener(this); //solo se aplica una vez
		
		if (bass.leftHanded)
		{
			// Scrolling to the content width clamps at the far end, so left-handed players start
			// there.
			bass.scrollView.setScrollX(bass.pianoLayout.getWidth()); //se desplaza a la derecha
		}
		bass.updateNavigator();
		bass.entranceAnimator.setVisible(false, 1000);
		
		//posicion vertical en pantalla del diapason
		int[] location = new int[2];
		bass.fretboardView.getLocationOnScreen(location);
		// This stores the fretboard's screen Y in pixels.
		bass.pendingAction = location[1];
		
		bass.runOnUiThread (new BassLayoutListenerRunnable(BassLayoutListener.this));
	}
}
