/*
 * Runs without Served, after BoxRun.offline: the first start shows the teaching screen, then the
 * five tabs with radio0 checked and a network-error toast.
 */
package main.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import java.util.stream.Collectors;

import main.BoxRun;
import main.opalyer_low.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartWithoutServerTeachesThenShowsTabsAndNetworkToast() throws Exception {
		BoxRun.offline();
		MainActive box = BoxRun.start();
		assertTrue(BoxRun.screen(box).contains("开始使用"));
		box.findViewById(R.id.box_teach_button).performClick();
		// substring(14) drops the "[RadioButton] " prefix from each line: 13 characters and a
		// space.
		assertEquals("首页,全部游戏,下载,制作,我的", BoxRun.screen(box).lines().filter(l -> l.startsWith("[RadioButton]"))
				.map(l -> l.substring(14)).collect(Collectors.joining(",")));
		assertTrue(((RadioButton) box.findViewById(R.id.radio0)).isChecked());
		assertEquals("网络异常:<", ShadowToast.getTextOfLatestToast());
	}
}
