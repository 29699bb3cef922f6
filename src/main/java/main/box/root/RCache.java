/*
 * Keeps downloaded bytes in memory, keyed by the exact URL string. ReadCache returns the stored
 * array when there is one. Otherwise it downloads through OWeb.DownFile and stores only non-null
 * results, so a failed URL is fetched again on the next call. LoadBitmap decodes the bytes anew on
 * every call.
 */
package main.box.root;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import main.rbrs.OBitmap;
import main.rbrs.OWeb;

// 网络图片缓存,保留到 RemoveCache 为止
public class RCache {
	private static final Map<String, byte[]> cache = new HashMap<String, byte[]>();

	public static byte[] ReadCache(String url) {
		synchronized (cache) {
			if (cache.containsKey(url))
				return cache.get(url);
		}
		byte[] data = OWeb.DownFile(url);
		if (data != null) {
			synchronized (cache) {
				cache.put(url, data);
			}
		}
		return data;
	}

	public static Bitmap LoadBitmap(String url) {
		byte[] data = ReadCache(url);
		return data == null ? null : OBitmap.LoadBitmap(data);
	}

	public static void RemoveCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
