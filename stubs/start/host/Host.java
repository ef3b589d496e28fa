package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivania.java.android.service.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as Android would do it: keeps the main looper
 * going, delivers the services the app starts with startService, and starts the activities it asks for.
 */
public final class Host {
	private static ServiceController<SyncService> _syncService;
	private static int _startId;

	private Host() {}

	/** A new application: the services of the one before are gone. */
	public static void reset() {
		_syncService = null;
	}

	/** The device has a secure screen lock, so the key chain of the app is unlocked. */
	public static void secureScreenLock() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
	}

	/** One turn of the host's loop: services started by the app are delivered, the main looper idles. */
	public static int turn() {
		int delivered = _startId;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && SyncService.class.getName().equals(intent.getComponent().getClassName())) {
				if (_syncService == null)
					_syncService = Robolectric.buildService(SyncService.class).create();
				_syncService.withIntent(intent).startCommand(0, ++_startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return _startId - delivered;
	}

	/** Runs the host's loop until the sync service has done every task the app gave it. */
	public static boolean settle(long timeoutMillis) {
		turn();
		do {
			if (_syncService == null)
				return true;
			AtomicBoolean done = new AtomicBoolean();
			SyncService.executeThreadPool(() -> done.set(true));
			if (!runUntil(done::get, timeoutMillis))
				return false;
		} while (turn() > 0);
		return true;
	}

	/** Runs the host's loop until done answers true, or the time is up; answers done's last answer. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		turn();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			turn();
		}
		return true;
	}

	/** Starts the activity that the given one asked for last, as Android would; null when it asked for none. */
	public static <T extends Activity> ActivityController<T> startNext(ActivityController<?> from, Class<T> expected) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		if (intent == null)
			return null;
		if (!expected.getName().equals(intent.getComponent().getClassName()))
			throw new IllegalStateException("started " + intent.getComponent().getClassName());
		from.pause();
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** The finished activity goes; its result goes back to the one that started it, which comes back on screen. */
	public static void returnResult(ActivityController<?> finished, ActivityController<?> caller) {
		Activity activity = finished.get();
		finished.pause().stop().destroy();
		shadowOf(caller.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		caller.resume();
		turn();
	}
}
