/*
 * Builds a social screen from the lib_social_glass layout and routes each row tap to a link,
 * share, email or result. onCreate binds every row to this activity as click listener and keeps
 * the views in fields. It then applies the visibility flags from the optional "parametros" extra,
 * hides cells whose cards are left with no visible row, and stacks the cells in portrait. onClick
 * tells rows apart by reference against those fields. The result is RESULT_OK with an empty intent
 * unless the rate row puts the boolean under the "clave" key. Bars are hidden at creation, on
 * focus and after volume keys.
 */
package brirora.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Pantalla social (aspecto "vidrio"): canales de la comunidad (YouTube/Instagram/TikTok/Facebook/Discord),
 * invitar a un amigo, valorar, más apps y contacto por email.
 *
 * Recibe en el intent el extra "clave" y, opcionalmente, {@link ParametrosSociales} ("parametros")
 * con qué filas mostrar.
 */
public class PantallaSocial extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set once in onCreate by bindClick; onClick matches the tapped view against these references,
     * so each must point to the view that got the listener.
     */
    View youtubeRow;
    View instagramRow;
    View tiktokRow;
    View facebookRow;
    View discordRow;
    View inviteRow;
    View rateRow;
    View moreAppsRow;
    View contactRow;
    View backButton;
    /**
     * Read from the "clave" extra; used only as the name of the boolean extra returned when the
     * rate row is tapped.
     */
    String extraKey;

    /**
     * Built with no Looper argument during construction, so it posts to the main thread that
     * creates the activity.
     */
    private final Handler handler = new Handler();

    private void openUrl(String url) {
        Social.openUrl(this, url, "lib_social_pantalla");
    }

    /** Inserciones del recorte de cámara aplicadas como padding horizontal. */
    private static void applyCutoutPadding(View root) {
        // Start padding is read once, outside the listener, so each inset pass adds the cutout to
        // the original padding instead of adding up. Example: padS 16, cut.left 80, cut.right 0
        // gives left 96 and right 16.
        final int padS = root.getPaddingStart();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(cut.left + padS, v.getPaddingTop(), padS + cut.right, v.getPaddingBottom());
            return insets;
        });
    }

    /** Apila celdas de la rejilla en una columna (layout vertical). */
    private static void stackCells(LinearLayout grid, View... cells) {
        // Turns side-by-side weighted cells into full-width rows with a 14 dp gap below each; at
        // density 2.0 that is 28 px.
        grid.setOrientation(LinearLayout.VERTICAL);
        for (View v : cells) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = 0;
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.bottomMargin = (int) (14 * v.getResources().getDisplayMetrics().density);
            v.setLayoutParams(lp);
            // Each cell must be a ViewGroup whose second child has LinearLayout params; its
            // weighted height becomes wrap-content so it no longer stretches.
            View drawer = ((ViewGroup) v).getChildAt(1);
            LinearLayout.LayoutParams dlp = (LinearLayout.LayoutParams) drawer.getLayoutParams();
            dlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dlp.weight = 0;
            drawer.setLayoutParams(dlp);
        }
    }

    /** Engancha este activity como click listener de la fila con ese id y la devuelve. */
    private View bindClick(int id) {
        // The id must exist in the current layout, since the listener is set on the view found.
        View v = findViewById(id);
        v.setOnClickListener(this);
        return v;
    }

    private void sendEmail() {
        PackageManager pm = getPackageManager();
        String packagename = getPackageName();
        try {
            PackageInfo packageinfo = pm.getPackageInfo(packagename, 0);
            // Package name and versionName are URL-encoded on their own and joined by a space in
            // the subject; the body stays empty.
            String mail = "mailto:info@studiodemo.example?subject=" + URLEncoder.encode(packagename, "UTF-8") + " " + URLEncoder.encode(packageinfo.versionName, "UTF-8") + "&body=";
            Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
            sendEmailIntent.setData(Uri.parse(mail));
            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.lib_social_send_email)));
        } catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
            // On a missing package or encoding failure only the stack trace is printed and no
            // chooser opens.
            e.printStackTrace();
        }
    }

    private void shareApp() {
        PackageManager pm = getPackageManager();
        ApplicationInfo applicationInfo;
        String packagename = getPackageName();
        String applicationName = "";
        try {
            applicationInfo = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            // If the lookup fails the name stays "", so the shared text keeps both spaces around
            // it.
            applicationName = (String) pm.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The referrer value is percent-encoded so its inner '=' and '&' stay inside one referrer
        // parameter of the store link.
        String utm = "referrer=utm_source%3D" + packagename + "%26utm_medium%3Dlib_social%26utm_campaign%3Dinvita_amigo";
        final String url = "https://play.google.com/store/apps/details?id=" + packagename + "&" + utm;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.lib_social_download).trim() + " " + applicationName + " " + url);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.lib_social_share_with)));
    }

    /** Muestra u oculta una fila según una bandera de visibilidad (ver {@link ParametrosSociales}). */
    private static void setRowVisible(View row, boolean visible) {
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Si la tarjeta de una celda no muestra ninguna fila, oculta también la celda entera. */
    private static void hideIfNoVisibleChild(View cell, ViewGroup card) {
        // One visible child ends the scan; the cell is hidden only when every child is GONE or
        // INVISIBLE, or when the card has no children.
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i).getVisibility() == View.VISIBLE) {
                return;
            }
        }
        cell.setVisibility(View.GONE);
    }

    void hideSystemBars() {
        // Drawing behind the bars first, then hiding them; a swipe shows them only for a short
        // time.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    void hideSystemBarsDelayed() {
        // Zero delay still queues the call, so it runs after the message being handled now.
        handler.postDelayed(this::hideSystemBars, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
            // Passing 0 and 0 removes the close animation.
            overridePendingTransition(0, 0);
        } else if (v == rateRow) {
            // Devuelve la clave recibida para que quien lanzó la pantalla gestione la valoración.
            Intent result = new Intent();
            // The caller reads this true flag under its own key to handle the rating.
            result.putExtra(extraKey, true);
            setResult(Activity.RESULT_OK, result);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == moreAppsRow) {
            openUrl("https://play.google.com/store/apps/dev?id=1234567890123456789");
        } else if (v == inviteRow) {
            shareApp();
        } else if (v == contactRow) {
            sendEmail();
        } else if (v == youtubeRow) {
            openUrl("https://www.youtube.com/channel/UC0000000000000000000000");
        } else if (v == instagramRow) {
            openUrl("https://www.instagram.com/studiodemo/");
        } else if (v == tiktokRow) {
            openUrl("https://www.tiktok.com/@studiodemo");
        } else if (v == facebookRow) {
            openUrl("https://www.facebook.com/StudioDemo");
        } else if (v == discordRow) {
            openUrl("https://discord.gg/exampleinvite");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses only the window, which is already there before the content view is set.
        hideSystemBars();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_social_glass);

        // Resultado por defecto, sin la clave de valorar.
        setResult(Activity.RESULT_OK, new Intent());

        youtubeRow = bindClick(R.id.lib_social_fila_youtube);
        instagramRow = bindClick(R.id.lib_social_fila_instagram);
        tiktokRow = bindClick(R.id.lib_social_fila_tiktok);
        facebookRow = bindClick(R.id.lib_social_fila_facebook);
        discordRow = bindClick(R.id.lib_social_fila_discord);
        inviteRow = bindClick(R.id.lib_social_fila_invitar);
        rateRow = bindClick(R.id.lib_social_fila_valorar);
        moreAppsRow = bindClick(R.id.lib_social_fila_masapps);
        contactRow = bindClick(R.id.lib_social_fila_contacto);
        backButton = bindClick(R.id.lib_social_atras);

        Intent intent = getIntent();
        extraKey = intent.getStringExtra("clave");

        // Absent extra gives null, leaving every row as the layout declares it.
        ParametrosSociales params = (ParametrosSociales) intent.getSerializableExtra("parametros");
        if (params != null) {
            // Visibilidad de cada fila desde los extras; sin params se mantiene la del layout.
            setRowVisible(rateRow, params.isMostrarValorar());
            setRowVisible(moreAppsRow, params.isMostrarMasApps());
            setRowVisible(inviteRow, params.isMostrarTellAFriend());
            setRowVisible(contactRow, params.isMostrarContactMail());
            setRowVisible(discordRow, params.isMostrarDiscord());
            // One flag governs all four follow rows; the Discord row has its own flag.
            boolean followUs = params.isMostrarFollowUs();
            setRowVisible(youtubeRow, followUs);
            setRowVisible(instagramRow, followUs);
            setRowVisible(tiktokRow, followUs);
            setRowVisible(facebookRow, followUs);
        }

        // Si la tarjeta de una celda quedó sin filas visibles (p. ej. "Follow us" sin canales),
        // oculta la celda entera para que no deje un encabezado colgando.
        LinearLayout grid = findViewById(R.id.lib_social_rejilla);
        View cellCommunity = findViewById(R.id.lib_social_celda_comunidad);
        View cellHelp = findViewById(R.id.lib_social_celda_ayuda);
        // Must run after the visibility flags above, since it reads the rows' final visibility.
        hideIfNoVisibleChild(cellCommunity, findViewById(R.id.lib_social_tarjeta_comunidad));
        hideIfNoVisibleChild(cellHelp, findViewById(R.id.lib_social_tarjeta_ayuda));

        // En portrait apila las dos celdas en una columna; en landscape se quedan lado a lado.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            stackCells(grid, cellCommunity, cellHelp);
        }
        // Cutout padding goes on the grid, so content clears a notch in landscape.
        applyCutoutPadding(grid);
        hideSystemBarsDelayed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys queue a re-hide of the bars; the event still goes to super, so volume works
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handler.postDelayed(this::hideSystemBars, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, for example after a chooser closes, the bars are hidden again.
        if (hasFocus) {
            hideSystemBarsDelayed();
        }
    }
}
