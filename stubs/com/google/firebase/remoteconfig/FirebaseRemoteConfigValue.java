package com.google.firebase.remoteconfig;

/**
 * Stand-in for FirebaseRemoteConfigValue of Firebase Remote Config: one value of the stand-in
 * FirebaseRemoteConfig, which only ever holds the app's defaults.
 */
public final class FirebaseRemoteConfigValue {

    private final Object valor;

    FirebaseRemoteConfigValue(Object valor) {
        this.valor = valor;
    }

    /** 1 (VALUE_SOURCE_DEFAULT) for a default the app set, 0 (VALUE_SOURCE_STATIC) otherwise. */
    public int getSource() {
        return valor == null ? 0 : 1;
    }

    long asLong() {
        if (valor instanceof Number) return ((Number) valor).longValue();
        try {
            return valor == null ? 0L : Long.parseLong(valor.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    boolean asBoolean() {
        if (valor instanceof Boolean) return (Boolean) valor;
        return valor != null && valor.toString().trim().matches("(?i)1|true|t|yes|y|on");
    }
}
