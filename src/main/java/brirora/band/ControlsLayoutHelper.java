/*
 * Sizes the top bar controls after the bar has been laid out. fitControls posts its work to the
 * anchor view and searches for the largest button size whose rows fit. It then writes that size
 * into the layout params of the buttons, the zoom slider box, the timer boxes and their texts.
 * Each search step calls fits, which counts only non-GONE views in each id group and measures
 * every row with rowWidth. The transport row is treated as centred, so each side gets half the
 * width minus half of that row. The zoom SeekBar drawables are rebuilt from the chosen size on
 * every call, and the optional callback runs at the very end.
 */
package brirora.band;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import brirora.band.live.rock.R;

/**
 * Ajusta el tamano de los controles de la barra superior: el transporte queda
 * centrado y a cada lado deben caber la navegacion (con el zoom) y las
 * herramientas con los timers.
 * Reduce el tamano de los botones hasta que encaje, primero con un margen
 * de separacion y, si no cabe, sin el.
 */
abstract class ControlsLayoutHelper {

    /**
     * Left side group. These buttons are sized square like the rest and counted with one divider
     * in the fit check. Unlike the other groups, this array is package-visible.
     */
    static final int[] navIds = {
            R.id.backhome, R.id.help, R.id.zoomVertical
    };

    /**
     * Centre group. Its visible count sets the width taken from the middle of the bar, and so the
     * space left for both sides.
     */
    private static final int[] transportIds = {
            R.id.goToBeginning, R.id.playTrack, R.id.recTrack, R.id.botonBucle, R.id.botonUndo, R.id.botonRedo
    };

    /**
     * Right side group, charged at the square button width in the fit check.
     */
    private static final int[] toolIds = {
            R.id.exportButton, R.id.fxButton, R.id.metronomeButton
    };

    /**
     * Right side boxes, charged at 1.6 times the button width in the fit check and later sized
     * 1.6x wide by 0.8x tall.
     */
    private static final int[] timerIds = {
            R.id.cajaTimer, R.id.cajaBPM
    };

    /** Ancho total de una fila: botones cuadrados, cajas de 1.6x de ancho y separadores. */
    private static int rowWidth(View anchor, int btnSize, int rectCount, int squareCount, int nDividers) {
        // Each item carries a 15% margin on both sides, so with btnSize 100 a square costs 130 px
        // and a box costs 160 + 30 = 190 px. The count passed first is charged at the square width
        // and the one passed second at the box width. Example: counts 3 and 2 with two dividers at
        // density 3 give 390 + 380 + 6 = 776.
        int margin = (int) (btnSize * 0.15f);
        int rectW = (int) (btnSize * 1.6f);
        int marginTotal = margin * 2;
        // One divider is one dp rounded down, never less than 1 px.
        int dividerPx = Math.max(1, (int) anchor.getResources().getDisplayMetrics().density);
        return rectCount * (btnSize + marginTotal) + squareCount * (rectW + marginTotal) + nDividers * dividerPx;
    }

    /**
     * Missing views are skipped; otherwise the view must sit in a LinearLayout, since its params
     * are cast to LinearLayout.LayoutParams. Only horizontal margins are set.
     */
    private static void setButtonSize(View btn, int w, int h, int margin) {
        if (btn == null) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lp.width = w;
        lp.height = h;
        lp.setMargins(margin, 0, margin, 0);
        btn.setLayoutParams(lp);
    }

    /**
     * Works like setButtonSize with equal width and height, plus an explicit layout request.
     */
    private static void setSquareSize(View btn, int size, int margin) {
        if (btn == null) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lp.width = size;
        lp.height = size;
        lp.setMargins(margin, 0, margin, 0);
        btn.setLayoutParams(lp);
        btn.requestLayout();
    }

    /**
     * Views that are missing or GONE take no space, so they are left out; INVISIBLE views still
     * count.
     */
    private static int countVisible(View anchor, int[] ids) {
        int count = 0;
        for (int id : ids) {
            View v = anchor.findViewById(id);
            if (v != null && v.getVisibility() != View.GONE) count++;
        }
        return count;
    }

    /**
     * Both sides must fit in the space beside the centred transport row. The right side holds the
     * tool buttons, timer boxes and two dividers; the left holds the nav buttons, one divider and
     * the extra gap. Example: fullW 2000, btnSize 100 and six visible transport buttons give 780,
     * so each side gets 1000 - 390 = 610. Three nav buttons at density 1 need 391, and with a 100
     * px gap that makes 491, which fits.
     */
    private static boolean fits(View anchor, int btnSize, int fullW, int margin) {
        int transportW = rowWidth(anchor, btnSize, countVisible(anchor, transportIds), 0, 0);
        int maxSideW = (fullW / 2) - (transportW / 2);
        int navCount = countVisible(anchor, navIds);
        int navRowW = rowWidth(anchor, btnSize, navCount, 0, 1);
        int toolCount = countVisible(anchor, toolIds);
        int timerCount = countVisible(anchor, timerIds);
        int rightW = rowWidth(anchor, btnSize, toolCount, timerCount, 2);
        return rightW <= maxSideW && navRowW + margin <= maxSideW;
    }

    static void fitControls(final View anchor, final Runnable postLayout) {
        if (anchor == null) return;
        // Posting defers the work until the anchor has been measured, so getWidth and getHeight
        // are real. If either is still zero the pass is dropped and postLayout does not run.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                int fullW = anchor.getWidth();
                int fullH = anchor.getHeight();
                if (fullH == 0 || fullW == 0) return;
                float density = anchor.getResources().getDisplayMetrics().density;
                int minBtn = (int) (22 * density);
                // The search starts at 80% of the bar height and stops at a floor of 22 dp.
                int startBtn = (int) (fullH * 0.8f);
                int margin = (int) (100 * density); //margin separador
                int btnSize = startBtn;
                // Each step shrinks by 5% with truncation, e.g. 120, 114, 108, 102. The loop also
                // stops once the size reaches the floor, whether or not it fits.
                while (btnSize > minBtn && !fits(anchor, btnSize, fullW, margin)) {
                    btnSize = (int) (btnSize * 0.95f);
                }
                // If even the last size tried fails with the separator gap, the search restarts
                // from the top size without the gap, so a larger button wins over the gap.
                if (!fits(anchor, btnSize, fullW, margin)) {
                    btnSize = startBtn;
                    while (btnSize > minBtn && !fits(anchor, btnSize, fullW, 0)) {
                        btnSize = (int) (btnSize * 0.95f);
                    }
                }
                // Truncated shrinking can step below the floor, so the size is clamped back up.
                if (btnSize < minBtn) btnSize = minBtn;
                // This is the same 15% margin that rowWidth assumes, so the rows as laid out match
                // the fit check.
                int btnMargin = (int) (btnSize * 0.15f);

                for (int id : navIds) {
                    View v = anchor.findViewById(id);
                    setSquareSize(v, btnSize, btnMargin);
                }

                for (int id : transportIds) {
                    View v = anchor.findViewById(id);
                    setSquareSize(v, btnSize, btnMargin);
                }

                for (int id : toolIds) {
                    View v = anchor.findViewById(id);
                    setSquareSize(v, btnSize, btnMargin);
                }

                // Zoom slider pieces scale with the button: thumb diameter 40%, stretch icon 50%
                // and icon lift gap 14%.
                int sliderH = (int) (btnSize * 0.4f);
                int stretchSize = (int) (btnSize * 0.5f);
                int stretchIconGap = (int) (btnSize * 0.14f);

                // Recomputes the left side budget as fits does, but without the separator gap. The
                // zoom box gets 90% of what the nav buttons leave, floored at zero. Example: 610 -
                // 391 = 219, times 0.9 gives 197 px.
                int transportW = rowWidth(anchor, btnSize, countVisible(anchor, transportIds), 0, 0);
                int maxSideW = (fullW / 2) - (transportW / 2);
                int sliderW = maxSideW - rowWidth(anchor, btnSize, countVisible(anchor, navIds), 0, 1);
                sliderW = (int) (sliderW * 0.9f);
                if (sliderW < 0) sliderW = 0;
                RelativeLayout sliderBox = (RelativeLayout) anchor.findViewById(R.id.cajaZoom);
                LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) sliderBox.getLayoutParams();
                bp.width = sliderW;
                bp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                bp.setMargins(btnMargin, 0, btnMargin, 0);
                sliderBox.setLayoutParams(bp);

                ImageView stretchIcon = (ImageView) anchor.findViewById(R.id.iconoStretch);
                RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(stretchSize, stretchSize);
                iconLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                stretchIcon.setLayoutParams(iconLp);
                stretchIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Moves the centred icon up by half its size plus the gap, so its lower edge sits
                // that gap above the box centre.
                stretchIcon.setTranslationY(-(stretchSize / 2f + stretchIconGap));

                SeekBar zoomSlider = (SeekBar) anchor.findViewById(R.id.zoomSlider);
                RelativeLayout.LayoutParams sliderLp = (RelativeLayout.LayoutParams) zoomSlider.getLayoutParams();
                // The slider is twice the thumb height, and half-thumb padding at each end keeps
                // the thumb inside the view at both ends.
                sliderLp.height = sliderH * 2;
                zoomSlider.setLayoutParams(sliderLp);
                zoomSlider.setPadding(sliderH / 2, 0, sliderH / 2, 0);

                GradientDrawable thumb = new GradientDrawable();
                thumb.setShape(GradientDrawable.OVAL);
                thumb.setColor(Color.WHITE);
                thumb.setSize(sliderH, sliderH);
                thumb.setBounds(0, 0, sliderH, sliderH);
                zoomSlider.setThumb(thumb);
                zoomSlider.setThumbOffset(0);

                // Background track: a rounded bar btnMargin thick. Width -1 leaves the drawable
                // with no intrinsic width.
                GradientDrawable track = new GradientDrawable();
                track.setShape(GradientDrawable.RECTANGLE);
                track.setColor(Color.parseColor("#40FFFFFF"));
                track.setCornerRadius(btnMargin / 2f);
                track.setSize(-1, btnMargin);

                GradientDrawable progressRect = new GradientDrawable();
                progressRect.setShape(GradientDrawable.RECTANGLE);
                progressRect.setColor(Color.parseColor("#40FFFFFF"));
                progressRect.setCornerRadius(btnMargin / 2f);

                // The progress fill is clipped from the left according to the level the SeekBar
                // sets from its progress.
                ClipDrawable clip = new ClipDrawable(progressRect, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                Drawable[] layers = { track, clip };
                LayerDrawable ld = new LayerDrawable(layers);
                // These ids let the SeekBar find the background and progress layers inside the
                // LayerDrawable.
                ld.setId(0, android.R.id.background);
                ld.setId(1, android.R.id.progress);
                // Insets centre the thin track in the taller slider. With btnSize 100 the slider
                // is 80 px high and the track 15 px, giving 32 px above and below.
                int vInset = (sliderLp.height - btnMargin) / 2;
                if (vInset < 0) vInset = 0;
                ld.setLayerInset(0, 0, vInset, 0, vInset);
                ld.setLayerInset(1, 0, vInset, 0, vInset);
                zoomSlider.setProgressDrawable(ld);
                zoomSlider.setMinimumHeight(0);

                // Timer boxes match the 1.6x width used in the fit check and are 80% of the button
                // height.
                int timerH = (int) (btnSize * 0.8f);
                int timerW = (int) (btnSize * 1.6f);
                for (int id : timerIds) {
                    View v = anchor.findViewById(id);
                    setButtonSize(v, timerW, timerH, btnMargin);
                }

                Button botonBpmText = (Button) anchor.findViewById(R.id.bpmText);
                // Text sizes are set in pixels as fractions of the button size, so they follow the
                // buttons rather than the font scale setting.
                final float DaTextSize=0.35f;
                float DaOtroText = DaTextSize;
                botonBpmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DaOtroText*btnSize);
                float DaSignoText = DaTextSize;
                TextView textoMinutero = (TextView) anchor.findViewById(R.id.textoMinutero);
                textoMinutero.setTextSize(TypedValue.COMPLEX_UNIT_PX, DaSignoText*btnSize);

                int[] labelIds = { R.id.labelTime, R.id.labelBPM };
                for (int id : labelIds) {
                    TextView tv = (TextView) anchor.findViewById(id);
                    if (tv != null) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSize * 0.18f);
                        // Removing font padding keeps the small labels from taking more height
                        // than the text itself.
                        tv.setIncludeFontPadding(false);
                    }
                }

                // Runs last so the callback sees every new size.
                if (postLayout != null) postLayout.run();
            }
        });
    }
}
