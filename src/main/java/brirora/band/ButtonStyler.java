/*
 * Styles the six effect buttons of a mixer view. Each button is first reset to a plain rounded
 * background, and then those whose effect is in use get an accent outline and accent-coloured icon
 * and text. updateButtons drives this; tintGroup saves a label's text colour the first time it
 * tints it and puts it back when the button turns inactive.
 */
package brirora.band;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import brirora.band.live.rock.R;

abstract class ButtonStyler {
    /**
     * Weak keys let a discarded TextView drop out of the map; each entry holds the colours the
     * label had before its first tint.
     */
    private static final Map<TextView, ColorStateList> originalTextColors = new WeakHashMap<>();

    private static void styleButton(View view, boolean active) {
        if (view == null) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(14f * density);
        background.setColor(active ? 0x2638BDF8 : 0x0DFFFFFF);
        background.setStroke(Math.max(1, Math.round(density)), active ? 0x9938BDF8 : 0x1FFFFFFF);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), background, null);
        view.setBackground(ripple);

        int pad = Math.round(10f * density);
        view.setPadding(pad, pad, pad, pad);

        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int margin = Math.round(6f * density);
            // Only the horizontal margins change; the top and bottom margins stay as the layout
            // set them.
            params.setMargins(margin, params.topMargin, margin, params.bottomMargin);
            view.setLayoutParams(params);
        }
    }

    private static boolean hasNonZero(int[] values) {
        if (values == null) {
            return false;
        }
        for (int item : values) {
            if (item != 0) {
                return true;
            }
        }
        return false;
    }

    private static void tintGroup(View parent, int buttonId, boolean active) {
        View button = parent.findViewById(buttonId);
        // Inactive buttons keep the plain background already set by updateButtons; only the
        // icon and text colours are restored.
        if (!(button instanceof ViewGroup)) {
            return;
        }
        if (active) {
            styleButton(button, true);
        }
        int color = androidx.core.content.ContextCompat.getColor(parent.getContext(), R.color.color_accent);
        ViewGroup group = (ViewGroup) button;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                if (active) {
                    ((ImageView) child).setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    ((ImageView) child).clearColorFilter();
                }
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                if (active) {
                    // The colour is saved only on the first tint, so repeated active calls don't
                    // replace the original colour with the accent.
                    if (!originalTextColors.containsKey(text)) {
                        originalTextColors.put(text, text.getTextColors());
                    }
                    text.setTextColor(color);
                } else if (originalTextColors.containsKey(text)) {
                    // remove returns the saved colours and also stops tracking the label, so the
                    // next tint saves its colour again.
                    text.setTextColor(originalTextColors.remove(text));
                }
            }
        }
    }

    static void updateButtons(View view, Proyecto proyecto, float gainValue) {
        int[] ids = new int[]{R.id.btnMaster, R.id.btnEQ, R.id.btnReverb, R.id.btnDelay, R.id.btnCompressor, R.id.btnChorus};
        for (int id : ids) {
            // Every button is reset to the inactive look before any is tinted, so a button
            // switched off since the last call loses its accent background.
            styleButton(view.findViewById(id), false);
        }

        tintGroup(view, R.id.btnMaster, isGainChanged(gainValue));

        // Without a project, only the master button is evaluated.
        if (proyecto == null) {
            return;
        }
        tintGroup(view, R.id.btnEQ, hasNonZero(proyecto.getBandasEq()));
        tintGroup(view, R.id.btnReverb, proyecto.getTipoReverb() != 0);
        tintGroup(view, R.id.btnDelay, proyecto.isDelayActivo());
        tintGroup(view, R.id.btnCompressor, proyecto.isCompressActivo());
        tintGroup(view, R.id.btnChorus, proyecto.isChorusActivo());
    }

    /**
     * Gain is compared in decibels: 1.0 is 0 dB and counts as unchanged, while 1.006 is about
     * 0.052 dB and counts as changed. Zero or negative gain has no logarithm and is treated as
     * changed.
     */
    private static boolean isGainChanged(float gainValue) {
        if (gainValue <= 0) {
            return true;
        }
        return Math.abs(20 * Math.log10(gainValue)) >= 0.05;
    }
}
