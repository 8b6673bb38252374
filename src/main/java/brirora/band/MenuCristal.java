package brirora.band;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import brirora.band.live.rock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menú emergente con estilo cristal. Cada instancia lleva sus propias opciones.
 *
 * Se construye enlazando {@link #addItem(String, Runnable)} /
 * {@link #addCheckableItem(String, boolean, Runnable)} y se muestra anclado a
 * la vista indicada. Al tocar un item se descarta el menú y se ejecuta su
 * acción. Si alguno es checkable, hay columna de check en todos los items para
 * mantener el texto alineado.
 */
public final class MenuCristal {

    private static final class MenuItem {
        final String label;
        final Runnable action;
        final boolean destructive;
        /**
         * Only addCheckableItem sets this. Both builders leave destructive false.
         */
        final Boolean checked; // null = no checkable, true/false = marcado o no

        MenuItem(String label, Runnable action, boolean destructive, Boolean checked) {
            this.label = label;
            this.action = action;
            this.destructive = destructive;
            this.checked = checked;
        }
    }

    private final Context context;
    private final List<MenuItem> items = new ArrayList<>();

    public MenuCristal(Context context) {
        this.context = context;
    }

    MenuCristal addItem(String label, Runnable action) {
        items.add(new MenuItem(label, action, false, null));
        return this;
    }

    /** Item con check: muestra uno a la izquierda cuando {@code checked} es true. */
    MenuCristal addCheckableItem(String label, boolean checked, Runnable action) {
        items.add(new MenuItem(label, action, false, checked));
        return this;
    }

    public void muestra(View anchor) {
        float dp = context.getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.bg_sidebar_glass_todo_redondeado);
        int pad = Math.round(4 * dp);
        panel.setPadding(pad, pad, pad, pad);
        panel.setMinimumWidth(Math.round(160 * dp));

        // A focusable popup, so it takes key and touch focus while open.
        final PopupWindow popup = new PopupWindow(panel,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // If the font cannot be loaded, labels keep the default typeface.
        Typeface font = null;
        try {
            font = ResourcesCompat.getFont(context, brirora.lib.social.R.font.montserrat_semibold);
        } catch (Exception ignored) {
        }

        // One checkable item gives every row a check column, so the labels line up.
        boolean anyCheckable = false;
        for (MenuItem item : items) {
            if (item.checked != null) {
                anyCheckable = true;
                break;
            }
        }
        int accentColor = ContextCompat.getColor(context, R.color.color_accent);

        for (final MenuItem item : items) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Math.round(14 * dp), Math.round(8 * dp), Math.round(18 * dp), Math.round(8 * dp));

            // La forma blanca solo hace de máscara del ripple; el contenido es
            // transparente o, si el item está marcado, un tinte translúcido.
            GradientDrawable base = new GradientDrawable();
            base.setCornerRadius(10 * dp);
            base.setColor(android.graphics.Color.WHITE);
            boolean marcado = Boolean.TRUE.equals(item.checked);
            GradientDrawable pressedForma = new GradientDrawable();
            pressedForma.setCornerRadius(10 * dp);
            pressedForma.setColor(marcado ? 0x1F38BDF8 : 0x00000000);
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), pressedForma, base));

            // Columna del check (solo si el menú tiene algún item checkable)
            if (anyCheckable) {
                TextView check = new TextView(context);
                // Visible solo cuando el item está marcado.
                check.setText(marcado ? "\u2713" : "");
                check.setTextColor(accentColor);
                check.setTextSize(15);
                check.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Math.round(22 * dp), ViewGroup.LayoutParams.WRAP_CONTENT);
                row.addView(check, clp);
            }

            TextView label = new TextView(context);
            label.setText(item.label);
            label.setTextSize(16);
            if (font != null) label.setTypeface(font);
            // Texto: blanco; color de acento si marcado; rojo si es destructivo.
            label.setTextColor(item.destructive
                    ? 0xFFFF5555
                    : (marcado ? accentColor : 0xF2FFFFFF));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (anyCheckable) lp.leftMargin = Math.round(4 * dp);
            row.addView(label, lp);

            row.setOnClickListener(v -> {
                // The popup is gone before the action runs.
                popup.dismiss();
                if (item.action != null) item.action.run();
            });
            panel.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A transparent window background lets the rounded panel drawable show as the only frame.
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setElevation(12 * dp);
        popup.setOutsideTouchable(true);

        // Anclaje: abrir hacia la izquierda, con el borde derecho del menú
        // alineado al borde derecho del trigger.
        panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupH = panel.getMeasuredHeight();
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        int gap = Math.round(4 * dp);

        // Visible part of the window the anchor is in.
        Rect visible = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible);
        int availH = visible.height() - Math.round(16 * dp); // small top/bottom margin

        // If the menu itself is too tall, scale vertical padding + text down so all items
        // still fit on screen.
        for (int shrinkTry = 0; shrinkTry < 4 && popupH > availH && availH > 0; shrinkTry++) {
            float factor = (float) availH / (float) popupH;
            for (int c = 0; c < panel.getChildCount(); c++) {
                // Every panel child is a row LinearLayout added above, so the cast holds.
                ViewGroup r = (ViewGroup) panel.getChildAt(c);
                r.setPadding(r.getPaddingLeft(), Math.round(r.getPaddingTop() * factor),
                        r.getPaddingRight(), Math.round(r.getPaddingBottom() * factor));
                for (int k = 0; k < r.getChildCount(); k++) {
                    if (r.getChildAt(k) instanceof TextView) {
                        TextView t = (TextView) r.getChildAt(k);
                        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                                t.getTextSize() * factor);
                    }
                }
            }
            panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupH = panel.getMeasuredHeight();
        }
        // Same 160 dp floor as setMinimumWidth, in case the measured width comes out smaller.
        int popupW = Math.max(panel.getMeasuredWidth(), Math.round(160 * dp));

        // Aligns the right edges. An anchor at x 900 with width 100 and a 400 wide popup gives x =
        // 600, but never less than 8 dp from the visible left edge.
        int x = Math.max(visible.left + Math.round(8 * dp), loc[0] + anchor.getWidth() - popupW);
        int y = loc[1] + anchor.getHeight() + gap;
        // Flip above the anchor if it would run off the bottom of the visible window.
        if (y + popupH > visible.bottom) {
            // Above the anchor, clamped 8 dp below the visible top. A popup still too tall after
            // shrinking can then overlap the anchor.
            y = Math.max(visible.top + Math.round(8 * dp), loc[1] - popupH - gap);
        }

        // With NO_GRAVITY, x and y are window coordinates, which match getLocationInWindow.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

}
