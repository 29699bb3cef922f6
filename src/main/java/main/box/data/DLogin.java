/*
 * Holds the account and device identity and talks to the API at DWebConfig.apiBase. The
 * constructor restores identity from info.oge or creates a new one. tokenInit obtains a token and
 * uid, which Login, Logout, GetUserInfo and GetBuyList then send, and WriteData saves the identity
 * back. Every request returns a failure value on any exception or unsuccessful status rather than
 * throwing.
 */
package main.box.data;

import android.os.Build;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import main.rbrs.OWRFile;
import main.rbrs.OWeb;

import org.json.JSONArray;
import org.json.JSONObject;

// 游戏盒子登录所需的信息
public class DLogin {
	public String token;
	public String device;// 本机设备标志
	public String oneId;// 本机唯一代号
	public String uid;// 本机登陆ID

	public String password;// 密码
	public String userName;// 用户名

	public int money;// 金钱,信誉

	public String facePath;// 头像地址
	public String VipTime;

	public DLogin() {
		// The read order must match WriteData. Because WriteData stores an empty password, a
		// restored password is always "".
		File fs = new File(DRemberValue.PathBase + "info.oge");

		if (fs.exists()) {
			OWRFile or = new OWRFile(DRemberValue.PathBase + "info.oge");

			token = or.read_string();
			device = or.read_string();
			oneId = or.read_string();
			uid = or.read_string();
			userName = or.read_string();
			password = or.read_string();
			DRemberValue.isLogin = or.read_bool();
			or.close_read();
		} else {
			token = "";
			// On a first run, the device name is the model with spaces removed, and the id is
			// Build.ID followed by the current milliseconds.
			device = Build.MODEL.replace(" ", "");
			Date date = new Date();
			oneId = Build.ID + date.getTime();
			uid = "";
			userName = "";
			password = "";
		}
	}

	// 写入磁盘
	public void WriteData() {
		List<Byte> vw = new ArrayList<Byte>();

		OWRFile.writeString(token, vw);
		OWRFile.writeString(device, vw);
		OWRFile.writeString(oneId, vw);
		OWRFile.writeString(uid, vw);
		OWRFile.writeString(userName, vw);
		OWRFile.writeString("", vw);// 密码不写入磁盘,只留空位
		OWRFile.writeBool(DRemberValue.isLogin, vw);
		OWRFile.writeFile(DRemberValue.PathBase + "info.oge", vw);
	}

	// 初始化token
	// 返回血量增量,失败返回-1
	public int tokenInit() {
		try {
			// 重新初始化设备码,确保为真
			if (device.length() <= 0) {
				device = Build.MODEL.replace(" ", "");
				if (device.length() <= 0) {
					device = "未知设备";
				}
			}
			// 重新初始化设备ID,确保为真
			if (oneId.length() <= 0) {
				Date d = new Date();
				oneId = Build.ID + d.getTime();
				if (oneId.length() <= 0) {
					oneId = d.getTime() + "";
				}
			}
			String Ref = OWeb.GetUrl(DWebConfig.apiBase
					+ "?action=token_init&device=android&device_code="
					+ URLEncoder.encode(device, "UTF-8") + "&device_id="
					+ oneId + "&token=" + token);
			// On status above 0, the token and uid from data replace the local ones and hpAdd is
			// returned; otherwise the method returns -1.
			JSONObject objre = new JSONObject(Ref);
			int status = objre.getInt("status");
			// 成功
			if (status > 0) {
				token = objre.getJSONObject("data").getString("token");
				uid = objre.getJSONObject("data").getString("uid");
				return objre.getJSONObject("data").getInt("hpAdd");
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/*
	 * 尝试登陆
	 */
	public boolean Login(String user, String passw) {
		try {
			String url = DWebConfig.apiBase + "?action=login&token=" + token;
			// Credentials are sent as URL-encoded form fields. The token stays in the query string
			// and is not changed by a successful login.
			String Ref = OWeb.PostUrl(url, "username="
					+ URLEncoder.encode(user, "UTF-8") + "&password="
					+ URLEncoder.encode(passw, "UTF-8"));

			JSONObject objre = new JSONObject(Ref);
			int status = objre.getInt("status");
			if (status > 0) {
				userName = user;
				password = passw;
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// 终止登陆
	public boolean Logout() {
		try {
			String url = DWebConfig.apiBase + "?action=logout&token=" + token;
			String Ref = OWeb.GetUrl(url);
			JSONObject objre = new JSONObject(Ref);
			int status = objre.getInt("status");
			if (status > 0) {
				userName = "";
				password = "";
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean GetUserInfo() {
		try {
			String url = DWebConfig.apiBase + "?action=user_info&uid=" + uid
					+ "&token=" + token;
			String Ref = OWeb.GetUrl(url);
			JSONObject objre = new JSONObject(Ref);

			int status = objre.getInt("status");
			if (status > 0) {

				// User fields sit under data keyed by this object's uid, so uid must already be
				// set, as tokenInit does.
				money = objre.getJSONObject("data").getJSONObject(uid + "")
						.getInt("coin3");

				facePath = objre.getJSONObject("data").getJSONObject(uid + "")
						.getString("avatar");

				VipTime = objre.getJSONObject("data").getJSONObject(uid + "")
						.getString("client_vip_timeline");

				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public int[] buyedList;

	// 获取付费列表
	public boolean GetBuyList() {
		try {
			String url = DWebConfig.apiBase + "?action=paid_games&token="
					+ token;
			String Ref = OWeb.GetUrl(url);
			JSONObject objre = new JSONObject(Ref);

			int status = objre.getInt("status");
			// Only a status of exactly 1 counts here, while the other calls accept any positive
			// status.
			if (status == 1) {
				// 读取字典
				JSONArray alds = objre.getJSONObject("data").getJSONArray(
						"gindexes");

				// 申请列表
				buyedList = new int[alds.length()];

				for (int i = 0; i < alds.length(); i++) {
					buyedList[i] = alds.getInt(i);
				}

				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Scans the list linearly. Until GetBuyList succeeds, buyedList is null and every game counts
	 * as not bought.
	 */
	public boolean IsBuy(int gindex) {
		if (buyedList != null) {
			for (int i = 0; i < buyedList.length; i++) {
				if (buyedList[i] == gindex) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean IsVip() {
		// No expiry is treated as "0", which is never greater than the current time, so the result
		// is false.
		if (VipTime == null) {
			VipTime = "0";
		}
		Date date = new Date();
		String time1 = date.getTime() + "";
		int time2 = Integer.valueOf(VipTime);
		// The first 10 digits of the 13-digit millisecond count give the current time in seconds,
		// the same unit VipTime uses.
		int time3 = Integer.valueOf(time1.substring(0, 10));
		if (time2 > time3) {
			return true;
		} else {
			return false;
		}
	}
}
