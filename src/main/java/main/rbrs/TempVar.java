/*
 * Holds static fields shared across screens: display options, the path of the game to run and the
 * running game instance. BCDownOverList disposes and replaces the game instance before starting
 * the player. Nothing here resets these fields, so the test harness clears them by hand.
 */
package main.rbrs;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import main.opalyer.OGameMain;

// 全局共享变量
public class TempVar {
	// 打开的界面,最后一个在最上层
	public static List<Activity> allActivities = new ArrayList<Activity>();
	// 游戏设置
	public static boolean IsAntiAlias;// 抗锯齿
	public static boolean IsUserBitmapFont;// 使用点阵字体
	public static boolean IsZoom;// 全屏游戏
	public static boolean IsButtonTwice;// 按钮双击
	public static boolean IsHeightAntiAnias;// 高级抗锯齿
	// 要运行的游戏所在路径
	public static String GamePath;
	// 运行中的游戏
	public static OGameMain gm;
}
