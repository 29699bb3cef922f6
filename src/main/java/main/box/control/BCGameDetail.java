/*
 * Repeats a fixed bitmap array without end for the detail page's image strip, giving each position
 * a freshly inflated image view.
 */
package main.box.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import main.opalyer_low.R;

// 详情页图片列表,循环显示
public class BCGameDetail extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Bitmap[] bmps;

	public BCGameDetail(Context context, Bitmap[] bmps) {
		layoutInflater = LayoutInflater.from(context);
		this.bmps = bmps;
	}

	@Override
	public int getCount() {
		// The huge count lets the list scroll as if endless, and positions wrap modulo the array
		// length. For example, with 3 bitmaps, position 7 shows bmps[1]. bmps must hold at least
		// one bitmap.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return bmps[position % bmps.length];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = (ImageView) layoutInflater.inflate(R.layout.box_control_detailimage, null);
		image.setImageBitmap(bmps[position % bmps.length]);
		return image;
	}
}
