/*
 * Compares the installed version name with the server's and offers to open the update page.
 * Versions are split on dots and compared part by part from the left, stopping at the first part
 * that differs. Only as many parts as the installed version has are compared. The check is skipped
 * when HaveWeb is false or the API level is below 14.
 */
package main.box.root;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.rbrs.OWRFile;
import main.rbrs.OWeb;

public class AutoUpdate {
	/*
	 * 更新运行
	 */
	public static void Update() {
		// Builds a dialog on BoxContext, so it must be called on the UI thread after BoxContext is
		// set.
		if (IsNeedUpdate())
			new AlertDialog.Builder(DRemberValue.BoxContext)
					.setTitle("橙光游戏中心发现了新的版本，是否下载新版？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setData(Uri.parse(DWebConfig.appInfo[2]));
							intent.setAction(Intent.ACTION_VIEW);
							DRemberValue.BoxContext.startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
	}

	/*
	 * 是否需要更新
	 */
	public static boolean IsNeedUpdate() {
		boolean rs = false;
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (!(DRemberValue.HaveWeb && sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH))
			return false;
		// Example: server 1.2.0 against installed 1.1.5 is greater at the second part and returns
		// true. 1.1.5 against 1.2.0 stops there and returns false, and equal versions fall through
		// to false.
		String[] webStr = DWebConfig.appInfo[0].split("\\.");
		String[] ver = GetNowVer().split("\\.");
		for (int i = 0; i < ver.length; i++) {
			if (Integer.valueOf(webStr[i]) > Integer.valueOf(ver[i])) {
				rs = true;
				break;
			}
			if (Integer.valueOf(webStr[i]) < Integer.valueOf(ver[i])) {
				rs = false;
				break;
			}
		}
		return rs;
	}

	/*
	 * 版本比较
	 */
	public static boolean VerBettleNow(String old_ver) {
		// True when old_ver is lower than the installed version; for example, 1.0.3 against 1.1.0
		// is true, while an equal or higher old_ver gives false.
		boolean rs = false;
		String[] webStr = old_ver.split("\\.");
		String[] ver = GetNowVer().split("\\.");
		for (int i = 0; i < ver.length; i++) {
			if (Integer.valueOf(webStr[i]) < Integer.valueOf(ver[i])) {
				rs = true;
				break;
			}
			if (Integer.valueOf(webStr[i]) > Integer.valueOf(ver[i]))
				break;
		}
		return rs;
	}

	/*
	 * 读取自身版本号
	 */
	public static String GetNowVer() {
		// This value is returned if the package lookup throws.
		String rs = "1.0.0.0";
		try {
			PackageManager pm = DRemberValue.BoxContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(
					DRemberValue.BoxContext.getPackageName(), 0);
			rs = info.versionName;
		} catch (Exception e) {
		}
		return rs;
	}

	/**
	 * Downloads the file at appInfo[1] and writes it as update.apk under PathBase.
	 */
	static Runnable run = new Runnable() {
		@Override
		public void run() {
			byte[] datas = OWeb.DownFile(DWebConfig.appInfo[1]);
			OWRFile.writeFile(DRemberValue.PathBase + "update.apk", datas);
		}
	};
}
