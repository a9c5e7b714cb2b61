// Stand-in for the Login with Amazon SDK (not served on Maven Central): the error its calls report.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
