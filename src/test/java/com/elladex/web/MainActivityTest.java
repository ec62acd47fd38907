package com.elladex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** MainActivity's jobs: start, back key and exit, notification intents, downloads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppFlowBase {

    /**
     * The first page without a key (the key service refuses) and with a stored one; the push token gets an
     * id and sends the referrer.
     */
    @Test
    public void startShowsFirstPageAndRegistersPushToken() {
        prefs().edit().putString("referrer", "utm_source=ad").commit();
        launch();
        assertEquals(ServerConfig.urlLicense + "?appver=0&apc=newentry", loaded());
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("referrer sent", () -> !prefs().contains("referrer"));
        assertEquals(token, server.issued.get(prefs().getString("uniqueId", ""))[1]);
        assertEquals("utm_source=ad", server.referrers.get(token));

        prefs().edit().putString("lky", "K3y9").commit();
        launch();
        assertEquals(ServerConfig.urlLicense + "?lky=K3y9", loaded());
        assertEquals(1, count("/api/key"));
    }

    /** Presses the back key. */
    private boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * No back on the error page after a refusal, back in history, exit on the first page, instead of
     * returning to the register page and before any page.
     */
    @Test
    public void backKeyGoesBackStaysOnErrorAndExits() {
        launch();
        ShadowWebView web = shadowOf(webView());
        for (String page : new String[] {"regist", "a", "b"}) {
            web.pushEntryToHistory(ServerConfig.baseUrl + page);
        }
        activity.showErrorPage(1);
        assertTrue(back());
        assertEquals(0, web.getGoBackInvocations());
        activity.showErrorPage(0);
        back();
        back();
        assertEquals(ServerConfig.urlRegister, webView().getUrl());
        webView().clearHistory();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        prefs().edit().putString("lky", "K3y9").commit();
        launch();
        shadowOf(webView()).pushEntryToHistory(ServerConfig.urlRegister);
        shadowOf(webView()).pushEntryToHistory(ServerConfig.baseUrl + "a");
        back();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());

        // back before any page started (made again from a saved state, so nothing loads yet) exits
        controller = Robolectric.buildActivity(MainActivity.class).create(new Bundle());
        activity = controller.get();
        assertTrue(back());
        assertTrue(activity.isFinishing());
    }

    /** The exit menu item asks first (dialog 0); its positive button finishes. */
    @Test
    public void menuExitAsksFirst() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog, shadowOf(activity).getDialogById(0));
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A notification intent arrives. */
    private void notify(String url, long timestamp) {
        controller.newIntent(new Intent().putExtra("url", url).putExtra("timestamp", timestamp));
    }

    /** An internal URL loads, the same timestamp is ignored, an external URL opens outside. */
    @Test
    public void notificationOpensItsUrlOncePerTimestamp() {
        launch();
        String page = ServerConfig.urlNotice + "?id=3";
        notify(page, 5L);
        assertEquals(page, loaded());
        notify(ServerConfig.baseUrl + "other", 5L);
        assertEquals(page, loaded());
        notify("https://example.com/news", 6L);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
        assertEquals(page, loaded());
    }

    /**
     * A download is queued; DownloadHandler's numbering: a taken name gets _1 (before the extension), the next free number, a
     * free name stays.
     */
    @Test
    public void downloadIsQueuedUnderFreeName() throws Exception {
        launch();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        for (String taken : new String[] {"report.pdf", "data", "data_1"}) {
            assertTrue(new File(dir, taken).createNewFile());
        }
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
        String[][] cases = {{"report.pdf", "report_1.pdf"}, {"data", "data_2"}, {"free.txt", "free.txt"}};
        for (String[] names : cases) {
            shadowOf(webView()).getDownloadListener().onDownloadStart(ServerConfig.baseUrl + "files/" + names[0],
                    "ua", "", "application/pdf", 10);
            DownloadManager.Request request = manager.getRequest(manager.getRequestCount() - 1);
            assertEquals(Uri.fromFile(new File(dir, names[1])), shadowOf(request).getDestination());
        }
    }
}
