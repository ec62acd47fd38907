/*
 * Drives the activity's WebView client directly, through loaded resources, finished pages, link
 * overrides and the load timeout, and checks the results in stored prefs, the scripts run, the
 * intents started and the requests the server received. Most tests start the activity and then
 * finish its current page with loadPage, which sets off verification and the startup requests. The
 * private helpers build the expected switch script, write a small image, answer a picker and check
 * an outside view. Several tests wait for answers from the server thread before asserting.
 */
package com.elladex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.TreeMap;

import server.StubServer;

/** MainWebViewClient's jobs: loaded resources, finished pages, links, the load timeout. */
@RunWith(RobolectricTestRunner.class)
public class MainWebViewClientTest extends AppFlowBase {

    /** The script that shows a switch in state (1 on, 0 off). */
    private static String setting(String key, int state) {
        return String.format("javascript:var e = document.getElementById('%s');"
                + "e.setAttribute('href', 'settings://%s=%d');e.parentNode.setAttribute('class', '%s');",
                key, key, state, state == 1 ? "switch-on" : "switch-off");
    }

    /** A five-byte image file in the cache directory. */
    private File image(String name) throws Exception {
        // Written to a real file so the picker result points at something the upload can read; its
        // length of 5 is checked on the server side.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        return file;
    }

    /** The picker started for requestCode returns file. */
    private void pick(int requestCode, File file) {
        // The chooser is the next activity started for a result, and its EXTRA_INTENT is the
        // actual picker, whose action and MIME type are checked together in one string.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
        // Returning the file's URI with RESULT_OK hands the pick to the activity's result
        // handling, which the callers then observe through the scripts run or the upload.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The app opened url outside (ACTION_VIEW). */
    private void assertView(String url) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    /** A key in a resource of the server host is stored once; another host's is not. */
    @Test
    public void loadedResourceKeyIsStoredOnce() {
        launch();
        // A host that only begins with the server's name is not the server host, so nothing is
        // stored.
        client().onLoadResource(webView(), "https://localhost.example.com/x?lky=Other1");
        assertFalse(prefs().contains("lky"));
        client().onLoadResource(webView(), ServerConfig.baseUrl + "img.png?lky=K1");
        // The second key is ignored once a key is stored, so the first one seen wins.
        client().onLoadResource(webView(), ServerConfig.baseUrl + "img.png?lky=K2");
        assertEquals("K1", prefs().getString("lky", null));
    }

    /** Verification 0 sends err.log, syncs the pending purchase and creates the start table. */
    @Test
    public void verifiedDeviceStartsStartupChain() {
        launchRegistered();
        // One error entry is written before the page finishes, so the chain has a log to send; the
        // wait needs both the sync request and an emptied log.
        new ErrorLogger(activity).writeErrorLog(ServerConfig.apiUrl + "x", "{}", "500", 0);
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("product_id", "p1");
        row.put("time", "1");
        DatabaseManager db = new DatabaseManager(activity);
        db.insert("purchases", row);
        loadPage(loaded());
        waitFor("startup chain", () -> received("/api/sync") && new ErrorLogger(activity).readErrorLog().isEmpty());
        // A single log upload shows the entry went out once and was not resent.
        assertEquals(1, server.logs.size());
        assertTrue(startTableMade());
    }

    /** An unknown device gets the refusal dialog and the error page, which shows its code. */
    @Test
    public void unknownDeviceIsRefused() {
        launchRegistered();
        // Emptying the ids the server has issued makes this device unknown to it, so verification
        // fails.
        server.issued.clear();
        loadPage(loaded());
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ご使用の端末では当アプリをご利用いただけません", shadowOf(dialog).getMessage());
        assertEquals(ERROR, loaded());
        // Loading the error page itself runs the script that shows the refusal code 1.
        loadPage(ERROR);
        assertTrue(Scripts.run.contains("javascript:showError('1');"));
        // One verify call and no sync show that the refusal stops the startup chain.
        assertEquals(1, count("/api/verify"));
        assertFalse(received("/api/sync"));
    }

    /** The settings page shows both switches; settings:// stores the opposite state. */
    @Test
    public void settingsPageShowsAndFlipsSwitches() {
        launch();
        loadPage(ServerConfig.urlSettings);
        // Both switches show on with nothing stored, so on is the default state.
        assertTrue(Scripts.run.contains(setting("vibration", 1)));
        assertTrue(Scripts.run.contains(setting("sound", 1)));
        // The link carries the current state 1; handling it stores the opposite (false), and the
        // last script redraws that switch off.
        assertTrue(open("settings://vibration=1"));
        assertFalse(prefs().getBoolean("vibration", true));
        assertEquals(setting("vibration", 0), js());
    }

    /** The register page asks the resign check once. */
    @Test
    public void registerPageAsksResignOnce() {
        launchRegistered();
        loadPage(ServerConfig.urlRegister);
        waitFor("resign answer", () -> prefs().contains("isResigned"));
        assertTrue(prefs().getBoolean("isResigned", false));
        // A new status call after the second load marks a point by which a repeated resign call
        // would already have been sent, so the single count below is meaningful.
        int status = count("/api/status");
        loadPage(ServerConfig.urlRegister);
        waitFor("status after the page", () -> count("/api/status") > status);
        assertEquals(1, count("/api/resign"));
    }

    /**
     * Links go to their apps or the browser, with sendEmail's parsing and the YouTube fallback (only q
     * kept).
     */
    @Test
    public void linksAreRouted() {
        launchRegistered();
        String other = ServerConfig.baseUrl + "other";
        // Before verification the pattern list is empty, so any server URL stays in the WebView.
        assertFalse(open(other));
        loadPage(loaded());
        // The single pattern arrives with the verified start; after that mypage stays inside while
        // other server pages open outside.
        waitFor("patterns", () -> activity.allowedUrlPatterns.length == 1);
        assertFalse(open(ServerConfig.baseUrl + "mypage/1"));
        assertTrue(open(other));
        assertView(other);
        assertTrue(open("https://example.com/"));
        assertView("https://example.com/");
        // a foreign host that only contains the server's name is not internal
        String foreign = "https://localhost.example.com/mypage/1";
        assertTrue(open(foreign));
        assertView(foreign);

        open("tel:0312345678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL + " tel:0312345678", dial.getAction() + " " + dial.getData());
        open("market://details?id=a.b");
        assertView("market://details?id=a.b");
        // Play store web links are rewritten to the market scheme with the same id.
        open("https://play.google.com/store/apps/details?id=a.b");
        assertView("market://details?id=a.b");
        open("browser://https//example.com/x");
        assertView("https://example.com/x");

        // The mail intent is wrapped in a chooser; the address, subject and body are
        // percent-decoded (%40 to @, %20 to a space, %26 to &).
        open("mailto:info%40example.com?subject=Hi%20there&body=a%26b");
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("a&b", mail.getStringExtra(Intent.EXTRA_TEXT));

        String youtube = "https://www.youtube.com/results?q=cute%20cats";
        open(youtube + "&sp=x");
        // With the YouTube app present, the query goes to its search with q decoded and sp
        // dropped.
        Intent search = started();
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("cute cats", search.getStringExtra(SearchManager.QUERY));
        // without the YouTube app the link opens with only q kept
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(youtube)), new ResolveInfo());
        open(youtube + "&sp=x");
        assertView(youtube);
        // Turned off again so the later starts in this test are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        assertTrue(open("local://error.html"));
        assertEquals(ERROR, loaded());
        // From the error page, reload: logs in again, seen as a second key request and a page
        // other than the error page.
        assertTrue(open("reload:"));
        waitFor("login again", () -> count("/api/key") == 2 && !ERROR.equals(loaded()));
        ShadowWebView web = shadowOf(webView());
        web.pushEntryToHistory(other);
        web.pushEntryToHistory(ServerConfig.urlNotice);
        // onPageStarted records the notice page as current, so reload: now reloads that page
        // instead of logging in again.
        client().onPageStarted(webView(), ServerConfig.urlNotice, null);
        assertTrue(open("reload:"));
        assertEquals(ServerConfig.urlNotice, loaded());
    }

    /** fileopen:// puts the picked path into the page; profpic: uploads the picked file. */
    @Test
    public void pickedImagesGoToPageAndServer() throws Exception {
        launch();
        // The apostrophe in the name checks the escaping into the JavaScript string.
        File file = image("it's.png");
        assertTrue(open("fileopen://"));
        pick(2, file);
        assertEquals("javascript:document.getElementById('path').value = '"
                + file.getPath().replace("'", "\\'") + "';", js());

        // The size limit comes before the & and the query after it; the upload goes to /api/report
        // with that query, the limit as MAX_FILE_SIZE and the file under attach.
        assertTrue(open("profpic:100000&uid=7"));
        pick(3, file);
        // The server's answer reaches the page as showImgError with code 201.
        waitFor("upload answer", () -> js().startsWith("javascript:showImgError"));
        assertEquals("javascript:showImgError('201');", js());
        StubServer.Upload upload = server.uploads.get(0);
        assertEquals("/api/report?uid=7 attach it's.png 5", upload.path + " " + upload.fileField + " "
                + upload.fileName + " " + upload.file.length);
        assertEquals("100000", upload.fields.get("MAX_FILE_SIZE"));
    }

    /**
     * datasend:// asks for the form, then posts it, with the escaped button name, name[] numbering (only
     * in names) and encoded values.
     */
    @Test
    public void datasendAsksForFormThenPostsIt() throws Exception {
        launch();
        String action = ServerConfig.baseUrl + "post?a=1&b=2";
        // With dataPreparing=1 the first pass only injects a script that collects the form; the
        // button name arrives percent-encoded, %5C being a backslash.
        assertTrue(open("datasend://?dataPreparing=1&button=a%5Cb'c&action=" + action));
        assertTrue(js().startsWith("javascript:var parent = document.getElementById('button_write')"));
        // Inside the script the backslash is doubled and the quote escaped, so the name stays
        // intact as a JavaScript string literal.
        assertTrue(js().contains("else {if (name == 'a\\\\b\\'c') "
                + "data.push(encodeURIComponent(name) + '=' + encodeURIComponent(val));}"));
        assertTrue(js().endsWith("location.href = 'datasend://?' + data.join('&');"));

        File file = image("photo.png");
        // In the second pass values are decoded (%26 to &, %3D to =, %23 to #), tag entries are
        // numbered tag[0] and tag[1] in order whether or not the brackets were encoded, memo keeps
        // [] as its value, and fileTagName names the file field.
        assertTrue(open("datasend://form?title=Hi%26a%3Db%23c&memo=[]&tag%5B%5D=x&tag[]=y&fileTagName=upfile"
                + "&upfile=photo.png&path=" + file.getPath()));
        // The server's reply is loaded as data with the action as its base URL.
        waitFor("reply page", () -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL reply = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertEquals(action, reply.baseUrl);
        assertTrue(reply.data, reply.data.contains("<li>tag[1]: y</li>"));
        StubServer.Upload upload = server.uploads.get(0);
        // The posted path keeps the action's query.
        assertEquals("/post?a=1&b=2", upload.path);
        assertEquals("{memo=[], tag[0]=x, tag[1]=y, title=Hi&a=b#c}", new TreeMap<String, String>(upload.fields).toString());
        assertEquals("upfile photo.png", upload.fileField + " " + upload.fileName);
    }

    /** A finished load does not time out; one older than 40 s stops with a toast and the error page. */
    @Test
    public void slowLoadTimesOut() {
        launch();
        loadPage(ServerConfig.baseUrl + "fast");
        // A page that has finished leaves no timeout pending after 40 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(ShadowToast.getTextOfLatestToast());
        client().onPageStarted(webView(), ServerConfig.baseUrl + "slow", null);
        // Moving the start back 41000 ms makes the load look older than the 40 s limit when the
        // delayed check runs.
        activity.pageLoadStart -= 41000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("ネットワーク接続に失敗しました", ShadowToast.getTextOfLatestToast());
        assertEquals(ERROR, loaded());
        // After timing out, the start time is reset to 0.
        assertEquals(0, activity.pageLoadStart);
    }
}
