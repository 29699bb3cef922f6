/*
 * Decodes bitmaps from resources, byte arrays, files and assets. saveBmp compresses a bitmap at
 * quality 90 and writes it through OWRFile.writeFile.
 */
package main.rbrs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// 图片读写; saveBmp 的调用者在文件名后加 "0", 读取时同样加上
public class OBitmap {
	public static Bitmap LoadBitmap(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id);
	}

	public static Bitmap LoadBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap LoadBitamp(String path) {
		return LoadBitampAllPath(path, null);
	}

	public static Bitmap LoadBitampAllPath(String path, BitmapFactory.Options opts) {
		// The "0" suffix means LoadBitamp("a/b") reads the file a/b0. saveBmp writes to the path
		// exactly as given.
		return BitmapFactory.decodeFile(path + "0", opts);
	}

	public static Bitmap LoadBitmapAssets(Resources res, String name) {
		try {
			InputStream is = res.getAssets().open(name);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveBmp(String path, Bitmap bmp, Bitmap.CompressFormat format) {
		if (bmp == null)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(format, 90, out);
		OWRFile.writeFile(path, out.toByteArray());
	}
}
