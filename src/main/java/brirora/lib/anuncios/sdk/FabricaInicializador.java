package brirora.lib.anuncios.sdk;

import brirora.lib.anuncios.AnunciosConfig;

/*
 * Decide que inicializador de la SDK se crea; crea() siempre devuelve el de next-gen.
 */
public abstract class FabricaInicializador {

    public static InicializadorSdk crea(AnunciosConfig config) {
        return new InicializadorSdk(config);
    }
}
