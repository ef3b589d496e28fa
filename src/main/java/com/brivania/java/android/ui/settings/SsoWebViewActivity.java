package com.brivania.java.android.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.ui.OpenAirActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Represents the WebView which loads the SSO login web page. The activity is closed once the
 * UID cookie has been received (receivedUid). The class uses a WebViewClient and a WebChromeClient
 * to track the loading state of the login page.
 */
public class SsoWebViewActivity extends OpenAirActivity {
	private final static String TAG = "SsoWebViewActivity";
	protected WebView webView = null;
	protected ProgressBar progressBar = null;
	/**
	 * WebChromeClient reports progress from 0 to 100, which matches this range.
	 */
	protected final int PROGRESS_BAR_MIN_RANGE = 0;
	protected final int PROGRESS_BAR_MAX_RANGE = 100;
	protected TextView loadingTextFullScreen = null;

	protected enum WebViewLoadingState {
		LOADING, FINISHED, UNKNOWN
	};

	/**
	 * Update UI components based on the Web View loading state. Allows customer to see
	 * if the application progresses during the SSO login process
	 * @param state
	 */
	private void updateWebViewLoadingState(WebViewLoadingState state) {
		// UNKNOWN leaves the UI unchanged.
		switch (state) {
		case LOADING:
			this.progressBar.setVisibility(View.VISIBLE);
			this.progressBar.setProgress(PROGRESS_BAR_MIN_RANGE);
			this.webView.setVisibility(View.GONE);
			this.loadingTextFullScreen.setVisibility(View.VISIBLE);
			break;
		case FINISHED:
			this.progressBar.setProgress(PROGRESS_BAR_MAX_RANGE);
			this.progressBar.setVisibility(View.GONE);
			this.webView.setVisibility(View.VISIBLE);
			this.loadingTextFullScreen.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Called when a new intent is delivered to this activity.
	 * 
	 * @param intent
	 *            The new Intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Helper method which retrieves a cookie value specified by name.
	 * 
	 * @param cookieName
	 *            The cookie name.
	 * @return The cookie value or NULL if not found
	 */
	protected String getCookieValue(String cookieName) {
		// The name is trimmed before lookup, so " uid" finds the "uid" cookie.
		if (cookieName == null) {
			throw new InvalidParameterException("Cookie name is null");
		}
		return this.getOpenAirCookies().get(cookieName.trim());
	}

	/**
	 * Creates a Web View object to display the SSO login screen.
	 * 
	 * @param savedInstanceState
	 *            Stored instance state
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sso_webview);
		this.initUIComponents();

		TextView ssoLoginInfoLabel = (TextView) this.findViewById(R.id.ssoLoginInfoLabel);
		ssoLoginInfoLabel.setText(String.format("Server: %s\n" +
				"Company: %s\n" + "User: %s", 
				AppSettings.getInstance().get_server(),
				AppSettings.getInstance().get_company(),
				AppSettings.getInstance().get_userID()));
		// JavaScript is enabled for the login page
		this.webView = (WebView) this.findViewById(R.id.webview);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.setWebViewClient(new SsoWebViewClient());
		this.webView.setWebChromeClient(new SsoChromeClient());
		this.webView.showContextMenu();
		// Clearing the cache, including disk files, makes the login page load fresh.
		this.webView.clearCache(true);
		// the WebView stays hidden until a page has finished loading
		this.webView.setVisibility(View.GONE);

		Button cancel = (Button) this.findViewById(R.id.webviewCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears the in-progress flag and blocks the next update before closing.
				OpenAirApplication.getInstance()._ssoLoginInProgress = false;
				preventImmediateReauthentication();
				finish();
			}
		});

		Button reload = (Button) this.findViewById(R.id.webviewReloadButton);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear cache again before force reloading the page
				webView.clearCache(true);
				webView.reload();
			}
		});

		// set up the progress bar
		this.progressBar = (ProgressBar) this.findViewById(R.id.webviewProgressBar);
		this.progressBar.setMax(PROGRESS_BAR_MAX_RANGE);
		this.progressBar.setProgress(PROGRESS_BAR_MIN_RANGE);
		this.loadingTextFullScreen = (TextView) this.findViewById(R.id.loadingTextFullScreen);
		this.loadingTextFullScreen.setVisibility(View.GONE);
		// Must run before onResume, which calls CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		CookieManager.getInstance().setAcceptCookie(true);
		// getSsoUrl returns an empty string when no SSO URL is stored.
		this.webView.loadUrl(this.getSsoUrl());
	}

	/**
	 * Prevents an immediate re-authentication after leaving the SSO login.
	 */
	private void preventImmediateReauthentication() {
		OpenAirApplication.getInstance().setForbidNextUpdate(true);
	}

	/**
	 * Override the onMenuHome command (preventImmediateReauthentication )
	 * @return True always
	 */
	@Override
	protected boolean onMenuHome() {
		preventImmediateReauthentication();
		this.finish();
		return true;
	}

	/**
	 * Override the BackPress to prevent immediate re-authentication
	 */
	@Override
	public void onBackPressed() {
		preventImmediateReauthentication();
		super.onBackPressed();
	}

	/**
	 * Called once the UID cookie has been found after loading a page. Stores it as the
	 * session ID and closes the activity.
	 * 
	 * @param uid
	 *            Uid authentication cookie which has been retrieved after the successful login.
	 */
	public void receivedUid(String uid) {
		// The flag must be cleared first: removeAllCookies does nothing while a login is marked in
		// progress.
		OpenAirApplication.getInstance()._ssoLoginInProgress = false;
		this.removeAllCookies();
		AppSettings set = AppSettings.getInstance();
		set.set_oaSessionId(uid);
		set.save();
		// Hands the launching intent back with RESULT_OK.
		this.setResult(Activity.RESULT_OK, getIntent());
		this.finish();
	}

	/**
	 * Removes all cookies, or only the session cookies when the authentication is remembered,
	 * unless an SSO login is in progress.
	 */
	private void removeAllCookies() {
		// Does nothing while an SSO login is marked in progress.
		if (!OpenAirApplication.getInstance()._ssoLoginInProgress){
			if (!AppSettings.getInstance().is_authenticationRemember()) {
				OpenAirApplication.removeAllCookies();
			} else {
				OpenAirApplication.removeSessionCookies();
			}
		}
	}

	/**
	 * Retrieves the cookies associated with the OpenAir server.
	 * 
	 * @return Cookie name vs cookie value mapping.
	 */
	private HashMap<String, String> getOpenAirCookies() {
		String cookiesRaw = android.webkit.CookieManager
				.getInstance()
				.getCookie(getOpenAirUrlForCookiesRetrieval());
		HashMap<String, String> cookiesParsed = new HashMap<String, String>();
		if (null != cookiesRaw) {
			// A header "a=1; b=; c" parses to a→1, b→"" and c→"". The -1 limit keeps the empty
			// value after "b=".
			String[] cookiePairs = cookiesRaw.split(";");
			for (String cookie : cookiePairs) {
				String[] cookieNVP = cookie.split("=", -1);
				if (cookieNVP.length >= 1) {
					String name = cookieNVP[0].trim();
					String value = cookieNVP.length > 1 ? cookieNVP[1].trim() : null;
					if (null == name) {
						name = "";
					}
					if (null == value) {
						value = "";
					}
					// If a name appears more than once, the later value overwrites the earlier
					// one.
					cookiesParsed.put(name, value);
				}
			}
		}

		return cookiesParsed;
	}

	/**
	 * Converts the server setting to a URL, adding the https prefix when no protocol is given.
	 * 
	 * @return Url of the open air server for retrieving the session cookie
	 */
	String getOpenAirUrlForCookiesRetrieval() {
		String server = AppSettings.getInstance().get_server().toLowerCase();
		String serverWithSchema = server;

		if (!server.startsWith("http://") && !server.startsWith("https://")) {
			serverWithSchema = "https://" + server;
		}

		return serverWithSchema;
	}

	@Override
	public void onResume() {
		// indicate to the application that SSO login is in progress
		OpenAirApplication.getInstance()._ssoLoginInProgress = true;
		super.onResume();
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Abstracts SSO url retrieval. Returns empty string when no information saved at settings
	 * 
	 * @return The SSO URL stored in open air setting
	 */
	private String getSsoUrl() {
		// A null or empty stored URL both yield "".
		String ssoUrl = "";

		if (AppSettings.getInstance().get_ssoUrl() != null
				&& AppSettings.getInstance().get_ssoUrl().length() > 0) {
			ssoUrl = AppSettings.getInstance().get_ssoUrl();
		}

		return ssoUrl;
	}

	/**
	 * Web view client for handling errors and navigations. Checks for the UID cookie
	 * once a page has finished loading.
	 */
	public class SsoWebViewClient extends WebViewClient {
		public SsoWebViewClient() {
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load every navigation itself, so redirects in the
			// login flow stay inside it.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
			// Locale.US keeps the error code digits formatted the same on every device.
			String msg = String.format(Locale.US, "%s, error code: %d, failing Url: %s",
					description, errorCode, failingUrl);
			StatusDisplayHandler.DisplayToast(msg, Toast.LENGTH_LONG);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// OK closes the whole activity. The dialog cannot be cancelled, so OK is the only way
			// out of it.
			DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			};
			String message = String.format("There is a SSL security problem with the site. " +
							"Due to security reasons the application cannot conntinue. " +
							"Please contact Example Corp support department. SSL error: %s",
					error.getPrimaryError());

			AlertDialog dialog = new AlertDialog.Builder(SsoWebViewActivity.this)
					.setTitle("Security warning").setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("OK", okClick).setCancelable(false).create();

			dialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Every finished page is checked. The first non-empty uid cookie ends the activity
			// before the page is shown.
			String uid = getCookieValue("uid");
			if (uid != null && uid.length() > 0) {
				receivedUid(uid);
			} else {
				// show the loaded page
				updateWebViewLoadingState(WebViewLoadingState.FINISHED);
				// enable user interaction
				enableUserInteraction(view);
			}
		}

		/**
		 * Shows the loading state and blocks user interaction while an OpenAir page is loading.
		 * 
		 * @param view
		 * @param url
		 * @param favicon
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			updateWebViewLoadingState(WebViewLoadingState.LOADING);
			// Interaction is blocked only on pages whose URL contains the server setting. Other
			// pages stay usable while loading.
			if (isOpenAirPage(url)) {
				// block all interaction until the loaded page is checked for the UID
				disableUserInteraction(view);
			}
		}

		/**
		 * Enable user interaction once the page is completely loaded (UID is checked too so that we know that this isn't
		 * a valid login)
		 * 
		 * @param view
		 *            Associated webview options
		 */
		private void enableUserInteraction(WebView view) {
			if (view != null) {
				view.setOnTouchListener(null);
				view.setOnClickListener(null);
			}
		}

		/**
		 * Block all events from WebView to disallow user interaction while the loading is in progress.
		 * 
		 * @param view
		 *            Associated WebView
		 */
		private void disableUserInteraction(WebView view) {
			if (view != null) {
				// Returning true consumes every touch, so the WebView never receives it.
				// performClick reaches only the empty click listener below.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.performClick();
						return true;
					}
				});

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			}
		}

		/**
		 * Url and/or server name checking
		 * 
		 * @param url
		 *            Url to check
		 * @return True if the URL contains server name from the settings
		 */
		private boolean isOpenAirPage(String url) {
			boolean contains = false;
			if (url != null && url.length() > 0) {
				String server = AppSettings.getInstance().get_server();
				contains = url.contains(server);
			}

			return contains;
		}
	}

	/**
	 * Simple web chrome client implementation
	 */
	public class SsoChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only progress from this activity's WebView moves the bar.
			if (view == SsoWebViewActivity.this.webView) {
				SsoWebViewActivity.this.progressBar.setProgress(newProgress);
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}

	}
}
