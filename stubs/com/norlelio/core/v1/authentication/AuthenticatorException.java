// Stand-in for the platform's API (the program that loads this plug-in isn't here).
package com.norlelio.core.v1.authentication;

public class AuthenticatorException extends Exception {

    public AuthenticatorException(String message) {
        super(message);
    }

    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
