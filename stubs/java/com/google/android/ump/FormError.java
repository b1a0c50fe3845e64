// Stand-in for Google's UMP FormError (User Messaging Platform SDK, not available here): an error
// code and message. The stand-in never produces one, since no consent form is ever needed.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
