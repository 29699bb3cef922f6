/*
 * Provides blocking HTTP helpers on HttpURLConnection. Every request goes through Send, which
 * POSTs the form when one is given and otherwise does a GET. The whole body is returned only for
 * status 200, and any other status or any exception gives null. The text results are decoded as
 * UTF-8.
 */
package main.rbrs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// 网络读取,失败时返回 null
public class OWeb {
	public static String GetUrl(String url) {
		byte[] b = DownFile(url);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	// 表单放在请求体里 POST,例如不进网址的密码
	public static String PostUrl(String url, String form) {
		byte[] b = Send(url, form);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] DownFile(String url) {
		return Send(url, null);
	}

	private static byte[] Send(String url, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The caller's thread blocks at most 10 s to connect and 20 s per read. A server that
			// accepts but never answers is given up on after the read timeout.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (form != null) {
				// setDoOutput turns the request into a POST. The body is written before
				// getResponseCode, which is the call that sends the request and waits for the
				// answer.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes(StandardCharsets.UTF_8));
				os.close();
			}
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
