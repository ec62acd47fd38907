package com.elladex.web;

/**
 * Receives the server's verification code (VerifyTask): 0 fine, 1 device refused, other an error.
 */
public interface ResultCallback {

    /**
     * @param result the server's code
     */
    void onResult(int result);
}
