package brirora.lib.anuncios.callbacks;

/** Aviso de que el usuario se ha ganado la recompensa de un rewarded. */
@FunctionalInterface
public interface OnRecompensaListener {
    void onRecompensaGanada(Recompensa recompensa);
}
