/*
 * Adapts an array of labels into list rows for a settings-style table, choosing each row's layout
 * by matching the label text exactly. The Wi-Fi label gets a checkbox bound to
 * DRemberValue.inWifi. The points and membership labels show values read from DRemberValue.Login.
 * Every other label gets a plain text row. The adapter is also the checkbox listener, so toggling
 * the box writes the flag straight back to shared static state.
 */
package main.box.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import main.box.data.DRemberValue;
import main.opalyer_low.R;

//数据表列表
public class BCListTable extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener {

	private Context mcontext;
	private LayoutInflater layoutInflater;
	/**
	 * The order and length of this array define the rows, and the special rows are found only by
	 * exact string equality.
	 */
	private String[] strs;

	public BCListTable(Context context, String[] strs) {
		this.mcontext = context;
		this.strs = strs;
		layoutInflater = (LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return strs.length;
	}

	@Override
	public Object getItem(int position) {
		return strs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		if (strs[position].equals("仅在WIFI下载")) {
			layout = (LinearLayout) layoutInflater.inflate(
					R.layout.box_control_table_switch, null);
			TextView newTextView = ((TextView) layout
					.findViewById(R.id.table_text));
			newTextView.setText(strs[position]);

			((CheckBox) layout.findViewById(R.id.table_check))
					.setChecked(DRemberValue.inWifi);

			((CheckBox) layout.findViewById(R.id.table_check))
					.setOnCheckedChangeListener(this);
		}

		else if (strs[position].equals("积分")) {
			layout = (LinearLayout) layoutInflater.inflate(
					R.layout.box_control_table_text, null);
			TextView newTextView = ((TextView) layout
					.findViewById(R.id.table_text2));
			newTextView.setText(strs[position]);

			((TextView) layout.findViewById(R.id.table_moeny)).setText(""
					+ DRemberValue.Login.money);
		}

		else if (strs[position].equals("会员")) {
			layout = (LinearLayout) layoutInflater.inflate(
					R.layout.box_control_table_text, null);
			TextView newTextView = ((TextView) layout
					.findViewById(R.id.table_text2));
			newTextView.setText(strs[position]);

			// A missing expiry is treated as "0". This stops Long.parseLong from throwing on null
			// and also selects the not-opened text below.
			if (DRemberValue.Login.VipTime == null) {
				DRemberValue.Login.VipTime = "0";
			}

			// VipTime holds seconds, and multiplying by 1000 gives the milliseconds
			// SimpleDateFormat.format expects. For "0" the formatted epoch date is not shown,
			// because 未开通 is displayed instead.
			long times = Long.parseLong(DRemberValue.Login.VipTime) * 1000;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");

			String endDate = simpleDateFormat.format(times);
			((TextView) layout.findViewById(R.id.table_moeny))
					.setText((DRemberValue.Login.VipTime.equals("0") ? "未开通"
							: endDate + " 到期"));
		}

		else {
			layout = (LinearLayout) layoutInflater.inflate(
					R.layout.box_control_table, null);
			((TextView) layout.findViewById(R.id.table_text))
					.setText(strs[position]);
		}

		return layout;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the in-memory flag changes here; DBox.Write is what stores it in box.od.
		DRemberValue.inWifi = isChecked;
	}
}
