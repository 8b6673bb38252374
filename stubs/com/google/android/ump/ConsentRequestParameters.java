package com.google.android.ump;

/** Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which no registry here serves. */
public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
