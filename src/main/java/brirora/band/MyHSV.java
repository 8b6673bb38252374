package brirora.band;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Scroll horizontal del mastil y del teclado. Solo se desplaza desde el navegador (scrollTo); los
 * toques llegan enteros al instrumento, sin que el scroll los robe al deslizar por una cuerda.
 */
public class MyHSV extends HorizontalScrollView {

    public MyHSV(Context context) {
        super(context);
    }

    public MyHSV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
