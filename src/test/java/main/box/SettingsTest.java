/*
 * Robolectric tests of the "mine" tab and what it opens: game options kept across a restart, the
 * wifi-only switch, feedback, the shop's payment page, the maker tab's web view and the back-key
 * exit dialog. The row helper selects radio4 and clicks a list position to open MainAlone on that
 * screen. checks renders the five option boxes as one string for comparison. link pulls an href
 * out of served HTML so a WebViewClient can be fed the next address.
 */
package main.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.BoxRun;
import main.Served;
import main.alone.ABuy;
import main.alone.MainAlone;
import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.opalyer_low.R;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends Served {
	@Test
	public void gameSettingsKeepAntiAliasingWithTheHighOneAndSurviveARestart() {
		MainAlone options = row(BoxRun.tabs(), R.id.b_self_list2, 0);
		// At first, only the second of the five option boxes is checked.
		assertEquals("false true false false false", checks(options));
		// Checking o_check5 must turn on both TempVar.IsHeightAntiAnias and TempVar.IsAntiAlias.
		options.findViewById(R.id.o_check5).performClick();
		assertTrue(TempVar.IsHeightAntiAnias && TempVar.IsAntiAlias);
		options.findViewById(R.id.o_check1).performClick();
		options.findViewById(R.id.o_check3).performClick();
		assertEquals("true true true false true", checks(options));
		// After BoxRun.reset and a new start, the same boxes and TempVar flags must come back, so
		// the options are stored and reloaded.
		BoxRun.reset();
		assertEquals("true true true false true", checks(row(BoxRun.start(), R.id.b_self_list2, 0)));
		assertTrue(TempVar.IsAntiAlias && TempVar.IsZoom && TempVar.IsHeightAntiAnias);
	}

	@Test
	public void wifiBoxLetsDownloadsGoWithoutWifi() {
		MainActive box = BoxRun.tabs();
		BoxRun.wifi(box, false);
		box.findViewById(R.id.radio4).performClick();
		ListView list = box.findViewById(R.id.b_self_list2);
		// Row 1 of b_self_list2 is the download-only-on-wifi box; clicking it clears
		// DRemberValue.inWifi, and a download then finishes while wifi is off.
		View wifi = list.getAdapter().getView(1, null, list);
		assertEquals("仅在WIFI下载", ((TextView) wifi.findViewById(R.id.table_text)).getText());
		((CheckBox) wifi.findViewById(R.id.table_check)).performClick();
		assertFalse(DRemberValue.inWifi);
		DownloadTest.detail(box, 1).findViewById(R.id.a_detailbutton).performClick();
		BoxRun.waitFor("download", () -> DRemberValue.DownFileList.isEmpty());
	}

	@Test
	public void feedbackReachesTheServerWithoutHoldingTheScreen() throws Exception {
		MainAlone opinion = row(BoxRun.tabs(), R.id.b_self_list2, 2);
		((EditText) opinion.findViewById(R.id.a_opiniontext)).setText("希望多一些悬疑游戏");
		opinion.findViewById(R.id.a_opinionbutton).performClick();
		// Waits for the toast saying the feedback was received, then checks that the server kept
		// the text exactly once.
		BoxRun.waitFor("answer", () -> "您的意见我们已经收到啦:>".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[希望多一些悬疑游戏]", server.suggestions.toString());
		// A second send while the socket from BoxRun.silent() is held must return within 5 s, so
		// the click does not wait on the network.
		try (ServerSocket silent = BoxRun.silent()) {
			long start = System.currentTimeMillis();
			opinion.findViewById(R.id.a_opinionbutton).performClick();
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void shopOpensThePaymentPageWhoseCancelReloadsTheOrder() {
		MainActive box = BoxRun.tabs();
		// Signs in first, so the shop row can build an order with a user name and uid.
		AccountTest.login(box, "demo", "demo123");
		MainAlone shop = row(box, R.id.b_self_list1, 5);
		ListView goods = shop.findViewById(R.id.goodslist);
		assertEquals(2, goods.getCount());
		View second = goods.getAdapter().getView(1, null, goods);
		// The second good is 600 points for 30 yuan.
		assertEquals("600积分|30元", ((TextView) second.findViewById(R.id.table_text2)).getText() + "|"
				+ ((TextView) second.findViewById(R.id.b_table_button)).getText());
		second.findViewById(R.id.b_table_button).performClick();
		ABuy buy = BoxRun.open(ABuy.class);
		WebView page = buy.findViewById(R.id.buyView);
		String order = shadowOf(page).getLastLoadedUrl();
		// The order address must start with the configured wapAliPay page and good_id 2; fetched
		// with OWeb.GetUrl, it must echo the user name, uid 10001 and the device's oneId.
		assertTrue(order, order.startsWith(DWebConfig.wapAliPay + "?order_platform=android&good_id=2&"));
		String html = OWeb.GetUrl(order);
		assertTrue(html, html.contains("用户名：demo") && html.contains("用户 ID：10001")
				&& html.contains("设备：" + DRemberValue.Login.oneId));
		// Following the cancel link must toast that the purchase was cancelled and load the order
		// address again as the last URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link(html, "alipay_cancel"));
		assertEquals("购买取消", ShadowToast.getTextOfLatestToast());
		assertEquals(order, shadowOf(page).getLastLoadedUrl());
		buy.findViewById(R.id.a_buyback).performClick();
		assertTrue(buy.isFinishing());
	}

	@Test
	public void makerTabKeepsTheLinkFollowed() {
		MainActive box = BoxRun.tabs();
		box.findViewById(R.id.radio3).performClick();
		WebView page = box.findViewById(R.id.webView);
		// The maker tab first loads htmlIntro; after the update link is followed, leaving for
		// radio0 and coming back must show the followed address, not htmlIntro again.
		assertEquals(DWebConfig.htmlIntro, shadowOf(page).getLastLoadedUrl());
		String next = link(OWeb.GetUrl(DWebConfig.htmlIntro), "update");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
		box.findViewById(R.id.radio0).performClick();
		box.findViewById(R.id.radio3).performClick();
		assertEquals(next, shadowOf((WebView) box.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void backKeyAsksBeforeLeavingAndOtherKeysGoOn() {
		MainActive box = BoxRun.tabs();
		// Back asks in a dialog whether to leave the game center; its negative button closes the
		// dialog and the activity keeps running, while volume-up is not consumed, so onKeyDown
		// returns false.
		box.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出晨星游戏中心", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		BoxRun.idle(100);
		assertFalse(dialog.isShowing());
		assertFalse(box.isFinishing());
		assertFalse(box.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	private static MainAlone row(MainActive box, int list, int position) {
		box.findViewById(R.id.radio4).performClick();
		((ListView) box.findViewById(list)).performItemClick(null, position, position);
		return BoxRun.open(MainAlone.class);
	}

	private static String checks(MainAlone options) {
		StringBuilder out = new StringBuilder();
		// Joins each box's isChecked with single spaces, for example "false true false false
		// false".
		for (int id : new int[] { R.id.o_check1, R.id.o_check2, R.id.o_check3, R.id.o_check4, R.id.o_check5 })
			out.append(out.length() > 0 ? " " : "").append(((CheckBox) options.findViewById(id)).isChecked());
		return out.toString();
	}

	private static String link(String html, String part) {
		// part goes into the pattern unescaped, so it must hold no regex metacharacters; the first
		// matching href is returned, and a missing one fails the test with the page as message.
		Matcher href = Pattern.compile("href=\"([^\"]*" + part + "[^\"]*)\"").matcher(html);
		assertTrue(html, href.find());
		return href.group(1);
	}
}
