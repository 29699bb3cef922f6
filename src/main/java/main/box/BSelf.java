/*
 * Builds the "self" tab: two menu lists drawn by BCListTable, whose rows launch MainAlone with an
 * integer "type" extra. The rows depend on DRemberValue.isLogin, so the same row position can mean
 * different pages depending on login state. SetMakeLayout must run and the view must be added to
 * the activity before Init is called. Init finds the ListViews through mainActive.findViewById,
 * which only works once this view is in the activity's tree. MainActive rebuilds this tab in
 * onRestart, so a login change made in MainAlone shows up when the user returns.
 */
package main.box;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import main.alone.MainAlone;
import main.box.control.BCListTable;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

public class BSelf extends RelativeLayout {
	private MainActive mainActive;
	private LayoutInflater inflater;

	public BSelf(Context context) {
		super(context);

	}

	public void SetMakeLayout(LayoutInflater inflater, MainActive mainActive) {
		this.inflater = inflater;
		this.mainActive = mainActive;
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		LinearLayout inflate = (LinearLayout) this.inflater.inflate(
				R.layout.box_self, null).findViewById(R.id.b_selft_layout);
		this.addView(inflate, rlp);

	}

	public void Init() {
		String[] items1 = null;
		// When logged in the list has six rows, and four when logged out. Positions 4 and 5 in
		// listL1 can therefore only be clicked while logged in.
		if(DRemberValue.isLogin){
			items1 = new String[] { DRemberValue.Login.userName,"积分", "会员" , "我的游戏", "云收藏夹", "商店" };
			
			// Only the logged-in branch resizes self_layout_up: 350 dp high, with 10 dp side
			// margins and a 20 dp top margin. dipToPx gives 0 if DRemberValue.BoxContext is still
			// null.
			LinearLayout linearLayout = (LinearLayout) mainActive
					.findViewById(R.id.self_layout_up);
		
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			clp.height=MainActive.dipToPx(350);
			clp.leftMargin =MainActive.dipToPx(10);
			clp.rightMargin=MainActive.dipToPx(10);
			clp.topMargin=MainActive.dipToPx(20);
			linearLayout.setLayoutParams(clp);
		}else
		{
			items1 = new String[] { "登录","积分", "会员" ,"商店" };
		}
		
		// The list is looked up three times by the same id, once each for its adapter, click
		// listener and scroll bar setting.
		BCListTable listTable1 = new BCListTable(mainActive, items1);
		((ListView) mainActive.findViewById(R.id.b_self_list1))
				.setAdapter(listTable1);
		((ListView) mainActive.findViewById(R.id.b_self_list1))
				.setOnItemClickListener(listL1);
		((ListView) mainActive.findViewById(R.id.b_self_list1))
				.setVerticalScrollBarEnabled(false);

		String[] items2 = { "游戏设置", "仅在WIFI下载", "意见反馈" };
		BCListTable listTable2 = new BCListTable(mainActive, items2);
		((ListView) mainActive.findViewById(R.id.b_self_list2))
				.setAdapter(listTable2);
		((ListView) mainActive.findViewById(R.id.b_self_list2))
				.setOnItemClickListener(listL2);
		((ListView) mainActive.findViewById(R.id.b_self_list2))
				.setVerticalScrollBarEnabled(false);
	}

	AdapterView.OnItemClickListener listL1 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 starts type 1 in both states, whether the row shows the login label or
			// the user's name.
			if (position == 0) {// 登录
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 1);
				DRemberValue.BoxContext.startActivity(intent);
			} else if (position == 3 && !DRemberValue.isLogin) {// 商店
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 3);
				DRemberValue.BoxContext.startActivity(intent);
			}else if(position == 3 && DRemberValue.isLogin){
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 7);
				DRemberValue.BoxContext.startActivity(intent);
			}
				
			
			else if (position == 4) {
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 8);
				DRemberValue.BoxContext.startActivity(intent);
			}else if (position == 5) {// 商店
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 3);
				DRemberValue.BoxContext.startActivity(intent);
			}

		}
	};

	/**
	 * Handles the second, fixed list: row 0 (game settings) starts type 4 and row 2 (feedback)
	 * starts type 6.
	 */
	AdapterView.OnItemClickListener listL2 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (position == 0) {// 设置
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 4);
				DRemberValue.BoxContext.startActivity(intent);
			} else if (position == 2) {// 意见反馈
				Intent intent = new Intent();
				intent.setClass(mainActive, MainAlone.class);
				intent.putExtra("type", 6);
				DRemberValue.BoxContext.startActivity(intent);
			}

		}
	};

}
