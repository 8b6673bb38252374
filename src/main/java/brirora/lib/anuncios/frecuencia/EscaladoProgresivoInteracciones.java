package brirora.lib.anuncios.frecuencia;

/**
 * Escalado progresivo de la espera entre intersticiales: cada intersticial ya mostrado en la
 * sesion alarga la espera base en {@code factor}, sin pasar de {@code esperaMaxima}.
 */
public class EscaladoProgresivoInteracciones {
    public final float factor;
    public final long esperaMaxima;

    public EscaladoProgresivoInteracciones(float factor, long esperaMaxima) {
        this.factor = factor;
        this.esperaMaxima = esperaMaxima;
    }

    /**
     * Ej.: base 100 s, factor 0.2 y 3 mostrados dan 160 s. Nunca baja de la base; el tope solo se
     * aplica si es positivo.
     */
    public long espera(long base, int mostradosSesion) {
        if (factor <= 0 || mostradosSesion <= 0) return base;
        long escalada = (long) (base * (1 + factor * mostradosSesion));
        if (esperaMaxima > 0) escalada = Math.min(escalada, esperaMaxima);
        return Math.max(base, escalada);
    }
}
