/*
 * Runs the app's startup once and prints what happened rather than asserting it. It starts the
 * registered app, replays the first URL the WebView recorded, and waits for the verify and status
 * requests and then the unique-id flag. It then lists each request the server received and the
 * last script the WebView ran.
 */
package com.elladex.web;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** README's start: the stub server, then the app from its launcher intent; prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

    @Test
    public void start() {
        launchRegistered();
        String first = shadowOf(webView()).getLastLoadedUrl();
        System.out.println("WebView loaded: " + first);
        // The shadow WebView only records the URL, so the page load is driven by hand with that
        // same URL.
        loadPage(first);
        waitFor("verification", () -> received("/api/verify") && received("/api/status"));
        waitFor("startup chain", () -> ServerConfig.uniqueIdValid);
        System.out.println("Server received:");
        // The loop holds the list's lock so that requests added meanwhile by code locking the same
        // list cannot disturb it.
        synchronized (server.received) {
            for (String[] request : server.received) {
                System.out.println("  " + request[0] + " " + request[1]);
            }
        }
        System.out.println("WebView ran: " + shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
