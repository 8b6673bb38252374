package brirora.lib.iap;

/** Configuracion de las compras: producto premium y donde se guarda su estado. */
public final class ComprasConfig {
    public final String productoPremium;
    /** Preferencia booleana con el estado premium que leen las pantallas. */
    public final String clavePremium;
    /** Preferencia con el ultimo precio conocido. */
    public final String clavePrecio;
    public final String ficheroPreferencias;
    /** Si la tienda no lista la compra, se retira el premium guardado. */
    public final boolean revocaSiNoEsSuya;

    private ComprasConfig(Builder b) {
        productoPremium = b.productoPremium;
        clavePremium = b.clavePremium;
        clavePrecio = b.clavePrecio;
        ficheroPreferencias = b.ficheroPreferencias;
        revocaSiNoEsSuya = b.revocaSiNoEsSuya;
    }

    public static final class Builder {
        private String productoPremium = "premium";
        private String clavePremium = "isPremium";
        private String clavePrecio = "precioPremium";
        private String ficheroPreferencias = "iap";
        private boolean revocaSiNoEsSuya = false;

        public Builder premium(String productoPremium, String clavePremium, String clavePrecio) {
            this.productoPremium = productoPremium;
            this.clavePremium = clavePremium;
            this.clavePrecio = clavePrecio;
            return this;
        }

        public Builder ficheroPreferencias(String fichero) {
            this.ficheroPreferencias = fichero;
            return this;
        }

        public Builder revocaSiNoEsSuya(boolean revoca) {
            this.revocaSiNoEsSuya = revoca;
            return this;
        }

        public ComprasConfig build() {
            return new ComprasConfig(this);
        }
    }
}
