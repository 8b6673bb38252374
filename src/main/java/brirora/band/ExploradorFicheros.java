/*
 * Lists a directory on external storage as clickable rows sorted by name, and lets the user walk
 * through folders to pick a file. For a MIDI search it returns the chosen path; otherwise it
 * copies the file into the current project's audio folder as a numbered MP3, adds an audio track
 * and saves the project. onCreate reads the search type and calls compruebaPermisos. Once write
 * permission is granted, there or in onRequestPermissionsResult, the root path is set and
 * creaListaFicheros fills currentFiles and fileNames, which rebuildRows turns into rows. Row 0 is
 * always "..", and row i shows currentFiles[i-1]; onClick and rebuildRows both rely on that
 * offset.
 */
package brirora.band;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import brirora.band.live.rock.R;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each row is its own click listener target, and onClick matches the clicked view against
 * rowLayouts to find the file behind it.
 */
public class ExploradorFicheros extends AppCompatActivity implements View.OnClickListener {

	ScrollView scrollView;
	LinearLayout listContainer;
	ImageView[] iconViews;
	/**
	 * Both arrays are sized to the row count from rebuildRows, so index 0 holds the ".." row.
	 */
	LinearLayout[] rowLayouts;
	
	String fileNames[];
	/**
	 * fileNames[k] is always the name of currentFiles[k]; if a listing returns null, fileNames
	 * keeps the old names, but rebuildRows only counts entries when both arrays are non-null.
	 */
	File[] currentFiles;
	
	String rootPath;
	/**
	 * rootPath stays fixed at the external storage root, while currentPath moves as folders are
	 * entered or left; rebuildRows compares the two to decide whether ".." is shown.
	 */
	String currentPath;
	TextView titleView;
	/**
	 * Holds one of the filter constants below, and decides both the returned result and which
	 * extensions rebuildRows shows.
	 */
	int searchType ;
	MyApplication app;
	
	/**
	 * Must match the case in onRequestPermissionsResult so the reply is routed back here.
	 */
	final int permissionRequestCode = 1306;
	
	// tipos de busqueda recibidos en "tipobusqueda"
	final int mp3Filter = 1234;
	final int pngFilter = 1235;
	final int jpgFilter = 1236;
	/**
	 * Only mp3Filter and midiFilter set a title in onCreate; all four choose an extension filter
	 * in rebuildRows.
	 */
	final int midiFilter = 1245;
	
	/**
	 * Posts hideUiRunnable on the main thread.
	 */
	private Handler handler = new Handler();

	 
	 // Liste les fichiers dans un répertoire et les trie
    public static File[] dameArchivosOrdenados(String directorio){
    	// Stays null when the directory is missing or cannot be listed, and callers must check for
    	// that.
    	File[] listaFiles = null;    	
    	File carpeta = new File(directorio);
    	if (carpeta.exists())
 		{
    		listaFiles = carpeta.listFiles();
     		if (listaFiles != null)
			{
    			// Uppercase sorts before lowercase, so "Zeta" comes before "alpha", and folders
    			// and files are mixed in one order.
    			Arrays.sort(listaFiles, new Comparator<File>(){
    			            public int compare(File f1, File f2)
    			            {
    			            	// compareTo case sensitive
    			                return (f1.getName()).compareTo(f2.getName());
    			            } }
    			    );	                
			}
 		}
 	return listaFiles;
    }
        	
	/**
	 * When permission is already held, the list is built here directly; otherwise it is built
	 * later in onRequestPermissionsResult after the user answers.
	 */
	public void compruebaPermisos()
	{
		// si aun no tengo el permiso pero quizas me lo puedan pedir
		if (ContextCompat.checkSelfPermission(ExploradorFicheros.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has denied once before without blocking further requests, so an
			// explanation is shown first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {	        	
				// un dialogo indicando lo necesario que es el permiso y
				// con el OK para que me lo confirme tras la primera ves que di que no		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ExploradorFicheros.this);
			    builder.setMessage(getResources().getString(R.string.permiso_exportar));
			    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	
			                	    ActivityCompat.requestPermissions(ExploradorFicheros.this,
			                	     		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                	     		permissionRequestCode);
			                	    }});
			                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id){
			                    	ClaseUtilidad.Logg("dices que no en pedir permiso racional");
	                            	dialog.cancel();
	                            	// Declining leaves without building any list, so the activity
	                            	// closes with no result set.
	                            	ExploradorFicheros.super.onBackPressed();
			                    	
			                    }
			                });
			                builder.show();			    
		    	
		    }

		    else {
		        // no existe, pedimos permiso de forma normal
		    	ActivityCompat.requestPermissions(ExploradorFicheros.this,
        			     		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        			     		permissionRequestCode);
		    	
		    }		
		}
		else{   	       
    
	       // Root and current path start equal, so the first rebuildRows hides the ".." row.
	       currentPath = rootPath = Environment.getExternalStorageDirectory().toString(); 
	       creaListaFicheros();	       		    		
		   rebuildRows();
			}
	}
	
	
	/**
	 * Must run before rebuildRows after every change of currentPath, because rebuildRows reads
	 * both arrays.
	 */
	public void creaListaFicheros()
	{
		    currentFiles = null;
		   	currentFiles = dameArchivosOrdenados(currentPath);	      	
	    	    	
	        if (currentFiles!=null){                                
	            fileNames = new String[currentFiles.length];
	            for (int i = 0; i< currentFiles.length; i++){
	                    fileNames[i] = currentFiles[i].getName();
	            }
	    	    }       
		
	}
	// unico click en la lista
	@Override
    public void onClick(View v) 
	{
		// After rebuildRows replaces rowLayouts, v matches none of the new rows, so the loop ends
		// without a second action.
		for (int i = 0; i< rowLayouts.length; i++)
		{
    		if (v == rowLayouts[i])
			{
    			if (i == 0) // volver atras
    			{
    				// Going up drops the last segment, so "/storage/emulated/0/Music" becomes
    				// "/storage/emulated/0".
    				int indice = currentPath.lastIndexOf("/");
    				currentPath = currentPath.substring(0, indice);
    				creaListaFicheros();    				
    				rebuildRows();
    				
    			}
    			else
    			{
	    		// elemento clicado es directoirio o fichero ?
	    		if (currentFiles[i-1].isDirectory())
	    		{
	    				    				
	    			// entra en el directorio clicado
	    			currentPath = currentPath + "/" + currentFiles[i-1].getName();	    			
	    			// Entering a folder appends its name to currentPath and refreshes the list the
	    			// same way going up does.
	    			creaListaFicheros();    				
    				rebuildRows();
	    			
	    		}
	    		else // hizo click en un fichero
	    		{
	    			ClaseUtilidad.Logg("Pues ya has seleccionado fichero " +currentFiles[i-1].getAbsolutePath());
	    			File archivo = new File(currentFiles[i-1].getAbsolutePath());
	    			// A MIDI pick does no copying: it returns the source path only.
	    			if (searchType == midiFilter)
	    			{
	    				// lo unico que hago es volver a la actividad anterior con la ruta del fichero
	    	    		 Intent data = new Intent();
	    	    		 data.putExtra("nombre_archivo", currentFiles[i-1].getAbsolutePath());	    	    		 
	    				 setResult(RESULT_OK, data);
	    				 // Finishing through the back path delivers the result set above;
	    				 // overridePendingTransition(0, 0) turns off the closing animation.
	    				 super.onBackPressed();
	    				  overridePendingTransition(0, 0);
	    				 
	    				return;
	    			}
	    			  // copia el mp3 a la carpeta de audios del proyecto
	    			 int idTrack;	    			  
	    			 	    			
	    			 File subCarpetaMP3 ;
	    			 // On devices where versionMayor30 holds, audio goes under the app's own
	    			 // external files directory; otherwise it goes under the shared external
	    			 // storage root. Both paths end in pathAudioExterno plus the project name.
	    			 if (ClaseUtilidad.versionMayor30())
		    		 {
	    				 subCarpetaMP3 = new File(this.getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno
		    				 	 + "/" + app.getNombreProyecto());	    				 
		    		 }
		    		 else
		    		 {		    			 	
		    			 subCarpetaMP3 = new File(Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno
		    			 + "/" + app.getNombreProyecto());
		    		 }
			    	  
			    	  // Creating the folder first lets the listing below return an array rather
			    	  // than null for a new project.
			    	  if (!subCarpetaMP3.exists())			    		
				        	  subCarpetaMP3.mkdirs();
			    	  
			    	// consigue los mp3 ordenados por nombre
		            File[] listaSubCarpetaMp3 = dameArchivosOrdenados(subCarpetaMP3.getAbsolutePath()); 
		            
		            // The new id is one more than the highest numeric name ("9.mp3" sorts after "10.mp3",
		            // so the last file is not always the highest); no numbered file gives 0.
		            idTrack = ClaseUtilidad.siguienteNumeroAudio(listaSubCarpetaMp3);
	    			  
	    			 // The copy is named after the new id, so idTrack 3 gives ".../3.mp3" inside
	    			 // subCarpetaMP3, because it uses the same base path.
	    			 String audioTrackPath ;
	    			 
	    			 // Guarda el audio de fuera del proyecto para meterlo en el proyecto
			    	  if (ClaseUtilidad.versionMayor30())
			    	  {
			    		  audioTrackPath = this.getExternalFilesDir("") + ConstantesYBancos.pathAudioExterno
			    			 	 + "/" + app.getNombreProyecto() + "/" + idTrack + ".mp3";			    		 			    	  			    		  
			    	  }
			    	  else
			    	  {
			    		  audioTrackPath = Environment.getExternalStorageDirectory() + ConstantesYBancos.pathAudioExterno
				    			 + "/" + app.getNombreProyecto() + "/" + idTrack + ".mp3";			    		    	  
			    	  }			    	  
		        		  
			    	  File mp3Importado = new File(audioTrackPath);

			    	  try {
		            		// If the copy throws, the bank is neither updated nor saved, and the
		            		// activity closes with RESULT_CANCELED.
		            		BandActivity.copyFile(archivo,mp3Importado);		            		
		            		// actualiza el banco de audios
		            		app.proyecto.agregaPistaAudio(0, 100, 1f, false,false,true);
		            		app.proyecto.saveProject(ExploradorFicheros.this);
			    		  
			    	    	} catch (IOException e) {			    		  
			    		      e.printStackTrace(); 
			    		      setResult(RESULT_CANCELED);
			    		      super.onBackPressed();
			    		      overridePendingTransition(0, 0);
			    		      return;
			    	    	}

			    	// despues de todo volvemos a la actividad anterior pasando la ruta del fichero elegido
	    		 Intent data = new Intent();
	    		 // The returned path is the source file the user picked, not the copy inside the
	    		 // project.
	    		 data.putExtra("nombre_archivo", currentFiles[i-1].getAbsolutePath());	    		 
				 setResult(RESULT_OK, data);
				 super.onBackPressed();
				  overridePendingTransition(0, 0);
	    			
	    		}
    			}
			}
		}
    }

	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {		 
		 
		 // Immersive flags are set before super.onCreate and re-posted after the layout is set.
		 setImmersiveMode();
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.explorador_ficheros);
	     postHideUi();	     
	     
	   // Gives access to the open project used when importing.
	   app = (MyApplication) getApplicationContext();
  
	   titleView = findViewById(R.id.titleListado);  
	      
	   listContainer =  findViewById(R.id.listado);
	         
	   scrollView = findViewById(R.id.scrollBarra);
	   scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	   scrollView.setSmoothScrollingEnabled(true);

		  // With no extra, the default 1234 equals mp3Filter, so the screen behaves as an MP3
		  // import.
		  searchType = getIntent().getIntExtra("tipobusqueda", 1234);
		  
		  	// For png or jpg searches, the title keeps the text from the layout.
		  	switch (searchType){
    		case mp3Filter: 		titleView.setText(R.string.archivos_mp3_importar);
		                    break;
    		case midiFilter:	titleView.setText(R.string.archivos_midi_importar);
    									break;
		  }
		
	   findViewById(R.id.buscador).setVisibility(ImageView.GONE); 
	   // Runs last because it may build rows at once, which needs the views and searchType set
	   // above.
	   compruebaPermisos();

	 }  

	 
	// rebuild the list
	 void rebuildRows()
	 {
		 // obtiene dimensiones de la pantalla
		 Display disp = getWindowManager().getDefaultDisplay();
	     Point size = new Point();
	     
		  // getRealSize includes the system bars, so the full width scales the rows: on a 1080 px
		  // wide screen, icons are 43 px tall (1080/25 = 43.2, truncated) and rows get 10 px of
		  // top and bottom padding.
		  disp.getRealSize(size);
	     
	     int withSize = size.x;
		 // coloca visible el principio el listado	
		 scrollView.fullScroll(ScrollView.FOCUS_UP);		
		 // close the rows
		 iconViews = null;
		 rowLayouts = null;
		 // Old rows are dropped before new ones are made, so the container holds only the current
		 // directory.
		 listContainer.removeAllViews();
			
		 
		 // Rows are rebuilt after every path change, so atRoot always matches the directory on
		 // screen.
		 if (currentPath.compareTo(rootPath) != 0)
 		  atRoot = false;
		 else
			atRoot = true; 
		 
     	 // la primera fila siempre es ..		 
		 int elementos = 1;
		 // The count is 1 plus the number of entries: a folder with 4 entries gives 5 rows, and a
		 // failed listing gives only "..".
		 if (fileNames != null)
 		 {
 				if (currentFiles != null) 
 				{
 				  elementos += fileNames.length;
 				}
 		 }
			

		 iconViews = new ImageView[elementos];
		 rowLayouts = new LinearLayout[elementos];
		 	       	
	      	        
			 for (int i = 0; i< elementos; i++)
				{
					// Each row splits its width 0.3 : 1 : 5 among an empty spacer, the centred
					// icon and the name.
					LinearLayout ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					
					LinearLayout.LayoutParams params = 	new LinearLayout.LayoutParams(
			                0,
			                LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
					LinearLayout llistalayout = new LinearLayout(this);
					
					llistalayout.setLayoutParams(params);
					
					ll.addView(llistalayout);
					TextView tv = new TextView(this);
					if(i==0) tv.setText("..");						
					else tv.setText(fileNames[i-1]);
					ImageView iv = new ImageView(this);
					if(i==0) iv.setImageResource(R.drawable.back);
					else						
					{
						// Folders get a folder icon, and every file gets the same export icon
						// whatever its type.
						if (currentFiles[i-1].isDirectory()) iv.setImageResource(R.drawable.folder);
						else iv.setImageResource(R.drawable.exportmp3);							
					}
							
					iv.setAdjustViewBounds(true);
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					
					LinearLayout centra = new LinearLayout(this);
 					
					LinearLayout.LayoutParams params2 = 	new LinearLayout.LayoutParams(
			                0,
			                LinearLayout.LayoutParams.WRAP_CONTENT, 5);
					
					 tv.setLayoutParams(params2);			
					 				
					params2 = 	new LinearLayout.LayoutParams(
			                0,
			                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					 				
					centra.setLayoutParams(params2);
					
					 params2 = 	new LinearLayout.LayoutParams(
						withSize, (int) (withSize / 25f), 0);
					iv.setLayoutParams(params2);
					
					centra.addView(iv);	
					centra.setGravity(Gravity.CENTER);
					ll.addView(centra);
										
			
				    ll.addView(tv);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					ll.setPadding(0, withSize/100, 0, withSize/100);				
					// All rows share this activity as their listener, and onClick tells them apart
					// by identity.
					ll.setOnClickListener(this);
					
					iconViews[i] = iv;
					rowLayouts[i] = ll;
					listContainer.addView(ll);
					
					// Non-matching files are hidden with GONE rather than left out, so the row and
					// file indices stay aligned. The check uses contains and is case sensitive, so
					// "a.mp3.txt" is shown while "A.MP3" is hidden.
					if (searchType == mp3Filter)
					{
						if (i != 0)
						{
							if (currentFiles[i-1].isDirectory() || currentFiles[i-1].getName().contains(".mp3")  )
		    	  				rowLayouts[i].setVisibility(LinearLayout.VISIBLE);
							else
								rowLayouts[i].setVisibility(LinearLayout.GONE);
						}
					}
					else if (searchType == midiFilter)
					{
						if (i != 0)
						{
							if (currentFiles[i-1].isDirectory() || currentFiles[i-1].getName().contains(".mid")  )
			    	  				rowLayouts[i].setVisibility(LinearLayout.VISIBLE);
	 						else
	 							rowLayouts[i].setVisibility(LinearLayout.GONE);
						}						
					}
					else if (searchType == pngFilter)
					{
						if (i != 0)
						{
							if (currentFiles[i-1].isDirectory() || currentFiles[i-1].getName().contains(".png")  )
			    	  				rowLayouts[i].setVisibility(LinearLayout.VISIBLE);
	 						else
	 							rowLayouts[i].setVisibility(LinearLayout.GONE);
						}
					}
					else if (searchType == jpgFilter)
					{
						if (i != 0)
						{
							if (currentFiles[i-1].isDirectory() || currentFiles[i-1].getName().contains(".jpg")  )
			    	  				rowLayouts[i].setVisibility(LinearLayout.VISIBLE);
	 						else
	 							rowLayouts[i].setVisibility(LinearLayout.GONE);
						}
					}


				}
			 // At the root the ".." row is hidden, so the user cannot go above rootPath through
			 // the list.
			 if (atRoot)
		    	  rowLayouts[0].setVisibility(LinearLayout.GONE);
			
			 	
			
		}
	 
	// al volver a la misma actividad 
	 @Override
	   protected void onResume() {
	        super.onResume();
	        // Hides the system bars again when the activity comes back to the front.
	        postHideUi();
	   }
	    
	 @SuppressLint("NewApi") void setImmersiveMode() 
	  {
	  // Lays out behind the status and navigation bars and hides the status bar, with the
	  // immersive flag keeping it hidden until the user swipes.
	  final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE;
	  
	  getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	 }
	 
		/**
		 * Set by each rebuildRows call; true when currentPath equals rootPath.
		 */
		Boolean atRoot = Boolean.FALSE;
		
		// para que se quite el navigation bar cuando este poniendo volumen con mas o menos
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled = false;
	            // Volume keys can bring the system bars back, so hiding is posted again; handled
	            // stays false, so super still handles the key and the volume changes.
	            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
	            {
	               	handler.postDelayed(hideUiRunnable, 0);	               	               	
	        		         		
	            }
	        return handled || super.onKeyDown(keyCode, event);
	    }
	 
		 private Runnable hideUiRunnable = new Runnable() {
		public void run() 
		{
	// Applies a fixed set of visibility flags; since it is posted, it runs after the current event
	// finishes.
	getWindow().getDecorView().setSystemUiVisibility(5892);
		}
		};
		
		void postHideUi()
		{		
			handler.postDelayed(hideUiRunnable, 0);
		}
		
		   @Override
		    public void onRequestPermissionsResult(int requestCode,
		    String permisions[], int[] grantResults) {
			  super.onRequestPermissionsResult(requestCode, permisions, grantResults);
			  switch (requestCode) {
		
			    case permissionRequestCode: {
			      // A grant does the same setup as the granted branch of compruebaPermisos.
			      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			    	currentPath = rootPath = Environment.getExternalStorageDirectory().toString(); 
				    creaListaFicheros();	       		    		
					    rebuildRows();
					
					} 
			      else 
			      {		    	  
			        	      // en Android 11+ cuando das NO te dise que ir a settings para activarlo
			        	      // averiguamos si me han dicho que no 2 ao mas veces por ejemplo
			        	      SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);		        	    		
			        		  // Denials are counted across launches in "Preferencias": the first
			        		  // one stores 1 with no message; from the second on, devices where
			        		  // versionMayor30 holds get a toast pointing to the system settings.
			        		  int vecesDichoNo = prefs.getInt("vecesDichoNo", 0);	        			    	
			        		  SharedPreferences.Editor editor = prefs.edit();
	        	    	
			        		  vecesDichoNo += 1;
	        			    	
			        		  editor.putInt("vecesDichoNo", vecesDichoNo);
			        		  if (vecesDichoNo>=2)
			        		  {
			        			  if (ClaseUtilidad.versionMayor30())
			        				  {
			        				  	Toast.makeText(getApplicationContext(),R.string.grant_access_android_settings,Toast.LENGTH_SHORT).show();
			    					  }
			        		  }     		  
		
			        		  // The count is saved before the activity closes, whatever the
			        		  // branch.
			        		  editor.apply();
	        			    // y despues cerrar la actividad
			    		finish();			    
							      
			      }
			      break;
			    }
			      
			      default: 
					break;
			  }
			}
		
}
