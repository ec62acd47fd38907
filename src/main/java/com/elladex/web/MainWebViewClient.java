/*
 * Decides how the WebView handles each URL and keeps the activity in step with page loads.
 * shouldOverrideUrlLoading dispatches custom schemes and external links to activity or
 * IntentLauncher actions, and lets asset pages and allowed internal pages load in the view;
 * otherwise it returns true so the view stays where it is. onLoadResource picks session keys, chat
 * ids and chat picture requests out of resource URLs, and onPageStarted records lastUrl and
 * schedules a 40-second timeout. onPageFinished injects page scripts, syncs the settings switches
 * and pending flags, and starts status and permission checks. All state lives in MainActivity
 * fields and the "user" preferences.
 */
package com.elladex.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.intent.IntentLauncher;
import com.valderix.tracking.EventTracker;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainWebViewClient extends WebViewClient {

	/**
	 * Every handler reads and writes this activity's package fields directly.
	 */
	final MainActivity activity;

	public MainWebViewClient(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Compares case-insensitively against the configured host or any subdomain of it: with
	 * example.com configured, app.example.com matches but badexample.com does not, because the
	 * suffix includes the dot. An empty host or an empty configured host matches nothing.
	 */
	private static boolean isServerHost(String host) {
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ServerConfig.host)) {
			return false;
		}
		String target = host.toLowerCase(Locale.US);
		String server = ServerConfig.host.toLowerCase(Locale.US);
		return target.equals(server) || target.endsWith("." + server);
	}

	@Override
	public void onLoadResource(WebView view, String url) {

		Uri uri = Uri.parse(url);
		String licenseKey = activity.getString(R.string.session_key);
		String session;

		// The parameter named by the session_key resource is read only from server hosts with a
		// query; in every other case session is null.
		if (!isServerHost(uri.getHost())
				|| TextUtils.isEmpty(uri.getQuery())
				|| TextUtils.isEmpty(session = uri.getQueryParameter(licenseKey))) {
			session = null;
		}

		SharedPreferences settings = this.activity.getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);

		// The first key seen in a loaded resource is stored as the session key
		if (!TextUtils.isEmpty(session)
				&& TextUtils.isEmpty(settings.getString(licenseKey, ""))) {

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(licenseKey, session);
			editor.commit();

			EventTracker.trackEvent("register");
		}

		int index = url.indexOf(Marker.CHAT_TARGET);

		if (index >= 0) {

			index = url.indexOf(Marker.CHAT_TARGET);

			if (index >= 0) {
				index += Marker.CHAT_TARGET.length();
				ServerConfig.currentChatId = url.substring(index);
			}

		}

		// pendingImageTag starts at the marker, for example 'chat_pic:500000&room=3', which
		// request 4 in onActivityResult splits after 'chat_pic:'.
		index = url.indexOf(Marker.CHAT_PIC);
		if (index >= 0) {

			activity.pendingImageTag = url.substring(index);

			activity.openFileChooser(4);
		}

		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView webView, String url) {

		super.onPageFinished(webView, url);

		// The load has finished, so timing and progress are reset.
		activity.pageLoadStart = 0;

		activity.progressBar.setProgress(0);

		// The error page receives the stored code through its showError function; showErrorPage
		// sets the code before it loads the page.
		if (url.contains("error.html")) {

			StringBuilder retryScript = new StringBuilder("javascript:");

			String errorInfo = String.format("showError('%d');", activity.errorCode);

			retryScript.append(errorInfo);

			activity.evaluateJavascript(retryScript.toString());
		}

		// Hides the file input and the submit buttons of the page
		StringBuilder script = new StringBuilder().append("javascript:")
				.append("document.getElementById('file').style.display = 'none';")
				.append("var inputElements = document.getElementsByTagName('input');")
				.append("for (var i = 0; i < inputElements.length; i++) {")
				.append("if (inputElements[i].getAttribute('type') == 'submit') {")
				.append("inputElements[i].style.display = 'none'; } }");

		activity.evaluateJavascript(script.toString());

		// Counts every finished page, including asset and error pages.
		activity.pageCount++;

		// registerPending lasts only while the notice page follows: on that page it records a
		// register event, and any other page clears it.
		if (url.contains(ServerConfig.urlNotice)) {

			if (activity.registerPending) {
				EventTracker.trackEvent("register");
			}
		}
		else {
			activity.registerPending = false;
		}

		if (url.contains(ServerConfig.urlSettings)) {

			int result;

			String key = "vibration";

			boolean preferenceOn = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean(key, true);

			result = preferenceOn ? 1 : 0;

			activity.evaluateJavascript(new StringBuilder("javascript:")
					.append(String.format("var e = document.getElementById('%s');", key))
					.append(String.format("e.setAttribute('href', '%s%s=%d');",
							Marker.SETTINGS, key, result))
					.append(String.format("e.parentNode.setAttribute('class', '%s');",
							(result != 0) ? "switch-on" : "switch-off"))
					.toString());

			key = "sound";

			preferenceOn = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean(key, true);

			result = preferenceOn ? 1 : 0;

			activity.evaluateJavascript(new StringBuilder("javascript:")
					.append(String.format("var e = document.getElementById('%s');", key))
					.append(String.format("e.setAttribute('href', '%s%s=%d');",
							Marker.SETTINGS, key, result))
					.append(String.format("e.parentNode.setAttribute('class', '%s');",
							(result != 0) ? "switch-on" : "switch-off"))
					.toString());
		}

		// The register page raises resignPending and runs ResignTask unless the prefs already
		// contain 'isResigned'.
		if (url.contains(ServerConfig.urlRegister)) {

			activity.resignPending = true;

			if (!activity.getSharedPreferences("user", Context.MODE_PRIVATE).contains("isResigned")) {

				new ResignTask(activity.getApplicationContext()).execute();
			}
		}

		// The unique page raises registerPending and records a resign event if the register page
		// came first; other pages clear resignPending unless lastUrl is the register page.
		if (url.contains(ServerConfig.urlUnique)) {

			activity.registerPending = true;

			if (activity.resignPending) {
				EventTracker.trackEvent("resign");
			}
		}
		else if (!TextUtils.isEmpty(activity.lastUrl) && !activity.lastUrl.contains(ServerConfig.urlRegister)) {
			activity.resignPending = false;
		}

		// A status task runs after every finished page.
		new UserStatusTask(activity).execute();

		// Update, log and error pages skip the permission check.
		if (!url.contains(ServerConfig.urlUpdate)
				&& !url.contains(ServerConfig.urlLog)
				&& !url.contains("error.html")) {
			activity.startPermissionCheck();
		}

		SharedPreferences settings = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// lastUrl is stored, not url, so a finished asset page keeps the last server URL.
		editor.putString("last_url", activity.lastUrl);
		editor.commit();
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {

		super.onPageStarted(webView, url, favicon);

		// Asset pages such as error.html return here, so they neither show progress nor replace
		// lastUrl.
		if (url.startsWith ("file:///android_asset/")) {
			return;
		}

		IntentLauncher intentHelper = activity.intentHelper;

		intentHelper.showProgress(activity.progressBar);

		activity.lastUrl = url;

		activity.pageLoadStart = System.currentTimeMillis();

		// A LoadTimeoutRunnable is posted 40 s (40,000 ms) later on this thread's looper for every
		// non-asset start.
		LoadTimeoutRunnable runnable = new LoadTimeoutRunnable(this);
		
		Handler handler = new Handler();
		handler.postDelayed(runnable, 40 * 1000);
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

		super.onReceivedError(webView, errorCode, description, failingUrl);

		// Any load error shows the error page with code 0, which keeps the back key usable there.
		activity.showErrorPage(0);
	}

	/**
	 * Returns false only for asset URLs and allowed internal URLs, letting the WebView load them;
	 * every other URL is handled here, and returning true keeps the view on the current page.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {

		super.shouldOverrideUrlLoading(webView, url);
		
		// Any navigation drops a pending picture tag; the profpic: branch below sets it again.
		activity.pendingImageTag = "";

		if (url.startsWith("file:///android_asset/")) {
			return false;
		}

		else if (url.startsWith("reload:")) {
			// With history, the last real page is loaded again; without history, the login flow
			// starts over.
			if (activity.getWebView().canGoBack()) {
				activity.getWebView().loadUrl(activity.lastUrl);
			} else {
				activity.startLogin();
			}
		}

		else if (url.startsWith("local://")) {

			webView.loadUrl(url.replace("local://", "file:///android_asset/"));
		}

		else if (url.startsWith("browser://")) {

			url = url.substring(10).replace("http//", "http://").replace("https//", "https://");

			activity.intentHelper.openUrl(url);
		} 

		else if (url.startsWith("fileopen://")) {

			// Cleared so that a cancelled pick writes an empty path; request 2 fills it in.
			activity.uploadPath = "";

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");

			activity.startActivityForResult(Intent.createChooser(
					intent, "画像選択"), 2);
		} 

		else if (url.startsWith("datasend://")) {

			Map<String, String> data = new HashMap<String, String>();

			int index = url.indexOf("?");

			String[] params = null;
			String paramString = null;

			if (index > -1) {

				paramString = url.substring(index + 1);

				// Split first, then decode each name and value, so encoded '&' and '=' stay in them
				params = paramString.split("&");
			}

			if (params != null) {

				for (String parameter : params) {

					String key, value;

					int count = 0;

					if ((index = parameter.indexOf("=")) > -1) {

						// Repeated "name[]" keys are numbered name[0], name[1], ...
						String name = URLDecoder.decode(parameter.substring(0, index));

						if ((count = name.indexOf("[]")) < 0) {
							key = name;
						} else {

							// For example, tag[]=a&tag[]=b stores tag[0]=a and tag[1]=b, counting
							// up until a free index is found.
							String keyRoot = name.substring(0, count);

							count = 0;
							key = String.format("%s[%d]", keyRoot, count);

							while (data.containsKey(key)) {
								key = String.format("%s[%d]", keyRoot, ++count);
							}
						}

						value = URLDecoder.decode(parameter.substring(index + 1));
					} else {
						// A parameter without '=' becomes a key with an empty value.
						key = URLDecoder.decode(parameter);
						value = "";
					}

					// actionUrl sets the upload target and is not sent as a field.
					if (key.equals("actionUrl")) {
						activity.actionUrl = value;
					} else {
						data.put(key, value);
					}
				}

				// Without dataPreparing, the fields are uploaded to actionUrl, which is then
				// cleared for the next form.
				if (!data.containsKey("dataPreparing")) {

					MultipartUploadTask uploadTask = new MultipartUploadTask(activity, MainActivity.webView, activity.actionUrl, data);
					uploadTask.execute();

					activity.actionUrl = "";

				} else {

					String button = "";

					if (data.containsKey("button")) {
						button = data.get("button");
					}

					if (data.containsKey("action")) {

						// The target comes from the raw query: everything after the first
						// 'action=' is decoded, including any parameters that follow it.
						index = paramString.indexOf("action=");

						activity.actionUrl = URLDecoder.decode(paramString.substring(index + 7));
					} else {
						// Without an action, the target falls back to lastUrl.
						activity.actionUrl = activity.lastUrl;
					}

					activity.evaluateJavascript(IntentLauncher.buildFormScript(button));
				}

			} else {

				activity.actionUrl = activity.lastUrl;

				activity.evaluateJavascript(IntentLauncher.buildFormScript(
						""));
			}
		}

		else if (url.startsWith("tel:")) {

			activity.intentHelper.openDialer(url);
		} 

		else if (url.startsWith("mailto:")) {	

			activity.intentHelper.sendEmail(url);
		} 

		else if (url.startsWith ("market://")) {

			activity.intentHelper.openUrl(url);

		}	else if (url.indexOf("play.google.com") > -1) {

			int idIndex = url.indexOf ("id=");

			if (idIndex > -1) url = new StringBuilder ("market://details?id=")
					.append(url.substring(idIndex + 3)).toString();

			activity.intentHelper.openUrl(url);

		} else if (url.indexOf("youtube.com") > -1) {

			activity.intentHelper.openYoutubeSearch(url);

		}

		else if (url.startsWith("profpic:")) {

			// The whole URL is kept, for example 'profpic:2000000&uid=5', for request 3 in
			// onActivityResult.
			activity.pendingImageTag = url;

			activity.openFileChooser(3);
		}

		else if (url.startsWith(Marker.SETTINGS)) {

			url = url.substring(Marker.SETTINGS.length());
			String[] elements = url.split("=");
			// Any 'notify' in the key becomes 'Notify'.
			String key = elements[0].replace("notify", "Notify");
			// The link carries the current state, so the opposite one is stored
			boolean switchOn = (Integer.parseInt(elements[1]) == 0);
			Context context = activity.getApplicationContext();
			SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, switchOn);
			editor.commit();

			settings = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
			int result = settings.getBoolean(key, true) ? 1 : 0;

			activity.evaluateJavascript(new StringBuilder("javascript:")
					.append(String.format("var e = document.getElementById('%s');", key))
					.append(String.format("e.setAttribute('href', '%s%s=%d');", Marker.SETTINGS, key, result))
					.append(String.format("e.parentNode.setAttribute('class', '%s');",
							(result != 0) ? "switch-on" : "switch-off"))
					.toString());

			return true;
		}

		else if (url.startsWith("product://")) {

			activity.productManager.startPurchase(url);

			return true;
		}

		else if (TextUtils.isEmpty(Uri.parse(url).getHost())
				|| isServerHost(Uri.parse(url).getHost())) {

			// Internal pages load in the view when no patterns are set or a pattern matches
			if (activity.allowedUrlPatterns.getClass().isArray()) {
				// URLs without a host or on the server host count as internal; an empty pattern
				// list lets every one of them load in the view.
				if (activity.allowedUrlPatterns.length == 0) {
					return false;
				}

				// The first pattern found as a substring allows the load; when none matches, the
				// URL opens externally.
				for (int i = 0; i < activity.allowedUrlPatterns.length; i++) {

					if (url.indexOf(activity.allowedUrlPatterns[i]) > -1) {
						return false;
					}
				}

				activity.intentHelper.openUrl(url);
			}
		}

		else {

			// Other hosts open outside the app.
			activity.intentHelper.openUrl(url);
		}

		// Handled URLs never start a load here, so progress is reset and true is returned.
		activity.pageLoadStart = 0;

		activity.progressBar.setProgress(0);

		return true;
	}
}
