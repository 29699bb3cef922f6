/*
 * Tracks one game's download as a list of files still to fetch. A new entry is built from guid and
 * version, then DownFileMap downloads Map.bin to fill the list. The caller repeatedly takes an
 * entry with DownNextFile, reads the returned connection, and calls FinishDown, which removes that
 * entry, until IsFinish reports the list empty. Write and the OWRFile constructor persist the
 * remaining list so an unfinished download can resume.
 */
package main.box.data;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import main.box.root.RCache;
import main.rbrs.OBitmap;
import main.rbrs.OWRFile;
import main.rbrs.OWeb;

//一整个字典的游戏备份对象
public class DDownFileList {
	private String url;
	
	public String title;
	public String msg;
	public String bitmapPath;
	public String GUID;
	public int gindex;
	public int ver;
	public int maxLength = 0;
	public int nowLength = 0; // 已下的大小
	public int afterlength = 0;
	public List<FileData> files;
	public int maxFils = 0;
	public int type = -1;

	private Bitmap bitmap;

	public DDownFileList(String guid, String ver, String title, String msg,
			Bitmap bitmap, String bitmapPath, int gindex) {
		url = DWebConfig.urlBaseres + "/web/" + guid + "/" + ver + "/Map.bin";
		GUID = guid;
		this.gindex = gindex;
		// Integer.valueOf throws NumberFormatException if ver is not numeric.
		this.ver = Integer.valueOf(ver);
		files = new ArrayList<DDownFileList.FileData>();
		this.title = title;
		this.msg = msg;
		this.bitmapPath = bitmapPath;

		// 默认图片
		if (bitmap != null) {
			this.bitmap = bitmap;
		} else {
			this.bitmap = DRemberValue.LoadBitmap;
		}
	}

	public DDownFileList(OWRFile rf) {
		url = rf.read_string();
		title = rf.read_string();
		msg = rf.read_string();
		bitmapPath = rf.read_string();
		GUID = rf.read_string();
		gindex = rf.read_int32();
		ver = rf.read_int32();
		maxLength = rf.read_int32();
		// The stored downloaded size is skipped here; it is recomputed below from the files still
		// listed.
		rf.read_int32();
		type = rf.read_int32();

		int l = rf.read_int32(); // 个数

		files = new ArrayList<DDownFileList.FileData>();
		int templength = 0;

		for (int i = 0; i < l; i++) {
			FileData temp = new FileData(rf);
			files.add(temp);
			templength += temp.fileSize;
		}
		// 带标记时才读取总文件数,否则回退
		if (rf.read_int32() == 446289) {
			maxFils = rf.read_int32();
		} else {
			rf.m_rpos -= 4;
		}

		// Downloaded size is the total minus what remains. For example, maxLength 1000 with files
		// of 300 and 200 still listed gives nowLength 500.
		nowLength = maxLength - templength;
		afterlength = nowLength;

		bitmap = DRemberValue.LoadBitmap;
	}

	public void Write(List<Byte> vw) {
		OWRFile.writeString(url, vw);
		OWRFile.writeString(title, vw);
		OWRFile.writeString(msg, vw);
		OWRFile.writeString(bitmapPath, vw);
		OWRFile.writeString(GUID, vw);
		OWRFile.writeInt(gindex, vw);
		OWRFile.writeInt(ver, vw);
		OWRFile.writeInt(maxLength, vw);
		OWRFile.writeInt(nowLength, vw);
		OWRFile.writeInt(2, vw); // 以前的type

		OWRFile.writeInt(files.size(), vw);
		for (int i = 0; i < files.size(); i++) {
			files.get(i).Write(vw);
		}
		
		OWRFile.writeInt(446289, vw);
		OWRFile.writeInt(maxFils, vw);
	}

	public Bitmap UseBitmap() {
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = DRemberValue.LoadBitmap;
		}
		return bitmap;
	}

	// 从缓存中加载图片
	public void LoadBitmap() {
		byte[] data = RCache.ReadCache(bitmapPath);
		if (data != null) {
			bitmap = OBitmap.LoadBitmap(data);
		}
	}

	// 下载文件目录
	public boolean DownFileMap() {
		// The list and total are reset so that a repeated call does not count files twice.
		files.clear();
		maxLength = 0;
		byte[] map = OWeb.DownFile(url);
		if (map != null) {
			OWRFile rf = new OWRFile(map);
			// Map.bin starts with the file count, followed by that many FileData records, whose
			// sizes are summed into maxLength.
			maxFils = rf.read_int32();

			for (int i = 0; i < maxFils; i++) {
				FileData fl = new FileData(rf);
				maxLength += fl.fileSize;
				files.add(fl);
			}
		}
		// Returns false both when the download fails and when the map lists no files.
		return (files.size() > 0);
	}

	// 下好了吧
	public boolean IsFinish() {
		return files.size() <= 0;
	}

	public Object[] DownNextFile(int index) {
		FileData fr = files.get(index);
		Object[] temp = null;
		// Entries marked 1 were already handed out, so the next index is tried instead.
		if (fr.type == 1) {
			return DownNextFile(index + 1);
		}
		// The entry is marked before connecting, so when connecting fails null is returned and the
		// entry stays marked.
		fr.type = 1;
		// Files are addressed by their md5 value, with its first two characters used as a
		// directory.
		String url = DWebConfig.urlBaseres + "/shareres/"
				+ fr.md5.substring(0, 2) + "/" + fr.md5;

		URL u = null;
		URLConnection conn;
		try {
			u = new URL(url);
			conn = u.openConnection();
			conn.connect();
		} catch (Exception e) {
			return temp;
		}

		// The result holds the connected URLConnection at index 0 and its FileData at index 1; the
		// caller later passes the FileData to FinishDown.
		temp = new Object[2];
		temp[0] = conn;
		temp[1] = fr;

		return temp;
	}

	public String GetFileNameNext() {
		return files.get(0).fileName;
	}

	public int GetFileSizeNext() {
		return files.get(0).fileSize;
	}

	// 下完一个文件,成功或者失败
	public void FinishDown(InputStream stream, FileData fr) {
		// Called on both success and failure: the entry leaves the list either way, and the stream
		// is closed if one is given, ignoring close errors.
		files.remove(fr);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	// 文件目录项
	public static class FileData {
		public String fileName; // 本地文件相对路径
		public int fileSize; // 文件的大小
		public String md5; // 文件的md5值
		/**
		 * Set to 1 by DownNextFile once the entry is handed out. This value is not written by
		 * Write, so reloaded entries start at -1 again.
		 */
		public int type = -1;

		public FileData(OWRFile rf) {
			fileName = rf.read_string();
			fileSize = rf.read_int32();
			md5 = rf.read_string();
			type = -1;
		}

		public void Write(List<Byte> vw) {
			OWRFile.writeString(fileName, vw);
			OWRFile.writeInt(fileSize, vw);
			OWRFile.writeString(md5, vw);
		}
	}
}
