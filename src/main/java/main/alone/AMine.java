/*
 * Shows the user's own game list inside MainAlone and pages in more entries as the list is
 * scrolled to its end. SetMakeLayout shows either a loading cover or the list layout. Init then
 * starts the newLoad worker, which fetches page one if nothing is cached and loads any missing
 * cover bitmaps. Reaching the last row starts nextLoad for the next page. The workers never touch
 * views: they post to Handlers created with this view, and those refresh the adapter. State is
 * shared through static DRemberValue fields and the runing and isdeep flags.
 */
package main.alone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

import main.box.control.BCGameList;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.box.root.RCache;
import main.opalyer_low.R;
import main.rbrs.TempVar;

public class AMine extends RelativeLayout implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		View.OnClickListener {
	private MainAlone mainActivity;
	private BCGameList gameList;
	private ListView list;
	private LayoutInflater inflater;
	/**
	 * Row position that nextHandler saves before a refresh; SetMakeLayout resets it to 0.
	 */
	public int index;
	private String action = "mine";
	/**
	 * Set when ReadGameList returns 2; from then on, reaching the bottom only shows a toast and no
	 * further page is requested.
	 */
	private boolean isdeep;
	/**
	 * True while a worker runs; also set on the UI thread before nextLoad starts, so a second idle
	 * scroll cannot start another request.
	 */
	private boolean runing;
	/**
	 * Decided in Init from whether MyGame was already cached; tells newLoad whether page one must
	 * be fetched first.
	 */
	private boolean isNoData;

	public AMine(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	public void SetMakeLayout(LayoutInflater layoutInflater, MainAlone alone) {
		inflater = layoutInflater;
		mainActivity = alone;
		index = 0;
		RCache.RemoveCache();

		// With no cached list a loading cover is shown; ReLoad swaps it for the list layout once
		// newLoad has data.
		if (DRemberValue.MyGame == null) {
			RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			LinearLayout coverLayout = (LinearLayout) inflater.inflate(R.layout.box_loading, null).findViewById(R.id.b_loadinglayout);
			this.addView(coverLayout, paramscoverlayout);
		} else {
			RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			LinearLayout coverLayout = (LinearLayout) inflater.inflate(R.layout.box_allgame, null).findViewById(R.id.ballgamemain);
			this.addView(coverLayout, paramscoverlayout);
		}

	}

	public void Init() {
		// onItemClick and the detail screen index into ShowList, so it must point at MyGame before
		// any row can be tapped.
		DRemberValue.ShowList = DRemberValue.MyGame;
		if (DRemberValue.ShowList == null) {
			isNoData = true;
		} else {
			isNoData = false;
			// These lookups go through the activity, so they only work after SetMakeLayout's view
			// has been added to it.
			TextView title = (TextView) mainActivity.findViewById(R.id.datalistname);
			title.setText("我的游戏");
			Button back = (Button) mainActivity.findViewById(R.id.a_gameback);
			back.setOnClickListener(this);
			gameList = new BCGameList(mainActivity);
			list = (ListView) mainActivity.findViewById(R.id.b_allgamelist);
			if (list != null) {
				list.setAdapter(gameList);
				list.setOnItemClickListener(this);
				list.setOnScrollListener(this);
			}
		}

		// Runs even with cached data, so that cover bitmaps still missing are loaded in the
		// background.
		Thread initload = new Thread(newLoad);
		initload.setDaemon(true);
		initload.start();

	}

	Runnable newLoad = new Runnable() {
		// synchronized locks this Runnable object, so two runs of newLoad never overlap; it does
		// not exclude nextLoad.
		public synchronized void run() {
			try {
				runing = true;
				if (isNoData) {
					if (DRemberValue.MyGame == null) {
						DRemberValue.MyGame = new ArrayList<DGameData>();
					}

					// A fresh load always restarts at page 1, and onScrollStateChanged raises
					// MinePage from there.
					DRemberValue.MinePage = 1;
					DRemberValue.ReadGameList(DRemberValue.MinePage, action,
							DRemberValue.MyGame);
					DRemberValue.ShowList = DRemberValue.MyGame;
					Thread.sleep(50);
					// ReLoad changes views, so the worker only posts here and newLoadHandler
					// replaces the loading cover on the UI thread.
					newLoadHandler.sendMessage(newLoadHandler.obtainMessage());
					Thread.sleep(50);
				}
				for (int i = 0; i < DRemberValue.MyGame.size(); i++) {
					// Only entries still showing the LoadBitmap placeholder, or with no bitmap,
					// are loaded, and each is followed by a refresh so covers appear one by one.
					if (DRemberValue.MyGame.get(i).UseBitmap() == DRemberValue.LoadBitmap
							|| DRemberValue.MyGame.get(i).UseBitmap() == null) {
						DRemberValue.MyGame.get(i).LoadBitmap();
						Thread.sleep(50);
						updateHandler.sendMessage(updateHandler.obtainMessage());
					}
				}
				runing = false;
			} catch (Exception e) {
				runing = false;
			}
		}
	};
	Runnable nextLoad = new Runnable() {
		public synchronized void run() {
			try {
				runing = true;
				// MinePage was already raised by onScrollStateChanged before this thread started.
				int rs = DRemberValue.ReadGameList(DRemberValue.MinePage,
						action, DRemberValue.MyGame);
				// Result 1 means rows were appended: the list is refreshed, then placeholder
				// covers are loaded for all entries, older ones included.
				if (rs == 1) {
					Thread.sleep(100);
					nextHandler
							.sendMessage(nextHandler.obtainMessage());
					Thread.sleep(100);
					for (int i = 0; i < DRemberValue.MyGame.size(); i++) {
						if (DRemberValue.MyGame.get(i).UseBitmap() == DRemberValue.LoadBitmap) {
							DRemberValue.MyGame.get(i).LoadBitmap();
							Thread.sleep(100);
							updateHandler.sendMessage(updateHandler.obtainMessage());
						}
					}
					runing = false;
				} else if (rs == 2) {
					isdeep = true;
				} else {
					// Any other result undoes the page increment so the next attempt asks for the
					// same page: for example, page 3 fails, MinePage returns to 2, and the next
					// scroll raises it to 3 again.
					DRemberValue.MinePage--;
				}
				runing = false;
			} catch (Exception e) {
				runing = false;
			}
		}
	};
	/**
	 * Created with this view, so handleMessage runs on the thread that built it, where the views
	 * may be changed.
	 */
	final Handler newLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ReLoad();
		}
	};
	final Handler nextHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (gameList != null && list != null) {
				index = list.getSelectedItemPosition();
				UseBitmaps();
				gameList.notifyDataSetChanged();
				list.setSelection(index - 1);
			}
		}
	};
	final Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (gameList != null && list != null) {
				UseBitmaps();
				gameList.notifyDataSetChanged();
			}
		}
	};

	@SuppressWarnings("deprecation")
	public void ReLoad() {
		this.removeAllViews();
		RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout coverLayout = (LinearLayout) inflater.inflate(R.layout.box_allgame, null).findViewById(R.id.ballgamemain);
		this.addView(coverLayout, paramscoverlayout);
		TextView title = (TextView) mainActivity.findViewById(R.id.datalistname);
		title.setText("我的游戏");
		Button back = (Button) mainActivity.findViewById(R.id.a_gameback);
		back.setOnClickListener(this);
		gameList = new BCGameList(mainActivity);
		list = (ListView) mainActivity.findViewById(R.id.b_allgamelist);
		if (list != null) {
			list.setAdapter(gameList);
			list.setOnItemClickListener(this);
			list.setOnScrollListener(this);
		}
	}

	/**
	 * Both handlers run this before notifyDataSetChanged; the returned bitmaps are ignored.
	 */
	private void UseBitmaps() {
		// touch each of my games' bitmaps before the list is refreshed
		for (int i = 0; i < DRemberValue.MyGame.size(); i++) {
			DRemberValue.MyGame.get(i).UseBitmap();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TCAgent.onEvent(mainActivity, "通过我的游戏进入详情页", DRemberValue.ShowList.get(position).gameName);
		Intent intent = new Intent();
		intent.setClass(mainActivity, ADetail_Other.class);
		// Only the row position is passed, so the target screen has to read the game from the
		// shared ShowList.
		intent.putExtra("index", position);
		DRemberValue.BoxContext.startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_TOUCH_SCROLL:
			break;
		case SCROLL_STATE_IDLE:
			// Acts only when scrolling stops with the last row visible: with 20 rows, last visible
			// position 19 equals getCount() - 1.
			if (list.getLastVisiblePosition() == list.getCount() - 1) {
				if (isdeep) {
					Toast.makeText(mainActivity, "已经到底啦:>", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (!runing) {
						DRemberValue.MinePage++;
						// Set here, not only inside nextLoad, because the thread may not have
						// started before the next scroll event.
						runing = true;
						Thread initload = new Thread(nextLoad);
						initload.setDaemon(true);
						initload.start();
					} else {
						Toast.makeText(mainActivity, "正在请求数据，请稍候:>",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case SCROLL_STATE_FLING:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.a_gameback) {
			// Finishes the most recently added activity in TempVar.allActivities and pops it from
			// that list.
			TempVar.allActivities.get(TempVar.allActivities.size() - 1)
					.finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() - 1);
		}
	}
}
