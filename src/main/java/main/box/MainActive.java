/*
 * Runs the app's launcher activity: a start screen, a one-time tutorial, then a main screen with
 * five radio-button tabs. onCreate shows the start layout. onStart either calls InitActive at
 * once, when the intent carries "back", or runs this Runnable on a new thread. That thread fetches
 * the web config and calls DRemberValue.BoxInit, then posts to the handler so InitActive runs on
 * the UI thread. InitActive uses the marker file ufrist.oge to choose between the tutorial and the
 * main tabs. The tabs swap RelativeLayout pages into main_layout and record the choice in
 * DRemberValue.TagIndex, which onRestart reads to rebuild tab 2 or 4. Most state is shared through
 * DRemberValue's static fields.
 */
package main.box;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.box.root.AutoUpdate;
import main.box.root.RCache;
import main.opalyer_low.R;
import main.rbrs.OBitmap;
import main.rbrs.OWRFile;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

public class MainActive extends Activity implements CompoundButton.OnCheckedChangeListener,
		Runnable, View.OnClickListener {

	private RadioButton BIndex;
	private RadioButton BAllGame;
	private RadioButton BDownGame;
	private RadioButton BMakerGame;
	private RadioButton BSelf;
	private RelativeLayout nowRelativeLayout;
	private LayoutInflater inflater;
	/**
	 * Sent as the "market" value in the first-install log request.
	 */
	private int APPShopID = 11;
	/**
	 * Read again from the intent extras on every onStart; when true, start-up skips the background
	 * thread, the default tab selection and reading the download list.
	 */
	private boolean back = false;
	/**
	 * True from construction until InitActive builds the main tabs, so later onStart calls on this
	 * instance do not start the loading thread again.
	 */
	private boolean init = false;

	public MainActive() {
		init = true;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only the self tab (4) and the download tab (2) are rebuilt after the activity comes
		// back, by replacing the current page with a new instance.
		if (DRemberValue.TagIndex == 4) {
			((LinearLayout) findViewById(R.id.main_layout)).removeAllViews();
			nowRelativeLayout = null;
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			nowRelativeLayout = new BSelf(this);
			((BSelf) nowRelativeLayout).SetMakeLayout(inflater, this);
			((LinearLayout) findViewById(R.id.main_layout)).addView(
					nowRelativeLayout, rlp);
			((BSelf) nowRelativeLayout).Init();
		} else if (DRemberValue.TagIndex == 2) {
			// The shared placeholder cover is loaded once and kept in DRemberValue.LoadBitmap
			// before the download list is rebuilt.
			if (DRemberValue.LoadBitmap == null) {
				DRemberValue.LoadBitmap = OBitmap.LoadBitmap(getResources(),
						R.drawable.default_cover);
			}
			DRemberValue.MakerGameList();

			((LinearLayout) findViewById(R.id.main_layout)).removeAllViews();
			nowRelativeLayout = null;
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			nowRelativeLayout = new BDownGame(this);
			((BDownGame) nowRelativeLayout).SetMakeLayout(inflater, this);
			((LinearLayout) findViewById(R.id.main_layout)).addView(
					nowRelativeLayout, rlp);
			((BDownGame) nowRelativeLayout).Init();
		}

	}

	/**
	 * Does nothing when RemoveCache is false. When it is true, nowRelativeLayout must already be
	 * set, since its views are removed.
	 */
	public void StartGame(boolean RemoveCache) {
		if (RemoveCache) {
			RCache.RemoveCache();
			nowRelativeLayout.removeAllViews();
			if (DRemberValue.ShowList != null)
				for (DGameData list : DRemberValue.ShowList) {
					list.ClearBitmap();
				}
			if (DRemberValue.DownGameList != null) {
				for (int i = 0; i < DRemberValue.DownGameList.size(); i++) {
					if (DRemberValue.DownGameList.get(i).image != null
							&& !DRemberValue.DownGameList.get(i).image
									.isRecycled()) {
						// DRemberValue.LoadBitmap is the shared placeholder, so it is only
						// detached, never recycled; recycling it would break every other entry
						// still using it.
						if (DRemberValue.DownGameList.get(i).image != DRemberValue.LoadBitmap)
							DRemberValue.DownGameList.get(i).image.recycle();
						DRemberValue.DownGameList.get(i).image = null;
					} else
						DRemberValue.DownGameList.get(i).image = null;
				}
				// Every image field is nulled before the list is cleared, including those already
				// recycled.
				DRemberValue.DownGameList.clear();
			}
		}
	}

	/**
	 * Created on the UI thread with the activity, so handleMessage runs InitActive there even
	 * though run() sends the message from a worker thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			InitActive();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so static helpers such as dipToPx and ShowNotification, and the tabs'
		// startActivity calls, have a context.
		DRemberValue.BoxContext = this;
		// Must come before setContentView, which the platform requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Collected so ReBoxDialog can finish every activity on exit.
		TempVar.allActivities.add(this);
		TCAgent.init(this);
		TCAgent.setReportUncaughtExceptions(true);
		setContentView(R.layout.app_start);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		back = false;
		if (extras != null) {
			back = extras.getBoolean("back");
		}
		if (back) {
			InitActive();
		} else if (init) {
			Thread t = new Thread(this);
			t.start();
		}
	}

	/**
	 * The message is sent even if the fetch throws, so InitActive always runs. The two sleeps hold
	 * the start screen for at least 1550 ms plus the fetch time.
	 */
	public void run() {
		try {

			Thread.sleep(50);

			String config = OWeb
					.GetUrl("http://api.gamebox.example/m/cfg.php?device=android&test=0");
			// A null config means no network: HaveWeb stays false, and InitActive later shows the
			// "网络异常" toast.
			if (config != null) {
				DWebConfig.Init(config);
				DRemberValue.HaveWeb = true;
			} else {
				DRemberValue.HaveWeb = false;
			}
			DRemberValue.BoxInit();
			Thread.sleep(1500);

		} catch (Exception ex) {
			Log.e("MainActive", "start-up", ex);
		}
		Message m = handler.obtainMessage();
		handler.sendMessage(m);

	}

	/**
	 * Returns the available memory in bytes as reported by ActivityManager.
	 */
	public long getAvailMemory() {// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	public void InitActive() {
		// The marker file holds the app version that last showed the tutorial; if it is missing,
		// this is the first run.
		File file = new File(DRemberValue.PathBase + "ufrist.oge");
		if (!file.exists()) {
			// 统计

			final String log = DWebConfig.apiBase + "?action=log&"// 统计安装
					+ "device=" + DRemberValue.Login.device + "&"// 设备号
					+ "os=" + Integer.parseInt(Build.VERSION.SDK) + "&"// 平台
					+ "version=" + AutoUpdate.GetNowVer() + "&"// 版本号
					+ "vm=" + (getAvailMemory() / 4) + "&"// 剩余内存
					+ "market=" + APPShopID + "&"// 市场ID
					+ "note=" + ""// 其他
					+ "&token=" + DRemberValue.Login.token;
			// 统计在自己的线程里发出,不占界面线程
			Thread thread = new Thread(new Runnable() {
				// This runs on a daemon thread, so the log request neither blocks the UI nor keeps
				// the process alive. The "vm" value is availMem divided by 4, so 400000000 bytes
				// is sent as 100000000.
				public void run() {
					OWeb.GetUrl(log);
				}
			});
			thread.setDaemon(true);
			thread.start();
			setContentView(R.layout.box_first_teach);
			((Button) findViewById(R.id.box_teach_button))
					.setOnClickListener(this);
			List<Byte> listByte = new ArrayList<Byte>();
			OWRFile.writeString(AutoUpdate.GetNowVer(), listByte);
			// Writing the current version means the next InitActive call, from the tutorial
			// button, reads this value instead of finding no file.
			OWRFile.writeFile(DRemberValue.PathBase + "ufrist.oge", listByte);
		} else {
			OWRFile firstFile = new OWRFile(DRemberValue.PathBase + "ufrist.oge");
			String ver = firstFile.read_string();
			firstFile.close_read();
			// The tutorial is shown again, and the marker rewritten, whenever
			// AutoUpdate.VerBettleNow accepts the stored version.
			if (AutoUpdate.VerBettleNow(ver)) {
				setContentView(R.layout.box_first_teach);
				((Button) findViewById(R.id.box_teach_button))
						.setOnClickListener(this);
				List<Byte> listByte = new ArrayList<Byte>();
				OWRFile.writeString(AutoUpdate.GetNowVer(), listByte);
				OWRFile.writeFile(
						DRemberValue.PathBase + "ufrist.oge", listByte);
			} else {
				AutoUpdate.Update();

				setContentView(R.layout.box_main);

				// The inflater must be set before any tab is checked, because each tab page
				// inflates its layout with it.
				inflater = getLayoutInflater();

				nowRelativeLayout = null;

				BIndex = (RadioButton) findViewById(R.id.radio0);
				BIndex.setOnCheckedChangeListener(this);
				BAllGame = (RadioButton) findViewById(R.id.radio1);
				BAllGame.setOnCheckedChangeListener(this);
				BDownGame = (RadioButton) findViewById(R.id.radio2);
				BDownGame.setOnCheckedChangeListener(this);
				BMakerGame = (RadioButton) findViewById(R.id.radio3);
				BMakerGame.setOnCheckedChangeListener(this);
				BSelf = (RadioButton) findViewById(R.id.radio4);
				BSelf.setOnCheckedChangeListener(this);
				// Checking the first tab fires onCheckedChanged, which builds the index page.
				if (!back)
					BIndex.setChecked(true);

				if (!DRemberValue.HaveWeb) {
					Toast.makeText(this, "网络异常:<", Toast.LENGTH_LONG).show();
				}
				
				//提醒积分
				if(DRemberValue.AddHp>0){
					Toast.makeText(this, "每日启动晨星游戏中心，获得积分" + DRemberValue.AddHp
							+ "点", Toast.LENGTH_LONG).show();
					// Reset so the daily points toast appears only once per award.
					DRemberValue.AddHp = 0;
				}
				
				if (!back)
					DRemberValue.ReadDownList();
				init = false;
			}
		}
	}

	/**
	 * Called for the button losing its check as well; only the newly checked one rebuilds the
	 * page, so each switch builds exactly one page.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			((LinearLayout) findViewById(R.id.main_layout)).removeAllViews();
			nowRelativeLayout = null;
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			switch (buttonView.getId()) {
			case R.id.radio0:
				DRemberValue.TagIndex = 0;
				nowRelativeLayout = new BIndex(this);
				((BIndex) nowRelativeLayout).SetMakeLayout(inflater, this);
				((LinearLayout) findViewById(R.id.main_layout)).addView(
						nowRelativeLayout, rlp);
				((BIndex) nowRelativeLayout).Init();
				break;
			case R.id.radio1:
				DRemberValue.TagIndex = 1;
				nowRelativeLayout = new BAllGame(this);
				((BAllGame) nowRelativeLayout).SetMakeLayout(inflater, this);
				((LinearLayout) findViewById(R.id.main_layout)).addView(
						nowRelativeLayout, rlp);
				((BAllGame) nowRelativeLayout).Init();
				break;
			case R.id.radio2:
				DRemberValue.TagIndex = 2;
				nowRelativeLayout = new BDownGame(this);
				((BDownGame) nowRelativeLayout).SetMakeLayout(inflater, this);
				((LinearLayout) findViewById(R.id.main_layout)).addView(
						nowRelativeLayout, rlp);
				((BDownGame) nowRelativeLayout).Init();
				break;
			case R.id.radio3:
				DRemberValue.TagIndex = 3;
				nowRelativeLayout = new BMakerGame(this);
				((BMakerGame) nowRelativeLayout).SetMakeLayout(inflater, this);
				((LinearLayout) findViewById(R.id.main_layout)).addView(
						nowRelativeLayout, rlp);
				((BMakerGame) nowRelativeLayout).Init();
				break;
			case R.id.radio4:
				DRemberValue.TagIndex = 4;
				nowRelativeLayout = new BSelf(this);
				((BSelf) nowRelativeLayout).SetMakeLayout(inflater, this);
				((LinearLayout) findViewById(R.id.main_layout)).addView(
						nowRelativeLayout, rlp);
				((BSelf) nowRelativeLayout).Init();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed here and always opens the exit dialog instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ReBoxDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void ReBoxDialog() {
		new AlertDialog.Builder(this)
				.setTitle("是否退出晨星游戏中心")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Finishes every registered activity, then ends the process; "取消" only
						// closes the dialog.
						for (Activity a : TempVar.allActivities) {
							a.finish();
						}
						System.exit(0);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Static and built entirely on DRemberValue.BoxContext, which must be set. The fixed id
	 * R.drawable.ic_launcher makes each new notification replace the previous one, and tapping it
	 * reopens the activity with BoxContext's current intent.
	 */
	public static void ShowNotification(String tickerText, String Title,
			String Text) {
		Notification notification = new Notification(R.drawable.ic_launcher,
				tickerText, System.currentTimeMillis());

		notification.defaults = Notification.DEFAULT_ALL;

		PendingIntent contentIntent = PendingIntent.getActivity(
				DRemberValue.BoxContext, 0, DRemberValue.BoxContext.getIntent(), 0);

		notification.setLatestEventInfo(DRemberValue.BoxContext, Title, Text,
				contentIntent);

		NotificationManager manager = (NotificationManager) DRemberValue.BoxContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		manager.notify(R.drawable.ic_launcher, notification);

		DRemberValue.IsGameList = true;

	}

	/**
	 * Rounds to the nearest pixel: at density 2.0, 350 dp gives 350*2+0.5=700.5, stored as 700; at
	 * density 1.5, 10 dp gives 15.5, stored as 15. Returns 0 before onCreate has set BoxContext.
	 */
	public static int dipToPx(float dipValue) {
		if (DRemberValue.BoxContext == null)
			return 0;
		final float scale = DRemberValue.BoxContext.getResources()
				.getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);

	}

	@Override
	public void onClick(View v) {

		// The tutorial button re-enters InitActive, which then reads the marker file just written.
		if (v.getId() == R.id.box_teach_button) {
			InitActive();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with TCAgent.onPause below, so TCAgent sees each time the activity is shown and
		// hidden.
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}
