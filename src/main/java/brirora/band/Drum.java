/*
 * Shows a playable drum kit or one of four percussion sets as images, and turns touches on them
 * into notes that the application's sound engine plays and that are also sent as MIDI output. Each
 * hit animates the touched image. reloadSkin picks the set from the saved pack and builds the
 * image views. After the first layout pass it calls situaBotones and layoutPads, and the layout
 * callback that layoutPads registers hides the splash and sets ready, which onTouch checks before
 * playing anything. Incoming MIDI notes are mapped back to an image by dameTamborPorNotaMidi and
 * animated through animaImagen on the UI thread. onResume loads the sounds on the app's task
 * thread and then posts reloadSkin to the UI thread; onPause closes any take and tears the engine
 * down. skinType, the view arrays, the hit-time arrays and springAnimations are shared by the
 * touch, MIDI and animation paths.
 */
package brirora.band;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseLongArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import brirora.band.live.rock.R;
import brirora.clases.CatalogoInstrumentos;
import brirora.clases.ClaseUtilidad;
import brirora.clases.ConstantesYBancos;
import brirora.clases.ZonaToqueBarra;
import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.selectorinstrumento.ParametrosInstrumentos;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lib.batalsoft.libmidi.LibMIDI;

/**
 * The activity is registered with the application as its MIDI listener in onResume and as its
 * count-in listener in onStart. It is also the touch listener for workArea and for every playable
 * image, and the click listener for the top-bar buttons.
 */
public class Drum extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener, MyApplication.OnCountInListener, MyApplication.OnMidiListener {

    /**
     * padViews has 13 entries. Slot 8 gets an ImageView with no image and is never added to
     * workArea. The per-slot hit arrays further down have room for 14 entries because onTouch
     * turns an outer-ring hit on slot 1 into slot 13, which has no view of its own.
     */
    static int padCount = 14 - 1;
    /**
     * Each count sizes its view array and must match the number of drawables that reloadSkin lists
     * for that set.
     */
    static int bongoCount = 2;
    static int congaCount = 3;
    static int timbalCount = 3;
    static int latinaCount = 6;
    /**
     * Outgoing note for each timbal slot. The Alt array at the same index gives the note played
     * instead on an outer-ring hit. A -1 entry turns the alternative off, because onTouch only
     * switches notes when the alternative is 0 or more.
     */
    static final int[] timbalMidiNotes = new int[]{65, 66, 56};
    static final int[] timbalAltMidiNotes = new int[]{37, -1, -1};
    /**
     * Same pairing for the latina set. Slot 5 picks its alternative by which half of the image is
     * touched, not by the ring test.
     */
    static final int[] latinaMidiNotes = new int[]{74, 70, 75, 82, 54, 67};
    static final int[] latinaAltMidiNotes = new int[]{73, -1, -1, -1, -1, 68};
    /**
     * Static, so every instance of the activity shares it. It is loaded from the preference
     * "pack_guardado_bateria", where 5 to 8 select the percussion sets and any other value selects
     * the kit, and onPause writes it back.
     */
    static int currentPack = 1;
    RelativeLayout workArea;

    ToggleButton recordButton;
    Button backButton;
    Button changePackButton;

    ControladorBanner banner;
    private Timer bannerTimer;
    MyAnimationController splashController;
    Button leftHandButton;
    Button padsButton;
    boolean padsEnabled;
    VistaPadsBateria padsView;
    ToggleButton metronomeButton;
    ToggleButton fxButton;
    View rhythmsButton;
    /**
     * takeMode is non-null only when ModoToma.activo held at creation. In that case the tutorials
     * are suppressed and a finished take hands control back through vuelveATracks.
     */
    ModoToma takeMode;
    ModoToma looseIndicator;
    MyApplication app;
    int screenWidth;
    int screenHeight;
    FrameLayout topBar;
    Button multitracksButton;
    int bannerHeight;
    FrameLayout topBarLayout;
    /**
     * Obtained in onCreate; nothing else in this class uses it.
     */
    private FirebaseAnalytics analytics;
    /**
     * Kit positions and sizes in a 1776 by 949 reference frame, indexed by pad slot. layoutPads
     * scales them to the real screen. Index 8 has size 0 and layoutPads never reads it.
     */
    float[] padOffsetX = {450, 115, 360, 850, 1153, -150, -140, 1257, -50, -90, 1333, 135, 576};
    float[] padOffsetY = {260, 425, -19, -21, 327, 286, -189, -192, 0, 600, 232, 220, -270};
    float[] padSizes = {800, 572, 518, 518, 680, 418, 544, 544, 0, 418, 398, 359, 544};
    /**
     * Created on the UI thread during construction, so posted tasks such as hideBarsTask run on
     * the main looper.
     */
    private Handler handler = new Handler();
    ImageView[] padViews = new ImageView[padCount];
    ImageView[] bongoViews = new ImageView[bongoCount];
    ImageView[] congaViews = new ImageView[congaCount];
    ImageView[] timbalViews = new ImageView[timbalCount];
    ImageView[] latinaViews = new ImageView[latinaCount];
    /**
     * Overlay images drawn above some latina slots and moved together with them in animatePad.
     * Entries stay null for slots that have no overlay.
     */
    ImageView[] latinaExtraViews = new ImageView[latinaCount];
    Boolean leftHanded = false;
    Boolean isPremium = false;
    /**
     * Gates onTouch and onPadNote. It is set by the layout callbacks in layoutPads and
     * onTimbalLayoutDone, and also on every window focus gain.
     */
    Boolean ready = false;
    Boolean recording = false;
    /**
     * Compile-time constants so they can serve as case labels in animatePad's switch.
     */
    final int slotIndex0 = 0;
    final int slotIndex1 = 1;
    final int slotIndex2 = 2;
    final int slotIndex3 = 3;
    final int slotIndex4 = 4;
    final int slotIndex5 = 5;
    final int slotIndex6 = 6;
    final int slotIndex7 = 7;
    final int slotIndex8 = 8;
    /**
     * 0 uses padViews, 1 bongoViews, 2 congaViews, 3 timbalViews and 4 latinaViews. The value is
     * always recomputed from currentPack in reloadSkin and onResume, so the "skin_bateria" value
     * read in onCreate is overwritten.
     */
    int skinType = 0;
    /**
     * Posted from scheduleFullscreen and on volume key presses, so the system bars are hidden
     * again after they reappear.
     */
    private Runnable hideBarsTask = new Runnable() {
        @Override
        public void run() {
            hideSystemBars();
        }
    };
    /**
     * Makes the switch to drawing behind the system bars happen once per activity instance instead
     * of on every hide request.
     */
    private boolean decorFitsDisabled = false;

    /**
     * Spring feedback for the timbal (timbal true) and latina sets. When the hit comes from a
     * touch, angle becomes a unit vector: 90 degrees gives xDir about 0 and yDir 1. MIDI-triggered
     * hits use the fixed vector (0.7, -0.7). direction is the sign of yDir and flips the swing.
     * Each animateSpring call jumps the property to its start value and springs back to rest, so
     * repeated hits restart the motion from the peak.
     */
    private void animatePad(ImageView pad, boolean timbal, int slot, float angle, boolean fromClick) {
        float angleRad = (float) Math.toRadians(angle);
        float xDir = fromClick ? (float) Math.cos(angleRad) : 0.7F;
        float yDir = fromClick ? (float) Math.sin(angleRad) : -0.7F;
        float direction = yDir >= 0.0F ? 1.0F : -1.0F;
        // Before the first measure the width and height are 0. Clamping to 1 keeps pivots and the
        // size-based offsets finite.
        float padWidth = Math.max(1, pad.getWidth());
        float padHeight = Math.max(1, pad.getHeight());
        pad.setPivotX(padWidth / 2.0F);
        pad.setPivotY(padHeight / 2.0F);
        // The timbal at slot 2 swings about 14 degrees around a pivot near its top edge. The other
        // timbals dip to 96.5% and tilt up to 7 degrees toward the touch.
        if (timbal) {
            if (slot == 2) {
                pad.setPivotY(padHeight * 0.08F);
                animateSpring(pad, DynamicAnimation.ROTATION, 0.0F, direction * 14.0F, 200.0F, 0.2F);
                return;
            }
            animateSpring(pad, DynamicAnimation.SCALE_X, 1.0F, 0.965F, 1500.0F, 0.5F);
            animateSpring(pad, DynamicAnimation.SCALE_Y, 1.0F, 0.965F, 1500.0F, 0.5F);
            animateSpring(pad, DynamicAnimation.ROTATION_X, 0.0F, xDir * 7.0F, 200.0F, 0.2F);
            animateSpring(pad, DynamicAnimation.ROTATION_Y, 0.0F, yDir * 7.0F, 200.0F, 0.2F);
            return;
        }
        switch (slot) {
            case slotIndex0:
                // Slides slot 0's overlay along the fixed diagonal (0.79, -0.61) by 12% of the pad
                // size. For a 400 px pad the X start is 400 × 0.12 × 0.79 ≈ 38 px, with its sign
                // taken from direction.
                ImageView stick = latinaExtraViews[0];
                if (stick != null) {
                    animateSpring(stick, DynamicAnimation.TRANSLATION_X, 0.0F, padWidth * 0.12F * 0.79F * direction, 1500.0F, 0.45F);
                    animateSpring(stick, DynamicAnimation.TRANSLATION_Y, 0.0F, padHeight * 0.12F * -0.61F * direction, 1500.0F, 0.45F);
                }
                animateSpring(pad, DynamicAnimation.ROTATION, 0.0F, direction * 2.5F, 1500.0F, 0.5F);
                return;
            case slotIndex1:
                // A pivot at 92% of the height makes slot 1 rock about its lower end rather than
                // its centre.
                pad.setPivotY(padHeight * 0.92F);
                animateSpring(pad, DynamicAnimation.ROTATION, 0.0F, direction * 11.0F, 200.0F, 0.2F);
                return;
            case slotIndex2:
                // Slot 2's overlay rotates, lifts by 6% of the height and grows by 6% before
                // settling, while the base image turns by 3 degrees.
                ImageView bell = latinaExtraViews[2];
                if (bell != null) {
                    bell.setPivotX(padWidth / 2.0F);
                    bell.setPivotY(padHeight / 2.0F);
                    animateSpring(bell, DynamicAnimation.ROTATION, 0.0F, -18.0F, 1500.0F, 0.55F);
                    animateSpring(bell, DynamicAnimation.TRANSLATION_Y, 0.0F, -padHeight * 0.06F, 1500.0F, 0.55F);
                    animateSpring(bell, DynamicAnimation.SCALE_X, 1.0F, 1.06F, 1500.0F, 0.55F);
                    animateSpring(bell, DynamicAnimation.SCALE_Y, 1.0F, 1.06F, 1500.0F, 0.55F);
                }
                animateSpring(pad, DynamicAnimation.ROTATION, 0.0F, 3.0F, 1500.0F, 0.5F);
                return;
            case slotIndex3:
                // Slot 3 only sways sideways by 7% of its width and twists 6 degrees toward the
                // hit.
                animateSpring(pad, DynamicAnimation.TRANSLATION_X, 0.0F, padWidth * 0.07F * direction, 200.0F, 0.2F);
                animateSpring(pad, DynamicAnimation.ROTATION, 0.0F, direction * 6.0F, 200.0F, 0.2F);
                return;
            case slotIndex4:
                // Slot 4 tilts along the touch vector, and its overlay repeats that tilt plus a
                // very stiff, lightly damped rotation and scale that settles almost at once.
                ImageView maracas = latinaExtraViews[4];
                animateSpring(pad, DynamicAnimation.ROTATION_X, 0.0F, xDir * 14.0F, 200.0F, 0.2F);
                animateSpring(pad, DynamicAnimation.ROTATION_Y, 0.0F, yDir * 14.0F, 200.0F, 0.2F);
                if (maracas != null) {
                    maracas.setPivotX(padWidth / 2.0F);
                    maracas.setPivotY(padHeight / 2.0F);
                    animateSpring(maracas, DynamicAnimation.ROTATION_X, 0.0F, xDir * 14.0F, 200.0F, 0.2F);
                    animateSpring(maracas, DynamicAnimation.ROTATION_Y, 0.0F, yDir * 14.0F, 200.0F, 0.2F);
                    animateSpring(maracas, DynamicAnimation.ROTATION, 0.0F, direction * 5.0F, 10000.0F, 0.12F);
                    animateSpring(maracas, DynamicAnimation.SCALE_X, 1.0F, 1.035F, 10000.0F, 0.12F);
                    animateSpring(maracas, DynamicAnimation.SCALE_Y, 1.0F, 1.035F, 10000.0F, 0.12F);
                }
                return;
            case slotIndex5:
            case slotIndex6:
            case slotIndex7:
            case slotIndex8:
            default:
                // Slot 5 and any unlisted slot rotate around a point at 82% of the height. The
                // overlay is turned the opposite way around the same point, so the two parts open
                // apart.
                ImageView accent = latinaExtraViews[5];
                pad.setPivotY(padHeight * 0.82F);
                animateSpring(pad, DynamicAnimation.ROTATION, 0.0F, 8.0F, 200.0F, 0.2F);
                if (accent != null) {
                    accent.setPivotX(padWidth / 2.0F);
                    accent.setPivotY(padHeight * 0.82F);
                    animateSpring(accent, DynamicAnimation.ROTATION, 0.0F, -8.0F, 200.0F, 0.2F);
                }
                return;
        }
    }

    /**
     * The touch-pad overlay exists only for the kit (skinType 0) with pads turned on. It is
     * created on demand and removed otherwise. While it is shown, the kit images stay in the
     * layout but become INVISIBLE, so the overlay takes every touch. Passing null as the tint list
     * restores the button's default tint.
     */
    private void updatePadsView() {
        boolean showPads = padsEnabled && skinType == 0;
        if (showPads && padsView == null) {
            padsView = new VistaPadsBateria(this);
            // Notes from the overlay take the same path as image taps through onPadNote, so hit
            // timing and MIDI output stay consistent.
            padsView.setOyente((note, timestampMillis) -> onPadNote(note, timestampMillis));
            workArea.addView(padsView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (!showPads && padsView != null) {
            workArea.removeView(padsView);
            padsView = null;
        }
        for (ImageView padView : padViews) {
            if (padView != null) {
                padView.setVisibility(showPads ? View.INVISIBLE : View.VISIBLE);
            }
        }
        if (padsView != null) {
            padsView.setZurdo(Boolean.TRUE.equals(leftHanded));
            // Moves the overlay above every pad image added earlier, so it draws on top and
            // receives touches first.
            padsView.bringToFront();
        }
        if (padsButton != null) {
            padsButton.setBackgroundTintList(showPads
                    ? ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.color_accent))
                    : null);
        }
    }

    /**
     * Per-slot times in milliseconds. lastHitTimes holds the newest hit and previousHitTimes the
     * one before it. lastDoubleTapTimes holds when the two-finger gesture last silenced that slot.
     * The 14 entries cover slots 0 to 13.
     */
    private final long[] lastHitTimes = new long[14];
    private final long[] previousHitTimes = new long[14];
    private final long[] lastDoubleTapTimes = new long[14];

    /**
     * Maps a pointer id to its down time. It is filled before the ready check, so a second finger
     * can always look up when the first one landed.
     */
    private final SparseLongArray pointerDownTimes = new SparseLongArray();

    /**
     * Only these kit slots respond to the two-finger silencing gesture in onTouch.
     */
    private static boolean isRollPad(int pad) {
        return pad == 5 || pad == 6 || pad == 7 || pad == 10 || pad == 12;
    }

    /**
     * If the newest stored hit is not earlier than the given time, it is the first finger's own
     * hit, so the hit before it is used. Example: hits at 1000 and 2990, second finger checked
     * with time 2990. lastHitTimes is 2990, which is not less than 2990, so last is 1000; 2990 −
     * 1000 = 1990 is under 6000, and with no silencing since 1000 the result is true. An
     * out-of-range slot, or a slot never hit, returns false.
     */
    private boolean isRapidRepeat(int pad, long eventTimeMillis) {
        if (pad < 0 || pad >= lastHitTimes.length) {
            return false;
        }
        long last = lastHitTimes[pad] < eventTimeMillis ? lastHitTimes[pad] : previousHitTimes[pad];
        return last > 0
                && eventTimeMillis - last < 6000
                && lastDoubleTapTimes[pad] < last;
    }

    /**
     * Ignored until ready. Plays the slot through the sound engine, shifts the slot's hit history,
     * and then sends a note-on at velocity 127 followed at once by a note-off for the mapped MIDI
     * number.
     */
    private void onPadNote(int note, long timestampMillis) {
        if (ready) {
            app.tocaNota(0, note);
            if (note >= 0 && note < lastHitTimes.length) {
                previousHitTimes[note] = lastHitTimes[note];
                lastHitTimes[note] = timestampMillis;
            }
            if (note >= 0 && note < ConstantesYBancos.equivalentesMidiDrum.length) {
                int nota = ConstantesYBancos.equivalentesMidiDrum[note];
                LibMIDI.getInstance().sendOutputMidiNoteOn(nota, 127);
                LibMIDI.getInstance().sendOutputMidiNoteOff(nota);
            }
        }
    }

    /**
     * Keeps the tilt springs started by animaImagen for each view so cancelPadAnimations can stop
     * them. Springs started by animateSpring are never added here.
     */
    private final Map<View, List<SpringAnimation>> springAnimations = new HashMap<>();

    private void trackAnimation(View view, SpringAnimation animation) {
        List<SpringAnimation> active = springAnimations.get(view);
        if (active == null) {
            active = new ArrayList<>();
            springAnimations.put(view, active);
        }

        // Finished springs are pruned only once a list passes 16 entries. Fast repeated hits
        // therefore cannot grow a list without limit, and short lists avoid the scan.
        if (active.size() > 16) {
            active.removeIf(runningAnimation -> !runningAnimation.isRunning());
        }
        active.add(animation);
    }

    /**
     * Only acts on the kit, and skips slot 5, whose hit animation is a scale pulse that is never
     * tracked. The list is removed from the map before its springs are cancelled. Settle springs
     * to 1.0 on ROTATION_X and ROTATION_Y are then started and tracked, with damping 0.75 and
     * stiffness 1500 against the 0.2 and 200 of a hit, so the tilt stops quickly instead of
     * continuing to wobble.
     */
    private void cancelPadAnimations(int pad) {
        if (skinType != 0 || pad == 5 || pad < 0 || pad >= padViews.length) {
            return;
        }

        ImageView padView = padViews[pad];
        if (padView == null) {
            return;
        }
        List<SpringAnimation> active = springAnimations.remove(padView);
        if (active != null) {
            for (SpringAnimation animation : active) {
                animation.cancel();
            }
        }

        DynamicAnimation.ViewProperty[] properties = {
                DynamicAnimation.ROTATION_X,
                DynamicAnimation.ROTATION_Y
        };
        for (DynamicAnimation.ViewProperty property : properties) {
            SpringAnimation returnAnimation = new SpringAnimation(padView, property, 1.0F);
            returnAnimation.getSpring().setDampingRatio(0.75F);
            returnAnimation.getSpring().setStiffness(1500.0F);
            returnAnimation.start();
            trackAnimation(padView, returnAnimation);
        }
    }

    /**
     * Runs when the two-finger gesture fires. It silences the slot's mapped MIDI note and stops
     * its wobble. For slot 1 it also silences slot 13's note, since an outer-ring hit on slot 1
     * plays slot 13.
     */
    private void triggerDrumNote(int pad) {
        if (pad >= 0 && pad < ConstantesYBancos.equivalentesMidiDrum.length) {
            app.callaNotaBateria(ConstantesYBancos.equivalentesMidiDrum[pad]);
            cancelPadAnimations(pad);
            if (pad == 1 && ConstantesYBancos.equivalentesMidiDrum.length > 13) {
                app.callaNotaBateria(ConstantesYBancos.equivalentesMidiDrum[13]);
            }
        }
    }

    /**
     * Callers pass 1 minus the touch position as a fraction of the view size. Example: a touch at
     * the right-middle edge gives (0, 0.5), atan2(-0.5, 0) is -90 degrees and the result is 90.
     * animaImagen then uses cos 90 ≈ 0 for the X tilt and sin 90 = 1 for the full Y tilt.
     */
    private float angleOf(float relativeX, float relativeY) {
        return (float) -Math.toDegrees(Math.atan2(relativeX - 0.5F, relativeY - 0.5F));
    }

    /**
     * Gives the view a size-by-size square whose top-left corner is at (left, top) within
     * workArea. layoutPads uses it for the timbal and latina sets.
     */
    private void placeView(ImageView view, int left, int top, int size) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.setMargins(left, top, 0, 0);
        view.setLayoutParams(params);
    }

    /**
     * Converts the bongo and conga note numbers that onTouch plays into the numbers sent on MIDI
     * output. Example: 65 becomes 62, and both 51 and 52 become 60. Every other note, including
     * all kit and latina notes, passes through unchanged.
     */
    private int toGmNote(int note) {
        switch (note) {
            case 51:
            case 52:
                return 60;
            case 53:
                return 61;
            case 65:
                return 62;
            case 62:
            case 63:
                return 63;
            case 64:
            case 66:
                return 64;
            default:
                return note;
        }
    }

    private void stopAnimation(View view) {
        view.clearAnimation();
    }

    /**
     * Alpha cycles between 1 and ConstantesYBancos.valorFlasheoMinimo every 500 ms and reverses
     * forever. It keeps running until stopAnimation clears it when recording stops.
     */
    private void startFlashing(View v) {
        Animation animation = new AlphaAnimation(1.0f, ConstantesYBancos.valorFlasheoMinimo);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        v.startAnimation(animation);
    }

    /**
     * When this screen was opened from Tracks (extra "desde_tracks"), it simply finishes to go
     * back. Otherwise Tracks is started for request 27, whose result is handled in
     * onActivityResult, with an interstitial preloaded first. Without a loaded project nothing
     * opens and the event is only logged.
     */
    private void openTracks() {
        if (getIntent().getBooleanExtra("desde_tracks", false)) {
            finish();
        } else {
            if (app.isProyectoCargado()) {
                Intent goTracks = new Intent(Drum.this, Tracks.class);
                goTracks.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                GestorAnuncios.get().intersticial().precargaSiNecesario();
                startActivityForResult(goTracks, 27);
            } else {
                ClaseUtilidad.Logg("no hay proyecto cargado");
            }
        }
    }

    /**
     * The property jumps to startValue and springs back to finalPosition. These springs are not
     * recorded in springAnimations, so cancelPadAnimations cannot stop them.
     */
    private void animateSpring(View view, DynamicAnimation.ViewProperty property, float finalPosition, float startValue, float stiffness, float dampingRatio) {
        SpringAnimation animation = new SpringAnimation(view, property, finalPosition);
        animation.getSpring().setStiffness(stiffness);
        animation.getSpring().setDampingRatio(dampingRatio);
        animation.setStartValue(startValue);
        animation.start();
    }

    private void showPadsTutorial() {
        if (takeMode == null && !isFinishing() && padsButton != null) {
            // The "tutorial_mover_pads_2" key makes hasFired true once the sequence has been
            // shown, so the tip appears at most once.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_mover_pads_2");
            if (sequence.hasFired()) {
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Conditions are checked again after the 400 ms delay, because recording may have
                // started, pads may have been turned off or the activity may have closed in the
                // meantime.
                if (isFinishing() || isDestroyed() || Boolean.TRUE.equals(recording)
                        || !padsEnabled || !padsButton.isAttachedToWindow()) {
                    return;
                }
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(150);
                sequence.setConfig(config);
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                        .setTarget(padsButton)
                        .setShapePadding(6)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_finish))
                        .setContentText(getResources().getString(R.string.bateria_pads_aviso))
                        .setDismissOnTouch(true)
                        .build());
                sequence.start();
            }, 400);
        }
    }

    /**
     * Shown only for the kit with pads off and outside take mode. It is started when the kit
     * layout finishes and points at padViews[12] after 1500 ms, provided that view is still
     * attached and no recording has begun.
     */
    private void showFingersTutorial() {
        if (takeMode == null && !isFinishing()
                && skinType == 0 && !padsEnabled) {
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial_tres_dedos");
            if (sequence.hasFired()) {
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isFinishing() || isDestroyed() || Boolean.TRUE.equals(recording)) {
                    return;
                }

                View fingersTarget = padViews[12];
                if (fingersTarget == null || !fingersTarget.isAttachedToWindow()) {
                    return;
                }

                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(150);
                sequence.setConfig(config);
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                        .setTarget(padViews[12])
                        .setShapePadding(6)
                        .setDismissText(getResources().getString(brirora.lib.showcase.R.string.showcase_finish))
                        .setContentText(getResources().getString(R.string.tip_parar_plato))
                        .setDismissOnTouch(true)
                        .build());
                sequence.start();
            }, 1500);
        }
    }

    /**
     * Switches the window to draw behind the system bars once, then hides the bars. With the
     * transient behaviour a swipe shows them only briefly, and other events that show them need
     * this method to run again.
     */
    private void hideSystemBars() {
        if (!decorFitsDisabled) {
            decorFitsDisabled = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Rebuilds workArea for the saved pack. Clearing image drawables and removing every child
     * drops the previous set, so padsView is reset to null to match; otherwise updatePadsView
     * would treat a detached overlay as present. All new views are added with one shared params
     * object, and layoutPads replaces those params once the first layout pass has run.
     */
    void reloadSkin() {
        for (int index = 0; index < workArea.getChildCount(); index++) {
            View child = workArea.getChildAt(index);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
        }
        workArea.removeAllViews();
        padsView = null;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);

        // Configuramos pack actual al elegido y mostramos el layout adecuado
        currentPack = prefs.getInt("pack_guardado_bateria", 0);
        // Packs 5 to 8 map to the percussion sets 1 to 4 and hide the left-hand and pads buttons.
        // Any other pack, including the default 0, selects the kit.
        if (currentPack == 5) {
            skinType = 1;
            leftHandButton.setVisibility(View.GONE);
            padsButton.setVisibility(View.GONE);
        }
        else if (currentPack == 6) {
            skinType = 2;
            leftHandButton.setVisibility(View.GONE);
            padsButton.setVisibility(View.GONE);
        }
        else if (currentPack == 7) {
            skinType = 3;
            leftHandButton.setVisibility(View.GONE);
            padsButton.setVisibility(View.GONE);
        }
        else if (currentPack == 8) {
            skinType = 4;
            leftHandButton.setVisibility(View.GONE);
            padsButton.setVisibility(View.GONE);
        }
        else {
            skinType = 0;
            leftHandButton.setVisibility(View.VISIBLE);
            padsButton.setVisibility(View.VISIBLE);
        }

        if (skinType == 1) {
            workArea.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.fondo_percusion, getTheme()));
            int[] residsBongos = new int[]{R.drawable.bongo_big, R.drawable.bongo_small};
            for (int i = 0; i < bongoViews.length; i++) {
                bongoViews[i] = new ImageView(this);
                bongoViews[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), residsBongos[i], getTheme()));
                bongoViews[i].setOnTouchListener(Drum.this);
                bongoViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                bongoViews[i].setAdjustViewBounds(true);
                workArea.addView(bongoViews[i], layoutParams);
            }
            workArea.requestLayout();
            // The listener removes itself before doing any work, so it fires once. Otherwise the
            // relayout that layoutPads requests would trigger positioning again on every pass.
            bongoViews[1].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {//cuando la vista esté colocada, situamos los botones y los tambores
                    bongoViews[1].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    situaBotones();
                    layoutPads();
                }
            });
        }
            else if (skinType == 2) {
            workArea.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.fondo_percusion, getTheme()));
            int[] residsBongos = new int[]{R.drawable.conga_big, R.drawable.conga_medium, R.drawable.conga_small};
            for (int i = 0; i < congaViews.length; i++) {
                congaViews[i] = new ImageView(this);
                congaViews[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), residsBongos[i], getTheme()));
                congaViews[i].setOnTouchListener(Drum.this);
                congaViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                congaViews[i].setAdjustViewBounds(true);
                workArea.addView(congaViews[i], layoutParams);
            }
            workArea.requestLayout();
            congaViews[2].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    congaViews[2].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    situaBotones();
                    layoutPads();
                }
            });
        }
        else if (skinType == 3 || skinType == 4) {
            workArea.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.fondo_percusion, getTheme()));
            // The timbal and latina sets share this construction path. Only the array filled and
            // the drawable list differ.
            ImageView[] imageViews = skinType == 3 ? timbalViews : latinaViews;
            int[] drawableIds = skinType == 3
                    ? new int[]{R.drawable.timbal_macho, R.drawable.timbal_hembra, R.drawable.timbal_cencerro}
                    : new int[]{R.drawable.latina_guiro, R.drawable.latina_maracas, R.drawable.latina_claves,
                    R.drawable.latina_shaker, R.drawable.latina_pandereta, R.drawable.latina_agogo};
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(this);
                imageViews[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableIds[i], getTheme()));
                imageViews[i].setOnTouchListener(Drum.this);
                imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                imageViews[i].setAdjustViewBounds(true);
                workArea.addView(imageViews[i], layoutParams);
            }
            if (skinType == 4) {
                // A 0 in this list means the slot has no overlay. Every entry is reset to null
                // first, so overlays from an earlier build cannot remain in the array.
                int[] extraDrawableIds = {R.drawable.latina_guiro_palo, 0, R.drawable.latina_claves_arriba, 0,
                        R.drawable.latina_pandereta_sonajas, R.drawable.latina_agogo_campana};
                for (int i = 0; i < extraDrawableIds.length; i++) {
                    latinaExtraViews[i] = null;
                    if (extraDrawableIds[i] != 0) {
                        latinaExtraViews[i] = new ImageView(this);
                        latinaExtraViews[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), extraDrawableIds[i], getTheme()));
                        latinaExtraViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                        latinaExtraViews[i].setAdjustViewBounds(true);
                        // Overlays are added after all base images, so they draw on top. Being
                        // non-clickable and without a touch listener, they do not consume a down
                        // event, and the touch falls through to the latina image beneath them.
                        latinaExtraViews[i].setClickable(false);
                        latinaExtraViews[i].setFocusable(false);
                        workArea.addView(latinaExtraViews[i], layoutParams);
                    }
                }
            }
            workArea.requestLayout();
            ImageView lastView = imageViews[imageViews.length - 1];
            lastView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    lastView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    situaBotones();
                    layoutPads();
                }
            });
        }
        else if (skinType == 0) {
            workArea.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_estilob, getTheme()));
            int[] residsBongos = new int[]{R.drawable.drum_bass_estilob, R.drawable.drum_snare_estilob, R.drawable.drum_toma_estilob,
                    R.drawable.drum_toma_estilob, R.drawable.drum_toma_estilob, R.drawable.drum_hihat_estilob, R.drawable.drum_crash_estilob,
                    R.drawable.drum_crash_estilob, 0, R.drawable.drum_hihatc_estilob_full, R.drawable.drum_hihatc_estilob_full,
                    R.drawable.drum_cowbell_estilo_estandar, R.drawable.drum_hihatc_estilob_full};
            for (int i = 0; i < padViews.length; i++) {
                padViews[i] = new ImageView(this);
                // Slot 8 gets an empty ImageView with no listener, and the add loop below skips
                // it.
                if (i != 8) {
                    padViews[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), residsBongos[i], getTheme()));
                    padViews[i].setOnTouchListener(Drum.this);
                    padViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                    padViews[i].setAdjustViewBounds(true);
                }
            }
            // Add order sets drawing order. Slot 12 ends on top, then 10, 7, 6 and so on down to
            // 0. When a pad returns false on a transparent pixel, the touch passes to the pad
            // below it in this order.
            int[] orderedPadIndexes = {0, 1, 2, 3, 4, 11, 9, 5, 6, 7, 10, 12};
            for (int padIndex : orderedPadIndexes) {
                workArea.addView(padViews[padIndex], layoutParams);
            }
            // Runs after the images exist so it can hide them and put the overlay above them.
            updatePadsView();
            workArea.requestLayout();
            padViews[7].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {//cuando la vista esté colocada, situamos los botones y los tambores
                    padViews[7].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    situaBotones();
                    layoutPads();
                }
            });
        }
    }

    void enterFullscreen() {
        hideSystemBars();
    }

    /**
     * A delay of 0 still defers hiding until after the current message, such as the rest of
     * onCreate or the focus change.
     */
    void scheduleFullscreen() {
        handler.postDelayed(hideBarsTask, 0);

    }

    /**
     * Slots 8 and 13 share the images of slots 0 and 1. When the pad overlay is visible it lights
     * the pad there instead of moving an image. The timbal and latina sets use animatePad. Kit
     * slots other than 6, 7, 10 and 12, and every bongo and conga, get a scale pulse from 1.05
     * back to 1. Slots 6, 7, 10 and 12 get tracked tilt springs. Any exception, such as an index
     * outside the current set's array, is caught and the hit just goes without animation.
     */
    public void animaImagen(int num, final float angulo, final boolean toqueCliente) {
        if (num == 8) {
            num = 0;
        }
        if (num == 13) {
            num = 1;
        }
        try {
            if (skinType == 0 && padsView != null) {
                padsView.enciende(num);
                return;
            }
            final ImageView imagenAAnimar = skinType == 0 ? padViews[num] :
                    skinType == 1 ? bongoViews[num]
                            : skinType == 2 ? congaViews[num]
                            : skinType == 3 ? timbalViews[num] : latinaViews[num];
            if (imagenAAnimar != null) {
                final int finalNum = num;
                if (skinType == 3 || skinType == 4) {
                    animatePad(imagenAAnimar, skinType == 3, finalNum, angulo, toqueCliente);
                }
                else if (finalNum != 6 && finalNum != 7 && finalNum != 10 && finalNum != 12) {//caso bombos y demás instrumentos
                    // The two axes share stiffness 1500 but X is damped at 0.5 and Y at 0.2, so
                    // the height wobbles longer than the width.
                    SpringAnimation sa1 = new SpringAnimation(imagenAAnimar, DynamicAnimation.SCALE_X, 1);
                    sa1.getSpring().setDampingRatio(0.5f);
                    sa1.getSpring().setStiffness(1500);
                    sa1.setStartValue(1.05f);
                    sa1.start();
                    SpringAnimation sa2 = new SpringAnimation(imagenAAnimar, DynamicAnimation.SCALE_Y, 1);
                    sa2.getSpring().setDampingRatio(0.2f);
                    sa2.getSpring().setStiffness(1500);
                    sa2.setStartValue(1.05f);
                    sa2.start();
                }
                else {
                    // Tilt springs settle at 1 degree with low stiffness and damping, which gives
                    // a long wobble. They are added to springAnimations so the two-finger gesture
                    // can cut them short.
                    SpringAnimation sa1 = new SpringAnimation(imagenAAnimar, DynamicAnimation.ROTATION_X, 1);
                    sa1.getSpring().setDampingRatio(0.2f);
                    sa1.getSpring().setStiffness(200);
                    // MIDI-triggered hits have no touch point, so each slot starts from fixed
                    // tilts, for example slot 6 at X -17.67 and Y 17.67.
                    if (!toqueCliente) {
                        if (finalNum == 7) {
                            sa1.setStartValue(10.61f);
                        }
                        else if (finalNum == 6) {
                            sa1.setStartValue(-17.67f);
                        }
                        else if (finalNum == 12) {
                            sa1.setStartValue(-25f);
                        }
                        else {
                            sa1.setStartValue(0);
                        }
                    }
                    else {
                        if (finalNum == 7) {
                            // From a touch the start tilt is the amplitude times cos(angle) for X
                            // and sin(angle) for Y, with amplitude 15 for slot 7 and 25 for slots
                            // 6 and 12. Example: slot 6 at 90 degrees starts at X ≈ 0 and Y 25.
                            sa1.setStartValue((float) (15 * Math.cos(angulo * 3.14159f / 180f)));
                        }
                        else if (finalNum == 6) {
                            sa1.setStartValue((float) (25 * Math.cos(angulo * 3.14159f / 180f)));
                        }
                        else if (finalNum == 12) {
                            sa1.setStartValue((float) (25 * Math.cos(angulo * 3.14159f / 180f)));
                        }
                        else {
                            sa1.setStartValue((float) (15 * Math.cos(angulo * 3.14159f / 180f)));
                        }
                    }
                    sa1.start();
                    trackAnimation(imagenAAnimar, sa1);
                    SpringAnimation sa2 = new SpringAnimation(imagenAAnimar, DynamicAnimation.ROTATION_Y, 1);
                    sa2.getSpring().setDampingRatio(0.2f);
                    sa2.getSpring().setStiffness(200);
                    if (!toqueCliente) {
                        if (finalNum == 7) {
                            sa2.setStartValue(10.61f);
                        }
                        else if (finalNum == 6) {
                            sa2.setStartValue(17.67f);
                        }
                        else if (finalNum == 12) {
                            sa2.setStartValue(0);
                        }
                        else {
                            sa2.setStartValue(-15);
                        }
                    }
                    else {
                        if (finalNum == 7) {
                            sa2.setStartValue((float) (15 * Math.sin(angulo * 3.14159f / 180f)));
                        }
                        else if (finalNum == 6) {
                            sa2.setStartValue((float) (25 * Math.sin(angulo * 3.14159f / 180f)));
                        }
                        else if (finalNum == 12) {
                            sa2.setStartValue((float) (25 * Math.sin(angulo * 3.14159f / 180f)));
                        }
                        else {
                            sa2.setStartValue((float) (15 * Math.sin(angulo * 3.14159f / 180f)));
                        }
                    }
                    sa2.start();
                    trackAnimation(imagenAAnimar, sa2);
                }
            }
        }
        catch (Exception e) {
        }
    }

    public void avisaNoCambiarMientrasRec() {
        Toast.makeText(getApplicationContext(), R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
    }

    /**
     * Positions the current set inside workArea using the real display width, which includes any
     * system bar area, and the measured height of workArea. The kit and the bongo and conga
     * branches register their own one-shot callbacks, and the timbal and latina branches use
     * onTimbalLayoutDone; each callback hides the splash and sets ready. Any exception is caught
     * and dropped, and nothing after the failing step runs.
     */
    void layoutPads() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point pantalla = new Point();
            display.getRealSize(pantalla);
            int displayWidth = pantalla.x;
            int areaHeight = workArea.getHeight();

            if (skinType == 0) {
                Point rockBase = new Point(888, 474);
                Point screenCenter = new Point((int) (displayWidth / 2.0f), (int) (areaHeight / 2.0f));
                // Averages the horizontal and vertical scale against the 1776 by 949 reference, so
                // the kit keeps its proportions when the screen's aspect ratio differs.
                float scale = (displayWidth / 1776.0f + areaHeight / 949.0f) / 2.0f;
                RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int bombosTam = (int) (padSizes[0] * scale);
                p1.width = bombosTam;
                p1.height = bombosTam;
                int[] margenes1;
                if (!leftHanded) {
                    // Left edge equals cx + (cx − 888)·W/1776 + (offset + size/2 − cx)·scale −
                    // size·scale/2. On a 1776 by 949 area, cx is 888, cy is 474 and scale is 1.
                    // The bass pad then gets left 888 + 0 + (450 + 400 − 888) − 400 = 450 and top
                    // 474 + (260 + 400 − 474) − 400 = 260, which are the stored offsets.
                    margenes1 = calculaMargenes(bombosTam, bombosTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[0] + bombosTam / 2.0f - screenCenter.x) * scale - (bombosTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[0] + bombosTam / 2.0f - screenCenter.y) * scale - (bombosTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    // Left-handed mode mirrors only the horizontal edge, to W − size − left. In
                    // the reference frame the bass pad moves from 450 to 1776 − 800 − 450 = 526,
                    // and the vertical position stays the same.
                    margenes1 = calculaMargenes(bombosTam, bombosTam,
                            displayWidth - bombosTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[0] + bombosTam / 2.0f - screenCenter.x) * scale - (bombosTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[0] + bombosTam / 2.0f - screenCenter.y) * scale - (bombosTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p1.setMargins(margenes1[0], margenes1[1], margenes1[2], margenes1[3]);
                padViews[0].setLayoutParams(p1);
                RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int cajaTam = (int) (padSizes[1] * scale);
                p2.width = cajaTam;
                p2.height = cajaTam;
                int[] margenes2;
                if (!leftHanded) {
                    margenes2 = calculaMargenes(cajaTam, cajaTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[1] + cajaTam / 2.0f - screenCenter.x) * scale - (cajaTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[1] + cajaTam / 2.0f - screenCenter.y) * scale - (cajaTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes2 = calculaMargenes(cajaTam, cajaTam,
                            displayWidth - cajaTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[1] + cajaTam / 2.0f - screenCenter.x) * scale - (cajaTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[1] + cajaTam / 2.0f - screenCenter.y) * scale - (cajaTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p2.setMargins(margenes2[0], margenes2[1], margenes2[2], margenes2[3]);
                padViews[1].setLayoutParams(p2);

                RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int tomahawkPequeoTam = (int) (padSizes[2] * scale);
                p3.width = tomahawkPequeoTam;
                p3.height = tomahawkPequeoTam;
                int[] margenes3;
                if (!leftHanded) {
                    margenes3 = calculaMargenes(tomahawkPequeoTam, tomahawkPequeoTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[2] + tomahawkPequeoTam / 2.0f - screenCenter.x) * scale - (tomahawkPequeoTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[2] + tomahawkPequeoTam / 2.0f - screenCenter.y) * scale - (tomahawkPequeoTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes3 = calculaMargenes(tomahawkPequeoTam, tomahawkPequeoTam,
                            displayWidth - tomahawkPequeoTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[2] + tomahawkPequeoTam / 2.0f - screenCenter.x) * scale - (tomahawkPequeoTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[2] + tomahawkPequeoTam / 2.0f - screenCenter.y) * scale - (tomahawkPequeoTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p3.setMargins(margenes3[0], margenes3[1], margenes3[2], margenes3[3]);
                padViews[2].setLayoutParams(p3);

                RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int tomahawkFinoTam = (int) (padSizes[3] * scale);
                p4.width = tomahawkFinoTam;
                p4.height = tomahawkFinoTam;
                int[] margenes4;
                if (!leftHanded) {
                    margenes4 = calculaMargenes(tomahawkFinoTam, tomahawkFinoTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[3] + tomahawkFinoTam / 2.0f - screenCenter.x) * scale - (tomahawkFinoTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[3] + tomahawkFinoTam / 2.0f - screenCenter.y) * scale - (tomahawkFinoTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes4 = calculaMargenes(tomahawkFinoTam, tomahawkFinoTam,
                            displayWidth - tomahawkFinoTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[3] + tomahawkFinoTam / 2.0f - screenCenter.x) * scale - (tomahawkFinoTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[3] + tomahawkFinoTam / 2.0f - screenCenter.y) * scale - (tomahawkFinoTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p4.setMargins(margenes4[0], margenes4[1], margenes4[2], margenes4[3]);
                padViews[3].setLayoutParams(p4);

                RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int tomaGruesaTam = (int) (padSizes[4] * scale);
                p5.width = tomaGruesaTam;
                p5.height = tomaGruesaTam;
                int[] margenes5;
                if (!leftHanded) {
                    margenes5 = calculaMargenes(tomaGruesaTam, tomaGruesaTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[4] + tomaGruesaTam / 2.0f - screenCenter.x) * scale - (tomaGruesaTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[4] + tomaGruesaTam / 2.0f - screenCenter.y) * scale - (tomaGruesaTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes5 = calculaMargenes(tomaGruesaTam, tomaGruesaTam,
                            displayWidth - tomaGruesaTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[4] + tomaGruesaTam / 2.0f - screenCenter.x) * scale - (tomaGruesaTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[4] + tomaGruesaTam / 2.0f - screenCenter.y) * scale - (tomaGruesaTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p5.setMargins(margenes5[0], margenes5[1], margenes5[2], margenes5[3]);
                padViews[4].setLayoutParams(p5);

                RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int tomahawkPanchoTam = (int) (padSizes[9] * scale);
                p6.width = tomahawkPanchoTam;
                p6.height = tomahawkPanchoTam;
                int[] margenes6;
                if (!leftHanded) {
                    margenes6 = calculaMargenes(tomahawkPanchoTam, tomahawkPanchoTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[9] + tomahawkPanchoTam / 2.0f - screenCenter.x) * scale - (tomahawkPanchoTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[9] + tomahawkPanchoTam / 2.0f - screenCenter.y) * scale - (tomahawkPanchoTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes6 = calculaMargenes(tomahawkPanchoTam, tomahawkPanchoTam,
                            displayWidth - tomahawkPanchoTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[9] + tomahawkPanchoTam / 2.0f - screenCenter.x) * scale - (tomahawkPanchoTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[9] + tomahawkPanchoTam / 2.0f - screenCenter.y) * scale - (tomahawkPanchoTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p6.setMargins(margenes6[0], margenes6[1], margenes6[2], margenes6[3]);
                padViews[9].setLayoutParams(p6);

                RelativeLayout.LayoutParams p7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int hichatForroTam = (int) (padSizes[5] * scale);
                p7.width = hichatForroTam;
                p7.height = hichatForroTam;
                int[] margenes7;
                if (!leftHanded) {
                    margenes7 = calculaMargenes(hichatForroTam, hichatForroTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[5] + hichatForroTam / 2.0f - screenCenter.x) * scale - (hichatForroTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[5] + hichatForroTam / 2.0f - screenCenter.y) * scale - (hichatForroTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes7 = calculaMargenes(hichatForroTam, hichatForroTam,
                            displayWidth - hichatForroTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[5] + hichatForroTam / 2.0f - screenCenter.x) * scale - (hichatForroTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[5] + hichatForroTam / 2.0f - screenCenter.y) * scale - (hichatForroTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p7.setMargins(margenes7[0], margenes7[1], margenes7[2], margenes7[3]);
                padViews[5].setLayoutParams(p7);

                RelativeLayout.LayoutParams p8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int hichatCentroTam = (int) (padSizes[6] * scale);
                p8.width = hichatCentroTam;
                p8.height = hichatCentroTam;
                int[] margenes8;
                if (!leftHanded) {
                    margenes8 = calculaMargenes(hichatCentroTam, hichatCentroTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[6] + hichatCentroTam / 2.0f - screenCenter.x) * scale - (hichatCentroTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[6] + hichatCentroTam / 2.0f - screenCenter.y) * scale - (hichatCentroTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes8 = calculaMargenes(hichatCentroTam, hichatCentroTam,
                            displayWidth - hichatCentroTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[6] + hichatCentroTam / 2.0f - screenCenter.x) * scale - (hichatCentroTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[6] + hichatCentroTam / 2.0f - screenCenter.y) * scale - (hichatCentroTam * scale) / 2.0f, displayWidth, areaHeight);

                }
                p8.setMargins(margenes8[0], margenes8[1], margenes8[2], margenes8[3]);
                padViews[6].setLayoutParams(p8);

                RelativeLayout.LayoutParams p9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int hichatBordeTam = (int) (padSizes[7] * scale);
                p9.width = hichatBordeTam;
                p9.height = hichatBordeTam;
                int[] margenes9;
                if (!leftHanded) {
                    margenes9 = calculaMargenes(hichatBordeTam, hichatBordeTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[7] + hichatBordeTam / 2.0f - screenCenter.x) * scale - (hichatBordeTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[7] + hichatBordeTam / 2.0f - screenCenter.y) * scale - (hichatBordeTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes9 = calculaMargenes(hichatBordeTam, hichatBordeTam,
                            displayWidth - hichatBordeTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[7] + hichatBordeTam / 2.0f - screenCenter.x) * scale - (hichatBordeTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[7] + hichatBordeTam / 2.0f - screenCenter.y) * scale - (hichatBordeTam * scale) / 2.0f, displayWidth, areaHeight);

                }
                p9.setMargins(margenes9[0], margenes9[1], margenes9[2], margenes9[3]);
                padViews[7].setLayoutParams(p9);

                RelativeLayout.LayoutParams p11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int cencerroTam = (int) (padSizes[10] * scale);
                p11.width = cencerroTam;
                p11.height = cencerroTam;
                int[] margenes11;
                if (!leftHanded) {
                    margenes11 = calculaMargenes(cencerroTam, cencerroTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[10] + cencerroTam / 2.0f - screenCenter.x) * scale - (cencerroTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[10] + cencerroTam / 2.0f - screenCenter.y) * scale - (cencerroTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes11 = calculaMargenes(cencerroTam, cencerroTam,
                            displayWidth - cencerroTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[10] + cencerroTam / 2.0f - screenCenter.x) * scale - (cencerroTam * scale) / 2.0f),

                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[10] + cencerroTam / 2.0f - screenCenter.y) * scale - (cencerroTam * scale) / 2.0f, displayWidth, areaHeight);

                }
                p11.setMargins(margenes11[0], margenes11[1], margenes11[2], margenes11[3]);
                padViews[10].setLayoutParams(p11);

                RelativeLayout.LayoutParams p12 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int cowbellTam = (int) (padSizes[11] * scale);
                p12.width = cowbellTam;
                // The pad at slot 11 is 1.15 times as wide as it is tall, and it switches drawable
                // between the two modes as well as mirroring its position.
                p12.height = (int) (cowbellTam / 1.15f);
                int[] margenes12;
                if (!leftHanded) {
                    margenes12 = calculaMargenes(cowbellTam, cowbellTam / 1.15f,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[11] + cowbellTam / 2.0f - screenCenter.x) * scale - (cowbellTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[11] + cowbellTam / 2.0f - screenCenter.y) * scale - (cowbellTam * scale) / 2.0f, displayWidth, areaHeight);

                    padViews[11].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drum_cowbell_estilo_estandar, getTheme()));
                }
                else {
                    margenes12 = calculaMargenes(cowbellTam, cowbellTam / 1.15f,
                            displayWidth - cowbellTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[11] + cowbellTam / 2.0f - screenCenter.x) * scale - (cowbellTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[11] + cowbellTam / 2.0f - screenCenter.y) * scale - (cowbellTam * scale) / 2.0f, displayWidth, areaHeight);
                    padViews[11].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drum_cowbellb_estilo_estandar, getTheme()));
                }
                p12.setMargins(margenes12[0], margenes12[1], margenes12[2], margenes12[3]);
                padViews[11].setLayoutParams(p12);

                RelativeLayout.LayoutParams p13 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int cajaSnareTam = (int) (padSizes[12] * scale);
                p13.width = cajaSnareTam;
                p13.height = cajaSnareTam;
                int[] margenes13;
                if (!leftHanded) {
                    margenes13 = calculaMargenes(cajaSnareTam, cajaSnareTam,
                            screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[12] + cajaSnareTam / 2.0f - screenCenter.x) * scale - (cajaSnareTam * scale) / 2.0f,
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[12] + cajaSnareTam / 2.0f - screenCenter.y) * scale - (cajaSnareTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                else {
                    margenes13 = calculaMargenes(cajaSnareTam, cajaSnareTam,
                            displayWidth - cajaSnareTam - (screenCenter.x + (screenCenter.x - rockBase.x) * displayWidth / 1776.0f + (padOffsetX[12] + cajaSnareTam / 2.0f - screenCenter.x) * scale - (cajaSnareTam * scale) / 2.0f),
                            screenCenter.y + (screenCenter.y - rockBase.y) * areaHeight / 949.0f + (padOffsetY[12] + cajaSnareTam / 2.0f - screenCenter.y) * scale - (cajaSnareTam * scale) / 2.0f, displayWidth, areaHeight);
                }
                p13.setMargins(margenes13[0], margenes13[1], margenes13[2], margenes13[3]);
                padViews[12].setLayoutParams(p13);
                workArea.requestLayout();
                // Runs once after the kit's new params take effect. It hides the splash, enables
                // touches and may show the fingers tutorial.
                padViews[7].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        padViews[7].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        splashController.setVisible(false, ClaseUtilidad.esperaSplashInstrumentos);
                        ready = true;
                        showFingersTutorial();
                    }
                });
            }
            else if (skinType == 1) {
                // Bongo 0 is 65% of the area height and bongo 1 is 80%, and both are centred
                // vertically on either side of a gap of 5% of the width. Example 2000 by 1000:
                // sizes 650 and 800, gap 100, lefts 1000 − 650 − 50 = 300 and 1050, tops 175 and
                // 100.
                final int bongoHeight = (int) (areaHeight * 0.65f);
                final int bongoHeightPequeo = (int) (areaHeight * 0.8f);
                final int gap = (int) (0.05d * displayWidth);
                int tamBase = displayWidth / 2 - bongoHeight - gap / 2;
                final int leftMargenBongoPequeo = displayWidth / 2 + gap / 2;
                final int topMargin = (areaHeight - bongoHeight) / 2;
                final int topMarginPequeo = (areaHeight - bongoHeightPequeo) / 2;
                RelativeLayout.LayoutParams p11 = new RelativeLayout.LayoutParams(bongoHeight, bongoHeight);
                p11.setMargins(tamBase, topMargin, 0, 0);
                bongoViews[0].setLayoutParams(p11);
                RelativeLayout.LayoutParams p12 = new RelativeLayout.LayoutParams(bongoHeightPequeo, bongoHeightPequeo);
                p12.setMargins(leftMargenBongoPequeo, topMarginPequeo, 0, 0);
                bongoViews[1].setLayoutParams(p12);
                bongoViews[1].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        bongoViews[1].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        splashController.setVisible(false, ClaseUtilidad.esperaSplashInstrumentos);
                        ready = true;
                    }
                });
            }
            else if (skinType == 2) {
                // Three congas at 70%, 60% and 65% of the height, with gaps of 3% of the width,
                // centred as a block. The gap is subtracted from or added to the tops so the
                // middle one sits lower. Example 2400 by 1000: gap 72, block 2094, lefts 153, 925
                // and 1597, tops 114, 236 and 139.
                final int alturaGrande = (int) (areaHeight * 0.7f);
                final int alturaMedia = (int) (areaHeight * 0.6f);
                final int alturaPeque = (int) (areaHeight * 0.65f);
                final int gap = (int) (0.03d * displayWidth);
                int tamBloque = alturaGrande + alturaMedia + alturaPeque + gap * 2;
                final int leftMargenGrande = (displayWidth - tamBloque) / 2;
                final int leftMargenMedia = leftMargenGrande + alturaGrande + gap;
                int alturaCentrosVerticales = areaHeight;
                final int topMargen = (alturaCentrosVerticales - alturaGrande - gap) / 2;
                final int topMargenMedia = (alturaCentrosVerticales - alturaMedia + gap) / 2;
                final int topMargenPeque = (alturaCentrosVerticales - alturaPeque - gap) / 2;
                RelativeLayout.LayoutParams p11 = new RelativeLayout.LayoutParams(alturaGrande, alturaGrande);
                p11.setMargins(leftMargenGrande, topMargen, 0, 0);
                congaViews[0].setLayoutParams(p11);
                RelativeLayout.LayoutParams p12 = new RelativeLayout.LayoutParams(alturaMedia, alturaMedia);
                p12.setMargins(leftMargenMedia, topMargenMedia, 0, 0);
                congaViews[1].setLayoutParams(p12);
                RelativeLayout.LayoutParams p13 = new RelativeLayout.LayoutParams(alturaPeque, alturaPeque);
                p13.setMargins(leftMargenMedia + alturaMedia + gap, topMargenPeque, 0, 0);
                congaViews[2].setLayoutParams(p13);
                congaViews[2].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        congaViews[2].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        splashController.setVisible(false, ClaseUtilidad.esperaSplashInstrumentos);
                        ready = true;
                    }
                });
            }
            else if (skinType == 3) {
                // On screen, timbalViews[1] (86% height) sits left, timbalViews[2] (44% height, 6%
                // from the top) sits in the middle, and timbalViews[0] (72% height) sits right,
                // each gap being 3% of the width. The returns skip the end of the try block, so
                // only onTimbalLayoutDone ends this layout.
                final int altoMacho = (int) (areaHeight * 0.86f);
                final int altoHembra = (int) (areaHeight * 0.72f);
                final int altoCencerro = (int) (areaHeight * 0.44f);
                final int gap = (int) (0.03f * displayWidth);
                int ancho = altoMacho + altoCencerro + altoHembra + gap * 2;
                final int leftMargenMacho = (displayWidth - ancho) / 2;
                final int leftMargenHembra = leftMargenMacho + altoMacho + altoCencerro + gap * 2;
                final int leftMargenCencerro = leftMargenMacho + altoMacho + gap;
                final int topMargenMacho = (areaHeight - altoMacho) / 2 + (int) (areaHeight * 0.04f);
                final int topMargenCencerro = (int) (areaHeight * 0.06f);
                final int topMargenHembra = topMargenCencerro + (areaHeight - altoHembra) / 2;
                placeView(timbalViews[1], leftMargenMacho, topMargenMacho, altoMacho);
                placeView(timbalViews[2], leftMargenCencerro, topMargenCencerro, altoCencerro);
                placeView(timbalViews[0], leftMargenHembra, topMargenHembra, altoHembra);
                onTimbalLayoutDone(timbalViews[0]);
                return;
            }
            else if (skinType == 4) {
                // Six squares in two rows of three, with the second row shifted half a column. The
                // size is the smaller of W/3.75 and H/1.85, and rows step by 0.78 of the size, so
                // they overlap. Example 2000 by 1000: size 533, gapX 543, gapY 415, left 55, top
                // 26. Slot 4 lands at x 55 + 543 + 271 = 869, y 441, and its overlay takes the
                // same square.
                final int size = (int) Math.min(displayWidth / 3.75f, areaHeight / 1.85f);
                final int gapX = (int) (size * 1.02f);
                final int gapY = (int) (size * 0.78f);
                int totalWidth = (int) (size + gapX * 2.5f);
                int totalHeight = size + gapY;
                final int left = (displayWidth - totalWidth) / 2;
                final int top = (areaHeight - totalHeight) / 2;
                for (int i = 0; i < latinaViews.length; i++) {
                    int col = i % 3;
                    int row = i / 3;
                    int x = left + col * gapX + (row == 1 ? gapX / 2 : 0);
                    int y = top + row * gapY;
                    placeView(latinaViews[i], x, y, size);
                    if (latinaExtraViews[i] != null) {
                        placeView(latinaExtraViews[i], x, y, size);
                    }
                }
                onTimbalLayoutDone(latinaViews[latinaViews.length - 1]);
                return;
            }

        }
        catch (Exception e) {
        }
    }

    /**
     * One-shot layout callback for the timbal and latina sets that hides the splash and enables
     * touches once the given view has been laid out.
     */
    private void onTimbalLayoutDone(ImageView view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                splashController.setVisible(false, ClaseUtilidad.esperaSplashInstrumentos);
                ready = Boolean.TRUE;
            }
        });
    }

    /**
     * Returns left, top, right and bottom margins. Left and top are the computed position,
     * truncated. Right and bottom are negative by the amount the view would overrun the screen,
     * and otherwise 0. Example: width 300 at left 1600 on a 1776 wide screen gives right margin
     * 1776 − 1900 = −124.
     */
    public int[] calculaMargenes(float ancho, float alto, float izq, float sup, float screenWidth, float screenHeight) {
        float alturaFinal = alto + sup;
        float anchoFinal = ancho + izq;
        int topS = 0;
        int izqS = 0;
        if (anchoFinal > screenWidth) {
            izqS = (int) (screenWidth - anchoFinal);
        }
        if (alturaFinal > screenHeight) {
            topS = (int) (screenHeight - alturaFinal);
        }
        return new int[]{(int) izq, (int) sup, izqS, topS};
    }

    /**
     * Runs on the app's task thread from onResume. The sounds are loaded there, and the view
     * rebuild is posted to the UI thread because views may only be changed on that thread.
     */
    public void cargaFuenteToques() {
        SharedPreferences app_preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
        currentPack = app_preferences.getInt("pack_guardado_bateria", 0);
        ClaseUtilidad.Logg("packl de soniudos es " + currentPack);
        app.cargaFuenteToques(0, currentPack, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadSkin();
            }
        });
    }

    // Devuelve el índice del tambor de la skin actual que corresponde a la nota MIDI, o -1 si no hay ninguno
    public int dameTamborPorNotaMidi(int num) {
        // The kit scans equivalentesMidiDrum in order, so if two slots share a number the lower
        // slot wins. Bongos and congas answer fixed notes only, so edge notes such as 51 or 65 map
        // to no drum. The timbal and latina sets accept either the main or the alternative note of
        // a slot.
        ClaseUtilidad.Logg("Estamos en skinbatreria " + skinType);
        if (skinType == 0) {
            for (int i = 0; i < ConstantesYBancos.equivalentesMidiDrum.length; i++) {
                if (ConstantesYBancos.equivalentesMidiDrum[i] == num) {
                    return i;
                }
            }
        }
        else if (skinType == 1) {

            if (num == 52) {
                return 0;
            }
            if (num == 53) {
                return 1;
            }
        }
        else if (skinType == 2) {
            if (num == 63)
                return 0;
            if (num == 64)
                return 1;
            if (num == 62)
                return 2;
        }
        else if (skinType == 3 || skinType == 4) {
            boolean isTimbal = skinType == 3;
            int[] midiNotes = isTimbal ? timbalMidiNotes : latinaMidiNotes;
            int[] altMidiNotes = isTimbal ? timbalAltMidiNotes : latinaAltMidiNotes;
            for (int i = 0; i < midiNotes.length; i++) {
                if (num == midiNotes[i] || num == altMidiNotes[i]) {
                    return i;
                }
            }
        }
        return -1;

    }

    /**
     * Devuelve true si el punto (x, y) de la vista del instrumento cae en el anillo exterior del tambor,
     * false si cae en el interior o fuera del círculo.
     */
    public Boolean esExtremoInstrumento(float x, float y, int tambor, Boolean izquierdoAtraviesaIzquierdo) {

        // For the kit the view is always padViews[1], whatever tambor is, because onTouch only
        // runs this test on slot 1. The width is used as the diameter on both axes.
        ImageView vista = skinType == 1 ? bongoViews[tambor] : skinType == 2 ? congaViews[tambor]
                : skinType == 3 ? timbalViews[tambor] : skinType == 4 ? latinaViews[tambor] : padViews[1];
        float altoVista = vista.getWidth();
        float radio = skinType == 0 ? 0.7f : 0.6f;

        // Compares squared distances to avoid a square root. With width 400 the outer radius is
        // 200 and the kit's inner radius is 140. A touch at (200, 20) gives 180² = 32400, which
        // lies between 19600 and 40000, so it counts as the ring.
        double distanciaCentro = Math.pow(x - altoVista / 2, 2) + Math.pow(y - altoVista / 2, 2);
        if (distanciaCentro > Math.pow(radio * altoVista / 2, 2) && distanciaCentro < Math.pow(altoVista / 2, 2)) {
            return true;
        }

        return false;
    }

    /**
     * Scales the touch point to the bitmap's pixel grid: a 1000 px bitmap in a 500 px view gives
     * factor 2, so x 120 reads pixel 240. Alpha below 220 counts as empty. Any exception, such as
     * a drawable that is not a BitmapDrawable or a point outside the bitmap, leaves the result
     * true.
     */
    public boolean esPixelRelleno(View v, MotionEvent me) {
        try {
            int x = (int) me.getX();
            int y = (int) me.getY();

            ImageView img = (ImageView) v;
            Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
            float factorX = (float) bitmap.getWidth() * 1.0f / v.getWidth();
            float factorY = (float) bitmap.getHeight() * 1.0f / v.getHeight();

            if (Color.alpha(bitmap.getPixel((int) (x * factorX), (int) (y * factorY))) < 220)
                return false;
        }

        catch (Exception e) {

        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent dataReceived) {
        super.onActivityResult(requestCode, resultCode, dataReceived);
        // Request codes: 27 is Tracks from openTracks, 358 the instrument selector, 17 project
        // creation and 28 the rhythm screen. A newly chosen pack needs no handling here, because
        // onResume runs afterwards and reloads the saved pack.
        switch (requestCode) {
            case 27:
                // After returning from Tracks an interstitial may be shown. If none is available,
                // one is preloaded for next time.
                if (GestorAnuncios.get().intersticial().muestraSiProcede(this) == ResultadoIntersticial.SIN_ANUNCIO) {
                    GestorAnuncios.get().intersticial().precargaSiNecesario();
                }
                // Tracks may have changed the project's effects, so the FX button's visibility and
                // checked state are refreshed from the application and the project.
                if (!app.seHaActivadoAlgunaVezFx()) {
                    fxButton.setVisibility(View.GONE);
                }
                else {
                    fxButton.setVisibility(View.VISIBLE);
                }
                if (app.isProyectoCargado()) {
                    boolean muteaFX = app.proyecto.isMuteaFXEnInstrumentos();
                    fxButton.setChecked(!muteaFX);
                }
                break;
            case 358:
                if (resultCode == RESULT_OK) {
                    // A VIP or custom-dialog choice in the selector is passed up to this
                    // activity's caller with RESULT_OK, and the screen then closes without a
                    // transition.
                    if (dataReceived.getBooleanExtra("pulsado_vip", false)) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("pulsado_vip", true);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                    else if (dataReceived.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false)) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("claveDialogoPersonalizado", true);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
                break;
            case 17:
                if (dataReceived != null && dataReceived.getBooleanExtra("pulsado_vip", false)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("pulsado_vip", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    overridePendingTransition(0, 0);
                }
                else {
                    // A project created from the record button may have its metronome on. In that
                    // case the button is shown with the saved "metronomo_suena" state, which
                    // defaults to on.
                    if (app.isProyectoCargado() && app.proyecto.isMetronomoActivo()) {
                        metronomeButton.setVisibility(View.VISIBLE);
                        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
                        boolean estabaMetro = prefs.getBoolean("metronomo_suena", true);
                        metronomeButton.setChecked(estabaMetro);
                    }

                }
                break;
            case 28:
                // The rhythm screen can ask to continue to Tracks through the "ritmo_a_pistas"
                // extra.
                if (resultCode == RESULT_OK && dataReceived != null && dataReceived.getBooleanExtra("ritmo_a_pistas", false)) {
                    openTracks();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
        // The ToggleButton flips its own checked state on click, so the recording field, not the
        // button, decides whether this starts or stops a take.
        if (v == recordButton) {
            if (!recording) {
                // Without a project, recording first leads to project creation (request 17). No
                // take starts until the user presses record again.
                if (!app.isProyectoCargado()) {
                    Intent gonew = new Intent(Drum.this, CrearProyecto.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(gonew, 17);
                    gonew.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                else {//si hay proyecto y no está grabando
                    // With a count-in the work area is dimmed to half alpha, and onCountInFinished
                    // restores it.
                    if (app.hayCountIn())
                        workArea.setAlpha(0.5f);
                    // The MIDI file is opened, and effects applied if FX is on, on the app's task
                    // thread. recording becomes true at once, so taps after this point count
                    // toward the take.
                    app.ejecutaTask(new Runnable() {
                        @Override
                        public void run() {
                            app.iniciaArchivoMidi();
                            if (fxButton.isChecked()) app.aplicaEfectosNoTracks();
                        }
                    });
                    recording = true;
                    startFlashing(recordButton);
                }
            }
            else {
                if (recording) {//si estaba grabando
                    recording = false;
                    recordButton.setChecked(false);
                    // Playback is stopped on the task thread. A take with recorded keys is saved
                    // and the Tracks button appears; an empty one is closed with a toast.
                    app.ejecutaTask(new Runnable() {
                        @Override
                        public void run() {
                            app.paraStreamReproduccion();
                        }
                    });

                    if (app.dimeNumeroTeclasGrabadas() != 0) {
                        app.grabaArchivoMidi();
                        multitracksButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                        app.cierraTomaVacia();
                        toast.show();
                    }
                    workArea.setAlpha(1f);
                    stopAnimation(recordButton);
                    // In take mode, stopping hands control back to the tracks flow.
                    if (takeMode != null) {
                        takeMode.vuelveATracks();
                    }
                }
            }
        }
        else if (v == multitracksButton) {
            if (!recording) {
                openTracks();
            }
            else {
                Toast.makeText(this, R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == backButton) {
            // Leaving while recording saves or discards the take in the same way as stopping, then
            // finishes without an exit animation.
            if (recording) {//si estaba grabando
                recording = false;
                recordButton.setChecked(false);
                if (app.dimeNumeroTeclasGrabadas() != 0) {
                    app.grabaArchivoMidi();
                }
                else {//mostramos que no se va a guardar nada
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                    app.cierraTomaVacia();
                    toast.show();
                    recordButton.setChecked(false);
                }
            }
            finish();
            overridePendingTransition(0, 0);
        }
        else if (v == changePackButton) {

            // The set cannot change during a take. Otherwise a new sound set and layout would load
            // while recording.
            if (recording) {
                avisaNoCambiarMientrasRec();
                return;
            }
            SharedPreferences app_preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);

            isPremium = app_preferences.getBoolean("isPremium", false);
            ParametrosInstrumentos parametros = new ParametrosInstrumentos();
            parametros.setCodigoRewarded(ConstantesYBancos.rewardedID);
            parametros.setClavePack("pack_guardado_bateria");
            parametros.setClaveDialogoPersonalizado(ConstantesYBancos.claveDialogoPersonalizado);
            parametros.setEsVIP(isPremium);
            parametros.setPortrait(false);
            parametros.setMostrarCategoriaPrincipal(false);
            SelectorInstrumento selector = new SelectorInstrumento(this, parametros);
            selector.addCategoria(0, R.string.all_instruments, true, -1);
            selector.addCategoria(1, R.string.all_instruments, false, 0);
            selector.addCategoria(2, R.string.drum_kits, false, 0);
            selector.addCategoria(3, R.string.percussion, false, 0);

            CatalogoInstrumentos.llenaSelector(selector, this, 0);
            // The selector returns through request 358, and the chosen pack is saved under
            // "pack_guardado_bateria" as set in the parameters above.
            selector.muestraPantallaInstrumentos(358, 5);

        }
        else if (v == leftHandButton) {
            // Re-reads the preference before flipping it, then commits synchronously. layoutPads
            // mirrors the kit at once, and the pad overlay is told about the new side.
            SharedPreferences app_preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
            leftHanded = app_preferences.getBoolean("configuracion_zurdo", false);
            leftHanded = !leftHanded;
            //escribimos en preferencias
            SharedPreferences.Editor editor3 = app_preferences.edit();
            editor3.putBoolean("configuracion_zurdo", leftHanded);
            editor3.commit();
            layoutPads();
            if (padsView != null) {
                padsView.setZurdo(leftHanded);
            }
        }
        else if (v == padsButton) {
            // The new value is saved with apply, which does not block. updatePadsView shows or
            // hides the overlay at once.
            padsEnabled = !padsEnabled;
            getSharedPreferences("Preferencias", MODE_PRIVATE)
                    .edit()
                    .putBoolean("bateria_pads", padsEnabled)
                    .apply();
            updatePadsView();

            if (padsEnabled) {
                showPadsTutorial();
            }
        }
        else if (v == metronomeButton) {
            SharedPreferences.Editor editor2 = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
            editor2.putBoolean("metronomo_suena", metronomeButton.isChecked());
            app.ponSiMetronomoSuena(metronomeButton.isChecked());
            editor2.apply();
        }
        else if (v == fxButton) {
            // Effects change and the project is saved on the task thread. The button is read
            // there, after the click has already toggled it.
            app.ejecutaTask(new Runnable() {
                @Override
                public void run() {
                    if (!fxButton.isChecked()) {
                        app.quitaEfectosToque();
                        app.quitaEfectosNoTracks();
                        app.setMuteaFXEnInstrumentos(true);
                        app.guardaProyectoDesdeApp();
                    }
                    else {
                        app.aplicaEfectosToque();
                        app.aplicaEfectosNoTracks();
                        app.setMuteaFXEnInstrumentos(false);
                        app.guardaProyectoDesdeApp();
                    }

                }
            });
        }
    }

    /**
     * Ends the dimming set when a recording started with a count-in.
     */
    @Override
    public void onCountInFinished() {
        workArea.setAlpha(1f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Hiding the bars before super.onCreate and setContentView means the first frame is
        // already drawn without them. scheduleFullscreen repeats the hide after the layout is set.
        enterFullscreen();
        app = (MyApplication) getApplicationContext();
        app.ponDecodificandoDatos(false);
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        isPremium = prefs.getBoolean("isPremium", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drum);
        scheduleFullscreen();
        analytics = FirebaseAnalytics.getInstance(this);
        FrameLayout FrameLayout1 = findViewById(R.id.FrameLayout1);
        splashController = new AnimationHelper.Builder(this, FrameLayout1).animaEntrada(false).build();
        splashController.setVisible(true, 0);
        topBarLayout = (FrameLayout) findViewById(R.id.barrasuperior);
        banner = GestorAnuncios.get().nuevoBanner();
        bannerHeight = banner.alturaPx(this);

        // For non-premium users the top bar is sized to the banner height at once, so the layout
        // does not shift when the ad arrives.
        if (!isPremium) {
            ViewGroup.LayoutParams l = topBarLayout.getLayoutParams();
            l.height = bannerHeight;
            topBarLayout.setLayoutParams(l);
            // The Timer runs on a background thread, so attaching the banner is moved to the UI
            // thread after ConstantesYBancos.milisegundosCargarBanner.
            bannerTimer = new Timer();
            bannerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Drum.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            if (banner == null) {
                                banner = GestorAnuncios.get().nuevoBanner();
                            }
                            banner.attach(topBarLayout, Drum.this, getResources().getString(R.string.id_admob_drum_gp));
                        }
                    });
                }
            }, ConstantesYBancos.milisegundosCargarBanner);
        }
        else {
            topBarLayout.setVisibility(View.GONE);
        }

        recordButton = (ToggleButton) findViewById(R.id.recordDrum);
        recordButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.backhome);
        backButton.setOnClickListener(this);
        workArea = (RelativeLayout) findViewById(R.id.espacio_util);
        workArea.setOnTouchListener(this);
        topBar = (FrameLayout) findViewById(R.id.botonera_superior);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        changePackButton = (Button) findViewById(R.id.changepianopack);
        changePackButton.setOnClickListener(this);
        leftHandButton = (Button) findViewById(R.id.zurdoButton);
        leftHandButton.setOnClickListener(this);
        padsButton = (Button) findViewById(R.id.padsButton);
        padsButton.setOnClickListener(this);
        multitracksButton = (Button) findViewById(R.id.multitracksButton);
        multitracksButton.setOnClickListener(this);
        // Hidden without a project; onResume shows it again once a project is loaded.
        if (!app.isProyectoCargado()) {
            multitracksButton.setVisibility(View.GONE);
        }

        metronomeButton = (ToggleButton) findViewById(R.id.metronomeButton);
        rhythmsButton = findViewById(R.id.ritmosButton);
        rhythmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Drum.this, CajaRitmos.class), 28);
            }
        });
        metronomeButton.setOnClickListener(this);
        fxButton = (ToggleButton) findViewById(R.id.toggleFX);
        fxButton.setOnClickListener(this);
        // The FX button appears only once effects have been turned on at some point, and its
        // checked state is the opposite of the project's mute flag.
        if (!app.seHaActivadoAlgunaVezFx()) {
            fxButton.setVisibility(View.GONE);
        }
        if (app.isProyectoCargado()) {
            boolean muteaFX = app.proyecto.isMuteaFXEnInstrumentos();
            fxButton.setChecked(!muteaFX);
        }

        if (app.isProyectoCargado()) {
            if (!app.proyecto.isMetronomoActivo()) {
                metronomeButton.setVisibility(View.GONE);
            }
            else {
                metronomeButton.setChecked(app.dimeSiMetronomoSuena());
            }
        }
        else {//sin proyecto no hay metrónomo
            metronomeButton.setVisibility(View.GONE);
        }

        // Read from "Preferencias", while onPause also stores the left-hand flag in
        // "PreferenciasDrum". The click handler writes "Preferencias", so that file holds the
        // value in use.
        leftHanded = prefs.getBoolean("configuracion_zurdo", false);
        padsEnabled = prefs.getBoolean("bateria_pads", false);
        skinType = prefs.getInt("skin_bateria", 0);

        // Take mode prepares workArea for a take started from Tracks. Otherwise a stand-alone
        // indicator in the drum colour is created.
        if (ModoToma.activo(this)) {
            takeMode = new ModoToma(this);
            takeMode.preparaPantalla(workArea);
        }
        else {
            looseIndicator = ModoToma.indicadorSuelto(this, R.color.color_track_drum);
        }
    }

    @Override
    protected void onDestroy() {
        // The count-in listener is cleared only if it still points here, so a registration made by
        // another screen is not removed.
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        if (banner != null) {
            banner.destroy();
        }
        if (app.getCountInListener() == this) {
            app.setCountInListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // The volume keys bring the system bars back, so hiding is queued again. The call
                // still falls through to super, so the volume changes as usual.
                handler.postDelayed(hideBarsTask, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNoteOff(int noteValue) {

    }

    @Override
    public void onNoteOn(int noteValue, int velocity) {
        // MIDI callbacks may arrive off the UI thread, so the animation is posted with
        // runOnUiThread. Slot 8 is folded into 0 here as well as in animaImagen. A velocity of 0
        // is a note-off in MIDI and is skipped.
        int tamborANotificar = dameTamborPorNotaMidi(noteValue);
        if (tamborANotificar == 8) {
            tamborANotificar = 0;
        }
        if (tamborANotificar != -1 && velocity > 0) {
            final int finalTamborANotificar = tamborANotificar;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animaImagen(finalTamborANotificar, 0, false);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // A take still open when the screen pauses is saved or discarded exactly as by the stop
        // button.
        if (recording) {
            recording = false;
            recordButton.setChecked(false);
            if (app.dimeNumeroTeclasGrabadas() != 0) {
                app.grabaArchivoMidi();
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sound, Toast.LENGTH_SHORT);
                app.cierraTomaVacia();
                toast.show();
            }
        }
        // MIDI input is detached, and the engine is destroyed on the task thread after any work
        // already queued there.
        app.setOnMidiListener(null);
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                app.destruyeBass();//se vuelve a inicializar en onResume
            }
        });
        // Store values between instances here
        SharedPreferences gameSettings = getSharedPreferences("PreferenciasDrum", MODE_PRIVATE);
        SharedPreferences.Editor editor = gameSettings.edit();
        editor.putBoolean("configuracion_zurdo", leftHanded);
        editor.putBoolean("esta_grabando_save", recording);
        editor.apply();
        SharedPreferences.Editor editor2 = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
        // Saves the pack in use so reloadSkin and cargaFuenteToques find it on the next resume.
        editor2.putInt("pack_guardado_bateria", currentPack);
        editor2.apply();
        ClaseUtilidad.Logg("ahora se escribe pack " + currentPack);
        recording = false;
        if (banner != null)
            banner.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GestorAnuncios.get().setEligiendoArchivos(false);
        // A project created while away brings back the Tracks button, and the metronome button if
        // that project uses one. In take mode nothing changes.
        if (takeMode == null && app.isProyectoCargado() && multitracksButton.getVisibility() == View.GONE) {
            multitracksButton.setVisibility(View.VISIBLE);
            if (app.proyecto.isMetronomoActivo() && metronomeButton.getVisibility() == View.GONE) {
                metronomeButton.setVisibility(View.VISIBLE);
                metronomeButton.setChecked(app.dimeSiMetronomoSuena());
            }
        }
        app.setOnMidiListener(this);
        // Queued on the task thread: start the engine if it is not running, load the sounds (which
        // posts reloadSkin), apply or remove track effects per the project, then set skinType and
        // the app's tipoPercusion from the saved pack.
        app.ejecutaTask(new Runnable() {
            @Override
            public void run() {
                System.currentTimeMillis();
                if (!app.isBassStarted()) {
                    app.inicializaBass();
                }

                cargaFuenteToques();
                if (app.proyecto != null) {
                    if (!app.proyecto.isMuteaFXEnInstrumentos()) {
                        app.aplicaEfectosTracks();
                    }
                    else {
                        app.quitaEfectosTracks();
                    }
                }

                SharedPreferences app_preferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
                currentPack = app_preferences.getInt("pack_guardado_bateria", 0);
                if (currentPack == 5) {
                    skinType = 1;
                }
                else if (currentPack == 6) {
                    skinType = 2;
                }
                else if (currentPack == 7) {
                    skinType = 3;
                }
                else if (currentPack == 8) {
                    skinType = 4;
                }
                else {
                    skinType = 0;
                }
                // tipoPercusion always ends up equal to skinType. Example: pack 7 gives skinType 3
                // and tipoPercusion 3.
                if (skinType == 0) {
                    app.tipoPercusion = 0;
                }
                else if (skinType == 1) {
                    app.tipoPercusion = 1;
                }
                else if (skinType == 2) {
                    app.tipoPercusion = 2;
                }
                else {
                    app.tipoPercusion = skinType;
                }

            }
        });
        if (!isPremium) {
            if (banner != null) {
                banner.resume();
            }
        }
        // Every resume begins without a take. In take mode, arrancaGrabacionSiToca may then start
        // one through the record button.
        recording = false;
        recordButton.setChecked(false);
        if (takeMode != null) {
            takeMode.arrancaGrabacionSiToca(recordButton);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and cleared in onStop only if it still points here.
        app.setCountInListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (app.getCountInListener() == this) {
            app.setCountInListener(null);
        }
    }

    /**
     * Attached to workArea and to every playable image, and it consumes every event until ready.
     * Only ACTION_DOWN and ACTION_POINTER_DOWN play a note; moves and ups are consumed with no
     * effect. Returning false on the kit or a percussion set lets the down event pass to whatever
     * view lies beneath.
     */
    public boolean onTouch(View v, MotionEvent me) {
        int actionAny = me.getActionMasked();
        if (actionAny == MotionEvent.ACTION_DOWN ||
                actionAny == MotionEvent.ACTION_POINTER_DOWN) {
            pointerDownTimes.put(me.getPointerId(me.getActionIndex()), me.getEventTime());
        }

        if (!ready) {
            return true;
        }
        int action = me.getAction() & MotionEvent.ACTION_MASK;
        if (!(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            return true;
        }

        if (skinType == 0) {
            int tamborParaToque = -1;
            // Finds the slot by view identity. Setting i to the length ends the loop at the first
            // match.
            for (int i = 0; i < padViews.length; i++) {
                if (v == padViews[i]) {
                    tamborParaToque = i;
                    i = padViews.length;
                }
            }
            if (tamborParaToque != -1) {
// A second finger landing within 50 ms of the first on a recently hit cymbal silences it.
                if (action == MotionEvent.ACTION_POINTER_DOWN && me.getPointerCount() == 2
                        && isRollPad(tamborParaToque)) {
                    // With exactly two pointers, the finger already down has index 1 −
                    // actionIndex. Its down time comes from pointerDownTimes and defaults to the
                    // current event time if it is missing.
                    int firstPointerIndex = 1 - me.getActionIndex();
                    int firstPointerId = me.getPointerId(firstPointerIndex);
                    long firstPointerDownTime = pointerDownTimes.get(firstPointerId, me.getEventTime());
                    if (me.getEventTime() - firstPointerDownTime < 50
                            && isRapidRepeat(tamborParaToque, firstPointerDownTime)) {
                        triggerDrumNote(tamborParaToque);
                        lastDoubleTapTimes[tamborParaToque] = me.getEventTime();
                        return true;
                    }
                }

                // Transparent pixels decline the touch so the pad drawn below can take it. Slot 9
                // skips the pixel test and always plays.
                if (esPixelRelleno(v, me) || tamborParaToque == 9) {
                    // An outer-ring hit on slot 1 plays slot 13. Both slots share slot 1's image,
                    // because animaImagen maps 13 back to 1.
                    if (tamborParaToque == 1) {
                        if (esExtremoInstrumento(me.getX(me.getActionIndex()), me.getY(me.getActionIndex()), tamborParaToque, false)) {
                            tamborParaToque = 13;
                        }
                    }
                    // The engine receives the slot index, while MIDI output receives the mapped
                    // number from equivalentesMidiDrum, sent at velocity 127 and released
                    // immediately.
                    app.tocaNota(0, tamborParaToque);
                    if (tamborParaToque >= 0 && tamborParaToque < lastHitTimes.length) {
                        previousHitTimes[tamborParaToque] = lastHitTimes[tamborParaToque];
                        lastHitTimes[tamborParaToque] = me.getEventTime();
                    }
                    if (tamborParaToque >= 0 && tamborParaToque < ConstantesYBancos.equivalentesMidiDrum.length) {
                        int nota = ConstantesYBancos.equivalentesMidiDrum[tamborParaToque];
                        LibMIDI.getInstance().sendOutputMidiNoteOn(nota, 127);
                        LibMIDI.getInstance().sendOutputMidiNoteOff(nota);
                    }
                    // The angle is taken from the primary pointer's position relative to this
                    // view. It sets the direction of the tilt or pulse.
                    animaImagen(tamborParaToque, angleOf(1.0F - me.getX() / v.getWidth(),
                            1.0F - me.getY() / v.getHeight()), true);
                    return true;
                }
            }
            return false;
        }
        else if (skinType == 1) {//ESTOY EN BONGOS
            int tamborParaToque = -1;
            for (int i = 0; i < bongoViews.length; i++) {
                if (v == bongoViews[i]) {
                    tamborParaToque = i;
                }
            }
            if (tamborParaToque != -1) {

                // Bongo 0 plays 52 and bongo 1 plays 53. A ring hit on either plays 51 and is not
                // animated. Output goes through toGmNote, so a ring hit sends 60.
                int notaATocar = 0;
                if (tamborParaToque == 0)
                    notaATocar = 52;
                else if (tamborParaToque == 1)
                    notaATocar = 53;
                if (esExtremoInstrumento(me.getX(me.getActionIndex()), me.getY(me.getActionIndex()), tamborParaToque, false)) { //toque en el borde
                    notaATocar = 51;
                }

                app.tocaNota(5, notaATocar);
                int gmNote = toGmNote(notaATocar);
                LibMIDI.getInstance().sendOutputMidiNoteOn(gmNote, 127);
                LibMIDI.getInstance().sendOutputMidiNoteOff(gmNote);
                ClaseUtilidad.Logg("En bongos se toca nota y ganmador " + notaATocar + " - " + tamborParaToque + " y nota GM " + gmNote);
                if (notaATocar != 51)
                    animaImagen(tamborParaToque, 0, true);

                return true;
            }
            return false;
        }
        else if (skinType == 2) {//ESTOY EN congas
            int tamborParaToque = -1;
            for (int i = 0; i < congaViews.length; i++) {
                if (v == congaViews[i]) {
                    tamborParaToque = i;
                }
            }
            if (tamborParaToque != -1) {

                // Conga 0 plays 63, conga 1 plays 64 and conga 2 plays 62. Ring hits play 66 on
                // conga 0 and 65 on the other two, and are not animated.
                int notaATocar = 0;
                if (tamborParaToque == 0)
                    notaATocar = 63;
                else if (tamborParaToque == 1)
                    notaATocar = 64;
                else
                    notaATocar = 62;
                if (esExtremoInstrumento(me.getX(me.getActionIndex()), me.getY(me.getActionIndex()), tamborParaToque, false)) { //toque en el borde
                    if (tamborParaToque == 1 || tamborParaToque == 2)
                        notaATocar = 65;
                    else
                        notaATocar = 66;
                }

                app.tocaNota(6, notaATocar);
                int gmNote = toGmNote(notaATocar);
                LibMIDI.getInstance().sendOutputMidiNoteOn(gmNote, 127);
                LibMIDI.getInstance().sendOutputMidiNoteOff(gmNote);
                ClaseUtilidad.Logg("En congas se toca nota y ganmador " + notaATocar + " - " + tamborParaToque + " y nota GM " + gmNote);
                if (notaATocar != 65 && notaATocar != 66)
                    animaImagen(tamborParaToque, 0, true);

                return true;
            }
            return false;
        }
        else if (skinType == 3 || skinType == 4) {
            boolean timbal = skinType == 3;
            ImageView[] views = timbal ? timbalViews : latinaViews;
            int tamborParaToque = -1;
            for (int i = 0; i < views.length; i++) {
                if (v == views[i]) {
                    tamborParaToque = i;
                }
            }
            if (tamborParaToque == -1) {
                return false;
            }

            int[] midiNotes = timbal ? timbalMidiNotes : latinaMidiNotes;
            int[] altMidiNotes = timbal ? timbalAltMidiNotes : latinaAltMidiNotes;
            int notaATocar = midiNotes[tamborParaToque];
            int notaAlternativa = altMidiNotes[tamborParaToque];
            int pointerIndex = me.getActionIndex();
            boolean toqueExterior;
            // Every slot except latina slot 5 uses the ring test, and only when an alternative
            // note exists. Latina slot 5 takes its alternative on the left half. Example: width
            // 300 and x 100 is below 150, so 68 plays instead of 67.
            if (timbal || tamborParaToque != 5) {
                toqueExterior = notaAlternativa >= 0
                        && esExtremoInstrumento(me.getX(pointerIndex), me.getY(pointerIndex), tamborParaToque, false);
            }
            else {
                toqueExterior = me.getX(pointerIndex) < v.getWidth() / 2.0F;
            }
            if (toqueExterior) {
                notaATocar = notaAlternativa;
            }

            // These sets send their notes to MIDI output unchanged, without toGmNote, and animate
            // every hit, including the alternatives.
            app.tocaNota(timbal ? 7 : 8, notaATocar);
            LibMIDI.getInstance().sendOutputMidiNoteOn(notaATocar, 127);
            LibMIDI.getInstance().sendOutputMidiNoteOff(notaATocar);
            animaImagen(tamborParaToque, angleOf(1.0F - me.getX(pointerIndex) / v.getWidth(),
                    1.0F - me.getY(pointerIndex) / v.getHeight()), true);
            return true;
        }

        // Any other skinType value consumes the event without playing.
        return true;
    }

    /**
     * Touches outside every view are consumed at activity level without any effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the notification shade, hides the bars
        // again. It also sets ready even when no layout callback has run yet.
        if (hasFocus) {
            scheduleFullscreen();
            ready = true;
        }
    }

    /**
     * Sizes every top-bar button to the bar height times ClaseUtilidad.factorIconoBarra, with a
     * left margin of 10% of the bar height. Example: a 120 px bar with factor 0.8 gives 96 px
     * buttons and a 12 px margin. The back button also gets the same right margin. The real screen
     * size is stored in screenWidth and screenHeight.
     */
    public void situaBotones() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Read after layout, which is why this method is only called from the global layout
        // callbacks in reloadSkin; before then the height is 0 and every button would get size 0.
        int alturaTopBar = topBar.getHeight();
        float factorTamanoOriginal = ClaseUtilidad.factorIconoBarra(this);

        ZonaToqueBarra.aplica(topBar);

        ViewGroup.LayoutParams l1 = recordButton.getLayoutParams();
        l1.height = (int) (alturaTopBar * factorTamanoOriginal);
        l1.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mp1 = (ViewGroup.MarginLayoutParams) l1;
        int psI = (int) (alturaTopBar * 0.1f);
        mp1.setMargins(psI, 0, 0, 0);
        recordButton.setLayoutParams(l1);
        ViewGroup.LayoutParams l2 = changePackButton.getLayoutParams();
        l2.height = (int) (alturaTopBar * factorTamanoOriginal);
        l2.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mp2 = (ViewGroup.MarginLayoutParams) l2;
        mp2.setMargins(psI, 0, 0, 0);
        changePackButton.setLayoutParams(l2);

        ViewGroup.LayoutParams lm = multitracksButton.getLayoutParams();
        lm.height = (int) (alturaTopBar * factorTamanoOriginal);
        lm.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpm = (ViewGroup.MarginLayoutParams) lm;
        mpm.setMargins(psI, 0, 0, 0);
        multitracksButton.setLayoutParams(lm);
        ViewGroup.LayoutParams lZurdo = leftHandButton.getLayoutParams();
        lZurdo.height = (int) (alturaTopBar * factorTamanoOriginal);
        lZurdo.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpZurdo = (ViewGroup.MarginLayoutParams) lZurdo;
        mpZurdo.setMargins(psI, 0, 0, 0);
        leftHandButton.setLayoutParams(lZurdo);
        ViewGroup.LayoutParams lPads = padsButton.getLayoutParams();
        lPads.height = (int) (alturaTopBar * factorTamanoOriginal);
        lPads.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpPads = (ViewGroup.MarginLayoutParams) lPads;
        mpPads.setMargins(psI, 0, 0, 0);
        padsButton.setLayoutParams(lPads);
        ViewGroup.LayoutParams lfx = fxButton.getLayoutParams();
        lfx.height = (int) (alturaTopBar * factorTamanoOriginal);
        lfx.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpfx = (ViewGroup.MarginLayoutParams) lfx;
        mpfx.setMargins(psI, 0, 0, 0);
        fxButton.setLayoutParams(lfx);
        ViewGroup.LayoutParams lRhythms = rhythmsButton.getLayoutParams();
        lRhythms.height = (int) (alturaTopBar * factorTamanoOriginal);
        lRhythms.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpRhythms = (ViewGroup.MarginLayoutParams) lRhythms;
        mpRhythms.setMargins(psI, 0, 0, 0);
        rhythmsButton.setLayoutParams(lRhythms);
        ViewGroup.LayoutParams lm2 = metronomeButton.getLayoutParams();
        lm2.height = (int) (alturaTopBar * factorTamanoOriginal);
        lm2.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpm2 = (ViewGroup.MarginLayoutParams) lm2;
        mpm2.setMargins(psI, 0, 0, 0);
        metronomeButton.setLayoutParams(lm2);
        ViewGroup.LayoutParams lyy = backButton.getLayoutParams();
        lyy.height = (int) (alturaTopBar * factorTamanoOriginal);
        lyy.width = (int) (alturaTopBar * factorTamanoOriginal);
        ViewGroup.MarginLayoutParams mpyy = (ViewGroup.MarginLayoutParams) lyy;
        mpyy.setMargins(psI, 0, psI, 0);
        backButton.setLayoutParams(lyy);

    }

}
