package com.pelrobex.mathtangonative.psdk;

/**
 * A class representing an exception object that could be thrown in the SDK and then propagated to the calling environment.
 */
public class PlatformSDKException extends Exception {
    public String message;
    public ErrorType type;

    public PlatformSDKException(String message, ErrorType type) {
        // The message goes only into the public field and is not passed to super(), so
        // getMessage() returns null.
        super();

        this.message = message;
        this.type = type;
    }
}
