/*
 * Runs the login paths of the app from its first start against the test server: the login form
 * with a required field and a wrong password, a start without a network, single sign-on through a
 * web view whose uid cookie becomes the session, the password time-out, a blocked client version
 * and a session of another user. The tests launch the home activity, follow the activities it
 * starts through Host, and check toasts, dialogs, notifications, preferences and the current user.
 * Sync notifications are collected by a listener as "state:text" lines.
 */
package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.service.ServiceNotificationManager;
import com.brivania.java.android.ui.settings.LoginPromptActivity;
import com.brivania.java.android.ui.settings.SsoWebViewActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import host.Host;

public class LoginTest extends Harness {

	/**
	 * The form's row at the position; the tests use 0 for the server URL, 1 for the company, 2 for
	 * the user, 3 for the single sign-on toggle and 4 for the password.
	 */
	private static ViewGroup row(Activity login, int field) {
		return (ViewGroup) ((ViewGroup) login.findViewById(R.id.loginFormFragment)).getChildAt(field);
	}

	private static void type(Activity login, int field, String text) {
		((EditText) row(login, field).findViewById(R.id.editText)).setText(text);
	}

	/**
	 * Pressing the button must finish the form; its result then goes back to the home screen, and
	 * the test waits up to 120 seconds for the work that follows.
	 */
	private static void login(ActivityController<LoginPromptActivity> login, ActivityController<OpenAir> home) {
		login.get().findViewById(R.id.loginButton).performClick();
		assertTrue(login.get().isFinishing());
		Host.returnResult(login, home);
		assertTrue(Host.settle(120000));
	}

	/** The sync notifications the app gives, as "state:text" lines (1 end, 2 failure). */
	private final StringBuilder _notifications = new StringBuilder();

	private void recordNotifications() {
		// Each notification adds its state, a colon, the text of its "android.text" extra and a
		// newline.
		ServiceNotificationManager.addListener((notification, state) ->
				_notifications.append(state).append(':').append(notification.extras.getCharSequence("android.text")).append('\n'));
	}

	// the first start asks for the login; a field left empty is marked; a wrong password gets the server's
	// error and the form again; the right one is stored encrypted and the home screen synchronises
	@Test
	public void theLoginFormLogsInAndAWrongPasswordGetsTheServersError() {
		eula(27);
		recordNotifications();
		ActivityController<OpenAir> home = launch();
		ActivityController<LoginPromptActivity> login = Host.startNext(home, LoginPromptActivity.class);
		type(login.get(), 0, serverUrl());
		type(login.get(), 2, USER);
		type(login.get(), 4, "wrong");
		// The password row combines the text class with the password variation, so the typed
		// characters are hidden.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				((EditText) row(login.get(), 4).findViewById(R.id.editText)).getInputType());
		login.get().findViewById(R.id.loginButton).performClick();
		// With the company still empty, the button does not finish the form, and the empty field
		// is marked.
		assertFalse(login.get().isFinishing());
		shows(login.get(), "Required field");
		type(login.get(), 1, COMPANY);
		login(login, home);
		// The failed login shows a toast and a failure notification with state 2.
		idle(1);
		assertEquals("Login failed. Please check your login settings.", toast());
		assertTrue(_notifications.toString(), _notifications.toString().contains("2:Login failed. Please check your login settings.\n"));

		login = Host.startNext(home, LoginPromptActivity.class);
		// The form comes back with the URL, company and user already filled in, so only the
		// password is typed again.
		shows(login.get(), serverUrl() + "|", COMPANY + "|" + USER + "|");
		type(login.get(), 4, PASSWORD);
		login(login, home);
		shows(home.get(), "|Updated: ", "Timesheets|Open|1|Rejected|0|Submitted|1|Approved|1|");
		// Splitting with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// counts the matches exactly: one success notification.
		assertEquals(_notifications.toString(), 1, _notifications.toString().split("1:Updated: ", -1).length - 1);
		assertEquals(USER, prefs().getString("userID", ""));
		// The stored password is neither empty nor contains the plain password.
		assertFalse(prefs().getString("password", "").isEmpty() || prefs().getString("password", "").contains(PASSWORD));
	}

	// without a network the sync says so and asks for nothing
	@Test
	public void withoutANetworkTheSyncSaysSo() {
		network(null);
		eula(27);
		ActivityController<OpenAir> home = launch();
		assertEquals("No Internet connection!", toast());
		// No activity is started, so the login is not asked for.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	// single sign-on: RemoteAuth gives the page's URL; the uid cookie it sets for the server becomes the session
	@Test
	public void singleSignOnTakesTheUidCookieOfTheServerAsTheSession() throws Exception {
		eula(27);
		ActivityController<OpenAir> home = launch();
		ActivityController<LoginPromptActivity> login = Host.startNext(home, LoginPromptActivity.class);
		type(login.get(), 0, serverUrl());
		type(login.get(), 1, COMPANY);
		type(login.get(), 2, "ssouser");
		((CompoundButton) row(login.get(), 3).findViewById(R.id.toggleButton)).setChecked(true);
		login(login, home);
		// The sign-on page is started only after background work, so the test waits until an
		// activity is queued to start.
		assertTrue(Host.runUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null, 30000));
		ActivityController<SsoWebViewActivity> sso = Host.startNext(home, SsoWebViewActivity.class);
		String url = serverUrl() + "/sso/" + COMPANY + "/ssouser";
		WebView page = (WebView) sso.get().findViewById(R.id.webview);
		// The page's URL is the server URL, then "/sso/", the company and the user.
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// the page loads as the web view would load it: its cookies go to the cookie store
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		// The Set-Cookie header is stored in the cookie manager for the URL before the page's
		// finish is reported.
		String cookie = connection.getHeaderField("Set-Cookie");
		CookieManager.getInstance().setCookie(url, cookie);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertTrue(sso.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sso.get()).getResultCode());
		// The pattern keeps the value between "uid=" and the first semicolon; "uid=abc; Path=/"
		// gives "abc".
		assertEquals(cookie.replaceAll("^uid=([^;]*).*", "$1"), AppSettings.getInstance().get_oaSessionId());
		Host.returnResult(sso, home);
		assertTrue(Host.settle(120000));
		assertEquals("ssouser", DbHelper.getInstance().getCurrentUser().getNickname());
		shows(home.get(), "Timesheets|Open|");
	}

	// with "Remember me" off, coming back after more than the time-out forgets the password; the next sync asks for the login
	@Test
	public void comingBackAfterTheTimeOutForgetsThePassword() {
		loggedIn(USER, PASSWORD);
		ActivityController<OpenAir> home = launch();
		home.pause();
		// Back 60 minutes with Remember me still on, the password is kept.
		OpenAirApplication.set_activityLastTime(System.currentTimeMillis() - 60 * 60000);
		home.resume();
		assertEquals(PASSWORD, AppSettings.getInstance().get_password());
		AppSettings.getInstance().set_authenticationRemember(false);
		AppSettings.getInstance().save();
		home.pause();
		// With Remember me off, 9 minutes away keep the password and 11 minutes clear it from the
		// settings and the preferences, so the time-out lies between the two.
		OpenAirApplication.set_activityLastTime(System.currentTimeMillis() - 9 * 60000);
		home.resume();
		assertEquals(PASSWORD, AppSettings.getInstance().get_password());
		home.pause();
		OpenAirApplication.set_activityLastTime(System.currentTimeMillis() - 11 * 60000);
		home.resume();
		assertEquals("", AppSettings.getInstance().get_password());
		assertEquals("", prefs().getString("password", null));
		home.get().findViewById(R.id.syncTrigger).performClick();
		// the login that the sync asked for: the sync runs once it is given
		ActivityController<LoginPromptActivity> login = Host.startNext(home, LoginPromptActivity.class);
		type(login.get(), 4, PASSWORD);
		// The listener is added only now, so only this sync's notifications are recorded.
		recordNotifications();
		login(login, home);
		assertTrue(_notifications.toString(), _notifications.toString().contains("1:Updated: "));
		shows(home.get(), "|Updated: ");
	}

	/** The alert dialog on screen whose message starts with the text. */
	private static AlertDialog dialog(String text) {
		// Only dialogs still showing count; the first whose message starts with the text is
		// returned, and none at all fails the test.
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(text))
				return (AlertDialog) dialog;
		throw new AssertionError("no dialog " + text);
	}

	private void serverOffers(String version, String minimumClientVersion) throws Exception {
		// Sets the test server's private version and minClient fields by reflection.
		java.lang.reflect.Field field = server.getClass().getDeclaredField("version");
		field.setAccessible(true);
		field.set(server, version);
		field = server.getClass().getDeclaredField("minClient");
		field.setAccessible(true);
		field.set(server, minimumClientVersion);
	}

	// a blocked version (Auth status 7) reads the server's version: a newer one is offered on Google Play,
	// otherwise the app is disabled for the time being
	@Test
	public void aBlockedVersionOffersTheNewerOne() throws Exception {
		loggedIn(USER, PASSWORD);
		// 3.0.0 is below the minimum 3.1, so the first dialog is the temporary one; once the
		// server reports 3.1.0, the next sync offers that version.
		serverOffers("3.0.0", "3.1");
		ActivityController<OpenAir> home = launch();
		dialog("Your version of the application is temporarily disabled due to a major issue.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		serverOffers("3.1.0", "3.1");
		home.get().findViewById(R.id.syncTrigger).performClick();
		assertTrue(Host.settle(60000));
		AlertDialog dialog = dialog("Your version of the application is disabled due to a major issue.\n\nPlease download the latest update 3.1.0 from the GooglePlay.");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.turn();
		// The positive button opens the store page of the app's package, and no sync time is
		// recorded.
		assertEquals("market://details?id=com.brivania.java.android", shadowOf(home.get()).getNextStartedActivity().getDataString());
		assertNull(DbHelper.getInstance().getlastUpdate());
	}

	// the single sign-on page signed in another user than the login's: the user mismatch error, whose OK opens the login
	@Test
	public void aSessionOfAnotherUserIsRefusedAndAsksForTheLogin() throws Exception {
		loggedIn("ssouser", "");
		// With the sign-on flag on, the launch goes to the sign-on page.
		AppSettings.getInstance().set_ssoLogin(true);
		AppSettings.getInstance().save();
		ActivityController<OpenAir> home = launch();
		assertTrue(Host.runUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null, 30000));
		ActivityController<SsoWebViewActivity> sso = Host.startNext(home, SsoWebViewActivity.class);
		// The cookie carries a session of USER, taken from the session_id element of a server
		// login, while the app expects ssouser.
		CookieManager.getInstance().setCookie(serverUrl(), "uid=" + onServer(USER, "").replaceAll("(?s).*<session_id>(.*)</session_id>.*", "$1"));
		WebView page = (WebView) sso.get().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		Host.returnResult(sso, home);
		assertTrue(Host.settle(120000));
		dialog("Signed in as jsmith, not as ssouser.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.turn();
		Host.startNext(home, LoginPromptActivity.class);
		// After the OK the login form opens, and no current user remains.
		assertNull(DbHelper.getInstance().getCurrentUser());
	}
}
