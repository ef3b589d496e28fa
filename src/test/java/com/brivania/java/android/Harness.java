package com.brivania.java.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.AttachmentManager;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.keychain.OAKeyChain;
import com.brivania.java.android.service.ServiceNotificationManager;
import com.brivania.java.android.ui.SplashScreenActivity;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import apiserver.ApiServer;
import host.Host;

/**
 * Runs the app under Robolectric against the XML API server stand-in. Robolectric keeps static fields from
 * one test to the next while it gives each test a new application, so the app's singletons start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	protected static final String COMPANY = "BrivaniaDemo";
	protected static final String USER = "jsmith";
	protected static final String PASSWORD = "secret";

	protected ApiServer server;

	@Before
	public void startHost() throws Exception {
		if (getStatic(DbHelper.class, "_instance") != null)
			DbHelper.getInstance().close();
		for (Class<?> type : new Class<?>[] { DbHelper.class, DaoManager.class, OAKeyChain.class, OpenAir.class, AttachmentManager.class,
				OAAdapterFactory.class, Connector.class, NotificationCenter.class, SyncService.class, ServiceNotificationManager.class, AppSettings.class })
			clearStatics(type);
		setStatic(AppSettings.class, "_isShowSplashScreen", true);
		FormRulesHelper.setDirtyForRebuild(true);
		server = new ApiServer(0, "stubs/server/data.xml").start();
		Host.reset();
		Host.secureScreenLock();
		// The application was created before the statics were cleared: created again, as on a new start.
		clearStatics(OpenAirApplication.class);
		OpenAirApplication app = (OpenAirApplication) RuntimeEnvironment.getApplication();
		app.onCreate();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	protected String serverUrl() {
		return "http://127.0.0.1:" + server.getPort();
	}

	/** What the login screen stores for the user who asks to be remembered, with the EULA agreed. */
	protected void loggedIn(String user, String password) {
		AppSettings settings = AppSettings.getInstance();
		settings.load();
		settings.set_server(serverUrl());
		settings.set_company(COMPANY);
		settings.set_userID(user);
		settings.set_password(password);
		settings.set_authenticationRemember(true);
		settings.setEulaAgreedVersion(27);
		settings.save();
	}

	/** The full sync (J8) that the app starts on resume, run to its end by the host. */
	protected void fullSync() {
		// the database key that the first screen's resume makes on a fresh install
		if (!DbHelper.isDatabaseAccessible())
			DbHelper.genAndStoreOfflineStoragePassword();
		OpenAirApplication.set_allowUpdate(true);
		OpenAirApplication.getInstance().Update();
		assertTrue("sync finished", Host.settle(120000));
	}

	/** Logged in as jsmith and synchronised. */
	protected void syncedAs(String user) {
		loggedIn(user, PASSWORD);
		fullSync();
	}

	/**
	 * The app started from the manifest's launcher by a user who is logged in: the splash screen runs its
	 * time, the upgrade pop-up is answered, and the full sync that the home screen starts is run to its end.
	 */
	protected OpenAir home() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<OpenAir> home = Robolectric.buildActivity(OpenAir.class, launch).setup();
		ActivityController<SplashScreenActivity> splash = Host.startNext(home, SplashScreenActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Host.returnResult(splash, home);
		AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("sync finished", Host.settle(120000));
		return home.get();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		Host.turn();
		return controller.get();
	}

	/** The texts on the activity's screen, visible ones only, joined with '|'. */
	protected static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void clearStatics(Class<?> type) throws Exception {
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) || field.isSynthetic())
				continue;
			field.setAccessible(true);
			Object value = field.get(null);
			if (value instanceof Collection)
				((Collection<?>) value).clear();
			else if (value instanceof Map)
				((Map<?, ?>) value).clear();
			else if (!Modifier.isFinal(modifiers))
				field.set(null, field.getType() == boolean.class ? false : field.getType().isPrimitive() ? (Object) 0 : null);
		}
	}
}
