package com.elladex.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import server.StubServer;

/** Starts the stub server for each test and drives the app as a user and a WebView would. */
public abstract class AppTestSupport {

    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Starts the server; a start in this process verifies again, as a fresh process would. */
    @Before
    public void startServer() throws Exception {
        ServerConfig.uniqueIdValid = ServerConfig.registrationValid = false;
        server = new StubServer(StubServer.DEFAULT_PORT, "/mypage",
                "subscriptions=id_month_980", "monthlyProducList=id_month_980");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits, running the main looper, until the condition holds; fails after 10 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity from the launcher intent and waits for its first page load. */
    protected MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elladex.web");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitFor("first page", () -> shadowOf(webView()).getLastLoadedUrl() != null);
        return activity;
    }

    /** Launches and waits until the push token brought this device its unique id. */
    protected MainActivity launchRegistered() {
        launch();
        waitFor("unique id", () -> prefs().contains("uniqueId"));
        return activity;
    }

    protected static WebView webView() {
        return MainActivity.getWebView();
    }

    /** The app's WebViewClient. */
    protected static MainWebViewClient client() {
        return (MainWebViewClient) shadowOf(webView()).getWebViewClient();
    }

    /** The app's "user" preferences. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
    }

    /** Whether the startup chain (MainActivity.showStartupDialogs) made its start table. */
    protected static boolean startTableMade() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        try {
            return DatabaseUtils.longForQuery(db.getReadableDatabase(),
                    "SELECT count(*) FROM sqlite_master WHERE name = 'start'", null) == 1;
        } finally {
            db.close();
        }
    }

    /** The page at url starts and finishes loading, as WebView reports it. */
    protected void loadPage(String url) {
        client().onPageStarted(webView(), url, null);
        client().onPageFinished(webView(), url);
    }

    /** Whether the server received a request whose path starts with path. */
    protected boolean received(String path) {
        synchronized (server.received) {
            for (String[] request : server.received) {
                if (request[0].startsWith(path)) {
                    return true;
                }
            }
        }
        return false;
    }
}
