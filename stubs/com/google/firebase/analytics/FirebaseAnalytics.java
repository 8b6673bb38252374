package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
 * serves. Nothing is sent anywhere: each event is written to the log.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instancia;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instancia == null) instancia = new FirebaseAnalytics();
        return instancia;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder texto = new StringBuilder(name);
        if (params != null) {
            for (String clave : params.keySet()) texto.append(' ').append(clave).append('=').append(params.get(clave));
        }
        Log.i("FirebaseAnalytics", texto.toString());
    }
}
