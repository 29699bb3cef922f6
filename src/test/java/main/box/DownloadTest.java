/*
 * Robolectric tests of the download tab: queuing a game from its detail page, pausing and
 * resuming, surviving a restart, deleting, starting the downloaded game, and waiting for wifi. The
 * helpers chain together. detail opens the all-games tab and a row's MainAlone, download presses
 * that screen's button, and downloads switches to the download tab and returns its list for
 * down_button1 (finished games) or down_button2 (tasks in progress). Progress is read from shared
 * DRemberValue state: DownFileList empties once every task is done. A task's type is 1 once
 * started, 2 when paused and 4 while waiting for wifi, as these tests expect.
 */
package main.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import main.BoxRun;
import main.Served;
import main.alone.MainAlone;
import main.box.data.DDownFileList;
import main.box.data.DRemberValue;
import main.opalyer.OrgPlayerActivity;
import main.opalyer_low.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends Served {
	@Test
	public void freeGameDownloadsIntoItsFolderAndIsListedFinished() {
		MainActive box = BoxRun.tabs();
		MainAlone detail = download(box, 1);
		// The toast confirms that a download task was created for the free game of row 1.
		assertEquals("成功建立《雨中车站》下载任务", ShadowToast.getTextOfLatestToast());
		// down_button2 lists tasks still in progress; the new task is its only row.
		ListView list = downloads(box, R.id.down_button2);
		assertEquals(1, list.getCount());
		assertEquals("雨中车站", ((DDownFileList) list.getItemAtPosition(0)).title);
		// DownFileList empties when the task completes. The files must then sit in a folder named
		// after the game under PathBase, with subfolders such as scene kept.
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
		File folder = new File(DRemberValue.PathBase + "雨中车站");
		for (String name : new String[] { "game.txt0", "scene/start.txt0", "game.org", "GameIco.png0" })
			assertTrue(name, new File(folder, name).isFile());
		// Exactly one notification is posted for the finished download.
		NotificationManager notes = (NotificationManager) box.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notes).size());
		// down_button1 lists finished games: the row's title comes from getView, and the game's
		// image must no longer be LoadBitmap.
		list = downloads(box, R.id.down_button1);
		assertEquals("雨中车站", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.b_c_gamelisttitle)).getText());
		assertNotSame(DRemberValue.LoadBitmap, DRemberValue.DownGameList.get(0).image);

		// Pressing download again on the same detail screen must not queue a duplicate; the toast
		// says the game is already downloaded or listed.
		detail.findViewById(R.id.a_detailbutton).performClick();
		assertEquals("《雨中车站》已成功下载或已存在下载列表:>", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pausedTaskResumesAndFinishes() {
		MainActive box = BoxRun.tabs();
		download(box, 1);
		ListView list = downloads(box, R.id.down_button2);
		DDownFileList task = DRemberValue.DownFileList.get(0);
		// The pause button is pressed only after the task reports type 1.
		BoxRun.waitFor("start", () -> task.type == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.b_c_gamedownbutton).performClick();
		// After 2.5 s of idling, the task must still be paused (type 2) and unfinished; the second
		// press resumes it.
		BoxRun.idle(2500);
		assertEquals(2, task.type);
		assertFalse(task.IsFinish());
		list.getAdapter().getView(0, null, list).findViewById(R.id.b_c_gamedownbutton).performClick();
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
		assertTrue(new File(DRemberValue.PathBase + "雨中车站/game.org").isFile());
	}

	@Test
	public void unfinishedTaskIsBackPausedAfterRestartAndFinishes() {
		MainActive box = BoxRun.tabs();
		download(box, 1);
		DDownFileList task = DRemberValue.DownFileList.get(0);
		ListView list = downloads(box, R.id.down_button2);
		BoxRun.waitFor("start", () -> task.type == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.b_c_gamedownbutton).performClick();
		// Paused right after start, game.txt0 is not yet written, so the restored task still has
		// work left.
		assertFalse(new File(DRemberValue.PathBase + "雨中车站/game.txt0").exists());
		// After BoxRun.reset and a new start, the unfinished task must come back with the same
		// title as a paused type 2 task, and one press must then finish it.
		BoxRun.reset();
		box = BoxRun.start();
		list = downloads(box, R.id.down_button2);
		assertEquals(1, list.getCount());
		DDownFileList restored = DRemberValue.DownFileList.get(0);
		assertEquals("雨中车站", restored.title);
		assertEquals(2, restored.type);
		list.getAdapter().getView(0, null, list).findViewById(R.id.b_c_gamedownbutton).performClick();
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
		for (String name : new String[] { "game.txt0", "scene/start.txt0", "game.org" })
			assertTrue(name, new File(DRemberValue.PathBase + "雨中车站/" + name).isFile());
	}

	@Test
	public void longPressDeletesFinishedGameAndTask() {
		MainActive box = BoxRun.tabs();
		download(box, 1);
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
		// A second download, of row 0, is started, and it is deleted while running.
		download(box, 0);
		ListView list = downloads(box, R.id.down_button2);
		DDownFileList task = DRemberValue.DownFileList.get(0);
		BoxRun.waitFor("start", () -> task.type == 1);
		delete(list);
		// Deleting a running task empties DownGameThread and the list at once, and 3 s later its
		// game.org is still absent, so no thread kept writing.
		assertTrue(DRemberValue.DownGameThread.isEmpty());
		assertEquals(0, list.getCount());
		BoxRun.idle(3000);
		assertFalse(new File(DRemberValue.PathBase + "月下来信/game.org").exists());

		// Deleting the finished game removes its folder; rereading the saved list with
		// ReadDownList must then give no tasks, so the deletion was stored.
		list = downloads(box, R.id.down_button1);
		delete(list);
		BoxRun.waitFor("folder deleted", () -> !new File(DRemberValue.PathBase + "雨中车站").exists());
		assertEquals(0, list.getCount());
		DRemberValue.ReadDownList();
		assertTrue(DRemberValue.DownFileList.isEmpty());
	}

	@Test
	public void downloadedGameStartsInPlayerAndComesBack() {
		MainActive box = BoxRun.tabs();
		download(box, 1).findViewById(R.id.a_detailback).performClick();
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
		download(box, 0);
		DDownFileList task = DRemberValue.DownFileList.get(0);
		BoxRun.waitFor("start", () -> task.type == 1);
		// The running second task is set by hand to type 2, the paused value; it is still the one
		// task listed after the player is left.
		task.type = 2;
		MainAlone detail = detail(box, 1);
		// For a downloaded game, the detail button reads "start game" and opens OrgPlayerActivity,
		// whose screen must show the game's name.
		assertEquals("开始游戏", ((TextView) detail.findViewById(R.id.a_detailbutton)).getText());
		detail.findViewById(R.id.a_detailbutton).performClick();
		OrgPlayerActivity player = BoxRun.open(OrgPlayerActivity.class);
		assertTrue(BoxRun.screen(player).contains("雨中车站"));
		// Back from the player must return to MainActive with its tab bar present.
		player.onBackPressed();
		MainActive back = BoxRun.open(MainActive.class);
		assertTrue(back.findViewById(R.id.radio2) != null);
		assertEquals(1, DRemberValue.DownFileList.size());

		ListView list = downloads(box, R.id.down_button1);
		// The finished list's start button is the second way into the player.
		list.getAdapter().getView(0, null, list).findViewById(R.id.b_c_gameliststart).performClick();
		assertTrue(BoxRun.screen(BoxRun.open(OrgPlayerActivity.class)).contains("雨中车站"));
	}

	@Test
	public void wifiOnlyTaskWaitsForWifi() {
		MainActive box = BoxRun.tabs();
		// With wifi off, the task waits as type 4 and stays unfinished for 2 s; turning wifi on
		// lets it finish without another press.
		BoxRun.wifi(box, false);
		download(box, 1);
		DDownFileList task = DRemberValue.DownFileList.get(0);
		BoxRun.waitFor("waiting", () -> task.type == 4);
		BoxRun.idle(2000);
		assertFalse(task.IsFinish());
		BoxRun.wifi(box, true);
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
	}

	@Test
	public void filesSentWithoutALengthDownloadToo() {
		// With chunked set, game files come without a Content-Length, and game.txt0 must still be
		// written whole, 81 bytes.
		server.chunked = true;
		download(BoxRun.tabs(), 1);
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
		assertEquals(81, new File(DRemberValue.PathBase + "雨中车站/game.txt0").length());
	}

	/**
	 * Package-visible so SettingsTest can reuse it; row is a position in the first page of the
	 * all-games list.
	 */
	static MainAlone detail(MainActive box, int row) {
		box.findViewById(R.id.radio1).performClick();
		BoxRun.waitFor("first page", () -> box.findViewById(R.id.b_allgamelist) != null);
		((BAllGame) BoxRun.tab(box)).onItemClick(null, null, row, row);
		return BoxRun.open(MainAlone.class);
	}

	private static MainAlone download(MainActive box, int row) {
		MainAlone detail = detail(box, row);
		detail.findViewById(R.id.a_detailbutton).performClick();
		return detail;
	}

	/** Long-presses the first row and says yes. */
	private static void delete(ListView list) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 100 ms idle gives the deletion time to run before callers check lists and files.
		BoxRun.idle(100);
	}

	private static ListView downloads(MainActive box, int which) {
		box.findViewById(R.id.radio2).performClick();
		box.findViewById(which).performClick();
		return box.findViewById(R.id.down_list);
	}
}
