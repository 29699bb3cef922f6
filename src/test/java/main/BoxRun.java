/*
 * Drives the app in Robolectric with its background threads live. reset clears the app's static
 * state. offline, silent and serve point the JVM's http proxy properties at a closed port, a mute
 * socket or the stub GameBoxServer. start and tabs build the launcher screen. Waiting is done by
 * polling: step advances the paused main looper 10 ms and sleeps 10 ms of real time, idle repeats
 * step for a span, and waitFor repeats it until a condition holds or 30 s pass. screen turns
 * visible texts into lines that tests compare.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import gamebox.server.GameBoxServer;

import main.box.MainActive;
import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.box.root.RCache;
import main.opalyer_low.R;
import main.rbrs.TempVar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs the app in Robolectric as a device would: its threads run for real, the main looper is idled meanwhile. */
public final class BoxRun {
	private BoxRun() {
	}

	/** The app keeps its state in statics, which outlive a test in Robolectric's sandbox: start each test afresh. */
	@SuppressWarnings({ "deprecation", "removal" })
	public static void reset() {
		// The app's loader threads run on after their screen is gone: end the last test's, and let
		// what they posted reach its own screens, before the statics are set afresh. Each is ended
		// while it sleeps: ended in the midst of its work, it would leave a class or a queue half made.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread != Thread.currentThread() && Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getClassName().matches("main\\.(box|alone)\\..*"))) {
				// The wait also ends once the thread has finished. Otherwise it needs the top
				// frame to be Thread.sleep.
				waitFor("a sleep of " + thread, () -> !thread.isAlive() || Arrays.stream(thread.getStackTrace()).limit(1).anyMatch(f -> f.getClassName().equals("java.lang.Thread") && f.getMethodName().equals("sleep")));
				// stop is deprecated, which is what the SuppressWarnings on reset covers.
				thread.stop();
			}
		// Idling 100 ms runs what the stopped threads had posted to the main looper before the
		// fields below change under it.
		idle(100);
		// PathBase follows Robolectric's external storage directory, so files the app saves, such
		// as info.oge, land there.
		DRemberValue.PathBase = Environment.getExternalStorageDirectory() + "/AvgOrange/";
		DRemberValue.DownFileList = new ArrayList<>();
		DRemberValue.DownGameList = null;
		DRemberValue.GameList = DRemberValue.RecommendList = DRemberValue.Favorites = DRemberValue.MyGame = null;
		DRemberValue.ShowList = null;
		DRemberValue.Catalog = null;
		DRemberValue.TagIndex = DRemberValue.AddHp = DRemberValue.CatalInt = 0;
		DRemberValue.HaveWeb = DRemberValue.isLogin = false;
		DRemberValue.inWifi = DRemberValue.IsGameList = true;
		DRemberValue.WebUrl = "";
		DWebConfig.apiBase = DWebConfig.urlBaseres = DWebConfig.htmlIntro = DWebConfig.wapAliPay = null;
		DWebConfig.appInfo = null;
		DWebConfig.goods = null;
		TempVar.allActivities.clear();
		TempVar.IsAntiAlias = TempVar.IsUserBitmapFont = TempVar.IsZoom = TempVar.IsButtonTwice = TempVar.IsHeightAntiAnias = false;
		TempVar.GamePath = null;
		TempVar.gm = null;
		RCache.RemoveCache();
	}

	/** No server: the proxy setting points at a closed loopback port, so every call fails at once. */
	public static void offline() throws Exception {
		reset();
		// Binding port 0 and closing at once leaves proxyPort naming a port with no listener, so
		// connections are refused.
		silent().close();
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	/** A server that takes each call and never answers, reached through the proxy setting. */
	public static ServerSocket silent() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// Port 0 takes a free port. The socket is never accepted from, so connections wait in its
		// backlog with no answer.
		System.setProperty("http.proxyPort", "" + socket.getLocalPort());
		return socket;
	}

	/** The game box server's replacement on a free loopback port, reached through the proxy setting. */
	public static GameBoxServer serve() throws Exception {
		reset();
		// The stub serves data from stubs/gamebox/data, relative to the working directory.
		GameBoxServer server = GameBoxServer.start(0, new File("stubs/gamebox/data"));
		// With proxyHost and proxyPort set, every HttpURLConnection in this JVM goes to the stub,
		// whatever host the app asks for.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		return server;
	}

	/** Creates the launcher screen on wifi and waits for its start-up thread to hand back to the main looper. */
	public static MainActive start() {
		MainActive box = Robolectric.buildActivity(MainActive.class).setup().get();
		wifi(box, true);
		// Start-up counts as done once the view imageView1 is no longer in the tree.
		waitFor("start-up", () -> box.findViewById(R.id.imageView1) == null);
		return box;
	}

	/** Starts the app and goes past the first-run teaching screen to the tabs. */
	public static MainActive tabs() {
		MainActive box = start();
		box.findViewById(R.id.box_teach_button).performClick();
		waitFor("home", () -> box.findViewById(R.id.b_indexgallery) != null);
		return box;
	}

	/** Opens the screen that the app asked for last, as Android would. */
	public static <T extends Activity> T open(Class<T> screen) {
		// getNextStartedActivity removes the intent from Robolectric's record, so each call uses
		// up one startActivity. The assertion fails if the app last started some other screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen a tab shows, under the tabs. */
	public static View tab(MainActive box) {
		return ((ViewGroup) box.findViewById(R.id.main_layout)).getChildAt(0);
	}

	/** Scrolls the list to its last row and lets the page's scroll listener see it stop there. */
	public static void toBottom(ListView list, AbsListView.OnScrollListener page) {
		// After the selection moves, the listener is told the scroll went idle, as a finished
		// fling would report. The final second gives a page load time to answer.
		list.setSelection(list.getCount() - 1);
		idle(100);
		page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle(1000);
	}

	/** Robolectric's network state: wifi connected, or there and not connected. */
	public static void wifi(Context context, boolean on) {
		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both states report the network as available; only the connected state differs.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	public static void idle(long millis) {
		// The bound is wall-clock time: steps run until millis have passed, whatever the app does.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			step();
		}
	}

	public static void waitFor(String what, BooleanSupplier done) {
		// The condition is checked before each step, so one that is already true returns at once.
		// After 30 s, fail throws AssertionError.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			step();
		}
	}

	private static void step() {
		// Advancing the paused looper runs tasks due within the next 10 ms, and the real sleep
		// lets background threads progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** What the screen shows: each shown text on a line, then the open dialog's title. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert dialog is looked at, and only while it is showing.
		if (dialog != null && dialog.isShowing())
			out.append("[dialog] ").append(shadowOf(dialog).getTitle()).append('\n');
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden views and their whole subtree are skipped. For example, a visible Button showing
		// OK adds the line [Button] OK.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append('[').append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
