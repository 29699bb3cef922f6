/*
 * Tests the account flows through the self tab against the stub server: the rows and their intent
 * types, login kept over a restart, logout, registration checks, daily points, buying with points,
 * favorites paging, and the my-games loader finishing while favorites opens. The helpers row,
 * login and confirm open a row of the self list, sign in, and accept the points dialog. Most tests
 * rely on the server's demo account and its starting 105 points.
 */
package main.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;

import main.BoxRun;
import main.Served;
import main.alone.ADetail_Other;
import main.alone.AFavorites;
import main.alone.AMine;
import main.alone.ARegister;
import main.alone.MainAlone;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends Served {
	@Test
	public void selfTabRowsFollowSignInAndOpenTheirScreens() {
		MainActive box = BoxRun.tabs();
		box.findViewById(R.id.radio4).performClick();
		// Signed out, the list has four rows. Row 0 opens MainAlone with type 1 and the shop row
		// with type 3.
		assertArrayEquals(new String[] { "登录", "积分", "会员", "商店" }, rows(box));
		assertEquals(1, row(box, 0).getIntent().getIntExtra("type", 0));
		assertEquals(3, row(box, 3).getIntent().getIntExtra("type", 0));

		login(box, "demo", "demo123");
		// The restart makes the tab rebuild its rows: now six, with the user name first and my
		// games and cloud favorites added.
		new Instrumentation().callActivityOnRestart(box);
		assertArrayEquals(new String[] { "demo", "积分", "会员", "我的游戏", "云收藏夹", "商店" }, rows(box));
		ListView list = box.findViewById(R.id.b_self_list1);
		// Rows 1 and 2 are drawn with a null convertView so their value fields can be read: 105
		// points, and the membership label for not yet opened.
		assertEquals("105", text(list.getAdapter().getView(1, null, list), R.id.table_moeny));
		assertEquals("未开通", text(list.getAdapter().getView(2, null, list), R.id.table_moeny));
		// Each pair is a row position and its expected type extra. Row 0 gives 1, row 3 gives 7,
		// row 4 gives 8, and the shop, now at row 5, still gives 3.
		for (int[] rowType : new int[][] { { 0, 1 }, { 3, 7 }, { 4, 8 }, { 5, 3 } })
			assertEquals(rowType[1], row(box, rowType[0]).getIntent().getIntExtra("type", 0));
	}

	@Test
	public void loginKeepsItsStateOverARestartAndLogsOut() throws Exception {
		MainActive box = BoxRun.tabs();
		MainAlone account = login(box, "demo", "wrong");
		// A wrong password gives the failure toast and leaves the login form on screen.
		assertEquals("由于网络或服务器异常，登录失败:<", ShadowToast.getTextOfLatestToast());
		assertTrue(account.findViewById(R.id.l_loginbutton).isShown());

		account = login(box, "demo", "demo123");
		assertEquals("欢迎您回来demo", ShadowToast.getTextOfLatestToast());
		assertEquals("demo|会员    未开通|105|" + DRemberValue.Login.device, text(account, R.id.out_username) + "|"
				+ text(account, R.id.out_vip) + "|" + text(account, R.id.l_money) + "|" + text(account, R.id.l_device));
		assertEquals(View.VISIBLE, account.findViewById(R.id.l_logoutbutton).getVisibility());
		// The password must appear in no address the server recorded and nowhere in the saved
		// info.oge file.
		assertTrue(server.addresses.stream().noneMatch(address -> address.contains("demo123")));
		assertFalse(new String(Files.readAllBytes(Paths.get(DRemberValue.PathBase + "info.oge")), StandardCharsets.UTF_8).contains("demo123"));
		String token = DRemberValue.Login.token;

		// reset clears the statics but not the saved files, so the next start must restore the
		// session from disk: same token, uid 10001.
		BoxRun.reset();
		box = BoxRun.start();
		assertTrue(DRemberValue.isLogin);
		assertEquals(token, DRemberValue.Login.token);
		assertEquals("10001", DRemberValue.Login.uid);

		account = row(box, 0);
		account.findViewById(R.id.l_logoutbutton).performClick();
		// shown is an effectively final copy for the lambda, since account was reassigned above.
		final MainAlone shown = account;
		BoxRun.waitFor("login form", () -> shown.findViewById(R.id.l_loginbutton) != null);
		assertEquals("注销成功:>", ShadowToast.getTextOfLatestToast());
		assertFalse(DRemberValue.isLogin);
	}

	@Test
	public void registerChecksPasswordsAndNamesThenFillsTheLoginForm() {
		MainActive box = BoxRun.tabs();
		MainAlone account = row(box, 0);
		account.findViewById(R.id.r_in_text).performClick();
		ARegister register = BoxRun.open(ARegister.class);
		// Mismatched passwords are refused first. A taken name keeps the screen open, and a valid
		// entry finishes it.
		fill(register, "newbie", "pw1", "pw2");
		assertEquals("两次密码输入不一致，请效验后重新输入", ShadowToast.getTextOfLatestToast());
		fill(register, "demo", "pw1", "pw1");
		assertEquals("用户名已被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		fill(register, "newbie", "pw1", "pw1");
		assertTrue(register.isFinishing());
		assertTrue(server.addresses.stream().noneMatch(address -> address.contains("pw1")));
		// Restarting the account screen fills the form with the newly registered name and
		// password, and signing in with them must succeed.
		new Instrumentation().callActivityOnRestart(account);
		assertEquals("newbie|pw1", text(account, R.id.l_username) + "|" + text(account, R.id.l_password));
		account.findViewById(R.id.l_loginbutton).performClick();
		BoxRun.waitFor("signed in", () -> account.findViewById(R.id.l_logoutbutton) != null);
	}

	@Test
	public void dailyPointsOnTheFirstStartOfADay() {
		login(BoxRun.tabs(), "demo", "demo123");
		// With the server clock a day ahead, the next start is the first of a new day: 5 points,
		// so 105 becomes 110. A second start that day gives no toast and no points.
		server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1));
		BoxRun.reset();
		BoxRun.start();
		assertEquals("每日启动晨星游戏中心，获得积分5点", ShadowToast.getTextOfLatestToast());
		assertEquals(110, DRemberValue.Login.money);
		ShadowToast.reset();
		BoxRun.reset();
		BoxRun.start();
		assertEquals(null, ShadowToast.getLatestToast());
		assertEquals(110, DRemberValue.Login.money);
	}

	@Test
	public void buyWithPointsTakesThePriceOrRefuses() {
		MainActive box = BoxRun.tabs();
		login(box, "demo", "demo123");
		MainAlone detail = DownloadTest.detail(box, 4);
		assertEquals("下载(500点积分 )", text(detail, R.id.a_detailbutton));
		confirm(detail, "是否花费500点积分下载《最后的夏天》？");
		assertEquals("下载失败，积分不足或网络异常:<", ShadowToast.getTextOfLatestToast());
		assertTrue(DRemberValue.DownFileList.isEmpty());

		detail = DownloadTest.detail(box, 2);
		confirm(detail, "是否花费30点积分下载《星之庭院》？");
		assertEquals("成功建立《星之庭院》下载任务", ShadowToast.getTextOfLatestToast());
		assertEquals(75, DRemberValue.Login.money);
		assertEquals(1, DRemberValue.DownFileList.size());
		assertEquals("下载(已购买)", text(DownloadTest.detail(box, 2), R.id.a_detailbutton));
		MainAlone mine = row(box, 3);
		BoxRun.waitFor("my games", () -> mine.findViewById(R.id.b_allgamelist) != null);
		assertEquals("星之庭院", DRemberValue.ShowList.get(0).gameName);
	}

	@Test
	public void favoritesPageOnAndOpenTheOtherDetail() {
		MainActive box = BoxRun.tabs();
		login(box, "demo", "demo123");
		new Instrumentation().callActivityOnRestart(box);
		MainAlone favorites = row(box, 4);
		BoxRun.waitFor("favorites", () -> favorites.findViewById(R.id.b_allgamelist) != null);
		ListView list = favorites.findViewById(R.id.b_allgamelist);
		assertEquals("云收藏夹", text(favorites, R.id.datalistname));
		// The first page holds 10 favorites. Two scrolls to the bottom give 12 and then still 12,
		// and one more idle scroll gives the end-of-list toast.
		assertEquals(10, list.getCount());
		// Waits until no favorite still shows the placeholder bitmap DRemberValue.LoadBitmap.
		BoxRun.waitFor("covers", () -> DRemberValue.Favorites.stream().allMatch(g -> g.UseBitmap() != DRemberValue.LoadBitmap));
		AFavorites page = (AFavorites) ((android.view.ViewGroup) favorites.findViewById(R.id.alone_main)).getChildAt(0);
		for (int expected : new int[] { 12, 12 }) {
			BoxRun.toBottom(list, page);
			assertEquals(expected, list.getCount());
		}
		page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已经到底啦:>", ShadowToast.getTextOfLatestToast());

		// Rows 1 and 2 open the other-detail screen. The free game becomes a task at once, while
		// the 30-point game asks first and leaves 75 points.
		list.performItemClick(null, 1, 1);
		ADetail_Other other = BoxRun.open(ADetail_Other.class);
		assertEquals("雨中车站|下载(免费)", text(other, R.id.a_detailtitle) + "|" + text(other, R.id.a_detailbutton));
		other.findViewById(R.id.a_detailbutton).performClick();
		assertEquals("成功建立《雨中车站》下载任务", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 2, 2);
		other = BoxRun.open(ADetail_Other.class);
		confirm(other, "是否花费30点积分下载《星之庭院》？");
		assertEquals("成功建立《星之庭院》下载任务", ShadowToast.getTextOfLatestToast());
		assertEquals(75, DRemberValue.Login.money);
	}

	@Test
	public void myGamesUpdateAfterFavoritesOpenLeavesFavoritesRows() throws Exception {
		MainActive box = BoxRun.tabs();
		login(box, "demo", "demo123");
		confirm(DownloadTest.detail(box, 2), "是否花费30点积分下载《星之庭院》？");
		row(box, 3);
		// my games' loader ends with its cover update queued, and the server's lock holds back
		// favorites' first page, so the update arrives while favorites' Init has ShowList null
		while (DRemberValue.MyGame == null)
			Thread.sleep(10);
		// Joining every thread with an AMine frame makes sure the loader has ended and only what
		// it posted remains.
		for (Thread loader : Thread.getAllStackTraces().keySet())
			if (Arrays.stream(loader.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(AMine.class.getName())))
				loader.join();
		MainAlone favorites;
		// Opening favorites happens while this thread holds the server's monitor. Once the block
		// ends the server can answer, and favorites must still end up with its 10 rows.
		synchronized (server) {
			favorites = row(box, 4);
		}
		BoxRun.waitFor("favorites", () -> favorites.findViewById(R.id.b_allgamelist) != null);
		assertEquals(10, ((ListView) favorites.findViewById(R.id.b_allgamelist)).getCount());
	}

	/** Opens the row of the self tab's first list. */
	private static MainAlone row(MainActive box, int position) {
		box.findViewById(R.id.radio4).performClick();
		ListView list = box.findViewById(R.id.b_self_list1);
		// The click goes through the list's item click listener with a null view. The screen it
		// opens is taken from the next started intent.
		list.performItemClick(null, position, position);
		return BoxRun.open(MainAlone.class);
	}

	private static String[] rows(MainActive box) {
		Adapter rows = ((ListView) box.findViewById(R.id.b_self_list1)).getAdapter();
		String[] out = new String[rows.getCount()];
		for (int i = 0; i < out.length; i++)
			out[i] = (String) rows.getItem(i);
		return out;
	}

	/** Signs in from the self tab's first row and waits for the answer. */
	static MainAlone login(MainActive box, String user, String password) {
		MainAlone account = row(box, 0);
		((EditText) account.findViewById(R.id.l_username)).setText(user);
		((EditText) account.findViewById(R.id.l_password)).setText(password);
		account.findViewById(R.id.l_loginbutton).performClick();
		// Either button reappearing ends the wait, so both success and failure count as an answer.
		BoxRun.waitFor("answer", () -> account.findViewById(R.id.l_loginbutton) != null || account.findViewById(R.id.l_logoutbutton) != null);
		return account;
	}

	private static void fill(ARegister register, String user, String password, String again) {
		((EditText) register.findViewById(R.id.r_username1)).setText(user);
		((EditText) register.findViewById(R.id.r_password1)).setText(password);
		((EditText) register.findViewById(R.id.r_again1)).setText(again);
		register.findViewById(R.id.l_loginbutton).performClick();
	}

	/** Taps the detail's button and agrees to spend the points. */
	private static void confirm(Activity detail, String question) {
		detail.findViewById(R.id.a_detailbutton).performClick();
		// The screen text must end with this dialog title, so the dialog showing is the one that
		// asks this question.
		assertTrue(BoxRun.screen(detail).endsWith("[dialog] " + question + "\n"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 100 ms idle lets the purchase result reach the main looper before the caller checks
		// the toast and points.
		BoxRun.idle(100);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
