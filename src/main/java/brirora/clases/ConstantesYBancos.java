/*
 * Holds app-wide constants and mutable static settings, such as storage paths, instrument type
 * codes, a MIDI drum note table and ad identifiers. It also has helpers that map preset numbers to
 * instrument types and bank names, and helpers that show dialogs in a glass style.
 * muestraAvisoCompraSinRespuesta and muestraAvisoPremiumRetirado fill an AlertDialog.Builder and
 * pass it to muestraDialogoGlass. That method creates and shows the dialog, then restyles its
 * views through applyTypefaceRecursive and styleButton, which sizes padding with dpToPx. Every
 * member is static, so no instance state is kept.
 */
package brirora.clases;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import brirora.band.live.rock.R;

public class ConstantesYBancos {

    public static int
            NOTA_ON=1,
            NOTA_OFF=2,
            NOTA_PITCH=3;

    public static final int ID_GOOGLE_PLAY=1, ID_AMAZON=2, ID_AMAZON_FREE=3;


    /**
     * pathBand comes first in this initializer, so the derived paths see its value:
     * pathAudioExterno becomes "/Band/Audio/" and pathBancoExterno becomes "/Band/Banks/". These
     * fields are non-final, and reassigning pathBand later leaves the derived paths as they were.
     */
    public static String pathBand = "/Band/",
        pathAudioExterno = pathBand + "Audio/",
        pathBancoExterno = pathBand + "Banks/",
        pathExportExterno = "/Download/",
        pathBancoInterno = "/Banks/",
        pathMidiInterno = "/Midi/",
        pathProyectosInterno = "/Projects/";
    /**
     * The position of each entry is the drum number returned by dameTamborPorNotaMidi, so
     * reordering this table changes which index each MIDI note maps to.
     */
    public static int[] equivalentesMidiDrum = new int[]{35,38,48,47,45,46,57,51,36,42,52,56,49,91};

    public static String claveDeterminarVotarSocial = "clave_votar_social";

    public static String claveDialogoPersonalizado = "claveDialogoPersonalizado";

    public static final int NOTA_FANTASMA_COUNTIN = 200;

    public static int tienda = ID_GOOGLE_PLAY;

    public static float valorFlasheoMinimo = 0.25f;

    public static int
            MOSTRAR_TECLAS_SOLO_DO = 0,
            MOSTRAR_TECLAS_TODAS_TECLAS = 1,
            MOSTRAR_TECLAS_NO_MOSTRAR =2;

    /**
     * Type codes run from 0 to 8, but the range fallback in dimeTipoInstrumento only yields 0 to
     * 4, so codes 5 to 8 can come only from the catalog lookup.
     */
    public static final int
            INSTRUMENTO_DRUM = 0,
            INSTRUMENTO_PIANO = 1,
            INSTRUMENTO_GUITARRA = 2,
            INSTRUMENTO_BAJO =  3,
            INSTRUMENTO_VOZ =   4,
            INSTRUMENTO_BONGOS =5,
            INSTRUMENTO_CONGAS =6,
            INSTRUMENTO_TIMBALES=7,
            INSTRUMENTO_LATINA=8;

    public static final int
            NOTACION_INGLESA=0,
            NOTACION_ALEMANA=1,
            NOTACION_LATINA=2,
            NOTACION_JAPONESA=3,
            NOTACION_BENGALI=4;

    /**
     * Asks CatalogoInstrumentos first and uses preset ranges only when that lookup returns null:
     * below 10 is drum, 10-19 piano, 20-29 guitar, 30-39 bass, 40-99 piano again, and 100 or more
     * voice. For example, an uncatalogued 25 returns 2, 57 returns 1 and 120 returns 4, while
     * negative numbers hit the first branch and return 0.
     */
    public static int dimeTipoInstrumento(int instrumento){
        CatalogoInstrumentos.Instrumento meta = CatalogoInstrumentos.porPreset(instrumento);
        if (meta != null) return meta.tipo;
        if (instrumento < 10) return 0;        //DRUM
        if (instrumento < 20) return 1;        //PIANO
        if (instrumento < 30) return 2;        //GUITARRA
        if (instrumento < 40) return 3;        //BASS
        if (instrumento < 100) return 1;
        return 4;
    }

    /**
     * Returns the catalog entry's banco, or an empty string when the preset is not catalogued, so
     * callers never receive null.
     */
    public static String dameNombrePresetPorNumero(int numero){
        CatalogoInstrumentos.Instrumento meta = CatalogoInstrumentos.porPreset(numero);
        return meta == null ? "" : meta.banco;
    }
    /**
     * Scans linearly and returns the first matching index, or -1 when the note is absent; note 38
     * gives 1 and note 60 gives -1.
     */
    public static int dameTamborPorNotaMidi(int cualNota){
        for (int i = 0; i< equivalentesMidiDrum.length; i++)
            if (cualNota==equivalentesMidiDrum[i]) return i;
        return -1;
    }
    // milisegundos que esperamos a que cargue el banner de publicidad
    public static int milisegundosCargarBanner = 2500;


    public static String rewardedID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            rewardedNormal = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            rewardedTest = "ca-app-pub-3940256099942544/5224354917";

    public static boolean mostramosInstrumentosRewarded = false;

    /**
     * Makes the given view the single child of a ScrollView styled with DesplazableGlass; addView
     * throws if that view already has a parent, so the view must be detached.
     */
    public static ScrollView desplazableGlass (Context context, View view){

        ScrollView s = new ScrollView(context, null, 0,R.style.DesplazableGlass);
        s.addView(view);
        return s;
    }

    /**
     * Returns without showing anything when the activity is null, finishing or destroyed;
     * muestraDialogoGlass itself checks only isFinishing, so the destroyed check has to happen
     * here.
     */
    public static void muestraAvisoCompraSinRespuesta(Activity act) {
        if (act==null||act.isFinishing()||act.isDestroyed())return;

        AlertDialog.Builder aletBuilder = new AlertDialog.Builder(act);
        aletBuilder.setMessage(brirora.lib.iap.R.string.iap_compra_sin_respuesta);
        aletBuilder.setPositiveButton(R.string.ok,null);
        muestraDialogoGlass(aletBuilder);
    }

    /**
     * Uses the same guard and dialog flow as muestraAvisoCompraSinRespuesta, with a title added.
     */
    public static void muestraAvisoPremiumRetirado(Activity act) {
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        AlertDialog.Builder aletBuilder = new AlertDialog.Builder(act);
        aletBuilder.setTitle(brirora.lib.iap.R.string.iap_premium_retirado_titulo);
        aletBuilder.setMessage(brirora.lib.iap.R.string.iap_premium_retirado);
        aletBuilder.setPositiveButton(R.string.ok,null);
        muestraDialogoGlass(aletBuilder);
    }

    /**
     * Muestra un AlertDialog con el look glass del proyecto
     * (bg_sidebar_glass_todo_redondeado):
     *  - textos con la fuente montserrat_medium
     *  - botón positivo con bg_boton_principal, negativo con texto translúcido
     * El caller decide qué textos poner; el estilo lo aplica este helper.
     *
     * @param aletBuilder AlertDialog.Builder ya configurado con títulos/mensaje/botones.
     * @return la instancia del dialog ya mostrado, o null si no se pudo mostrar.
     */
    public static AlertDialog muestraDialogoGlass(AlertDialog.Builder aletBuilder) {
        Context ctx = aletBuilder.getContext();
        // Con la Activity finalizando no mostramos nada.
        if (ctx instanceof Activity) {
            Activity act = (Activity) ctx;
            if (act.isFinishing()) return null;
        }
        // Creating the dialog first gives access to its window, so the glass background is set
        // before the dialog appears.
        AlertDialog alet = aletBuilder.create();

        // Fondo glass con bordes redondeados.
        if (alet.getWindow() != null) {
            alet.getWindow().setBackgroundDrawableResource(R.drawable.bg_sidebar_glass_todo_redondeado);
        }

        try {
            // show() has to come before the styling below, because an AlertDialog's title and
            // buttons are only found through findViewById and getButton once it has been shown.
            // Any exception while showing stops the method with null.
            alet.show();
        } catch (Exception ignored) {
            return null;
        }

        Typeface font = null;
        try {
            // If the font fails to load, font stays null, and the later setTypeface calls then
            // fall back to the default typeface.
            font = ResourcesCompat.getFont(alet.getContext(), lib.batalsoft.libmidi.R.font.montserrat_medium);
        } catch (Exception ignored) {}

        View decor = alet.getWindow().getDecorView();

        TextView alertTitle = alet.findViewById(android.R.id.title);
        if (alertTitle != null) {
            // These margins are raw pixels, 10 on top and 25 below, not dp.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) alertTitle.getLayoutParams();
            params.setMargins(0, 10, 0, 25);
            alertTitle.setLayoutParams(params);
        }

        // Walks the whole decor tree, so the title, the message and any custom view set on the
        // builder get the font and white text; buttons are skipped there and styled separately
        // below.
        applyTypefaceRecursive(decor, font);

        Button positive = alet.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = alet.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (positive != null) {
            // Clipping is turned off on the button row so its children may draw outside their
            // bounds; its top and bottom padding become 20 and 60 pixels, while left and right
            // keep their current values.
            View buttonPanel = (View) positive.getParent();
            if (buttonPanel != null) {
                if (buttonPanel instanceof ViewGroup) {
                    ((ViewGroup) buttonPanel).setClipChildren(false);
                    ((ViewGroup) buttonPanel).setClipToPadding(false);
                }
                buttonPanel.setPadding(buttonPanel.getPaddingLeft(), 20, buttonPanel.getPaddingRight(), 60);
            }
            styleButton(alet.getContext(), positive, font, true);
        }
        if (negative != null) {
            styleButton(alet.getContext(), negative, font, false);
        }
        return alet;
    }

    /**
     * The order of the instanceof checks matters: CompoundButton and EditText are TextView
     * subclasses, so they must be tested before the generic TextView branch. ViewGroups are only
     * recursed into, never styled, and colorAccent is looked up again on every call, including for
     * each container.
     */
    private static void applyTypefaceRecursive(View view, Typeface typeface) {
        int colorAccent = androidx.core.content.ContextCompat.getColor(view.getContext(), R.color.color_accent);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypefaceRecursive(group.getChildAt(i), typeface);
            }
        } else if (view instanceof android.widget.CompoundButton) {
            android.widget.CompoundButton compound = (android.widget.CompoundButton) view;
            compound.setTypeface(typeface);
            // When CompoundButtonCompat reports no button drawable, the text gets a state list
            // that is dark when checked and white otherwise; with a drawable, the text is plain
            // white.
            boolean hasCustomTexture = androidx.core.widget.CompoundButtonCompat.getButtonDrawable(compound) != null;
            if (!hasCustomTexture) {
                // Checkbox default: el texto toma el color del estado; el square
                // lo pintamos con buttonTint = color_accent.
                int activeText = 0xFF04131F; // #04131F para checked
                int inactiveText = 0xFFFFFFFF;
                android.content.res.ColorStateList textTint = new android.content.res.ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{}
                        },
                        new int[]{activeText, inactiveText});
                compound.setTextColor(textTint);
            } else {
                compound.setTextColor(0xFFFFFFFF);
            }
            // Both the checked and unchecked states map to colorAccent, so the box tint stays the
            // same whatever the state.
            android.content.res.ColorStateList tint = new android.content.res.ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{-android.R.attr.state_checked}
                    },
                    new int[]{colorAccent, colorAccent});
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(compound, tint);
        } else if (view instanceof android.widget.SeekBar) {
            // Forzamos color_accent como tinte programático.
            android.widget.SeekBar seekBar = (android.widget.SeekBar) view;
            // SRC_IN replaces the drawable colors with colorAccent but keeps their shapes.
            seekBar.getProgressDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
            if (seekBar.getThumb() != null) {
                seekBar.getThumb().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
            }
        } else if (view instanceof android.widget.EditText) {
            android.widget.EditText edit = (android.widget.EditText) view;
            edit.setTypeface(typeface);
            edit.setTextColor(0xFFFFFFFF);
            androidx.core.view.ViewCompat.setBackgroundTintList(edit,
                    android.content.res.ColorStateList.valueOf(colorAccent));
        } else if (view instanceof TextView) {
            // Buttons are left alone here because styleButton sets their font and colors after
            // this walk.
            if (view instanceof Button) return; // botones los stilamos en styleButton()
            TextView textView = (TextView) view;
            textView.setTypeface(typeface);
            textView.setTextColor(0xFFFFFFFF);
        }
    }

    private static int dpToPx(android.content.Context ctx, int dp) {
        // Multiplies dp by the screen density and rounds; for example, 20 dp at density 2.625 is
        // 52.5, which rounds to 53 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * The positive button gets its typeface set twice, and the second call adds bold to the same
     * family.
     */
    private static void styleButton(android.content.Context ctx, Button button, Typeface typeface, boolean isPositive) {
        button.setTypeface(typeface);
        button.setAllCaps(false);

        if (isPositive) {
            button.setBackgroundResource(R.drawable.bg_boton_principal);
            button.setTextColor(0xFF04131F);
            button.setTypeface(typeface, android.graphics.Typeface.BOLD);
        } else {
            button.setTextColor(0xCCFFFFFF);
        }

        // Padding interno del botón (20dp lateral, 8dp vertical) y
        // minHeight/minWidth a 0.
        button.setPadding(dpToPx(ctx, 20), dpToPx(ctx, 8), dpToPx(ctx, 20), dpToPx(ctx, 8));
        // TextView's setMinHeight/setMinWidth and View's setMinimumHeight/setMinimumWidth each
        // impose their own minimum, so all four are zeroed to let the button shrink to its
        // padding.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);

        // Margen entre los dos botones.
        android.view.ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            llp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            // These 15 px side margins are raw pixels, unlike the padding above, which goes
            // through dpToPx; they are applied only when the button sits in a LinearLayout.
            llp.setMargins(15, 0, 15, 0);
            button.setLayoutParams(llp);
        }
    }

}
