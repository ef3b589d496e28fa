package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The README's start command (not a test): starts the XML API server stand-in, boots the app from the
 * manifest's launcher under Robolectric, does the host's part for a few seconds, then saves a picture of
 * the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		ApiServer server = new ApiServer(Integer.getInteger("port", 0), "stubs/server/data.xml").start();
		System.out.println("XML API server stand-in: http://127.0.0.1:" + server.getPort());
		Host.secureScreenLock();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Deque<ActivityController<?>> stack = new ArrayDeque<>();
		stack.push(start(launch));
		// The app's clock moves one second per turn for twelve turns, unlike a device where time
		// runs on its own; a finishing root activity stays on the stack, where Android would close
		// it.
		for (int i = 0; i < 12; i++) {
			Host.turn();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ActivityController<?> top = stack.peek();
			Intent next = shadowOf(top.get()).getNextStartedActivity();
			if (next != null) {
				top.pause();
				stack.push(start(next));
			} else if (top.get().isFinishing() && stack.size() > 1) {
				stack.pop();
				Host.returnResult(top, stack.peek());
			}
		}
		Activity top = stack.peek().get();
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + top.getClass().getName() + " (target/screen.png)");
		printTexts(root);
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<?> start(Intent intent) throws ClassNotFoundException {
		// An intent without an explicit component fails here, where Android would resolve it
		// through the package manager.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
