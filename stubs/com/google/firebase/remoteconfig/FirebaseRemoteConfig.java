package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry here
 * serves. There is no server: every value is the default the app sets, and fetchAndActivate
 * completes at once without activating anything new.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instancia;
    private final Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instancia == null) instancia = new FirebaseRemoteConfig();
        return instancia;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> valores) {
        defaults.clear();
        defaults.putAll(valores);
        return Tasks.forResult(null);
    }

    /** Successful, with false: no fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(defaults.get(key));
    }
}
