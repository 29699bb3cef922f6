/*
 * Adds nothing to Gallery but the public MaxSelect field. The two-argument constructor is the one
 * Android calls when the view is inflated from a layout.
 */
package main.box.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// 循环滚动的图片列表, MaxSelect 为实际的项数
public class BCIndexGallery extends Gallery {
	public int MaxSelect;

	public BCIndexGallery(Context context) {
		super(context);
	}

	public BCIndexGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
