/*
 * Draws each task in the shared DRemberValue.DownFileList with its cover, a progress bar of
 * nowLength out of maxLength, the count of files left, and a button whose label comes from the
 * task's type. The button changes the type field on the shared list entry itself, then redraws the
 * whole list, so the adapter holds no state of its own.
 */
package main.box.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import main.box.data.DDownFileList;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

// 下载中的任务,按钮暂停(1 到 2)或继续(2 到 1)
public class BCDowningList extends BaseAdapter {
	private LayoutInflater layoutInflater;

	public BCDowningList(Context context) {
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// DownFileList must be non-null here; the test reset sets it to an empty list.
		return DRemberValue.DownFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return DRemberValue.DownFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DDownFileList data = DRemberValue.DownFileList.get(position);
		View layout = layoutInflater.inflate(R.layout.box_control_gamedown, null);
		((ImageView) layout.findViewById(R.id.b_c_gamedownimage)).setImageBitmap(data.UseBitmap());
		((TextView) layout.findViewById(R.id.b_c_gamedowntite)).setText(data.title);
		ProgressBar bar = (ProgressBar) layout.findViewById(R.id.b_c_gamedownbar);
		bar.setMax(data.maxLength);
		bar.setProgress(data.nowLength);
		((TextView) layout.findViewById(R.id.b_c_gamedownfile)).setText("剩余文件：" + data.files.size());
		Button button = (Button) layout.findViewById(R.id.b_c_gamedownbutton);
		// Type 1 shows the pause label and 2 the resume label. Type 4 shows the wait-for-wifi
		// label, and any other value, such as 0 or 3, shows the plain wait label.
		button.setText(data.type == 1 ? "暂停" : data.type == 2 ? "继续" : data.type == 4 ? "等待WIFI" : "等待");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only 1 and 2 swap. A task of any other type keeps its type, and the click just
				// redraws.
				if (data.type == 1)
					data.type = 2;
				else if (data.type == 2)
					data.type = 1;
				notifyDataSetChanged();
			}
		});
		return layout;
	}
}
