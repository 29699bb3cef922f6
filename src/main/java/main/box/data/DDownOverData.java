/*
 * Holds the title, message, image, path, guid and version passed in once a download completes,
 * with no behavior of its own.
 */
package main.box.data;

import android.graphics.Bitmap;

// 下载完成后所需数据
public class DDownOverData {

	public DDownOverData(String title, String msg, Bitmap image, String path,
			String guid, int ver) {
		this.title = title;
		this.msg = msg;
		this.image = image;
		this.path = path;
		this.guid = guid;
		this.ver = ver;
	}

	public String title;
	public String msg;
	public Bitmap image;
	public String path;
	public String guid;
	public int ver;
}
