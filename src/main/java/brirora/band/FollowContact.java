/*
 * Shows buttons to open a store page listing apps, share a text with a store link, open a social
 * screen, rate the app in a store app, or go back. onClick tells the buttons apart by identity.
 * The apps, share and rate buttons first store the current time under "tiempo_anuncio" in
 * "Preferencias". The system bars are hidden again on create, resume, focus gain and volume key
 * presses.
 */
package brirora.band;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import brirora.band.live.rock.R;

public class FollowContact extends AppCompatActivity implements View.OnClickListener {

	
	ImageButton shareButton;
	ImageButton followButton;
	ImageButton rateButton;
	ImageButton appsButton;
	Button backButton;
	private Handler handler = new Handler();

	/**
	 * Stores the time in milliseconds; commit writes it synchronously, so it is saved before the
	 * other app opens.
	 */
	public void PonTiempoUltimoAnuncio()
	  {
		long tiempoActual = System.currentTimeMillis();
	    SharedPreferences settings = getSharedPreferences("Preferencias", 0);
	    SharedPreferences.Editor SPEditor = settings.edit();
	    SPEditor.putLong("tiempo_anuncio", tiempoActual );
	    SPEditor.commit();
	    
	  }

void hideSystemUi()
 {  	
	// Hides the status bar and lays out behind it; the immersive flag keeps it hidden until the
	// user swipes.
	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE 
			| View.SYSTEM_UI_FLAG_FULLSCREEN 
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
			);	 
}
 
@Override
public void onClick(View v) {
	  
  if (v == appsButton)
   {
	PonTiempoUltimoAnuncio();
	Intent intent =new Intent(Intent.ACTION_VIEW);
	intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
	startActivity(intent) ;	  
   }
	 else if (v == shareButton)
	 {
	  PonTiempoUltimoAnuncio();
	  Intent shareIntent = new Intent(Intent.ACTION_SEND);
	  shareIntent .setType("text/plain");
	  shareIntent .putExtra(android.content.Intent.EXTRA_TEXT,"Band Live Rock https://play.google.com/store/apps/details?id=brirora.band.live.rock");
	  startActivity(Intent.createChooser(shareIntent, "Share with"));	  
	 }
	else if (v == followButton)
	 {
	  	Intent intent;	  
		// Opens the in-app social screen without storing the time.
		intent = new Intent(this,brirora.lib.social.PantallaSocial.class);   
		startActivity(intent);
		
	 }
	else if (v == rateButton)
	 {
		PonTiempoUltimoAnuncio();
		Intent intent =new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+"brirora.band.live.rock"));
		// The market scheme has no handler when no store app is installed, so the exception is
		// caught and the screen stays open.
		try {
			startActivity(intent) ;
		} catch (ActivityNotFoundException e) {
			// No store app is installed to open the link.
		}
	 }
	else if (v == backButton)
	  super.onBackPressed();
		
	}

	@Override
	 public void onCreate(Bundle savedInstanceState) {
	      
		hideSystemUi();
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.follow_us_and_contact);
		postHideUi();

		appsButton = (ImageButton) findViewById(R.id.buttonBriroraApps);
		appsButton.setOnClickListener(this);
		
		shareButton = (ImageButton) findViewById(R.id.botonTellFriends);
		shareButton.setOnClickListener(this);
		
		followButton = (ImageButton) findViewById(R.id.botonFollow);
		followButton.setOnClickListener(this);
		
		rateButton = (ImageButton) findViewById(R.id.botonRate);
		rateButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);  	
		
	 	
	 }
	  
	@Override
	   public void onResume() {
	        super.onResume();
	        hideSystemUi();
		}
	      
	 @Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	        super.onWindowFocusChanged(hasFocus);
	        if (hasFocus) {
	            // Regaining focus, for example after the share chooser closes, re-hides the bars.
	            postHideUi();
	        }
	 }
	    
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled = false;
	            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	               	// Volume keys can show the bars, so hiding is posted again; super still
	               	// handles the key, so the volume changes.
	               	handler.postDelayed(hideUiRunnable, 0);	               	               	
	        		         		
	            }
	        return handled || super.onKeyDown(keyCode, event);
	    }
	 
	
	 @SuppressLint("NewApi")
	 private Runnable hideUiRunnable = new Runnable() {
	public void run() {
	// Applies a fixed set of visibility flags, posted so it runs after the current event.
	getWindow().getDecorView().setSystemUiVisibility(5380);
	}
	};
		
	@SuppressLint("NewApi")
	void postHideUi()
	{		
	handler.postDelayed(hideUiRunnable, 0);
	}
	 
}
