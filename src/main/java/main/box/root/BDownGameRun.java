/*
 * Runs one game download as a supervisor thread plus five daemon worker threads that share one
 * DDownFileList entry. The supervisor polls every 99 ms and moves the entry's type from -1 to 1
 * once the file map is fetched. It switches between 1 and 4 as WiFi comes and goes, and on
 * completion hands off to a Handler. Workers poll every second and call the synchronized DownFile,
 * so only one file per entry downloads at a time. The Handler writes game.org and the icon, drops
 * the entry from the queue, rebuilds DownGameList and starts the next waiting runner.
 */
package main.box.root;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import main.box.MainActive;
import main.box.data.DDownFileList;
import main.box.data.DDownOverData;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.rbrs.OBitmap;
import main.rbrs.OWRFile;

public class BDownGameRun extends Thread {
	// 文件类实体
	public DDownFileList data;
	// 线程运行锁
	public AtomicBoolean isStar, theadStar;
	// 线程数组
	private Thread[] threads;

	public BDownGameRun(DDownFileList data) {
		this.data = data;
		isStar = new AtomicBoolean();
		isStar.set(false);
		theadStar = new AtomicBoolean();
		theadStar.set(false);
		// Workers are only created here; ThreadsStart starts them, and because a Thread can be
		// started once, it checks for the NEW state first.
		threads = new Thread[5];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(downFileMini);
			threads[i].setDaemon(true);
		}
    }
	
	/*
	 * 多线程下载线程运行
	 */
	public void ThreadsStart() {
		for (int i = 0; i < threads.length; i++) {
			try {
				// sleep is static, so this pauses the calling supervisor thread, spacing the
				// worker starts 100 ms apart.
				sleep(100);
			} catch (Exception e) {
			}
			if (threads[i].getState() == Thread.State.NEW)
				threads[i].start();
		}
	}

	/*
	 * 多线程下载扫描
	 */
	private Runnable downFileMini = new Runnable() {
		@Override
		public void run() {
			do {
				try {
					sleep(1000);
				} catch (Exception e) {
				}
				if (data.type == 1) {
					DownFile();
				}
				// Type 3 ends the worker even if files remain; otherwise it loops until IsFinish
				// reports the entry done.
				if(data.type == 3)
					break;
			} while (!data.IsFinish());
		}
	};
	
	/*
	 * 下载完成删除线程
	 */
	public void RemoveThread(){
		// Drops from DownGameThread every runner whose entry has reached type 3.
		for(int i = 0;i<DRemberValue.DownGameThread.size();i++){
			if(DRemberValue.DownGameThread.get(i).data.type ==3)
			{
				DRemberValue.DownGameThread.remove(i);
			}
		}
	}
	
	/*
	 * 下载文件
	 */
	public synchronized void DownFile() {
		InputStream is = null;
		try {
			// DownNextFile supplies an open connection and the file record; the whole body is
			// buffered in memory while nowLength grows by each chunk read.
			Object[] objs = data.DownNextFile(0);
			URLConnection conn = (URLConnection) objs[0];
			DDownFileList.FileData fd = (DDownFileList.FileData) objs[1];
			// 长度未知(-1)时同样可读,按收到的字节累积
			ByteArrayOutputStream filebyte = new ByteArrayOutputStream();
			int bytesLength = 1024, size = 0;
			byte[] bytes = new byte[bytesLength];
			is = conn.getInputStream();
			while ((size = is.read(bytes)) != -1) {
				filebyte.write(bytes, 0, size);
				data.nowLength += size;
			}
			String dirSource = DRemberValue.PathBase
					+ data.title + "/" + data.GetFileNameNext();
			String filePath = DRemberValue.PathBase + data.title + "/"
					+ data.GetFileNameNext() + "0";
			// Both target paths must resolve inside PathBase; otherwise the IOException is
			// swallowed below and this file is skipped for this call.
			if (!isInsideBase(dirSource) || !isInsideBase(filePath))
				throw new IOException("path outside base folder");
			File file = new File(OWRFile.GetFilePath(dirSource));
			if (!file.exists())
				file.mkdirs();
			OWRFile.writeFile(filePath, filebyte.toByteArray());
			// The queue is saved before FinishDown is given the stream and record.
			DRemberValue.WriteDownList();
			data.FinishDown(is, fd);
		} catch (Exception e) {
		} finally {
			try {
				// is is still null if the failure came before the stream opened; the catch absorbs
				// that case.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
		// theadStar records that start() was called, which NextStart checks before starting a
		// queued runner.
		theadStar.set(true);
		while (true) {
			try {
				sleep(99);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				if (this.data.type == -1) {
					this.isStar.set(true);
					// DownFileMap is retried on every poll until it returns true; only then is the
					// folder made, workers started, and type 1 saved.
					if (this.data.DownFileMap()) {
						File file = new File(DRemberValue.PathBase
								+ this.data.title);
						if (!file.exists() && isInsideBase(file.getPath()))
							file.mkdir();
						ThreadsStart();
						this.data.type = 1;
						DRemberValue.WriteDownList();
					}
				}

				// While the entry still shows the default cover, the game info is requested on
				// every poll, and a non-null answer triggers LoadBitmap.
				if (data.UseBitmap() == DRemberValue.LoadBitmap) {
					DGameData d = DRemberValue.FindGameForGuid(this.data.gindex
							+ "");
					if (d != null) {
						data.LoadBitmap();
					}

				}
				// Example: with inWifi on and WiFi lost, type 1 becomes 4 and workers stop calling
				// DownFile; when WiFi returns, type 4 goes back to 1.
				if (!isWifi() && data.type == 1) {
					data.type = 4;
				} else if (this.data.type == 4 && isWifi()) {
					this.data.type = 1;
				}
				if (this.data.type == 1) {
					// isStar keeps ThreadsStart from running on every loop once workers are
					// started.
					if (!this.isStar.get())
						ThreadsStart();
					this.isStar.set(true);
					if (this.data.IsFinish()) {
						DownEnd();
						// Leaving the loop ends the supervisor; the remaining work continues on
						// the Handler's thread.
						break;
					}
				}
				if (this.data.type == 2) {
					this.isStar.set(false);
				}
			} catch (Exception ex) {
				Log.e("BDownGameRun", "download loop", ex);
			}
		}
	}

	public void DownEnd() {
		Message message = handler.obtainMessage();
		handler.sendMessage(message);
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs this runner, so
	 * construction needs a thread with a Looper such as the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Type 3 is set first so that workers exit and RemoveThread drops this runner.
				data.type = 3;
				isStar.set(false);
				if (!isInsideBase(DRemberValue.PathBase + data.title + "/game.org")
						|| !isInsideBase(DRemberValue.PathBase + data.title + "/GameIco.png0"))
					throw new IOException("path outside base folder");
				List<Byte> contents = new ArrayList<Byte>();
				OWRFile.writeMs("ORGGAM", contents);
				OWRFile.writeString(data.title, contents);
				OWRFile.writeString(data.msg, contents);
				OWRFile.writeString(data.GUID, contents);
				OWRFile.writeInt(data.ver, contents);
				OWRFile.writeFile(DRemberValue.PathBase + data.title
						+ "/game.org", contents);
				OBitmap.saveBmp(DRemberValue.PathBase + data.title
						+ "/GameIco.png0", data.UseBitmap(),
						Bitmap.CompressFormat.PNG);
				MainActive.ShowNotification("《" + data.title + "》下载完毕", "橙光游戏中心",
						"《" + data.title + "》下载完毕:>");

			} catch (Exception ex) {
			} finally {
				// The finally block runs even when writing fails, so the queue still advances to
				// the next download.
				RemoveThread();
				DRemberValue.DownFileList.remove(data);
				DRemberValue.WriteDownList();
				DRemberValue.MakerGameList();
				NextStart();
			}
		}
	};

	/*
	 * 路径是否位于基础路径内
	 */
	private static boolean isInsideBase(String path) {
		try {
			String base = new File(DRemberValue.PathBase).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve .. and links. With base /a/AvgOrange, the target
			// /a/AvgOrange/x passes, while /a/AvgOrangeX fails because the separator is required.
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * 线程工作是否在WIFI环境内启动
	 */
	public boolean isWifi() {
		// When inWifi is off, any connection counts and this returns true.
		boolean rs = true;
		if (DRemberValue.inWifi) {
			ConnectivityManager connMgr = (ConnectivityManager) DRemberValue.BoxContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			rs = networkInfo != null && networkInfo.isConnected();
		}
		return rs;
	}

	/*
	 * 下载下一个游戏
	 */
	public void NextStart() {
		// Acts on only the first match in list order: it either starts a runner that was never
		// started or resumes a type-2 entry.
		for (int i = 0; i < DRemberValue.DownGameThread.size(); i++) {
			if (!DRemberValue.DownGameThread.get(i).theadStar.get()) {
				DRemberValue.DownGameThread.get(i).start();
				break;
			} else if (DRemberValue.DownGameThread.get(i).data.type == 2) {
				DRemberValue.DownGameThread.get(i).data.type = 1;
				break;
			}
		}
	}
	
	/*
	 * 加入下载模式
	 */
	public static boolean AddDownMsg(DDownFileList data){
		// A GUID that already has a runner, or a game installed with the same GUID and version, is
		// refused with false.
		for(Thread thread:DRemberValue.DownGameThread)
		{
			if(thread.getName().equals(data.GUID))
				return false;
		}
		if(FindGameForGameList(data)==null)
		{
			final BDownGameRun runner = new BDownGameRun(data);
			runner.setName(data.GUID);
			runner.setDaemon(true);
			// StartTaskNum counts only type 1 entries. Example: with two downloading, the count is
			// 2 and this runner starts now; with three, it waits for NextStart.
			if(BDownGameRun.StartTaskNum()<=2)
				StartThread(runner);
			DRemberValue.DownGameThread.add(runner);
		}
		else
			return false;
		return true;
	}
	
	
   /*
    * 开始线程数量
    * 
    * */
	public static int StartTaskNum()
	{
		int r = 0;
		for(int i=0;i<DRemberValue.DownGameThread.size();i++)
			if(DRemberValue.DownGameThread.get(i).data.type == 1)
				r++;
		return r;
		
	}
	
	/*
	 * 运行下载线程
	 * 
	 * */
	public static void StartThread(BDownGameRun thread)
	{
		thread.start();
	}
	
	/*
	 * 游戏列表内查找游戏是否存在
	 */
	public static DDownOverData FindGameForGameList(DDownFileList data){
		// Matches only when both GUID and version agree, so a different version of an installed
		// game counts as absent.
		for(DDownOverData over:DRemberValue.DownGameList){
			if(over.guid.equals(data.GUID)&&over.ver==data.ver)
				return over;
		}
		return null;
	}
	
	/*
	 * 游戏列表内查找游戏是否存在
	 */
	public static DDownOverData FindGameForGameList(DGameData data){
		for(DDownOverData over:DRemberValue.DownGameList){
			if(over.guid.equals(data.guid)&&over.ver == data.ver)
				return over;
		}
		return null;
	}
}
