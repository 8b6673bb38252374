package brirora.lib.showcase;

/**
 * Package-private callback notified when a {@link MaterialShowcaseView} is detached.
 */
interface ShowcaseDetachListener {
    /**
     * The three flags report which path detached the showcase: a user tap, a skip from the
     * sequence, or a hide.
     */
    void onShowcaseDetached(MaterialShowcaseView showcaseView,
                            boolean wasDismissedByUserTap,
                            boolean wasSkippedFromSequence,
                            boolean wasDismissedByHide);
}
