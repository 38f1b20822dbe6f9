// Stand-in for Google's User Messaging Platform (not served here): a consent error and its message.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
