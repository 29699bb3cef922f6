/*
 * Lists the shared DWebConfig.goods array, one row per item with its name, short description and a
 * price button. The label appends the yuan unit to goods.price. A click opens ABuy with goodsId
 * parsed to int as the goods_id extra, so goodsId must hold a decimal integer or the click throws
 * NumberFormatException.
 */
package main.box.control;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import main.alone.ABuy;
import main.box.data.DWebConfig;
import main.opalyer_low.R;

// 商店的商品列表,按钮打开购买页面
public class BCGoods extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater layoutInflater;

	public BCGoods(Context context) {
		this.mcontext = context;
		layoutInflater = LayoutInflater.from(context);
	}

	// 最后一项是读取失败时的占位商品,不显示
	@Override
	public int getCount() {
		// Example: an array of 4 shows rows 0 to 2, and a null array shows none.
		return DWebConfig.goods == null ? 0 : DWebConfig.goods.length - 1;
	}

	@Override
	public Object getItem(int position) {
		return DWebConfig.goods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DWebConfig.Goods goods = DWebConfig.goods[position];
		View layout = layoutInflater.inflate(R.layout.box_control_table_button, null);
		((TextView) layout.findViewById(R.id.table_text2)).setText(goods.name);
		((TextView) layout.findViewById(R.id.table_textmin)).setText(goods.descMin);
		Button button = (Button) layout.findViewById(R.id.b_table_button);
		button.setText(goods.price + "元");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mcontext, ABuy.class);
				intent.putExtra("goods_id", Integer.parseInt(goods.goodsId));
				mcontext.startActivity(intent);
			}
		});
		return layout;
	}
}
