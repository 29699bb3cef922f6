/*
 * Parses the server configuration JSON into static fields that the rest of the app reads, such as
 * apiBase for every API call and appInfo for version checks. Init must run before any API request.
 * On a JSONException it stops at the failing key and leaves the later fields unset. goods gets one
 * extra trailing slot holding a placeholder item whose id is -1.
 */
package main.box.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWebConfig {
	// 信息读取
	public static String[] appInfo;
	public static String apiBase;
	public static Goods[] goods;
	public static String urlLogin;
	public static String urlUserinfo;
	public static String urlVip;
	public static String urlFree;
	public static String htmlIntro;
	public static String urlBaseres;
	public static boolean enableLogout;
	public static String wapAliPay;
	// 初始化
	public static void Init(String str) {
		try {
			JSONObject json = new JSONObject(str);
			JSONObject infos = json.getJSONObject("app_infos");
			// Index 0 is compared by AutoUpdate.IsNeedUpdate, 1 is fetched by AutoUpdate's
			// runnable, and 2 is opened by the update dialog.
			appInfo = new String[infos.length()];
			appInfo[0] = infos.getString("ver");
			appInfo[1] = infos.getString("url");
			appInfo[2] = infos.getString("url2");
			apiBase = json.getString("api_base");
			urlBaseres = json.getString("url_baseres");
			htmlIntro = json.getString("html_intro");
			JSONArray goodsjson = json.getJSONArray("goods");
			// One slot more than the server list: three goods give an array of four, whose last
			// slot is filled by the no-argument constructor.
			goods = new Goods[goodsjson.length() + 1];
			wapAliPay = json.getString("wap_alipay");
			for (int i = 0; i < goodsjson.length(); i++) {
				goods[i] = new Goods(goodsjson.getJSONObject(i));
			}
			goods[goods.length - 1] = new Goods();
			enableLogout = json.getBoolean("enable_logout");
		} catch (JSONException e) {
		}
	}

	public static class Goods {
		public String name;
		public int price;
		public String desc;
		public String descMin;
		public String goodsId;
		/**
		 * A missing key ends parsing at that point and leaves the remaining fields at null or 0.
		 */
		public Goods(JSONObject json) {
			try {
				this.name = json.getString("name");
				this.price = json.getInt("price");
				this.desc = json.getString("desc");
				this.descMin = json.getString("short_desc");
				this.goodsId = json.getString("goods_id");
			} catch (Exception e) {
			}
		}

		public Goods() {
			this.name = "商品读取失败";
			this.price = 99999;
			this.desc = "商品信息读取失败";
			this.descMin = "商品信息读取失败";
			this.goodsId = "-1";
		}
	}
}
