/*
 * Shows the shared DRemberValue.RecommendList as an endless loop. Each row has a cover, a game
 * name, a short message and a button that opens MainAlone. The button sends type 0 and the wrapped
 * index as extras, so the opened screen gets a position inside RecommendList rather than the huge
 * adapter position.
 */
package main.box.control;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import main.alone.MainAlone;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

// 首页推荐列表,循环显示 RecommendList
public class BCGameIndexList extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater layoutInflater;

	public BCGameIndexList(Context context) {
		this.mcontext = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null or empty list reports zero items, which also keeps the modulo in getView from
		// dividing by zero.
		if (DRemberValue.RecommendList == null || DRemberValue.RecommendList.size() <= 0)
			return 0;
		// With 4 recommendations, adapter position 10 maps to list index 2.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return DRemberValue.RecommendList.get(position % DRemberValue.RecommendList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// index is final so the listener sends the wrapped index, not the raw position.
		final int index = position % DRemberValue.RecommendList.size();
		DGameData data = DRemberValue.RecommendList.get(index);
		View layout = layoutInflater.inflate(R.layout.box_control_gameindex, null);
		((ImageView) layout.findViewById(R.id.b_c_gameindeximage)).setImageBitmap(data.UseBitmap());
		((TextView) layout.findViewById(R.id.b_c_gameindextitle)).setText(data.gameName);
		((TextView) layout.findViewById(R.id.b_c_gameindexmsg)).setText(data.minMsg);
		layout.findViewById(R.id.b_c_gameindexbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mcontext, MainAlone.class);
				intent.putExtra("type", 0);
				intent.putExtra("index", index);
				mcontext.startActivity(intent);
			}
		});
		return layout;
	}
}
