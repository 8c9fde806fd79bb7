// Stand-in for the Facebook SDK (sign-in and analytics service).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
