/*
 * Robolectric tests of the first start with the server reachable: what the app fetches around the
 * teaching screen, that the install log does not hold that screen, and the update prompt when the
 * server reports a newer version. Any server field a test needs is set before MainActive starts.
 */
package main.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.net.ServerSocket;

import main.BoxRun;
import main.Served;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerStartTest extends Served {
	@Test
	public void firstStartTakesTokenCatalogueAndPicksFromServer() {
		MainActive box = BoxRun.start();
		box.findViewById(R.id.box_teach_button).performClick();
		// No toast may appear, so a reachable server shows no network error.
		assertNull(ShadowToast.getLatestToast());
		BoxRun.waitFor("the install log", () -> server.installs == 1);
		assertFalse(DRemberValue.Login.token.isEmpty());
		// A guest session is expected: a non-empty token, uid "0", and three catalogues, with the
		// third's id being 2.
		assertEquals("0", DRemberValue.Login.uid);
		assertEquals(3, DRemberValue.Catalog.size());
		assertEquals(2, DRemberValue.Catalog.get(2).id);
		BoxRun.waitFor("the editor's picks", () -> BoxRun.screen(box).contains("月下来信"));
		// No dialog on screen means no update prompt.
		assertFalse(BoxRun.screen(box).contains("[dialog]"));
	}

	@Test
	public void firstStartLogsTheInstallWithoutHoldingTheScreen() throws Exception {
		MainActive box = Robolectric.buildActivity(MainActive.class).setup().get();
		BoxRun.waitFor("the catalogue", () -> DRemberValue.Catalog != null);
		// While the socket from BoxRun.silent() is held, the teaching screen must still appear
		// within 5 s.
		try (ServerSocket silent = BoxRun.silent()) {
			long start = System.currentTimeMillis();
			BoxRun.waitFor("the teaching screen", () -> box.findViewById(R.id.box_teach_button) != null);
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void newerVersionOnServerAsksToUpdateAndOkOpensUpdatePage() {
		// A version above the app's own makes start-up ask for an update; the dialog's positive
		// button must start an ACTION_VIEW on the update page.
		server.appVer = "1.3.0.0";
		MainActive box = BoxRun.start();
		box.findViewById(R.id.box_teach_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BoxRun.idle(50);
		Intent intent = shadowOf(box).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://api.gamebox.example/m/update.php", intent.getDataString());
	}
}
