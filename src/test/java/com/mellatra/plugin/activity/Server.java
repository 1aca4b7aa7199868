/*
 * A JUnit rule and static helpers for the Robolectric tests. start launches the ApiServer process
 * and blocks until it accepts connections, and stop ends it. The other helpers run the main looper
 * and read or tap views of the ActionBar and pull-to-refresh list by child index.
 */
package com.mellatra.plugin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in (stubs/server), as a rule for each test or by hand, and waits for
 * replies on the main looper.
 */
public class Server extends ExternalResource {
	/**
	 * Shared by the rule and by direct calls; while it is set, start does nothing, so only one
	 * server runs at a time.
	 */
	private static Process process;

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static synchronized void start() throws Exception {
		if (process != null)
			return;
		// Runs the server's source file with the same JDK's java launcher. The relative paths need
		// the project root as working directory and an existing target folder for the log.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java",
				"stubs/server/data.json").redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("sandbox.app.example", 80)) {
				return;
			} catch (Exception e) {
				// A process that has died fails at once instead of waiting out the 30 seconds.
				if (System.currentTimeMillis() > end || !process.isAlive())
					throw new IllegalStateException("API server did not start; see target/server.log", e);
				Thread.sleep(100);
			}
		}
	}

	public static synchronized void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			// Waits for the exit so that the next start cannot connect to the old server while it
			// still holds the port.
			process.waitFor();
			process = null;
		}
	}

	/** Runs the main looper, with its clock, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// idleFor moves Robolectric's clock 50 ms and runs the main-looper tasks due by then;
			// the real sleep gives the server and background threads time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Lets pending and delayed work of the main looper run without a reply to wait for. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			// 20 rounds of 100 ms advance the looper clock by 2 seconds while taking about 200 ms
			// of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** The title that the activity's action bar shows. */
	public static String title(Activity activity) {
		ViewGroup bar = activity.findViewById(R.id.actionBar1);
		// Child 1 is the title, because the ActionBar adds the home group, the title and the
		// actions group in that order.
		return ((TextView) bar.getChildAt(1)).getText().toString();
	}

	/** Taps the action bar's home button (index -1) or its action of that index. */
	public static void tapAction(Activity activity, int index) {
		ViewGroup bar = activity.findViewById(R.id.actionBar1);
		// Index -1 picks child 0, the home group, and its button 0; index 2, say, picks button 2
		// of child 2, the actions group.
		ViewGroup group = (ViewGroup) bar.getChildAt(index < 0 ? 0 : 2);
		group.getChildAt(Math.max(index, 0)).performClick();
	}

	/** The list inside a pull-to-refresh view. */
	public static ListView list(View pullToRefresh) {
		return (ListView) ((ViewGroup) pullToRefresh).getChildAt(1);
	}

	/** Drags a pull-to-refresh view down from the top (down) or up from its end. */
	public static void pull(View pullToRefresh, boolean down) throws InterruptedException {
		ListView list = list(pullToRefresh);
		// Scrolls to the needed end first, since the drag only counts when isReadyForPullStart or
		// isReadyForPullEnd holds.
		list.setSelection(down ? 0 : list.getCount() - 1);
		settle();
		long t = SystemClock.uptimeMillis();
		// Gives a 300-pixel move either way, past the 60-pixel threshold; only down and up events
		// are sent because the view reads just those two.
		float from = down ? 100 : 400, to = down ? 400 : 100;
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, to, 0));
	}

	/** The text of a TextView of row "position" as the list's adapter binds it. */
	public static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
