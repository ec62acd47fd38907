package com.elladex.web;

/**
 * Receives the licence key (TokenFetchTask); "" when there is none.
 */
public interface TokenCallback {

    /**
     * @param token the key, or ""
     */
    void onToken(String token);
}
