/*
 * Robolectric tests of browsing: the home gallery of editor's picks, the all-games list with its
 * paging and catalogue switch, and a game's detail page. Each test builds the tabbed MainActive
 * with BoxRun.tabs() and waits on shared DRemberValue state until the background loading it checks
 * is done. It then drives the views and compares what they show with the titles, counts and prices
 * the server returns.
 */
package main.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import main.BoxRun;
import main.Served;
import main.alone.MainAlone;
import main.box.control.BCIndexGallery;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends Served {
	@Test
	public void homeGalleryShowsPicksWithFetchedCoversAndOpensDetail() {
		MainActive box = BoxRun.tabs();
		// The covers count as fetched only when all four picks exist and none of them still
		// answers UseBitmap() with the shared DRemberValue.LoadBitmap, compared by identity.
		BoxRun.waitFor("covers", () -> DRemberValue.RecommendList != null && DRemberValue.RecommendList.size() == 4
				&& DRemberValue.RecommendList.stream().allMatch(g -> g.UseBitmap() != DRemberValue.LoadBitmap));
		// Idles another 200 ms so the gallery's views can take up the fetched bitmaps before the
		// selected one is read.
		BoxRun.idle(200);
		BCIndexGallery gallery = box.findViewById(R.id.b_indexgallery);
		ImageView cover = gallery.getSelectedView().findViewById(R.id.b_c_gameindeximage);
		DGameData shown = (DGameData) gallery.getSelectedItem();
		// The shown cover must be the very bitmap the game holds, 640 pixels wide, unlike the
		// 115-pixel list thumbnails checked in the next test.
		assertEquals(shown.UseBitmap(), ((BitmapDrawable) cover.getDrawable()).getBitmap());
		assertEquals(640, shown.UseBitmap().getWidth());
		// Pressing the selected item's button must open MainAlone on the same game, matched by its
		// title.
		gallery.getSelectedView().findViewById(R.id.b_c_gameindexbutton).performClick();
		MainAlone detail = BoxRun.open(MainAlone.class);
		assertEquals(shown.gameName, ((TextView) detail.findViewById(R.id.a_detailtitle)).getText());
	}

	@Test
	public void allGamesPagesOnAndSwitchesCatalogue() {
		MainActive box = BoxRun.tabs();
		box.findViewById(R.id.radio1).performClick();
		BoxRun.waitFor("first page", () -> box.findViewById(R.id.b_allgamelist) != null);
		BAllGame all = (BAllGame) BoxRun.tab(box);
		ListView list = box.findViewById(R.id.b_allgamelist);
		// The first page holds 12 rows. Each scroll to the bottom asks for more, and both the
		// second and third leave 15, so the second load brings the last 3 games and the third
		// brings none.
		assertEquals(12, list.getCount());
		BoxRun.waitFor("thumbnails", () -> DRemberValue.GameList.get(0).UseBitmap() != DRemberValue.LoadBitmap);
		assertEquals(115, DRemberValue.GameList.get(0).UseBitmap().getWidth());
		for (int expected : new int[] { 15, 15 }) {
			BoxRun.toBottom(list, all);
			assertEquals(expected, list.getCount());
		}
		// With nothing left to load, an idle scroll state must show the toast saying the end of
		// the list was reached.
		all.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经到底啦:>", ShadowToast.getTextOfLatestToast());
		BoxRun.idle(200);

		// Opens the catalogue chooser and picks its second entry; the header then names the
		// romance tag with 8 games, and the list shrinks to those 8.
		box.findViewById(R.id.datalistname).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		BoxRun.waitFor("tag page", () -> box.findViewById(R.id.datalistname) != null);
		assertEquals("恋爱(8) ▼", ((TextView) box.findViewById(R.id.datalistname)).getText());
		assertEquals(8, ((ListView) box.findViewById(R.id.b_allgamelist)).getCount());
		BoxRun.waitFor("tag thumbnails", () -> DRemberValue.GameList.get(7).UseBitmap() != DRemberValue.LoadBitmap);
		// Waits for BAllGame.isRun to clear, so the thumbnail pass has ended before threads are
		// counted.
		BoxRun.waitFor("the thumbnails' pass to end at the list's end", () -> !all.isRun);
		// Counts live threads with a frame in a nested or anonymous class of BAllGame; exactly one
		// must be found, so switching catalogue adds no second one.
		assertEquals(1, Thread.getAllStackTraces().values().stream()
				.filter(frames -> Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith("main.box.BAllGame$"))).count());
	}

	@Test
	public void detailShowsServerFieldsImagesAndPrice() {
		MainActive box = BoxRun.tabs();
		box.findViewById(R.id.radio1).performClick();
		BoxRun.waitFor("first page", () -> box.findViewById(R.id.b_allgamelist) != null);
		((BAllGame) BoxRun.tab(box)).onItemClick(null, null, 1, 1);
		// Row 1 is the free game; onItemClick gets a null parent and view, so BAllGame must find
		// the game by position alone.
		MainAlone detail = BoxRun.open(MainAlone.class);
		// The size text is cut at its first digit, so only its label is compared and not the
		// number after it.
		assertEquals("雨中车站|作者：阿木|字数：6200|状态：完结|评分：6.7|人气：197|更新：2024-03-10|大小：",
				text(detail, R.id.a_detailtitle) + "|" + text(detail, R.id.a_detailauthor) + "|"
						+ text(detail, R.id.a_detailwcount) + "|" + text(detail, R.id.a_detailstatus) + "|"
						+ text(detail, R.id.a_detaillevel) + "|" + text(detail, R.id.a_detailpopularity) + "|"
						+ text(detail, R.id.a_detailupdate) + "|" + text(detail, R.id.a_detailsize).replaceAll("\\d.*", ""));
		assertEquals("大雨夜，小站里只剩下两个等车的人。", text(detail, R.id.a_detailmsg));
		assertEquals("下载(免费)", text(detail, R.id.a_detailbutton));
		Adapter images = ((BCIndexGallery) detail.findViewById(R.id.a_detailimages)).getAdapter();
		// Waits on images 0 and 2, then checks image 1 too, so all three have left LoadBitmap.
		BoxRun.waitFor("images", () -> images.getItem(0) != DRemberValue.LoadBitmap && images.getItem(2) != DRemberValue.LoadBitmap);
		assertNotSame(images.getItem(1), DRemberValue.LoadBitmap);
		View page = ((ViewGroup) detail.findViewById(R.id.alone_main)).getChildAt(0);
		// A restart and start of the same activity must keep the very same first child of
		// alone_main, so the detail page is not rebuilt when the screen comes back.
		new Instrumentation().callActivityOnRestart(detail);
		new Instrumentation().callActivityOnStart(detail);
		assertSame(page, ((ViewGroup) detail.findViewById(R.id.alone_main)).getChildAt(0));
		detail.findViewById(R.id.a_detailback).performClick();
		assertTrue(detail.isFinishing());

		((BAllGame) BoxRun.tab(box)).onItemClick(null, null, 2, 2);
		// Row 2 is a paid game, whose button shows a price of 30 points instead of free.
		assertEquals("下载(30点积分 )", text(BoxRun.open(MainAlone.class), R.id.a_detailbutton));
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
