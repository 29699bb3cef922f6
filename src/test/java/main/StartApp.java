/*
 * Starts the launcher, idles 2 s and prints the screen. Then, for each comma-separated text in the
 * click property, it taps the first view showing that text, idles again and prints. Empty entries,
 * from a missing property or stray commas, are skipped.
 */
package main;

import android.view.View;

import main.box.MainActive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host, and prints what the screen shows. The texts given in
 * -Dclick=a,b are tapped in turn, each followed by the screen again. Not a test: run it with
 * -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() {
		MainActive box = BoxRun.start();
		BoxRun.idle(2000);
		print(box);
		for (String text : System.getProperty("click", "").split(",")) {
			if (text.isEmpty())
				continue;
			java.util.ArrayList<View> found = new java.util.ArrayList<>();
			// FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
			// several views can match; only the first one found is tapped.
			box.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			System.out.println("> click " + text + (found.isEmpty() ? ": not on the screen" : ""));
			if (!found.isEmpty())
				found.get(0).performClick();
			BoxRun.idle(2000);
			print(box);
		}
	}

	private static void print(MainActive box) {
		System.out.print(BoxRun.screen(box));
		// The latest toast stays recorded, so the same toast may be printed again after later
		// clicks.
		if (ShadowToast.getLatestToast() != null)
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
	}
}
