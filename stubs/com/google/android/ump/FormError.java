package com.google.android.ump;

/** Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which no registry here serves. Why a consent step failed. */
public final class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FormError{" + errorCode + ", " + message + "}";
    }
}
