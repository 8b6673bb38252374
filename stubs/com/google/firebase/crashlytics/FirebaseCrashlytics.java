package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
 * here serves. Nothing is sent anywhere: keys and recorded errors are written to the log.
 */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instancia;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instancia == null) instancia = new FirebaseCrashlytics();
        return instancia;
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
