package com.brivania.java.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.AttachmentManager;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.keychain.OAKeyChain;
import com.brivania.java.android.service.ServiceNotificationManager;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.SplashScreenActivity;
import com.brivania.java.android.ui.SubmitViewActivity;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.java.android.ui.expense.AttachmentsActivity;
import com.brivania.java.android.ui.expense.EnvelopeListActivity;
import com.brivania.java.android.ui.expense.TicketEditActivity;
import com.brivania.java.android.ui.expense.TicketListActivity;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.ui.timesheet.TaskListActivity;
import com.brivania.java.android.ui.timesheet.TimesheetListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;
import host.Host;

/**
 * Runs the app under Robolectric against the XML API server stand-in. Robolectric keeps static fields from
 * one test to the next while it gives each test a new application, so the app's singletons start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * The account the tests log in with; onServer sends the same company and password.
	 */
	protected static final String COMPANY = "BrivaniaDemo";
	protected static final String USER = "jsmith";
	protected static final String PASSWORD = "secret";

	protected ApiServer server;

	@Before
	public void startHost() throws Exception {
		// Read by reflection, so no new DbHelper is created just to close it. The previous test's
		// database is closed before its singleton is cleared.
		if (getStatic(DbHelper.class, "_instance") != null)
			DbHelper.getInstance().close();
		// Collections and maps are emptied, and non-final fields are reset to false, 0 or null.
		for (Class<?> type : new Class<?>[] { DbHelper.class, DaoManager.class, OAKeyChain.class, OpenAir.class, AttachmentManager.class,
				OAAdapterFactory.class, Connector.class, NotificationCenter.class, SyncService.class, ServiceNotificationManager.class, AppSettings.class })
			clearStatics(type);
		// Set after the clearing, which would have left it false.
		setStatic(AppSettings.class, "_isShowSplashScreen", true);
		FormRulesHelper.setDirtyForRebuild(true);
		// Port 0 takes any free port; serverUrl() reads the one given.
		server = new ApiServer(0, "stubs/server/data.xml").start();
		Host.reset();
		Host.secureScreenLock();
		// The application was created before the statics were cleared: created again, as on a new start.
		clearStatics(OpenAirApplication.class);
		OpenAirApplication app = (OpenAirApplication) RuntimeEnvironment.getApplication();
		// onCreate runs again on the cleared statics, so the application sets itself up as on a
		// new start.
		app.onCreate();
	}

	@After
	public void stopHost() throws Exception {
		// The work the app left in the background ends with its test, not in the next one's start, while Robolectric has no application.
		ExecutorService sync = (ExecutorService) getStatic(SyncService.class, "executorService");
		if (sync != null) {
			sync.shutdown();
			sync.awaitTermination(60, TimeUnit.SECONDS);
		}
		long end = System.currentTimeMillis() + 60000;
		while (runsTheApp() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// Stopped last, so background requests still get answers until then.
		server.stop();
	}

	/** Whether a thread other than the test's is in the app's code. */
	private static boolean runsTheApp() {
		// Any other thread with a frame from the com.brivania packages counts, wherever that frame
		// is in its stack.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.brivania."))
						return true;
		return false;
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

	/** The full sync that the app starts on resume, run to its end by the host. */
	protected void fullSync() {
		// the database key that the first screen's resume makes on a fresh install
		if (!DbHelper.isDatabaseAccessible())
			DbHelper.genAndStoreOfflineStoragePassword();
		OpenAirApplication.set_allowUpdate(true);
		OpenAirApplication.getInstance().Update();
		// Up to 120 s for the host to go quiet.
		assertTrue("sync finished", Host.settle(120000));
	}

	/** Logged in as the user and synchronised. */
	protected void syncedAs(String user) {
		loggedIn(user, PASSWORD);
		fullSync();
	}

	/** The launcher's intent of the app. */
	protected static Intent launcher() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** The app as the launcher starts it; the splash screen it asks for first has run its 5 s. */
	protected static ActivityController<OpenAir> pastSplash() {
		ActivityController<OpenAir> home = Robolectric.buildActivity(OpenAir.class, launcher()).setup();
		ActivityController<SplashScreenActivity> splash = Host.startNext(home, SplashScreenActivity.class);
		// The splash screen is shown in its user-facing form, without the internal view.
		assertEquals(View.GONE, splash.get().findViewById(R.id.splashForInternalUse).getVisibility());
		// Still open after 4 s and finishing after 6 s, so its delay lies between them.
		idle(4);
		assertFalse(splash.get().isFinishing());
		idle(2);
		assertTrue(splash.get().isFinishing());
		Host.returnResult(splash, home);
		return home;
	}

	/** The upgrade pop-up answered, and the full sync that the home screen starts run to its end. */
	protected static void upgraded() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("sync finished", Host.settle(120000));
	}

	/** The app started from the launcher by a user who is logged in: past the splash screen and the upgrade pop-up, synchronised. */
	protected static ActivityController<OpenAir> launch() {
		ActivityController<OpenAir> home = pastSplash();
		upgraded();
		return home;
	}

	/** Logged in as the user, the home activity of launch(). */
	protected OpenAir home(String user) {
		loggedIn(user, PASSWORD);
		return launch().get();
	}

	/** The main looper run for the seconds. */
	protected static void idle(int seconds) {
		// Advances Robolectric's clock for the main looper and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The activity of the type built from the intent and set up; the host turns. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		Host.turn();
		return controller.get();
	}

	/** The texts on the activity's screen, visible ones only, joined with '|'. */
	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	/** The texts of the dialog, as texts(activity). */
	protected static String texts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	private static StringBuilder texts(View view, StringBuilder out) {
		// GONE and INVISIBLE views are skipped along with their children. Buttons and edit texts
		// count as TextViews, so a screen might read "Name|Total|".
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	/** Asserts that the activity's screen shows each of the texts. */
	protected static void shows(Activity activity, String... parts) {
		String shown = texts(activity);
		for (String part : parts)
			assertTrue(shown, shown.contains(part));
	}

	/** The texts of the dialogs shown so far, one line each. */
	protected static String dialogs() {
		StringBuilder out = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			texts(dialog.getWindow().getDecorView(), out).append('\n');
		return out.toString();
	}

	/** The text of the latest toast; null when none was shown. */
	protected static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// The toast's view is taken to hold a TextView with the id R.id.text.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	/** The app's preferences, where AppSettings keeps its values. */
	protected static SharedPreferences prefs() {
		// The file name has to be the one AppSettings writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("OpenAir", Context.MODE_PRIVATE);
	}

	/** The EULA stored as agreed in the version (0: not agreed). */
	protected static void eula(int version) {
		AppSettings.getInstance().setEulaAgreedVersion(version);
		AppSettings.getInstance().save();
	}

	/** The device's screen lock made secure or not. */
	protected static void secure(boolean secure) {
		shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
	}

	/** The device's network set (null: none); answers the one it had. */
	protected static NetworkInfo network(NetworkInfo network) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Answers the previous network so a test can put it back.
		NetworkInfo had = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		return had;
	}

	/** The app's permission to write the external storage granted. */
	protected static void storage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The stored record of the type with the server's id; null when there is none. */
	@SuppressWarnings("unchecked")
	protected static <T extends EntityDb> T record(Class<T> type, int webId) {
		return (T) DbHelper.getInstance().getRecordsWithWebId(type, webId);
	}

	/** The values of the list records, as a list's text. */
	protected static String values(List<ListRecord> records) {
		List<String> values = new ArrayList<String>();
		for (ListRecord r : records)
			values.add(r.getRecordValue());
		return values.toString();
	}

	/** Another client (the web) sends the commands to the server as the user; answers the server's reply, which has no error. */
	protected String onServer(String user, String commands) throws Exception {
		String request = "<?xml version=\"1.0\"?><request API_version=\"1.0\" client=\"web\" client_ver=\"1.0\" namespace=\"default\" key=\"YOUR_API_KEY\"><Auth><Login><company>"
				+ COMPANY + "</company><user>" + user + "</user><password>" + PASSWORD + "</password></Login></Auth>" + commands + "</request>";
		HttpURLConnection http = (HttpURLConnection) new URL(serverUrl() + "/api.pl").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		String reply = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Any status attribute beginning with 1 to 9 fails the test.
		assertFalse(reply, reply.matches(".*status=\"[1-9].*"));
		return reply;
	}

	/** The server's records of the type, as it keeps them in memory. */
	@SuppressWarnings("unchecked")
	protected List<Map<String, String>> serverData(String type) throws Exception {
		// Reads the server's private "live" map, which is keyed by record type.
		Field live = ApiServer.class.getDeclaredField("live");
		live.setAccessible(true);
		return ((Map<String, List<Map<String, String>>>) live.get(server)).get(type);
	}

	/** A record the server gets or changes after the sync, stamped as updated now: "id", its id, then other names and values. */
	protected void serverRecord(String type, String... fields) throws Exception {
		synchronized (server) {
			List<Map<String, String>> records = serverData(type);
			// fields[1] is taken as the id, so the first pair has to be "id". An odd number of
			// values throws in the loop below.
			Map<String, String> record = records.stream().filter(r -> fields[1].equals(r.get("id"))).findFirst().orElse(null);
			if (record == null)
				records.add(record = new LinkedHashMap<>());
			for (int i = 0; i < fields.length; i += 2)
				record.put(fields[i], fields[i + 1]);
			// Example: serverRecord("Ticket", "id", "12", "cost", "9.50") changes the record with
			// id 12, or adds it, and stamps "updated" to the second.
			record.put("updated", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
	}

	/** The list that the row (0 open, 1 rejected, 2 submitted, 3 approved, 4 waiting, 5 new) of the home screen's timesheets opens. */
	protected static ActivityController<TimesheetListActivity> timesheets(OpenAir home, int row) {
		return dashboard(home, R.id.dashboard_timesheets, row, TimesheetListActivity.class);
	}

	/** The list that the row of the home screen's envelopes opens, rows as timesheets(). */
	protected static ActivityController<EnvelopeListActivity> envelopes(OpenAir home, int row) {
		return dashboard(home, R.id.dashboard_envelopes, row, EnvelopeListActivity.class);
	}

	private static <T extends Activity> ActivityController<T> dashboard(OpenAir home, int dashboard, int row, Class<T> type) {
		((LinearLayout) home.findViewById(dashboard)).getChildAt(row).performClick();
		ActivityController<T> list = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		Host.turn();
		return list;
	}

	/** The entries of the first timesheet of the dashboard's row. */
	protected static ActivityController<TaskListActivity> entries(OpenAir home, int row) {
		ActivityController<TimesheetListActivity> list = timesheets(home, row);
		ListView lv = list.get().getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return Host.startNext(list, TaskListActivity.class);
	}

	/** The receipts of the first envelope of the dashboard's row. */
	protected static ActivityController<TicketListActivity> tickets(OpenAir home, int row) {
		ActivityController<EnvelopeListActivity> list = envelopes(home, row);
		list.get().getListView().performItemClick(null, 0, 0);
		return next(list, TicketListActivity.class);
	}

	/** The receipt "Hotel night" of jsmith, opened from the home screen through the envelope and its receipts. */
	protected ActivityController<TicketEditActivity> hotelTicket() {
		ActivityController<TicketListActivity> tickets = tickets(home(USER), 0);
		// Position 1: the receipts start with a date header row at 0, which onItemClick ignores.
		tickets.get().getListView().performItemClick(null, 1, 0);
		return next(tickets, TicketEditActivity.class);
	}

	/** The new receipt that the receipts' "+" opens. */
	protected static ActivityController<TicketEditActivity> newTicket(ActivityController<TicketListActivity> tickets) {
		tickets.get().findViewById(R.id.toolbar_fab_plus).performClick();
		return next(tickets, TicketEditActivity.class);
	}

	/** The edit screen of the stored receipt, opened as its list opens it. */
	protected static ActivityController<TicketEditActivity> editTicket(int webId) {
		// The edit screen takes the local id; the record must be stored, or this throws.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TicketEditActivity.class).putExtra("ticketID", record(TicketDb.class, webId).getId());
		return Robolectric.buildActivity(TicketEditActivity.class, open).setup();
	}

	/** The attachments screen that the edit screen's attachments zone opens. */
	protected static ActivityController<AttachmentsActivity> attachmentsOf(ActivityController<? extends Activity> edit) {
		edit.get().findViewById(R.id.attachments_zone).performClick();
		return next(edit, AttachmentsActivity.class);
	}

	/** The submit / approve / reject screen that the menu item opens. */
	protected static ActivityController<SubmitViewActivity> open(ActivityController<?> from, int menuItem) {
		assertTrue(shadowOf(from.get()).clickMenuItem(menuItem));
		return next(from, SubmitViewActivity.class);
	}

	/** Starts the activity that the caller asked for, and the host turns. */
	protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
		ActivityController<T> next = Host.startNext(from, type);
		Host.turn();
		return next;
	}

	/** Waits a minute at most for the activity to ask for another, as a background save does. */
	protected static boolean started(ActivityController<?> from) {
		// Polls for up to 60 s.
		return Host.runUntil(() -> shadowOf(from.get()).peekNextStartedActivity() != null, 60000);
	}

	/** Waits for the activity that a background save asks for, then starts it. */
	protected static <T extends Activity> ActivityController<T> awaitNext(ActivityController<?> from, Class<T> type) {
		assertTrue("started " + type.getSimpleName(), started(from));
		return next(from, type);
	}

	/** The options menu of the activity, as it would show. */
	protected static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Created and then prepared, so the visibility set in onPrepareOptionsMenu applies.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The edit screen's accept (save) menu item clicked. */
	protected static boolean save(ActivityController<? extends Activity> edit) {
		return shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_accept);
	}

	/** A tap on the list row of the form field. */
	protected static void tap(OpenAirListActivity activity, int fieldId) {
		activity.getListView().performItemClick(null, position(activity.getListView(), fieldId), 0);
		Host.turn();
	}

	/** A finger's tap on the view, given to its window at the view's centre as the touch screen gives it. */
	protected static void touch(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre in window coordinates, since the events go to the root view.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		fingers(view.getRootView(), MotionEvent.ACTION_DOWN, now, now, x, y);
		fingers(view.getRootView(), MotionEvent.ACTION_UP, now, now + 50, x, y);
		// Down and up 50 ms apart at one place, then the looper is idled for 1 s so the click and
		// what it posts run.
		idle(1);
		Host.turn();
	}

	/** The fingers (x, y, x, y, ...) on the window as the touch screen reports them: the action, when the first finger came down, and now. */
	protected static void fingers(View window, int action, long downTime, long time, float... xy) {
		// Two values per finger, with ids 0, 1 and so on. An odd last value is dropped: 5 values
		// give 2 fingers.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		window.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The visible row view of the form field. */
	protected static View row(OpenAirListActivity activity, int fieldId) {
		ListView list = activity.getListView();
		// Only visible rows are children. Example: a field at position 7 with the first visible
		// row at 3 is child 4.
		return list.getChildAt(position(list, fieldId) - list.getFirstVisiblePosition());
	}

	private static int position(ListView list, int fieldId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter kind maps a position to its item in its own way.
			Object item = adapter instanceof SeparatedListEditAdapter ? ((SeparatedListEditAdapter) adapter).getVisibleItem(i)
					: adapter instanceof OAListEditAdapter ? ((OAListEditAdapter) adapter).getFormFieldOnPosition(i) : adapter.getItem(i);
			if (item instanceof FormField && ((FormField) item).getFieldID() == fieldId)
				return i;
		}
		throw new AssertionError("no field " + fieldId);
	}

	/** Types into the edit text of the field's row. */
	protected static void enter(OpenAirListActivity activity, int fieldId, String text) {
		((EditText) row(activity, fieldId).findViewById(R.id.editText)).setText(text);
		Host.turn();
	}

	/** The open dialog accepted (its OK button). */
	protected static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton).performClick();
	}

	/** Types into the open text dialog and accepts it. */
	protected static void type(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(text);
		confirm();
		Host.turn();
	}

	/** Sets the open date picker dialog to the day and accepts it. */
	protected static void date(Calendar day) {
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		confirm();
		Host.turn();
	}

	/** Picks the first row of the open list dialog whose text contains the value. */
	protected static void pick(String value) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.openair_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).contains(value)) {
				list.performItemClick(null, i, 0);
				Host.turn();
				return;
			}
		throw new AssertionError("no " + value);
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
			// Static fields only, skipping the synthetic ones.
			if (!Modifier.isStatic(modifiers) || field.isSynthetic())
				continue;
			field.setAccessible(true);
			Object value = field.get(null);
			// Collections and maps are emptied in place, final ones included, so holders of the
			// same object see them empty.
			if (value instanceof Collection)
				((Collection<?>) value).clear();
			else if (value instanceof Map)
				((Map<?, ?>) value).clear();
			else if (!Modifier.isFinal(modifiers))
				field.set(null, field.getType() == boolean.class ? false : field.getType().isPrimitive() ? (Object) 0 : null);
		}
	}
}
