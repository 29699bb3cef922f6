package main.rbrs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// 网络读取,失败时返回 null
public class OWeb {
	public static String GetUrl(String url) {
		byte[] b = DownFile(url);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] DownFile(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				out.write(buf, 0, n);
			is.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap GetBitmapFromURL(String url) {
		byte[] b = DownFile(url);
		return b == null ? null : OBitmap.LoadBitmap(b);
	}
}
