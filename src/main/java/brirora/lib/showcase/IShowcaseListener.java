package brirora.lib.showcase;

/**
 * Avisos de un {@link MaterialShowcaseView}: cuando termina de aparecer y cuando se quita.
 */
public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
