/*
 * Draws a full-screen dimmed overlay with a cut-out around a target and a floating explanation
 * card, and runs its show, dismiss and single-use lifecycle. A Builder fills the view's fields and
 * picks a shape; show(Activity) adds the view to the window's decor view, registers a global
 * layout listener and a back callback, then after the configured delay calls updateLayout and
 * animateIn. updateLayout maps the target bounds into this view's coordinates and picks the card's
 * width, gravity and margins from the estilo and the safe insets. onDraw and dispatchDraw paint
 * the mask, outline, pulse ring and bubble pointer from that cached geometry. hide, skip and
 * anterior all end in dismissWithAnimation, which notifies the detach listener, fades out and
 * removes the view; detaching then notifies the showcase listeners.
 */
package brirora.lib.showcase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import brirora.lib.showcase.shape.CircleShape;
import brirora.lib.showcase.shape.NoShape;
import brirora.lib.showcase.shape.OvalShape;
import brirora.lib.showcase.shape.RectangleShape;
import brirora.lib.showcase.shape.Shape;
import brirora.lib.showcase.target.MultiViewTarget;
import brirora.lib.showcase.target.Target;
import brirora.lib.showcase.target.ViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay is its own touch listener, so every touch on it goes through onTouch before anything
 * else. It keeps the card as its only child, inflated by rebuildContent.
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnTouchListener {

    /**
     * Padding around the target in dp. It is converted to pixels in initPaints and
     * setShapePaddingDp.
     */
    public static final int DEFAULT_SHAPE_PADDING = 10;

    /**
     * Created only by bindSingleUse, and set to null again by removeFromWindow. show refuses to
     * display when single use is on but this is null.
     */
    private PrefsManager prefsManager;
    /**
     * Never null: setTarget replaces null with Target.NONE.
     */
    private Target target = Target.NONE;
    /**
     * Receives the hide, skip and previous flags exactly once per show, guarded by detachNotified.
     */
    private ShowcaseDetachListener detachedListener;
    /**
     * Registered in show only for a ComponentActivity. It is removed as soon as dismissal starts,
     * so a second back press is not routed to skip.
     */
    private OnBackPressedCallback backCallback;

    private Shape shape;
    /**
     * Raw list; notifyDisplayed and notifyDismissed cast it to a list of IShowcaseListener when
     * iterating.
     */
    private List listeners = new ArrayList<>();
    private ViewGroup contentView;
    private TextView titleView;
    private TextView textView;
    private TextView nextButton;
    private TextView skipButton;
    private TextView prevButton;
    private TextView stepView;
    private TextView lineView;

    /**
     * Set by Builder.setShapePadding so that a later setConfig cannot replace an explicitly chosen
     * padding.
     */
    private boolean shapePaddingOverridden = false;
    private int shapePaddingDp = DEFAULT_SHAPE_PADDING;
    /**
     * The value actually used for drawing and layout. It stays in step with the dp value only when
     * it is changed through setShapePaddingDp.
     */
    private int shapePaddingPx;

    /**
     * Selects both the inflated card layout and the placement rules in updateLayout.
     */
    private Estilo estilo = Estilo.TARJETA;
    private int maskColor = 0xd90b0e12;
    private int accentColor = 0xff4dd0e1;
    private boolean pulsing = true;
    private boolean renderOverNavigationBar = true;

    /**
     * Empty text hides the matching view in rebuildContent instead of showing a blank line.
     */
    private CharSequence titleText = "";
    private CharSequence contentText = "";
    private CharSequence dismissText = "";
    private CharSequence skipText = "";
    private CharSequence previousText = null;   // null -> localized default
    private Integer titleColor;
    private Integer contentColor;
    private Integer dismissColor;          // null -> uses accentColor
    private Typeface dismissTypeface;
    private Typeface skipTypeface;

    // Sequence
    private int sequenceIndex = 0;
    /**
     * Together with sequenceIndex this drives the "index / count" label, shown only when the count
     * is above 1. The previous button can appear only when the index is above 1.
     */
    private int sequenceCount = 0;
    private boolean showPrevious = false;

    // Placement
    private int gravityFlags = 0;
    /**
     * Records whether a non-zero gravity was requested, so that zero means automatic placement
     * relative to the target.
     */
    private boolean gravitySet = false;

    // Behaviour
    private boolean dismissOnTouch = false;
    /**
     * When true, touches inside the target rectangle are passed through instead of being consumed;
     * see onTouch.
     */
    private boolean targetTouchable = false;
    private boolean dismissOnTargetTouch = true;
    /**
     * Milliseconds between show() and the start of layout and the entrance animation.
     */
    private long delay = 0L;
    private long fadeDuration = 280L;
    private boolean singleUse = false;
    private boolean sequence = false;

    private Handler handler;
    private ValueAnimator pulseAnimator;

    /**
     * At most one of these three flags is set per show, because hide, skip and anterior all return
     * early once dismissing is true.
     */
    private boolean dismissedByHide = false;
    private boolean skipped = false;
    private boolean previousPressed = false;
    /**
     * Set at the start of dismissWithAnimation. It blocks further dismiss calls, swallows touches,
     * and stops the entrance end handler from starting the pulse.
     */
    private boolean dismissing = false;
    private boolean detachNotified = false;
    /**
     * onDraw paints nothing until show has attached the view.
     */
    private boolean shown = false;

    // Cached geometry
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path highlightPath = new Path();
    private final RectF highlightRect = new RectF();
    /**
     * Target bounds in this view's own coordinates, refreshed by every updateLayout. Both drawing
     * and touch hit-testing read it.
     */
    private final Rect targetRect = new Rect();
    /**
     * Extra padding animated from 28dp down to 0 on entry, so the hole starts wide and shrinks
     * onto the target.
     */
    private float entranceOffset = 0f;
    private float pulseProgress = 0f;
    private final Path pointerPath = new Path();
    /**
     * Kept as a field so that removeFromWindow can unregister the same listener instance that show
     * registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateLayout;
    private int lastWidth = -1, lastHeight = -1;

    /**
     * All three constructors share initPaints, so a view inflated from XML gets the same hidden,
     * self-drawing state.
     */
    public MaterialShowcaseView(Context context) {
        super(context);
        initPaints();
    }

    public MaterialShowcaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public MaterialShowcaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * ViewGroups skip onDraw by default, so setWillNotDraw(false) is needed for the mask to be
     * painted at all. Starting INVISIBLE keeps the overlay hidden between show and animateIn.
     */
    private void initPaints() {
        setWillNotDraw(false);
        setOnTouchListener(this);
        setVisibility(View.INVISIBLE);

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(2));
        pointerFillPaint.setStyle(Paint.Style.FILL);
        pointerStrokePaint.setStyle(Paint.Style.STROKE);
        pointerStrokePaint.setStrokeWidth(dpToPx(1));

        shapePaddingPx = dpToPx(DEFAULT_SHAPE_PADDING);
    }

    /**
     * Truncates rather than rounds. For example, 1.5dp at density 2.625 gives 3.9375 and returns
     * 3.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    /**
     * When the view is already attached, it relays out at once so that the hole follows the new
     * target.
     */
    public void setTarget(Target target) {
        this.target = target != null ? target : Target.NONE;
        if (isAttachedToWindow()) updateLayout();
    }

    /**
     * Only the vertical part of the gravity is read later, through VERTICAL_GRAVITY_MASK.
     */
    public void setGravity(int gravity) {
        this.gravitySet = gravity != 0;
        this.gravityFlags = gravity;
        if (isAttachedToWindow()) updateLayout();
    }

    /**
     * Each setting is copied only when the config supplies one. A delay of 0 is accepted because
     * the test is > -1, while the fade duration must be positive. Padding from the config is
     * ignored once the Builder has set it explicitly.
     */
    public void setConfig(ShowcaseConfig config) {
        if (config.getDelay() > -1) this.delay = config.getDelay();
        if (config.getFadeDuration() > 0) this.fadeDuration = config.getFadeDuration();
        if (config.getContentTextColor() != null) this.contentColor = config.getContentTextColor();
        if (config.getDismissTextColor() != null) this.dismissColor = config.getDismissTextColor();
        if (config.getDismissTextStyle() != null) this.dismissTypeface = config.getDismissTextStyle();
        if (config.getMaskColor() != null) this.maskColor = config.getMaskColor();
        if (config.getColorAcento() != null) this.accentColor = config.getColorAcento();
        if (config.getShape() != null) this.shape = config.getShape();
        if (config.getShapePadding() > -1 && !shapePaddingOverridden) {
            setShapePaddingDp(config.getShapePadding());
        }
        if (config.getRenderOverNavigationBar() != null) {
            this.renderOverNavigationBar = config.getRenderOverNavigationBar();
        }
        if (config.getEstilo() != null) this.estilo = config.getEstilo();
        if (config.getPulso() != null) this.pulsing = config.getPulso();
    }

    private void setShapePaddingDp(int paddingDp) {
        this.shapePaddingDp = paddingDp;
        this.shapePaddingPx = dpToPx(paddingDp);
    }

    /**
     * Stores the id-scoped PrefsManager that show consults to decide whether this showcase has
     * already fired.
     */
    private void bindSingleUse(String showcaseId) {
        singleUse = true;
        prefsManager = new PrefsManager(getContext(), showcaseId);
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        if (listeners != null) listeners.add(listener);
    }

    public void removeShowcaseListener(IShowcaseListener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    void setDetachedListener(ShowcaseDetachListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    /**
     * Gives the 1-based position and total count used for the step label and for the visibility of
     * the previous button.
     */
    void setSequenceCounts(int current, int total) {
        this.sequenceIndex = current;
        this.sequenceCount = total;
    }

    void setBotonAnterior(boolean enabled) {
        this.showPrevious = enabled;
    }

    /**
     * Returns false without attaching anything when single use is on and the manager has no record
     * or reports that it fired. Otherwise it marks the showcase fired before anything is
     * displayed. The dismissal flags are reset so that a reused view reports fresh results.
     * Removing the view from any old parent first lets show be called again on the same view.
     */
    public boolean show(final Activity activity) {
        if (singleUse) {
            if (prefsManager == null || prefsManager.hasFired()) return false;
            prefsManager.markFired();
        }

        if (shape == null) {
            // Fallback used when show is reached without Builder.build, for example when the view
            // is built directly.
            shape = new RectangleShape(dpToPx(12));
        }

        previousPressed = false;
        skipped = false;
        dismissedByHide = false;
        dismissing = false;
        detachNotified = false;

        // Undoes the 0 alpha left behind by an earlier fade-out.
        setAlpha(1f);

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        // Rebuilt on every show, so Builder changes to the estilo, texts or colours made between
        // shows take effect.
        rebuildContent();

        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every layout pass of the window re-runs updateLayout, so the hole and the card track the
        // target when it moves or resizes.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        shown = true;

        if (activity instanceof ComponentActivity) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // The back gesture is treated as skip, not hide, so the detach listener sees
                    // skipped=true.
                    skip();
                }
            };
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }

        // The delayed start runs on the main looper because it touches views and starts animators.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::scheduleShow, delay);
        return true;
    }

    /**
     * If the view is not yet attached after the delay, the work is moved to an AttachListener,
     * which performs the same two steps once attachment happens.
     */
    private void scheduleShow() {
        if (isAttachedToWindow()) {
            updateLayout();
            animateIn();
        } else {
            addOnAttachStateChangeListener(new AttachListener(this));
        }
    }

    /**
     * Removes any earlier card and inflates a fresh one for the current estilo, using TARJETA when
     * nothing else matches. It then binds texts, visibility, colours and ripples. The button views
     * are used without null checks, while the step and line views are optional in a layout.
     */
    private void rebuildContent() {
        if (contentView != null) {
            removeView(contentView);
        }
        int layoutId;
        switch (estilo) {
            case BOCADILLO: layoutId = R.layout.showcase_content_bocadillo; break;
            case PANEL: layoutId = R.layout.showcase_content_panel; break;
            case MINIMAL: layoutId = R.layout.showcase_content_minimal; break;
            default: layoutId = R.layout.showcase_content_tarjeta; break;
        }
        contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // These WRAP_CONTENT params are temporary; updateLayout overwrites width, height, margins
        // and gravity.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(contentView, lp);

        titleView = contentView.findViewById(R.id.showcase_titulo);
        textView = contentView.findViewById(R.id.showcase_texto);
        stepView = contentView.findViewById(R.id.showcase_paso);
        lineView = contentView.findViewById(R.id.showcase_linea);
        nextButton = contentView.findViewById(R.id.showcase_siguiente);
        skipButton = contentView.findViewById(R.id.showcase_saltar);
        prevButton = contentView.findViewById(R.id.showcase_anterior);

        nextButton.setOnClickListener(this::onNextClicked);
        skipButton.setOnClickListener(this::onSkipClicked);
        prevButton.setOnClickListener(this::onPrevClicked);

        titleView.setText(titleText);
        titleView.setVisibility(TextUtils.isEmpty(titleText) ? GONE : VISIBLE);
        textView.setText(contentText);
        textView.setVisibility(TextUtils.isEmpty(contentText) ? GONE : VISIBLE);
        nextButton.setText(dismissText);
        nextButton.setVisibility(TextUtils.isEmpty(dismissText) ? GONE : VISIBLE);
        skipButton.setText(skipText);
        skipButton.setVisibility(TextUtils.isEmpty(skipText) ? GONE : VISIBLE);
        // A null previousText falls back to the string resource, but an empty one is shown as set.
        prevButton.setText(previousText != null
                ? previousText : getContext().getString(R.string.showcase_previous));
        prevButton.setVisibility(showPrevious && sequenceIndex > 1 ? VISIBLE : GONE);

        if (stepView != null) {
            if (sequenceCount > 1) {
                stepView.setText(sequenceIndex + " / " + sequenceCount);
                stepView.setVisibility(VISIBLE);
            } else {
                stepView.setVisibility(GONE);
            }
        }

        if (titleColor != null) titleView.setTextColor(titleColor);
        if (contentColor != null) textView.setTextColor(contentColor);
        // The next button and its ripple outline share one colour: dismissColor when set,
        // otherwise the accent colour.
        int btnColor = dismissColor != null ? dismissColor : accentColor;
        nextButton.setTextColor(btnColor);
        nextButton.setBackground(createStrokedRipple(btnColor));
        skipButton.setBackground(createPlainRipple());
        prevButton.setBackground(createPlainRipple());
        if (lineView != null) lineView.setBackgroundColor(accentColor);
        if (dismissTypeface != null) nextButton.setTypeface(dismissTypeface);
        if (skipTypeface != null) {
            skipButton.setTypeface(skipTypeface);
            prevButton.setTypeface(skipTypeface);
        }
    }

    /**
     * A white rounded shape that serves as the ripple's content, with a translucent white ripple
     * over it.
     */
    private RippleDrawable createPlainRipple() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dpToPx(20));
        return new RippleDrawable(
                ColorStateList.valueOf(0x33ffffff), null, bg);
    }

    /**
     * The visible layer is only a 1dp accent outline with a transparent fill. The white mask
     * limits the ripple to the rounded shape, and the ripple colour is the accent at 35% of its
     * own alpha.
     */
    private RippleDrawable createStrokedRipple(int accent) {
        GradientDrawable stroke = new GradientDrawable();
        stroke.setColor(Color.TRANSPARENT);
        stroke.setCornerRadius(dpToPx(20));
        stroke.setStroke(dpToPx(1), accent);

        GradientDrawable maskShape = new GradientDrawable();
        maskShape.setColor(Color.WHITE);
        maskShape.setCornerRadius(dpToPx(20));

        return new RippleDrawable(
                ColorStateList.valueOf(withAlpha(accent, 0.35f)), stroke, maskShape);
    }

    private void onNextClicked(View v) {
        hide();
    }

    private void onSkipClicked(View v) {
        skip();
    }

    private void onPrevClicked(View v) {
        anterior();
    }

    /**
     * hide, skip and anterior differ only in the flag they set before the shared dismissal.
     * Whichever runs first wins, because the others return once dismissing is true.
     */
    public void hide() {
        if (dismissing) return;
        dismissedByHide = true;
        dismissWithAnimation();
    }

    public void skip() {
        if (dismissing) return;
        skipped = true;
        dismissWithAnimation();
    }

    public void anterior() {
        if (dismissing) return;
        previousPressed = true;
        dismissWithAnimation();
    }

    /**
     * Always false when single use was never bound, or after removeFromWindow has cleared the
     * manager.
     */
    public boolean hasFired() {
        return prefsManager != null && prefsManager.hasFired();
    }

    public void resetSingleUse() {
        if (singleUse && prefsManager != null) {
            prefsManager.resetShowcase();
        }
    }

    public static void resetSingleUse(Context context, String showcaseId) {
        PrefsManager.reset(context, showcaseId);
    }

    public static void resetAll(Context context) {
        PrefsManager.resetAll(context);
    }

    /**
     * Called when the fade-out ends. It undoes everything show set up: the layout listener, the
     * parent link, the back callback, the handler reference and the preferences manager.
     */
    public void removeFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        handler = null;
        if (prefsManager != null) {
            prefsManager.close();
        }
        prefsManager = null;
    }

    /**
     * Builds one EVEN_ODD path holding the whole view plus the padded target shape, so filling it
     * with the mask colour leaves the target area uncovered. The same shape is then redrawn as a
     * stroked outline and, while pulsing, as a larger fading ring.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown || shape == null) return;

        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;

        highlightPath.reset();
        highlightPath.setFillType(Path.FillType.EVEN_ODD);
        highlightPath.addRect(0, 0, w, h, Path.Direction.CW);

        // A shape whose dibujaHueco returns false, or an empty target rectangle, gives a fully
        // masked screen with no outline.
        boolean hasTarget = shape.dibujaHueco() && !targetRect.isEmpty();
        if (hasTarget) {
            float pad = shapePaddingPx + entranceOffset;
            highlightRect.set(targetRect.left - pad, targetRect.top - pad,
                    targetRect.right + pad, targetRect.bottom + pad);
            shape.addPath(highlightPath, highlightRect);
        }

        fillPaint.setColor(maskColor);
        canvas.drawPath(highlightPath, fillPaint);

        if (hasTarget) {
            highlightPath.reset();
            shape.addPath(highlightPath, highlightRect);
            // For the default accent 0xff4dd0e1, 0.9 of 255 is 229.5, which rounds to 230, so the
            // outline colour is 0xe64dd0e1.
            strokePaint.setColor(withAlpha(accentColor, 0.9f));
            strokePaint.setStrokeWidth(dpToPx(2));
            canvas.drawPath(highlightPath, strokePaint);

            if (pulsing && pulseProgress > 0f) {
                // At pulseProgress 0.5, the ring sits 5dp outside the outline, with 0.3 of the
                // accent's alpha and a 3dp stroke. As progress nears 1 it fades out completely at
                // 4dp.
                float expand = dpToPx(10) * pulseProgress;
                RectF pr = new RectF(highlightRect);
                pr.inset(-expand, -expand);
                highlightPath.reset();
                shape.addPath(highlightPath, pr);
                strokePaint.setColor(withAlpha(accentColor, 0.6f * (1f - pulseProgress)));
                strokePaint.setStrokeWidth(dpToPx(2) + dpToPx(2) * pulseProgress);
                canvas.drawPath(highlightPath, strokePaint);
            }
        }
    }

    /**
     * The bubble pointer is drawn after the children so that it sits on top of the card's edge. It
     * is drawn only for BOCADILLO, and only when the card lies wholly above or wholly below the
     * target; overlapping placements get no pointer.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (estilo == Estilo.BOCADILLO && contentView != null && shown
                && !targetRect.isEmpty() && contentView.getWidth() > 0) {
            boolean belowTarget = contentView.getBottom() <= targetRect.top;
            boolean aboveTarget = contentView.getTop() >= targetRect.bottom;
            if (belowTarget || aboveTarget) {
                drawPointer(canvas);
            }
        }
    }

    /**
     * The tip is centred on the target's x, clamped to stay 16dp plus half its base away from the
     * card's edges, and translation is included so the pointer follows the slide-in. When the card
     * is above the target, the triangle starts 1.5dp inside its bottom edge and points down by
     * 10dp. Otherwise it points up from the top edge.
     */
    private void drawPointer(Canvas canvas) {
        float size = dpToPx(10);
        float half = dpToPx(11);
        float pointerX = contentView.getLeft() + contentView.getTranslationX();
        float pointerRight = contentView.getRight() + contentView.getTranslationX();
        float pointerTop = contentView.getTop() + contentView.getTranslationY();
        float pointerBottom = contentView.getBottom() + contentView.getTranslationY();
        float margin = dpToPx(16);
        float centerX = targetRect.exactCenterX();
        centerX = clampFloat(centerX,
                pointerX + margin + half, pointerRight - margin - half);
        boolean pointUp = pointerBottom <= targetRect.top;
        pointerPath.reset();
        float y = pointUp ? pointerBottom - dpToPx(1.5f) : pointerTop + dpToPx(1.5f);
        float direction = pointUp ? 1f : -1f;
        pointerPath.moveTo(centerX - half, y);
        pointerPath.lineTo(centerX, y + direction * size);
        pointerPath.lineTo(centerX + half, y);

        pointerFillPaint.setColor(0xff151515);
        // The fill alpha follows the card's fade-in. For example, a card alpha of 0.5 gives 115
        // out of 230.
        pointerFillPaint.setAlpha(contentView.getAlpha() >= 1f ? 230 : (int) (contentView.getAlpha() * 230));
        pointerStrokePaint.setColor(withAlpha(Color.WHITE, 0.15f * contentView.getAlpha()));
        // The fill uses a closed copy of the path while the stroke uses the open original, so no
        // outline is drawn along the edge that touches the card.
        canvas.drawPath(new Path(pointerPath) {{ close(); }}, pointerFillPaint);
        canvas.drawPath(pointerPath, pointerStrokePaint);
    }

    /**
     * Returns early until the card exists and the view has a size, so calls made before the first
     * layout are ignored. It subtracts this view's window position from the target bounds, then
     * works out the card's width, vertical gravity, margins and height. Layout params are written
     * only when something differs.
     */
    private void updateLayout() {
        if (contentView == null || getWidth() == 0 || getHeight() == 0) return;

        Rect inWindow = target.getBounds();
        int[] location = new int[2];
        getLocationInWindow(location);
        inWindow.offset(-location[0], -location[1]);

        boolean changed = !inWindow.equals(targetRect);
        targetRect.set(inWindow);

        boolean hasTarget = shape != null && shape.dibujaHueco() && !targetRect.isEmpty();
        int vw = getWidth();
        int vh = getHeight();
        Insets safe = getSafeInsets();
        int pad = dpToPx(16);
        int availLeft = safe.left + pad;
        int availRight = vw - safe.right - pad;
        int availTop = safe.top + pad;
        int availBottom = vh - safe.bottom - pad;
        int usableWidth = Math.max(0, availRight - availLeft);

        int maxWidth;
        switch (estilo) {
            case PANEL:
                maxWidth = vw;
                break;
            case BOCADILLO:
                maxWidth = Math.min(dpToPx(320), usableWidth);
                break;
            case MINIMAL:
                maxWidth = Math.min(dpToPx(520), usableWidth);
                break;
            default:
                maxWidth = Math.min(dpToPx(420), usableWidth);
                break;
        }

        int contentHeight = measureContentHeight(maxWidth);

        // Without a target, both hole edges collapse to mid-height, so the placement maths treats
        // the centre of the screen as the hole.
        float holeTop = hasTarget ? targetRect.top - shapePaddingPx : vh / 2f;
        float holeBottom = hasTarget ? targetRect.bottom + shapePaddingPx : vh / 2f;

        int gravity;
        int defaultGap = dpToPx(estilo == Estilo.BOCADILLO ? 14 : 20);
        if (!hasTarget) {
            // The choice of side is automatic only with a target and no explicit gravity.
            gravity = !gravitySet ? Gravity.CENTER_VERTICAL : gravityFlags & Gravity.VERTICAL_GRAVITY_MASK;
        } else if (!gravitySet) {
            // The card goes on the side away from the target, then switches if it does not fit
            // there and the other side has more room. Example at density 1 with no insets:
            // vh=2000, a target spanning 1400–1600 and padding 10 give holeTop 1390 and holeBottom
            // 1610. A centre of 1500 prefers BOTTOM, and a 300px card fits in the 1370px above, so
            // it stays.
            boolean preferBottom = targetRect.centerY() > vh / 2;
            float aboveSpace = holeTop - defaultGap;
            float belowSpace = availBottom - holeBottom - defaultGap;
            if (preferBottom && aboveSpace - contentHeight < availTop
                    && belowSpace > aboveSpace - availTop) {
                preferBottom = false;
            } else if (!preferBottom && holeBottom + defaultGap + contentHeight > availBottom
                    && (holeTop - defaultGap - availTop) > belowSpace) {
                preferBottom = true;
            }
            gravity = preferBottom ? Gravity.BOTTOM : Gravity.TOP;
        } else {
            gravity = gravityFlags & Gravity.VERTICAL_GRAVITY_MASK;
        }

        // PANEL overrides all the earlier choices and only ever docks to the top or bottom edge,
        // away from a target in the lower half.
        if (estilo == Estilo.PANEL) {
            if (gravitySet) {
                gravity = (gravityFlags & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                        ? Gravity.TOP : Gravity.BOTTOM;
            } else if (hasTarget && targetRect.centerY() > vh / 2) {
                gravity = Gravity.TOP;
            } else {
                gravity = Gravity.BOTTOM;
            }
        }

        int topMargin = 0, bottomMargin = 0, mLeft = 0;
        int alignHorizontal = Gravity.CENTER_HORIZONTAL;
        if (estilo == Estilo.PANEL) {
            alignHorizontal = Gravity.FILL_HORIZONTAL;
            mLeft = 0;
            if (gravity != Gravity.TOP && gravity != Gravity.BOTTOM) {
                gravity = Gravity.BOTTOM;
            }
            // A PANEL touches the screen edge, so it gets an edge-specific background, and the
            // safe inset goes into its padding instead of its margin. The horizontal padding puts
            // its text in the same 16dp-plus-inset column as the other styles.
            contentView.setBackgroundResource(gravity == Gravity.TOP
                    ? R.drawable.showcase_bg_panel_arriba : R.drawable.showcase_bg_panel_abajo);
            int bottomPad = gravity == Gravity.BOTTOM
                    ? safe.bottom + dpToPx(18) : dpToPx(22);
            int topPad = gravity == Gravity.TOP ? safe.top + dpToPx(18) : dpToPx(22);
            contentView.setPadding(availLeft, topPad, vw - availRight, bottomPad);
        } else {
            if (gravity == Gravity.TOP) {
                // With automatic placement, TOP gravity puts the card's top one gap below the
                // hole. With an explicit gravity it starts at the safe top.
                topMargin = hasTarget && !gravitySet ? (int) (holeBottom + defaultGap) : availTop;
                if (hasTarget && gravitySet) topMargin = Math.max(availTop, topMargin);
            } else if (gravity == Gravity.BOTTOM) {
                // With BOTTOM gravity the margin is measured from the bottom edge. In the earlier
                // example, 2000 − 1390 + 20 = 630, so the card's bottom lands at 1370, 20px above
                // the hole.
                bottomMargin = hasTarget && !gravitySet
                        ? (int) (vh - holeTop + defaultGap) : vh - availBottom;
            }
            if (estilo == Estilo.BOCADILLO && hasTarget) {
                alignHorizontal = Gravity.LEFT;
                // The bubble is centred under or over the target but kept inside the safe area.
                // With vw=1080, a width of 320, availLeft 16 and availRight 1064, a target centred
                // at x=100 gives −60, which is clamped to 16.
                mLeft = clampInt(targetRect.centerX() - maxWidth / 2,
                        availLeft, Math.max(availLeft, availRight - maxWidth));
            }
        }

        int resolvedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (estilo == Estilo.PANEL) {
            if (contentHeight > vh) {
                resolvedHeight = vh;
            }
        } else {
            int maxHeight = Math.max(0, availBottom - availTop);
            // A card taller than the safe area is capped to that height and pinned to the top.
            // Otherwise its margin is clamped so the whole card stays within the safe area.
            if (contentHeight > maxHeight) {
                resolvedHeight = maxHeight;
                gravity = Gravity.TOP;
                topMargin = availTop;
                bottomMargin = 0;
            } else if (gravity == Gravity.TOP) {
                topMargin = clampInt(topMargin, availTop, availBottom - contentHeight);
            } else if (gravity == Gravity.BOTTOM) {
                bottomMargin = clampInt(bottomMargin,
                        vh - availBottom, vh - availTop - contentHeight);
            }
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        int resolvedGravity = gravity | alignHorizontal;
        // setLayoutParams requests a new layout, which fires the global layout listener again.
        // Assigning only when a value differs lets these passes settle.
        boolean layoutChanged = lp.width != maxWidth || lp.height != resolvedHeight
                || lp.topMargin != topMargin || lp.bottomMargin != bottomMargin
                || lp.leftMargin != mLeft || lp.gravity != resolvedGravity;
        if (layoutChanged) {
            lp.width = maxWidth;
            lp.height = resolvedHeight;
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;
            lp.leftMargin = mLeft;
            lp.rightMargin = 0;
            lp.gravity = resolvedGravity;
            contentView.setLayoutParams(lp);
        }

        // Redraws the mask when either the target moved or the card placement changed.
        if (layoutChanged || changed) invalidate();
    }

    /**
     * Measures the card at the chosen exact width with unlimited height, so updateLayout can
     * decide on placement before the card is laid out.
     */
    private int measureContentHeight(int maxWidth) {
        int widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(widthSpec, heightSpec);
        return contentView.getMeasuredHeight();
    }

    /**
     * Returns zero insets before the view has root window insets. Status bar and cutout insets
     * always count. When drawing over the navigation bar is allowed, navigation bar insets are
     * still merged side by side with max, so the card keeps clear of the bar.
     */
    private Insets getSafeInsets() {
        WindowInsets insets = getRootWindowInsets();
        if (insets == null) return Insets.NONE;
        WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(insets, this);
        int typeMask = WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout();
        if (!renderOverNavigationBar) {
            typeMask |= WindowInsetsCompat.Type.navigationBars();
        }
        Insets result = compat.getInsets(typeMask);
        if (renderOverNavigationBar) {
            Insets gestures = compat.getInsets(WindowInsetsCompat.Type.navigationBars());
            result = Insets.of(Math.max(result.left, gestures.left), result.top,
                    Math.max(result.right, gestures.right),
                    Math.max(result.bottom, gestures.bottom));
        }
        return result;
    }

    /**
     * With the default 280ms fade, the overlay fades in over 280ms, the card starts 140ms later
     * and slides for 360ms, and the hole shrinks over 400ms. The card's update listener
     * invalidates the overlay so the pointer, which is drawn by this view, follows it.
     */
    private void animateIn() {
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(fadeDuration).setListener(null).start();

        if (contentView != null) {
            contentView.setAlpha(0f);
            contentView.setTranslationY(dpToPx(estilo == Estilo.PANEL ? 40 : 18));
            contentView.animate()
                    .alpha(1f).translationY(0f)
                    .setStartDelay(fadeDuration / 2)
                    .setDuration(fadeDuration + 80)
                    .setInterpolator(new DecelerateInterpolator())
                    .setUpdateListener(anim -> invalidate())
                    .start();
        }

        // OvershootInterpolator briefly carries the offset past 0, so the hole can momentarily be
        // smaller than the plain padding before it settles.
        ValueAnimator enter = ValueAnimator.ofFloat(dpToPx(28), 0f);
        enter.setDuration(fadeDuration + 120);
        enter.setInterpolator(new OvershootInterpolator(1.1f));
        enter.addUpdateListener(anim -> {
            entranceOffset = (float) anim.getAnimatedValue();
            invalidate();
        });
        enter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Displayed listeners and the pulse are skipped when dismissal began during the
                // entrance, so a displayed callback never follows a detach.
                entranceOffset = 0f;
                if (dismissing || !isAttachedToWindow()) return;
                startPulseAnimation();
                notifyDisplayed();
            }
        });
        enter.start();
    }

    /**
     * Does nothing when pulsing is off or a pulse is already running, so repeated calls never
     * stack animators.
     */
    private void startPulseAnimation() {
        if (!pulsing || pulseAnimator != null) return;
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(1700);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new DecelerateInterpolator());
        pulseAnimator.addUpdateListener(anim -> {
            pulseProgress = (float) anim.getAnimatedValue();
            invalidate();
        });
        pulseAnimator.start();
    }

    /**
     * Resetting pulseProgress makes onDraw skip the ring on the next frame.
     */
    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulseProgress = 0f;
    }

    /**
     * The detach listener is told before the 200ms fade starts, carrying whichever flag triggered
     * the dismissal. The removal at the end of the fade triggers onDetachedFromWindow, which then
     * notifies the showcase listeners.
     */
    private void dismissWithAnimation() {
        dismissing = true;
        stopPulse();
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        notifyDetached();
        animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MaterialShowcaseView.this.setVisibility(INVISIBLE);
                removeFromWindow();
            }
        }).start();
    }

    private void notifyDisplayed() {
        if (listeners != null) {
            for (IShowcaseListener listener : (List<IShowcaseListener>) listeners) {
                listener.onShowcaseDisplayed(this);
            }
        }
    }

    /**
     * Ends with notifyDetached so that a detach not caused by dismissWithAnimation still reaches
     * the detach listener, once only.
     */
    private void notifyDismissed() {
        if (listeners != null) {
            for (IShowcaseListener listener : (List<IShowcaseListener>) listeners) {
                listener.onShowcaseDismissed(this);
            }
        }
        notifyDetached();
    }

    /**
     * The detachNotified guard makes the call from dismissWithAnimation and the later one from
     * notifyDismissed produce a single callback per show.
     */
    private void notifyDetached() {
        if (detachNotified) return;
        detachNotified = true;
        if (detachedListener != null) {
            detachedListener.onShowcaseDetached(this, dismissedByHide, skipped, previousPressed);
        }
    }

    /**
     * Returning true consumes the event. Returning false lets it fall through to views beneath the
     * overlay, which happens only for touches inside the target when targetTouchable is set. With
     * dismissOnTargetTouch on, a target press dismisses on ACTION_DOWN, and its ACTION_UP is then
     * swallowed by the dismissing check.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (dismissing) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean inTarget = targetTouchable && targetRect.contains((int) event.getX(), (int) event.getY());
            if (inTarget) {
                if (dismissOnTargetTouch) hide();
                return false;
            }
            if (dismissOnTouch) {
                hide();
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && targetTouchable && dismissOnTargetTouch
                && targetRect.contains((int) event.getX(), (int) event.getY())) {
            hide();
        }
        return !targetTouchable || !targetRect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * A detach that was not caused by hide, skip or previous clears the single-use record, so the
     * showcase can appear again next time.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPulse();
        if (!dismissedByHide && !skipped && !previousPressed && singleUse && prefsManager != null) {
            prefsManager.resetShowcase();
        }
        notifyDismissed();
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Scales the colour's existing alpha instead of replacing it, with the factor clamped to 0..1.
     * For example, white with 0.15 gives round(38.25) = 38.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00ffffff) | (a << 24);
    }

    // Lays out and animates the showcase once it has been attached to a window.
    private static class AttachListener implements View.OnAttachStateChangeListener {

        /**
         * Holds the showcase so the listener can unregister itself from that view on first attach,
         * which means it runs only once.
         */
        private final MaterialShowcaseView showcase;

        AttachListener(MaterialShowcaseView showcase) {
            this.showcase = showcase;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            showcase.removeOnAttachStateChangeListener(this);
            showcase.updateLayout();
            showcase.animateIn();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    }

    /**
     * Writes straight into the showcase's fields, so settings can be given in any order; only the
     * shape choice waits until build.
     */
    public static class Builder {

        final MaterialShowcaseView showcase;
        private final Activity activity;
        /**
         * Shape codes used by build: 0 circle, 1 rounded rectangle (the default), 2 no shape, 3
         * oval.
         */
        private int shapeStyle = 1;
        /**
         * Stored in dp and converted to pixels only in build, with the showcase's display metrics.
         */
        private float rectangleRadius = 12f;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcase = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View view) {
            // A null view means no target, which gives a fully masked screen.
            showcase.setTarget(view == null ? Target.NONE : new ViewTarget(view));
            return this;
        }

        public Builder setTargets(View... views) {
            showcase.setTarget(new MultiViewTarget(views));
            return this;
        }

        public Builder setTargetPersonalizado(Target target) {
            showcase.setTarget(target);
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            showcase.targetTouchable = touchable;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismiss) {
            showcase.dismissOnTargetTouch = dismiss;
            return this;
        }

        public Builder withCircleShape() {
            shapeStyle = 0;
            return this;
        }

        public Builder withRectangleShape() {
            shapeStyle = 1;
            return this;
        }

        public Builder withRectangleShape(float radiusDp) {
            shapeStyle = 1;
            rectangleRadius = radiusDp;
            return this;
        }

        @Deprecated
        public Builder withRectangleShape(boolean roundCorners) {
            return withRectangleShape();
        }

        public Builder withoutShape() {
            shapeStyle = 2;
            return this;
        }

        public Builder withOvalShape() {
            shapeStyle = 3;
            return this;
        }

        public Builder setShape(Shape shape) {
            showcase.setShape(shape);
            return this;
        }

        /**
         * Marks the padding as overridden so a later setConfig does not replace it.
         */
        public Builder setShapePadding(int paddingDp) {
            showcase.setShapePaddingDp(paddingDp);
            showcase.shapePaddingOverridden = true;
            return this;
        }

        public Builder setEstilo(Estilo estilo) {
            showcase.estilo = estilo;
            return this;
        }

        public Builder setMaskColour(int color) {
            showcase.maskColor = color;
            return this;
        }

        public Builder setColorAcento(int color) {
            showcase.accentColor = color;
            return this;
        }

        public Builder setPulso(boolean pulsing) {
            showcase.pulsing = pulsing;
            return this;
        }

        public Builder renderOverNavigationBar() {
            showcase.renderOverNavigationBar = true;
            return this;
        }

        public Builder setTitleText(int resId) {
            return setTitleText(activity.getString(resId));
        }

        public Builder setTitleText(CharSequence title) {
            showcase.titleText = title == null ? "" : title;
            return this;
        }

        public Builder setContentText(int resId) {
            return setContentText(activity.getString(resId));
        }

        public Builder setContentText(CharSequence content) {
            showcase.contentText = content == null ? "" : content;
            return this;
        }

        public Builder setDismissText(int resId) {
            return setDismissText(activity.getString(resId));
        }

        public Builder setDismissText(CharSequence dismiss) {
            showcase.dismissText = dismiss == null ? "" : dismiss;
            return this;
        }

        public Builder setSkipText(int resId) {
            return setSkipText(activity.getString(resId));
        }

        public Builder setSkipText(CharSequence skip) {
            showcase.skipText = skip == null ? "" : skip;
            return this;
        }

        public Builder setPreviousText(int resId) {
            return setPreviousText(activity.getString(resId));
        }

        public Builder setPreviousText(CharSequence previous) {
            showcase.previousText = previous;
            return this;
        }

        public Builder setContentTextColor(int color) {
            showcase.contentColor = color;
            return this;
        }

        public Builder setTitleTextColor(int color) {
            showcase.titleColor = color;
            return this;
        }

        public Builder setDismissTextColor(int color) {
            showcase.dismissColor = color;
            return this;
        }

        public Builder setSkipStyle(Typeface typeface) {
            showcase.skipTypeface = typeface;
            return this;
        }

        public Builder setDismissStyle(Typeface typeface) {
            showcase.dismissTypeface = typeface;
            return this;
        }

        /**
         * Binds the PrefsManager for this id, which makes show refuse to display again once the
         * showcase has fired.
         */
        public Builder singleUse(String showcaseId) {
            showcase.bindSingleUse(showcaseId);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            showcase.delay = delayMillis;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcase.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setFadeDuration(int duration) {
            showcase.fadeDuration = duration;
            return this;
        }

        public Builder setGravity(int gravity) {
            showcase.setGravity(gravity);
            return this;
        }

        @Deprecated
        public Builder setTooltipMargin(int marginDp) {
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcase.addShowcaseListener(listener);
            return this;
        }

        public Builder setSequence(Boolean sequence) {
            showcase.sequence = sequence;
            return this;
        }

        @Deprecated
        public Builder useFadeAnimation() {
            return this;
        }

        /**
         * The shape chosen through withCircleShape, withRectangleShape, withOvalShape or
         * withoutShape is applied only when no Shape was passed to setShape.
         */
        public MaterialShowcaseView build() {
            if (showcase.shape == null) {
                switch (shapeStyle) {
                    case 3:
                        showcase.setShape(new OvalShape());
                        break;
                    case 2:
                        showcase.setShape(new NoShape());
                        break;
                    case 0:
                        showcase.setShape(new CircleShape());
                        break;
                    default:
                        showcase.setShape(new RectangleShape(showcase.dpToPx(rectangleRadius)));
                        break;
                }
            }
            return showcase;
        }

        /**
         * Returns the view even when show(Activity) returned false because a single-use showcase
         * had already fired.
         */
        public MaterialShowcaseView show() {
            build().show(activity);
            return showcase;
        }
    }
}
