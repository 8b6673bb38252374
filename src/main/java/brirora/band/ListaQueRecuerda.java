/*
 * Scroll view that holds a requested scroll position and reapplies it after every layout and
 * scroll computation, so the position survives content that grows after the request. restoreY is
 * the pending target and savedY is a snapshot taken by fija. paraGuardar reports savedY first,
 * then restoreY, then the live scroll. Any key, touch-down, wheel or accessibility action drops
 * both, so the user's own scrolling is not overridden.
 */
package brirora.band;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ListaQueRecuerda extends ScrollView {

    private int restoreY = -1;
    private int savedY = -1;

    public ListaQueRecuerda(Context context) {
        super(context);
    }

    public ListaQueRecuerda(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListaQueRecuerda(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyRestore() {
        if (restoreY < 0 || getChildCount() == 0 || getHeight() <= 0) {
            return;
        }
        // Clamps to the scroll range: with restoreY 900, a 1200 px child and a 500 px view, it
        // scrolls to 700, and a later pass reaches 900 once the child grows to 2000.
        int childHeight = getChildAt(0).getHeight() + getPaddingTop() + getPaddingBottom();
        int max = Math.max(0, childHeight - getHeight());
        int target = Math.min(restoreY, max);
        if (getScrollY() != target) {
            scrollTo(0, target);
        }
    }

    private void clearRestore() {
        restoreY = -1;
        savedY = -1;
    }

    public void fija() {
        // Prefers a pending restore, since the live value stays below the target until the content
        // is tall enough.
        savedY = (restoreY >= 0) ? restoreY : getScrollY();
    }

    public int paraGuardar() {
        if (savedY >= 0) {
            return savedY;
        }
        if (restoreY >= 0) {
            return restoreY;
        }
        return getScrollY();
    }

    public void vuelveA(int y) {
        // Negative requests become 0, and clearing savedY makes paraGuardar report this new
        // target.
        restoreY = Math.max(0, y);
        savedY = -1;
        applyRestore();
    }

    public void alPrincipio() {
        restoreY = -1;
        savedY = -1;
        scrollTo(0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        clearRestore();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            clearRestore();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            clearRestore();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        clearRestore();
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyRestore();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        applyRestore();
    }
}
