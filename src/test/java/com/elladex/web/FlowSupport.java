package com.elladex.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.r;
import com.valderix.billing.storage.PreferenceStore;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** What the flow tests share: prefs, a verified start, alerts, Play purchases. */
public abstract class FlowSupport extends AppTestSupport {

    protected Application app;

    /** The process-wide billing store starts empty. */
    @Before
    public void resetStore() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(app).clear();
        PreferenceStore.getInstance(app).setPendingDetails(null);
    }

    /**
     * Starts the app; its first page finishes once it has its id, so the server verifies it. Waits for the startup
     * chain (its resend, then the start table), so that it does not run into what the test does next.
     */
    protected void verifiedStart() {
        launchRegistered();
        loadPage(shadowOf(webView()).getLastLoadedUrl());
        waitFor("startup chain", AppTestSupport::startTableMade);
    }

    /** The message of the latest alert, or null. */
    protected static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits until the AsyncTasks started so far have run their background part. */
    protected static void drain() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("async tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body of the last request to path. */
    protected String body(String path) {
        String text = null;
        synchronized (server.received) {
            for (String[] request : server.received) {
                text = request[0].startsWith(path) ? request[1] : text;
            }
        }
        return text;
    }

    protected static AdjustEvent event(String orderId) {
        return Adjust.getDefaultInstance().events.stream().filter(e -> orderId.equals(e.orderId))
                .findFirst().orElse(null);
    }

    /** Billing answers the test itself listens to. */
    private static final class Heard implements o {
        final List<p> details = new ArrayList<p>();

        public void a(h result) {
        }

        public void b(h result, List<p> list) {
            details.addAll(list);
        }
    }

    /** A purchase paid in Play itself (not through the app), left owned. */
    protected l buy(String sku, String type) {
        List<l> bought = new ArrayList<l>();
        Heard heard = new Heard();
        b_2 play = b_2.a(app).b().a((result, list) -> bought.addAll(list)).a();
        play.a(r.c().a(Collections.singletonList(sku)).a(type).a(), heard);
        waitFor("details", () -> !heard.details.isEmpty());
        b_2.payNextFlow();
        play.a(null, f.i().a(heard.details.get(0)).a());
        waitFor("paid", () -> !bought.isEmpty());
        return bought.get(0);
    }

    /** Consumes purchases in Play, so no other test finds them owned. */
    protected void consume(l... purchases) {
        for (l purchase : purchases) {
            b_2.a(app).b().a().a(j.b().a(purchase.e()).a(), new Heard());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
