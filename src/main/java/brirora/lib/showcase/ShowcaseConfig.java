package brirora.lib.showcase;

import android.graphics.Typeface;

import brirora.lib.showcase.shape.Shape;

/**
 * Ajustes comunes a los pasos de una {@link MaterialShowcaseSequence}. Lo que no se ajusta vale
 * -1 o null, y el paso conserva entonces su propio valor (ver MaterialShowcaseView.setConfig).
 */
public class ShowcaseConfig {

    private int delay = -1;
    private int fadeDuration = -1;
    private Integer contentTextColor;
    private Integer dismissTextColor;
    private Integer maskColor;
    private Integer colorAcento;
    private Typeface dismissTextStyle;
    private Shape shape;
    private int shapePadding = -1;
    private Boolean renderOverNavigationBar;
    private Boolean pulso;
    private Estilo estilo;

    /** Retardo en ms antes de mostrar cada paso. */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public int getFadeDuration() {
        return fadeDuration;
    }

    public Integer getContentTextColor() {
        return contentTextColor;
    }

    public Integer getDismissTextColor() {
        return dismissTextColor;
    }

    public Integer getMaskColor() {
        return maskColor;
    }

    public Integer getColorAcento() {
        return colorAcento;
    }

    public Typeface getDismissTextStyle() {
        return dismissTextStyle;
    }

    public Shape getShape() {
        return shape;
    }

    public int getShapePadding() {
        return shapePadding;
    }

    public Boolean getRenderOverNavigationBar() {
        return renderOverNavigationBar;
    }

    public Boolean getPulso() {
        return pulso;
    }

    public Estilo getEstilo() {
        return estilo;
    }
}
