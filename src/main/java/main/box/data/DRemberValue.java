/*
 * Holds the app's shared static state and the network and disk loaders that fill it. BoxInit must
 * run after BoxContext is set and after DWebConfig.Init has supplied apiBase. It creates Login,
 * fetches the catalog, loads the default cover and scans the base folder for installed games. The
 * ReadGameList overloads and ReadRecommendList call the JSON API and append parsed DGameData to a
 * list. They return 1 on success, the server's status when it refuses, or -1 on no reply or any
 * exception. The pending download queue is saved to and restored from org_downlist.od under
 * PathBase.
 */
package main.box.data;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import main.box.MainActive;
import main.box.root.BDownGameRun;
import main.opalyer_low.R;
import main.rbrs.OBitmap;
import main.rbrs.OWRFile;
import main.rbrs.OWeb;

import org.json.JSONArray;
import org.json.JSONObject;

public class DRemberValue {
	
	//主界面
	public static MainActive BoxContext;
	//是否为游戏列表
	public static boolean IsGameList = true;
	//登录初始化类
	public static DLogin Login;
	//是否有网络
	public static boolean HaveWeb = false;
	//下载列表类
	public static List<DDownFileList> DownFileList = new ArrayList<DDownFileList>();
	//已下载游戏列表
	public static List<DDownOverData> DownGameList;
	//下载线程类
	public static List<BDownGameRun> DownGameThread;
	//基础所在路径
	public static String PathBase =Environment.getExternalStorageDirectory()+"/AvgOrange/";
	//页面等级
	public static int GamePage,FavoritesPage,MinePage,TagIndex,AddHp;
	//分类所在位置
	public static int CatalInt = 0;
	//游戏列表
	public static List<DGameData> GameList,RecommendList,Favorites,MyGame;
	//分类列表列表
	public static List<DCatalog> Catalog;
	//显示游戏列表
	public static List<DGameData> ShowList;
	//默认图片
	public static Bitmap LoadBitmap;
	public static String WebUrl = "";
	//是否为WIFI
	public static boolean inWifi = true;
	//是否已经登录
	public static boolean isLogin = false;
	/*
	 * 应用初始化
	 * 
	 * */
	public static void BoxInit()
	{
		// Login must exist before anything else here, because every API URL below appends
		// Login.token; the value returned by tokenInit is kept in AddHp.
		Login = new DLogin();
		AddHp = Login.tokenInit();//初始化token
		Login.GetUserInfo();//获取用户信息
		Login.GetBuyList();//获取购买列表
		Login.WriteData();//登录信息写入
		CatalInt = 0;
		// LoadCatalong sets HaveWeb to false on any failure but never sets it to true, so HaveWeb
		// otherwise keeps its earlier value.
		LoadCatalong();//获取游戏分类列表
		DBox.Read();
		// The default cover must be loaded before MakerGameList, which falls back to it for games
		// that have no icon file.
		LoadBitmap = OBitmap.LoadBitmap(BoxContext.getResources(), R.drawable.default_cover); //获取默认图片
		// DownGameThread is replaced by a new empty list here, so runners listed before this call
		// are no longer tracked.
		DownGameThread = new ArrayList<BDownGameRun>();
		MakerGameList();
	} 
	
	/*
	 * 写出下载列表
	 * 
	 * */
	public static void WriteDownList()
	{
		// Layout is a count followed by each entry's own serialized form; ReadDownList reads them
		// back in the same order.
		List<Byte> data = new ArrayList<Byte>();
		OWRFile.writeInt(DownFileList.size(), data);
		for(int i=0;i<DownFileList.size();i++)
			DownFileList.get(i).Write(data);
		// The whole file is rewritten on every call, and BDownGameRun calls this after each
		// finished file and each state change.
		OWRFile.writeFile(PathBase+"org_downlist.od", data);
	}
	
	/*
	 * 读取下载列表
	 * 
	 * */
	public static void ReadDownList()
	{
		File file = new File(PathBase+"org_downlist.od");
		// With no saved queue there is nothing to restore, and DownFileList keeps whatever it
		// already holds.
		if(file.exists()==false)
			return;
		OWRFile fstream = new OWRFile(PathBase+"org_downlist.od");
		int len = fstream.read_int32();
		for(int i=0;i<len;i++)
		{
			DDownFileList data = new DDownFileList(fstream);
			// Entries are appended rather than replacing the list; AddDownMsg then creates a
			// runner unless that GUID already has one or the same version is installed.
			DownFileList.add(data);
			//判断是否自启动
			BDownGameRun.AddDownMsg(data);
		}
		fstream.close_read();
	}
	
	
	/**
	 * Appends page GamePage (10 per page) of the list named by Tag to gamelist without clearing
	 * it. Example: status 1 with three games adds three and returns 1, status 0 returns 0, and a
	 * null body returns -1. Games added before a parse error stay in the list.
	 */
	public static int ReadGameList(int GamePage,String Tag,List<DGameData> gamelist){
		int rs = 0;
		try {
			String str = OWeb.GetUrl(DWebConfig.apiBase+ "?action=" + Tag
					+ "&page=" + GamePage + "&limit=10"
					+ "&token=" + DRemberValue.Login.token);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") == 1) {
						JSONArray data = json.getJSONObject("data").getJSONArray("games");
						for (int i = 0; i < data.length(); i++) {
							gamelist.add(new DGameData(data.optJSONObject(i),false));
						}
						rs = 1;
				} else {
					rs = json.getInt("status");
				}
			} else {
				rs = -1;
			}

		} catch (Exception e) {
			rs = -1;
		}
		return rs;
	}
	
	
	/**
	 * Catalog is replaced only on status 1, so on failure it keeps its old value, which may be
	 * null.
	 */
	public static void LoadCatalong(){
		try {
			String str = OWeb.GetUrl(DWebConfig.apiBase+ "?action=catalog&low=1" + "&token=" + DRemberValue.Login.token);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") == 1) {
					    JSONArray data = json.getJSONArray("data");
					    Catalog = new ArrayList<DCatalog>();
						for (int i = 0; i < data.length(); i++) {
							Catalog.add(new DCatalog(data.getJSONObject(i))  );
						}
				} else {
					HaveWeb = false;
				}
			} else {
				HaveWeb = false;
			}

		} catch (Exception e) {
			HaveWeb = false;
		}
	}
	
	/**
	 * Works like the four-argument overload, but with 12 per page and filtered by the URL-encoded
	 * type and the id of Catalog entry CatalInt. A null Catalog or an out-of-range CatalInt throws
	 * inside the try and yields -1.
	 */
	public static int ReadGameList(int GamePage,String Tag,List<DGameData> gamelist,String type){
		int rs = 0;
		try {
			String str = OWeb.GetUrl(DWebConfig.apiBase+ "?action=" + Tag
					+ "&type="+URLEncoder.encode(type) + "&id=" + Catalog.get(CatalInt).id + "&page=" + GamePage + "&limit=12"
					+ "&token=" + DRemberValue.Login.token);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") == 1) {
						JSONArray data = json.getJSONObject("data").getJSONArray("games");
						for (int i = 0; i < data.length(); i++) {
							gamelist.add(new DGameData(data.optJSONObject(i),false));
						}
						rs = 1;
				} else {
					rs = json.getInt("status");
				}
			} else {
				rs = -1;
			}

		} catch (Exception e) {
			rs = -1;
		}
		return rs;
	}
	
	public static int ReadRecommendList(){
		int rs = 0;
		try {
			// The list is emptied before the request, so after any failure it is left empty
			// instead of holding the previous results.
			if(RecommendList == null)
				RecommendList = new ArrayList<DGameData>();
			else
				RecommendList.clear();
			String str = OWeb.GetUrl(DWebConfig.apiBase+ "?action=list_by_editor" + "&token=" + DRemberValue.Login.token);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") == 1) {
						JSONArray data = json.getJSONObject("data").getJSONArray("games");
						for (int i = 0; i < data.length(); i++) {
							RecommendList.add(new DGameData(data.optJSONObject(i),true));
						}
						rs = 1;
				} else {
					rs = json.getInt("status");
				}
			} else {
				rs = -1;
			}

		} catch (Exception e) {
			rs = -1;
		}
		return rs;
	}
	
	
	/**
	 * Returns null on every failure path; the exception is swallowed.
	 */
	public static DGameData FindGameForGuid(String guid)
	{
		DGameData gamedata = null;
		try {
			String str = OWeb.GetUrl(DWebConfig.apiBase+ "?action=game_info&gindex="+guid 
					+ "&token=" + DRemberValue.Login.token);
			if (str != null) {
				JSONObject json = new JSONObject(str);
				if (json.getInt("status") == 1) {
						JSONObject o = json.getJSONObject("data");
						// The game object sits in data under a key equal to the requested guid.
						gamedata = new DGameData(o.getJSONObject(guid),false);
				}
			}

		} catch (Exception e) {
		}
		return gamedata;
	}
	
	
	/**
	 * Rebuilds DownGameList from disk: each subfolder of PathBase whose game.org starts with the
	 * ORGGAM header becomes one entry.
	 */
	public static void MakerGameList()
	{
		DownGameList = new ArrayList<DDownOverData>();
		File path = new File(DRemberValue.PathBase);
		if(path.exists()==false)
			path.mkdir();
		File[] dic_array = path.listFiles();
		List<String> TempList = new ArrayList<String>();
		if(dic_array!=null)
		{
			for(int i=0;i<dic_array.length;i++)
				if(dic_array[i].isDirectory())
				{
					File OrgFile = new File(dic_array[i].getPath()+"/game.org");
					if(OrgFile.exists())
						TempList.add(dic_array[i].getPath());
				}
		}
			for(String str:TempList)
			{
				OWRFile file = new OWRFile(str+"/"+"game.org");
				if(file.readMs().equals("ORGGAM"))
				{
					Bitmap bmp = OBitmap.LoadBitampAllPath(str+"/"+"GameIco.png", null);
					// Java evaluates arguments left to right, so the three strings and the int are
					// read in file order: title, msg, GUID, version. This is the same order
					// BDownGameRun's handler writes them.
					DDownOverData data = new DDownOverData(
							file.read_string(),
							file.read_string(),
							bmp==null?DRemberValue.LoadBitmap:bmp,
							str+"/",
							file.read_string(),
							file.read_int32());
					DownGameList.add(data);
				}
				// The file is closed whether or not the header matched.
				file.close_read();
			}
	}
}
