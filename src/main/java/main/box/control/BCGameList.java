/*
 * Lists the shared DRemberValue.ShowList, one row per game with its cover, name and short message,
 * and handles no clicks itself. Every call reads the static afresh. Assigning a new ShowList and
 * calling notifyDataSetChanged is enough to show the new data.
 */
package main.box.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

// 游戏列表,显示 ShowList
public class BCGameList extends BaseAdapter {
	private LayoutInflater layoutInflater;

	public BCGameList(Context context) {
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null ShowList shows as an empty list.
		return DRemberValue.ShowList == null ? 0 : DRemberValue.ShowList.size();
	}

	@Override
	public Object getItem(int position) {
		return DRemberValue.ShowList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DGameData data = DRemberValue.ShowList.get(position);
		View layout = layoutInflater.inflate(R.layout.box_control_gamealllist, null);
		((ImageView) layout.findViewById(R.id.b_c_gamealllistimage)).setImageBitmap(data.UseBitmap());
		((TextView) layout.findViewById(R.id.b_c_gamealllisttitle)).setText(data.gameName);
		((TextView) layout.findViewById(R.id.b_c_gamealllistmsg)).setText(data.minMsg);
		return layout;
	}
}
