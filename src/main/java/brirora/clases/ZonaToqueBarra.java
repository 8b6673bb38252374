package brirora.clases;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Zona de toque de la barra superior: los iconos son más bajos que la barra, así que cada botón
 * recibe también los toques de toda la altura de la barra sobre su columna.
 */
public class ZonaToqueBarra {

    /** Tras el layout (los botones se redimensionan después de llamar), amplía la zona de cada botón. */
    public static void aplica(final ViewGroup barra) {
        if (barra == null) return;
        barra.post(() -> {
            List<Rect> zonas = new ArrayList<>();
            List<View> botones = new ArrayList<>();
            recoge(barra, barra, zonas, botones);
            barra.setTouchDelegate(new Delegados(barra, zonas, botones));
        });
    }

    // botones visibles y pulsables, con su columna a toda la altura de la barra
    private static void recoge(ViewGroup barra, ViewGroup grupo, List<Rect> zonas, List<View> botones) {
        for (int i = 0; i < grupo.getChildCount(); i++) {
            View hijo = grupo.getChildAt(i);
            if (hijo.getVisibility() != View.VISIBLE) continue;
            if (hijo.isClickable()) {
                Rect r = new Rect();
                hijo.getDrawingRect(r);
                barra.offsetDescendantRectToMyCoords(hijo, r);
                r.top = 0;
                r.bottom = barra.getHeight();
                zonas.add(r);
                botones.add(hijo);
            } else if (hijo instanceof ViewGroup) {
                recoge(barra, (ViewGroup) hijo, zonas, botones);
            }
        }
    }

    // una vista solo admite un TouchDelegate: este reparte entre los de cada botón
    private static class Delegados extends TouchDelegate {
        private final List<TouchDelegate> delegados = new ArrayList<>();
        private TouchDelegate activo;

        Delegados(View barra, List<Rect> zonas, List<View> botones) {
            super(new Rect(), barra);
            for (int i = 0; i < zonas.size(); i++) delegados.add(new TouchDelegate(zonas.get(i), botones.get(i)));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evento) {
            if (evento.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activo = null;
                for (TouchDelegate d : delegados) {
                    if (d.onTouchEvent(evento)) {
                        activo = d;
                        return true;
                    }
                }
                return false;
            }
            boolean usado = activo != null && activo.onTouchEvent(evento);
            if (evento.getActionMasked() == MotionEvent.ACTION_UP || evento.getActionMasked() == MotionEvent.ACTION_CANCEL) activo = null;
            return usado;
        }
    }
}
