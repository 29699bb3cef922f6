/*
 * Activity that hosts one panel view, chosen by the integer extra type of its intent. For each
 * type it builds the panel, calls its SetMakeLayout, adds it to the alone_main container and only
 * then calls Init, because panels find their child views through this activity. It registers
 * itself in TempVar.allActivities so the panels' back buttons can finish it. A detail panel is
 * disposed on destroy, and a login panel is rebuilt when the activity restarts.
 */
package main.alone;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.opalyer_low.R;
import main.rbrs.TempVar;

public class MainAlone extends Activity {
	private RelativeLayout nowRelativeLayout;
	/**
	 * True only when the panel is an ADetail; onDestroy relies on it before casting.
	 */
	private boolean isDetail;
	/**
	 * Set for a login panel and cleared after the first restart, so only that restart rebuilds it.
	 */
	private boolean isLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alone_main);
		TempVar.allActivities.add(this);
		Init();
	}

	@Override
	protected void onDestroy() {
		if (isDetail) {
			((ADetail) nowRelativeLayout).dispose();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a login screen replaces the panel with a fresh ALogin; unlike Init, this
		// path also calls LoadUP before Init.
		if (isLogin) {
			LinearLayout mainlayout = (LinearLayout) findViewById(R.id.alone_main);
			mainlayout.removeAllViews();
			nowRelativeLayout = null;

			RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			nowRelativeLayout = new ALogin(this);
			((ALogin) nowRelativeLayout).SetMakeLayout(getLayoutInflater(),this);
			mainlayout.addView(nowRelativeLayout, paramscoverlayout);
			((ALogin) nowRelativeLayout).LoadUP();
			((ALogin) nowRelativeLayout).Init();
			isLogin = false ;
		}

	}

	@SuppressWarnings("deprecation")
	private void Init() {
		// Without extras no panel is added and the container stays empty.
		Bundle bundle = getIntent().getExtras();
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.alone_main);
		// Clears the container so it holds only the panel chosen below.
		mainlayout.removeAllViews();
		nowRelativeLayout = null;

		RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		paramscoverlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramscoverlayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		if(bundle != null){
			// Type 0 is the game detail, 1 login, 3 shop, 4 game option, 6 opinion, 7 my games and
			// 8 favorites; types 2 and 5 add nothing.
			if (bundle.getInt("type") == 0) {
				isDetail = true;
				nowRelativeLayout = new ADetail(this);
				// Reads from the shared ShowList, so index must refer to the list that was showing
				// when the row was tapped, as AMine passes it.
				DGameData data = DRemberValue.ShowList.get(bundle.getInt("index"));
				((ADetail) nowRelativeLayout).SetMakeLayout(getLayoutInflater(),
						this, data);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((ADetail) nowRelativeLayout).Init();
			} else if (bundle.getInt("type") == 1) {
				isLogin = true;
				nowRelativeLayout = new ALogin(this);
				((ALogin) nowRelativeLayout).SetMakeLayout(getLayoutInflater(),this);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((ALogin) nowRelativeLayout).Init();
			} else if (bundle.getInt("type") == 2) {
	
			} else if (bundle.getInt("type") == 3) {
				nowRelativeLayout = new AShop(this);
				((AShop) nowRelativeLayout).SetMakeLayout(getLayoutInflater(),
						this);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((AShop) nowRelativeLayout).Init();
			} else if (bundle.getInt("type") == 4) {
				nowRelativeLayout = new AGameOption(this);
				((AGameOption) nowRelativeLayout).SetMakeLayout(getLayoutInflater(), this);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((AGameOption) nowRelativeLayout).Init();
			} else if (bundle.getInt("type") == 5) {
	
			} else if (bundle.getInt("type") == 6) {
				nowRelativeLayout = new AOpinion(this);
				((AOpinion) nowRelativeLayout).SetMakeLayout(getLayoutInflater(), this);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((AOpinion) nowRelativeLayout).Init();
			} else if (bundle.getInt("type") == 7) {
				nowRelativeLayout = new AMine(this);
				((AMine) nowRelativeLayout).SetMakeLayout(getLayoutInflater(), this);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((AMine) nowRelativeLayout).Init();
			} else if (bundle.getInt("type") == 8) {
				nowRelativeLayout = new AFavorites(this);
				((AFavorites) nowRelativeLayout).SetMakeLayout(getLayoutInflater(), this);
				mainlayout.addView(nowRelativeLayout, paramscoverlayout);
				((AFavorites) nowRelativeLayout).Init();
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
