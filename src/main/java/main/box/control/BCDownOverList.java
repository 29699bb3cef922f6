/*
 * Shows finished downloads from a list the caller passes in. Each row has a cover, a title, a
 * message and a start button. The button disposes any game held in TempVar.gm, points
 * TempVar.GamePath at the row's path, calls DRemberValue.BoxContext.StartGame(false) and then
 * starts OrgPlayerActivity. This means the shared statics are already set when the player screen
 * opens.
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

import java.util.List;

import main.box.data.DDownOverData;
import main.box.data.DRemberValue;
import main.opalyer.OrgPlayerActivity;
import main.opalyer_low.R;
import main.rbrs.TempVar;

// 已下载的游戏,按钮开始游戏
public class BCDownOverList extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater layoutInflater;
	private List<DDownOverData> list;

	public BCDownOverList(Context context, List<DDownOverData> list) {
		this.mcontext = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as an empty view and does not throw.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// data is final so the click listener created below keeps this row's entry, not the row
		// drawn last.
		final DDownOverData data = list.get(position);
		View layout = layoutInflater.inflate(R.layout.box_control_gamelist, null);
		((ImageView) layout.findViewById(R.id.b_c_gamelistimage)).setImageBitmap(data.image);
		((TextView) layout.findViewById(R.id.b_c_gamelisttitle)).setText(data.title);
		((TextView) layout.findViewById(R.id.b_c_gamelistmsg)).setText(data.msg);
		layout.findViewById(R.id.b_c_gameliststart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old game is disposed and the reference cleared before GamePath changes. The
				// path is set before both StartGame and the activity launch, which run in that
				// order.
				if (TempVar.gm != null) {
					TempVar.gm.Dispose();
				}
				TempVar.gm = null;
				TempVar.GamePath = data.path;
				DRemberValue.BoxContext.StartGame(false);
				Intent intent = new Intent();
				intent.setClass(mcontext, OrgPlayerActivity.class);
				mcontext.startActivity(intent);
			}
		});
		return layout;
	}
}
