/*
 * Hosts the app's single WebView screen and the native side of its web pages. onCreate configures
 * the view, attaches MainWebViewClient, ChromeClient and DownloadHandler, and stores any push
 * token. On a fresh start it also fetches a session key, and onToken then picks the first server
 * page to load from that result. The web client drives the activity through its package fields
 * (lastUrl, pendingImageTag, uploadPath, actionUrl, errorCode and the pending flags) and through
 * picker request codes, and onActivityResult turns picker results back into scripts or uploads.
 * The "user" SharedPreferences file holds the session key, the last notification timestamp and the
 * switch settings shared with the web client.
 */
package com.elladex.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.intent.IntentLauncher;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valderix.billing.BillingManager;
import com.valderix.billing.PurchaseCallback;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(19)
public class MainActivity extends Activity implements ResultCallback, TokenCallback, ResultListener, PurchaseCallback {

    /**
     * Static so that getWebView and evaluateOnMainThread can reach it without an instance;
     * onDestroy sets it back to null, and onComplete checks for that.
     */
    static WebView webView = null;

    ProgressBar progressBar;

    ValueCallback<Uri> fileChooserCallback;
    /**
     * Pending answer for request code 1; onActivityResult delivers the picked URIs to it once and
     * then clears it.
     */
    ValueCallback<Uri[]> fileUploadCallback;
    
    private ValueCallback jsResultCallback;

    String uploadPath = "", actionUrl = "";

    /**
     * Set from a profpic: or chat_pic: URL before the picker opens, and cleared by every new
     * navigation; onActivityResult reads the size limit and the target query from it.
     */
    public String pendingImageTag = "";

    IntentLauncher intentHelper = new IntentLauncher(this);

    /**
     * Created in onCreate; showStartupDialogs and onResume both dereference it, so they rely on
     * onCreate having run first.
     */
    BillingManager productManager = null;

    String lastUrl;

    /**
     * Start time of the current load in milliseconds, or 0 when no load is being timed.
     */
    long pageLoadStart;

    /**
     * resignPending is raised on the register page and registerPending on the unique page;
     * MainWebViewClient clears them and records tracking events from them as pages finish.
     */
    boolean resignPending = false, registerPending = false;

    int pageCount = 0;

    /**
     * Code shown by the error page; load errors from onReceivedError use 0, which leaves the back
     * key working on that page.
     */
    int errorCode = 0;

    /**
     * Non-null only while a token fetch is outstanding; onToken clears it.
     */
    private TokenFetchTask tokenTask = null;

    /**
     * Substrings that let an internal URL load inside the WebView; an empty array means every
     * internal URL loads there.
     */
    public String[] allowedUrlPatterns = new String[0];
    
    /**
     * Syncs purchases, makes sure the start table exists, and clears the text, image and button
     * tables.
     */
    public void showStartupDialogs() {

        productManager.syncPurchases();

        DatabaseManager dbManager = new DatabaseManager(this);

        String targetTable = getString(R.string.start);
        String textTable = getString(R.string.start_text);
        String imageTable = getString(R.string.start_image);
        String buttonTable = getString(R.string.start_button);

        String fmtId = getString(R.string.fmt_id);
        String fmtStr = getString(R.string.fmt_str);
        String fmtNum = getString(R.string.fmt_num);

        String idColumn = getString(R.string.c_id);
        
        List<List<Object>> newResList = dbManager.query(targetTable,
                new String[] { idColumn }, null, null, null, null, null, 1);

        // The start table is recreated when it yields no rows
        if (newResList == null || newResList.isEmpty()) {

            // Each column definition is a resource format string filled with a column name: fmt_id
            // for the id, fmt_str for text columns and fmt_num for numeric ones.
            String[] fieldDefs = new String[] {
                    String.format(fmtId, getString(R.string.c_id)),
                    String.format(fmtStr, getString(R.string.c_type)),
                    String.format(fmtStr, getString(R.string.c_status)),
                    String.format(fmtNum, getString(R.string.c_autoname)),
                    String.format(fmtNum, getString(R.string.c_cautoinput)),
                    String.format(fmtStr, getString(R.string.c_condition)),
                    String.format(fmtNum, getString(R.string.c_backcolor)),
                    String.format(fmtStr, getString(R.string.c_content)),
                    String.format(fmtNum, getString(R.string.c_skipflag)),
            };
            
            // The drop before createTable removes any table left under the same name that returned
            // no rows.
            dbManager.dropTable(targetTable);
            dbManager.createTable(targetTable, fieldDefs);
            
        }

        // These three tables are dropped on every call, whether or not the start table was
        // rebuilt.
        dbManager.dropTable(textTable);
        dbManager.dropTable(imageTable);
        dbManager.dropTable(buttonTable);

        dbManager.close();
    }

    @SuppressLint({ "SetJavaScriptEnabled" })
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        try {
            // Class.forName initialises AsyncTask here, on the main thread; a
            // ClassNotFoundException is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        // ServerConfig is filled before the user agent, the clients and the login below read from
        // it.
        ServerConfig.loadKeys();
        ServerConfig.initUrls(this);

        progressBar = findViewById(R.id.progress);

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        // JavaScript has to be on for the javascript: scripts and evaluateJavascript calls this
        // code injects.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        webSettings.setBuiltInZoomControls(false);

        webSettings.setDomStorageEnabled(true);

        // For example, a default agent "Mozilla/5.0 ..." becomes "Mozilla/5.0 ... <versionName>
        // <app name>"; the combined string is also kept in ServerConfig.userAgent.
        ServerConfig.userAgent = webSettings.getUserAgentString()
                + " "
                + intentHelper.getVersionName()
                + " "
                + getString(R.string.app_name);

        webSettings.setUserAgentString(ServerConfig.userAgent);

        webView.setWebViewClient(new MainWebViewClient(this));

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebChromeClient(new ChromeClient(this));

        webView.setDownloadListener(new DownloadHandler(this));

        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        // A non-empty push token replaces uniqueId with the registration flag and the token in
        // prefs, and a background thread is then started with the activity and the token.
        if (!TextUtils.isEmpty(deviceToken)) {
            SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.remove("uniqueId");

            editor.putBoolean("registration", true);
            editor.putString("deviceToken", deviceToken);
            // commit writes synchronously, so the values are stored before the thread below
            // starts.
            editor.commit();

            new Thread(new AppContextRunnable(this, deviceToken)).start();
        }

        // Notification channels exist from API 26; this one uses ids from resources and low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.n_ch_id);
            String channel = getString(R.string.n_ch);
            NotificationChannel newChannel = new NotificationChannel(channelId, channel, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(newChannel);
        }

        // The activity is passed as all three arguments to the billing manager, including as the
        // callbacks it implements.
        productManager = new BillingManager(this, this, this);

        // Only a fresh start fetches a key; after recreation the WebView state comes back through
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            startLogin();
        }

        // The launch intent goes through the same handling as later intents, so a notification
        // that started the app still opens its URL.
        onNewIntent(getIntent());
    }
    
    /**
     * Lets code on any thread run a script by posting a JsEvalRunnable with the expression and
     * callback to the main looper's queue.
     */
    public static void evaluateOnMainThread(final String expression, final ValueCallback resultCallback) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new JsEvalRunnable(expression, resultCallback));
    }
    
    /**
     * Stores the code for onPageFinished, which passes it to the page's showError, then loads the
     * bundled error.html asset.
     */
    void showErrorPage(int errorCode) {

        this.errorCode = errorCode;

        String errorPage = String.format("%s%s", "file:///android_asset/", "error.html");

        webView.loadUrl(errorPage);
    }

    /**
     * Callers in both classes build their scripts with a javascript: prefix and send them through
     * here.
     */
    void evaluateJavascript(String script) {
        webView.evaluateJavascript(script, jsResultCallback);
    }

    // Escapes a value placed inside a single-quoted script string
    private static String escapeForScript(String value) {
        // Null passes through unchanged; String.format then writes 'null' into the script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: a'b becomes a\'b and c:\x becomes c:\\x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Opens a chooser for openable images; the request code tells onActivityResult what to do with
     * the pick (3 for a profile picture, 4 for a chat picture).
     */
    final void openFileChooser(int customReqCode) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "画像選択"), customReqCode);
    }

    final void exitApp() {
        // Stops any running load before the activity finishes.
        webView.stopLoading();
        finish();
    }

    /**
     * Starts a key fetch with the stored session key; onToken receives the result.
     */
    final void startLogin() {
        SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
        String licenseKey = settings.getString(getString(R.string.session_key), "");

        // When this call returns false, an empty key is sent instead of the stored one.
        if (!androidx.core.app.a_2.a(licenseKey)) {
            licenseKey = "";
        }

        tokenTask = new TokenFetchTask(this, this);
        tokenTask.deliverOrExecute(licenseKey);
    }

    public static WebView getWebView() {
        return webView;
    }

    final void startPermissionCheck() {
        // A VerifyTask is created with this activity whenever either ServerConfig flag is false;
        // MainWebViewClient calls this after most page loads.
        if (!ServerConfig.uniqueIdValid || !ServerConfig.registrationValid) {

            new VerifyTask(MainActivity.this, this);
        }
    }

    @Override
    public void onComplete() {

        // Once onDestroy has cleared the view, there is nothing to reload.
        if (webView == null) {
            return;
        }

        webView.reload();
    }

    @Override
    public void onResult(int result) {

        // Result 0 sends an error report on a background thread when the device is online and
        // shows no error page; when it is offline, nothing happens.
        if (result == 0) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork == null || !activeNetwork.isConnected()) {
                return;
            }

            // new Handler() binds to the current thread's looper, and it is passed to the runnable
            // together with the activity.
            Handler handler = new Handler();

            Thread thread = new Thread(new PostErrorRunnable(this,
                    handler));

            thread.start();

            return;
        } else if (result == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("ご使用の端末では当アプリをご利用いただけません");

            builder.setNeutralButton("OK", null);

            builder.show();
        }

        // Result 1 also arrives here, so the error page appears behind the dialog with code 1 and
        // the back key stays blocked on it; any other code goes straight to the error page.
        showErrorPage(result);
    }

    @Override
    public void onToken(String token) {
        // Stores a non-empty token as the session key and loads the license URL with it (token abc
        // gives urlLicense?lky=abc); an empty token loads the new-entry form instead.
        tokenTask = null;

        SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (!TextUtils.isEmpty(token)) {
            editor.putString(getString(R.string.session_key), token);
            editor.commit();
        }

        String homeUrl;
        if (!TextUtils.isEmpty(token)) {
            homeUrl = String.format("%s?lky=%s", ServerConfig.urlLicense, token);
        } else {
            homeUrl = String.format("%s?appver=0&apc=newentry", ServerConfig.urlLicense);
        }

        // runOnUiThread puts the load on the UI thread, whichever thread calls onToken.
        runOnUiThread(new LoadUrlRunnable(this, homeUrl));
    }

    @Override
    public void onResult(String url, int errorCode) {

        // Upload results for the picture URLs are reported to the page rather than loaded.
        if (url.startsWith(ServerConfig.urlProfilePic) || url.startsWith(ServerConfig.urlChatPic)) {

            StringBuilder errorScript = new StringBuilder("javascript:");

            String errorInfo = String.format("showImgError('%d');", errorCode);

            // A chat picture with code 201 reloads the page; a profile picture or any other code
            // calls showImgError, so code 201 on a profile picture gives showImgError('201').
            if (!url.startsWith(ServerConfig.urlProfilePic)
                    && errorCode == 201) {
                webView.reload();
            } else {

                errorScript.append(errorInfo);

                evaluateJavascript(errorScript.toString());
            }

            return;
        }

        // Any other URL is loaded in the view.
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case 1:
                // With no pending callback, the result is dropped.
                if (fileUploadCallback == null) {
                    return;
                }

                fileUploadCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                // Cleared after delivery so the same callback is not answered again.
                fileUploadCallback = null;
                break;

            case 2:
                if (intent != null) {
                    uploadPath = FilePathResolver.getFilePath(this, intent);
                }

                // The path is escaped because the script places it inside single quotes.
                String uploadScript = String.format("javascript:document.getElementById('path').value = '%s';", escapeForScript(uploadPath));

                evaluateJavascript(uploadScript);

                break;

            // Request 3 follows a profpic: link and request 4 a chat_pic: resource; both upload
            // the picked file.
            case 3:
            case 4:

                if (intent != null) {

                    String filePath = FilePathResolver.getFilePath(this, intent);

                    Map<String, String> data = new HashMap<String, String>();

                    // For example, pendingImageTag 'profpic:2000000&uid=5' gives from 8,
                    // parameters ['2000000', 'uid=5'], MAX_FILE_SIZE 2000000 and the URL
                    // urlProfilePic?uid=5.
                    boolean profileUpload = pendingImageTag.contains("profpic:");

                    String tagName = profileUpload ? "profpic:" : "chat_pic:";

                    String targetUrl = profileUpload ? ServerConfig.urlProfilePic : "chat_pic:";

                    int from = tagName.length();

                    // The tag carries the maximum file size and the target query, separated by '&'
                    String[] parameters = pendingImageTag.substring(from).split("&");
                    String clientDispTag = "attach";
                    String tagMaxSize = parameters[0];
                    String clientTarget = parameters[1];

                    data.put("fileTagName", clientDispTag);
                    data.put("path", filePath);
                    data.put("MAX_FILE_SIZE", tagMaxSize);

                    String url = String.format("%s?%s", targetUrl, clientTarget);
                    new SendDataTask(this, this, this, url, data).execute();
                }

                break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 0, opened from the exit menu item, asks whether to quit; any other id gives null.
        switch (id) {

            case 0:
                return new AlertDialog.Builder(MainActivity.this)
                        .setMessage("アプリを終了しますか？")
                        .setPositiveButton("はい", new ExitConfirmListener(MainActivity.this))
                        .setNegativeButton("いいえ", new NoOpClickListener(MainActivity.this))
                        .create();
            default:
                break;
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater()
                .inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        // Detaches the clients and clears the cache and history before destroy, then nulls the
        // static reference so later code finds no view.
        if (webView != null) {

            webView.removeAllViews();
            webView.clearCache(true);
            webView.clearHistory();
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();

            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        String url;

        // The back key exits instead of returning to a registration page once a session key is
        // stored, and does nothing on an error page with a non-zero code. Otherwise it goes back
        // in history, or exits when there is none. Other keys fall through to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:

                    SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);

                    String licenseKey = settings.getString(getString(R.string.session_key),
                            "");

                    WebBackForwardList history = webView.copyBackForwardList();

                    if (history.getSize() > 0) {

                        // The entry just before the current one is the page that going back would
                        // open; the null check below covers the case where no item is returned.
                        int requiredIndex = history.getCurrentIndex() - 1;

                        WebHistoryItem webHistoryItem = history.getItemAtIndex(
                                requiredIndex);

                        if (webHistoryItem != null) {

                            url = webHistoryItem.getUrl();

                            // Going back to the registration page is not allowed once a key is stored
                            if (!TextUtils.isEmpty(licenseKey)
                                    && !TextUtils.isEmpty(url) && url.contains("regist")) {

                                exitApp();

                                return true;
                            }
                        }
                    }

                    // The back key does nothing on the error page after an error
                    if (webView.getUrl() != null && webView.getUrl().contains("error.html") && errorCode != 0) {
                        return true;
                    }

                    // With no history left, the app exits rather than staying on the first page.
                    if (webView.canGoBack()) {

                        webView.goBack();

                    } else {

                        exitApp();
                    }

                    return true;

                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Only intents with extras are handled; they carry the url and timestamp extras.
        Bundle extras = intent.getExtras();

        if (extras != null) {

            String url = intent.getStringExtra("url");
            long timestamp = intent.getLongExtra("timestamp", 0);

            // The same notification intent is handled only once
            SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
            // An intent without a timestamp reads 0: the first such intent is handled and stores
            // 0, and the next one matches and is skipped. The default -1 keeps the first intent
            // from matching.
            if (timestamp == prefs.getLong("timestamp", -1)) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("timestamp", timestamp);
            editor.commit();

            // Only http and https URLs are opened.
            if (!TextUtils.isEmpty(url)
                    && (url.startsWith("http://") || url.startsWith("https://"))) {

                try {

                    URL internal = new URL(ServerConfig.baseUrl);

                    URL target = new URL(url);

                    // A URL on the same host as baseUrl loads in the WebView, and any other host
                    // goes to the external handler; a malformed URL throws and is ignored, so
                    // nothing opens.
                    if (internal.getHost().equals(target.getHost())) {
                        webView.loadUrl(url);
                    } else {
                        intentHelper.openUrl(url);
                    }

                } catch (Exception e) {

                }

            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Every item returns true, but only menu_exit acts, by opening dialog 0.
        int id = item.getItemId();

        if (id == R.id.menu_exit) {
            showDialog(0);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the load start time and the progress bar, so a paused load is no longer timed or
        // shown.
        pageLoadStart = 0;

        progressBar.setProgress(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Restores the history and page state that onSaveInstanceState put in the bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Purchases are queried, with null, each time the activity comes to the front.
        productManager.queryPurchases(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the WebView history and state in the bundle for onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
