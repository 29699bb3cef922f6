/*
 * Shop panel hosted by MainAlone. SetMakeLayout inflates the goods layout into this view. Init
 * must run once the view is in the activity; it logs an event, wires the back button and fills the
 * goods list from a BCGoods adapter.
 */
package main.alone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tendcloud.tenddata.TCAgent;

import main.box.control.BCGoods;
import main.opalyer_low.R;
import main.rbrs.TempVar;

public class AShop extends RelativeLayout implements View.OnClickListener {
	private MainAlone mainActivity;
	private LayoutInflater inflater;

	public AShop(Context context) {
		super(context);
	}
	
	@SuppressWarnings("deprecation")
	public void SetMakeLayout(LayoutInflater layoutInflater, MainAlone alone){
		inflater = layoutInflater;
		mainActivity = alone;
		RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout coverLayout = (LinearLayout)inflater.inflate(R.layout.alone_goods, null).findViewById(R.id.a_shoplayout);

		this.addView(coverLayout, paramscoverlayout);
		
	}
	public void Init(){
		BCGoods bcgoods =new BCGoods(mainActivity);
		TCAgent.onEvent(mainActivity, "进入商店", "商店页面");
		Button back = (Button)mainActivity.findViewById(R.id.a_goodsback);
		back.setOnClickListener(this);
		// Found through the activity, so this list must already be attached to the window.
		ListView goodslist = (ListView)mainActivity.findViewById(R.id.goodslist);
		goodslist.setAdapter(bcgoods);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() ==R.id.a_goodsback){
			// Back finishes the newest entry of TempVar.allActivities and pops it.
			TempVar.allActivities.get(TempVar.allActivities.size() -1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() -1);
		}
	}
}
