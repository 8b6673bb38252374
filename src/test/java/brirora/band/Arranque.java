package brirora.band;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Arranca la app como el lanzador de Android (la orden de arranque del README):
 * la actividad LAUNCHER del manifiesto, tras crear la Application que éste nombra. Deja acabar
 * la presentación, escribe cada vista visible (id, clase y texto) y guarda la pantalla en
 * target/arranque.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-hdpi")
public class Arranque {

    @Test
    public void arranca() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // lo que Android hace al arrancar el proceso y Robolectric no: crear los providers del manifiesto
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
        System.out.println("Application: " + app.getClass().getName() + ", LAUNCHER: " + clase.getName());
        // la presentación dura 2,1 s y se funde en 0,8 s
        Espera.ms(3500);

        View pantalla = actividad.getWindow().getDecorView();
        escribe(pantalla, "");
        Bitmap captura = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(captura));
        File png = new File("target/arranque.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(png)) {
            captura.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Captura " + captura.getWidth() + "x" + captura.getHeight() + ": " + png.getAbsolutePath());
    }

    private static void escribe(View vista, String sangria) {
        if (!vista.isShown()) return;
        String id = "-";
        try {
            if (vista.getId() != View.NO_ID) id = vista.getResources().getResourceEntryName(vista.getId());
        } catch (Exception sinNombre) {
            id = "#" + Integer.toHexString(vista.getId());
        }
        String texto = vista instanceof TextView ? " \"" + ((TextView) vista).getText() + "\"" : "";
        System.out.println(sangria + id + " " + vista.getClass().getName() + texto);
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                escribe(((ViewGroup) vista).getChildAt(i), sangria + "  ");
    }
}
