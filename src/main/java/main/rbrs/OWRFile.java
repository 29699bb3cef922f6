/*
 * Reads and writes a little-endian binary format. An instance holds a whole file's bytes and reads
 * values forward from m_rpos. The static writers append bytes to a List<Byte>, which writeFile
 * then flattens to an array and saves. Values must be read in the same order they were written,
 * since nothing in the data marks a value's type.
 */
package main.rbrs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

// 二进制文件读写: int32 为 4 字节小端, bool 为 1 字节, 字符串为 int32 字节数加 UTF-8 字节
public class OWRFile {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private byte[] m_data;
	public int m_rpos = 0;

	public OWRFile(String path) {
		try {
			m_data = Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			// A missing or unreadable file becomes an empty buffer. The constructor never fails;
			// the first read throws ArrayIndexOutOfBoundsException instead.
			m_data = new byte[0];
		}
	}

	public OWRFile(byte[] data) {
		m_data = data;
	}

	public int read_int32() {
		// Example: bytes 01 02 00 00 give 0x0201 = 513. Masking with 0xff stops each signed byte
		// from setting the higher bits.
		int v = (m_data[m_rpos] & 0xff) | (m_data[m_rpos + 1] & 0xff) << 8
				| (m_data[m_rpos + 2] & 0xff) << 16 | (m_data[m_rpos + 3] & 0xff) << 24;
		m_rpos += 4;
		return v;
	}

	public boolean read_bool() {
		return m_data[m_rpos++] != 0;
	}

	public String read_string() {
		int len = read_int32();
		// The length prefix counts bytes, not characters. For example, "ab" is stored as 02 00 00
		// 00 61 62, six bytes in all.
		String s = new String(m_data, m_rpos, len, UTF8);
		m_rpos += len;
		return s;
	}

	public String readMs() {
		return read_string();
	}

	public void close_read() {
		m_data = null;
	}

	public static void writeInt(int v, List<Byte> vw) {
		for (int i = 0; i < 4; i++)
			vw.add((byte) (v >> (8 * i)));
	}

	public static void writeBool(boolean v, List<Byte> vw) {
		vw.add((byte) (v ? 1 : 0));
	}

	public static void writeString(String v, List<Byte> vw) {
		byte[] b = v.getBytes(UTF8);
		writeInt(b.length, vw);
		for (byte c : b)
			vw.add(c);
	}

	public static void writeMs(String v, List<Byte> vw) {
		writeString(v, vw);
	}

	public static void writeFile(String path, List<Byte> vw) {
		byte[] b = new byte[vw.size()];
		for (int i = 0; i < b.length; i++)
			b[i] = vw.get(i);
		writeFile(path, b);
	}

	// 写出文件,缺少的目录一并建立
	public static void writeFile(String path, byte[] data) {
		// The parent directories are created first. For a bare file name, GetFilePath gives an
		// empty string and nothing is created.
		new File(GetFilePath(path)).mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (Exception e) {
		}
	}

	// 路径所在的目录
	public static String GetFilePath(String path) {
		int i = path.replace('\\', '/').lastIndexOf('/');
		// The separator is searched for with backslashes turned to slashes, but the prefix is cut
		// from the original string. So d\x.bin gives d\ and keeps the trailing separator.
		return i < 0 ? "" : path.substring(0, i + 1);
	}

	// 字节数转为可读的大小
	public static String FileSize(int size) {
		// Example: 1536 gives 1.5KB and 3145728 gives 3.0MB. String.format uses the default locale
		// for the decimal mark.
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return String.format("%.1fKB", size / 1024f);
		return String.format("%.1fMB", size / 1024f / 1024f);
	}
}
