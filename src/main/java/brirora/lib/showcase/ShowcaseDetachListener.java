package brirora.lib.showcase;

/**
 * Package-private callback notified when a {@link MaterialShowcaseView} is detached.
 */
interface ShowcaseDetachListener {
    /**
     * The three flags report which path detached the showcase: hide (next or a tap), skip, or
     * previous. All false means it left the window with none of them pressed.
     */
    void onShowcaseDetached(MaterialShowcaseView showcaseView,
                            boolean dismissedByHide,
                            boolean skipped,
                            boolean previousPressed);
}
