/*
 * Parses one game record from a JSON object into public fields and manages its thumbnail bitmap,
 * falling back to the shared DRemberValue.LoadBitmap placeholder. GetBitmap loads from RCache only
 * while DRemberValue.HaveWeb is set and the current image is the placeholder, missing or recycled.
 */
package main.box.data;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;

import main.box.root.RCache;

import org.json.JSONArray;
import org.json.JSONObject;

// 房间游戏单个数据
public class DGameData {
	public String minMsg; // 简略描述
	public String msg; // 全部描述
	public String gameName;// 游戏名
	public String guid;
	public String userName;// 上传者名字
	public String picPath;// 图片路径
	public String picPathBig;// 图片路径
	public int gindex;
	public int userId;// 上传者ID
	public int ver;// 版本
	public int isNew = -1;
	public float score;// 分数
	public int scoreNum;
	public int entergame;
	public int width;// 宽
	public int height;// 高
	public int wordNum;
	public int price;// 售价
	public int size;// 大小
	public String status;// 当前状态
	public String updateTime;

	// 组图
	public String[] bigPicList;

	/**
	 * IsIocn picks the larger image suffix for picPath, while picPathBig always uses the larger
	 * one.
	 */
	public DGameData(JSONObject json, boolean IsIocn) {
		// Any failing key ends parsing silently. Later fields keep their defaults and bitmap stays
		// null, which UseBitmap then replaces with the placeholder.
		try {
			width = json.getInt("width");
			height = json.getInt("height");

			userName = json.getString("author_name");
			gameName = json.getString("name");
			msg = json.getString("description");
			guid = json.getString("guid");
			ver = json.getInt("version");
			picPathBig = json.getString("title") + "!640x360";
			picPath = json.getString("title") + (IsIocn ? "!640x360" : "!115x65");// 图片路径

			gindex = json.getInt("gindex");
			userId = json.getInt("author_uid");

			price = json.getInt("price");

			// The long literal makes the multiplication happen in long, so seconds times 1000
			// cannot overflow int.
			long times = json.getInt("update_time") * 1000L;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");

			updateTime = simpleDateFormat.format(times);
			minMsg = json.getString("hot_description"); // 简略描述
			status = json.getString("status");
			// The score arrives in tenths, so 87 becomes 8.7.
			score = json.getInt("score") / 10f;
			scoreNum = json.getInt("score_num");
			entergame = json.getInt("entergame");
			wordNum = json.getInt("word_num");
			size = json.getInt("size");

			isNew = json.getInt("new");

			JSONArray arr = json.getJSONArray("thumbs");
			bigPicList = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				bigPicList[i] = arr.getString(i) + "!640x360";
			}

			bitmap = DRemberValue.LoadBitmap;
		} catch (Exception ex) {
		}
	}

	private Bitmap bitmap;

	// 从缓存中加载图片
	public void LoadBitmap() {
		// A cache miss leaves null, which is replaced with the placeholder right below.
		bitmap = RCache.LoadBitmap(picPath);
		if (bitmap == null) {
			bitmap = DRemberValue.LoadBitmap;
		}
	}

	// 获取图片
	public Bitmap UseBitmap() {
		// Never returns null: a missing or recycled image is swapped for the placeholder.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = DRemberValue.LoadBitmap;
		}
		return bitmap;
	}

	// 丢弃图片
	public void ClearBitmap() {
		bitmap = DRemberValue.LoadBitmap;
	}

	// 销毁图片
	public void DisposeBitmap() {
		// The shared placeholder itself is left alone; any other image reference is replaced by
		// it.
		if (bitmap != DRemberValue.LoadBitmap) {
			if (bitmap != null && !bitmap.isRecycled()) {
				Bitmap b = bitmap;
				bitmap = DRemberValue.LoadBitmap;
				b.isRecycled();
			} else {
				bitmap = DRemberValue.LoadBitmap;
			}
		}
	}

	// 无图时加载图片
	public Bitmap GetBitmap() {
		// Without network, no cache load is attempted and the current image or the placeholder is
		// returned.
		if (!DRemberValue.HaveWeb) {
			return UseBitmap();
		}

		if (bitmap == DRemberValue.LoadBitmap || bitmap == null
				|| bitmap.isRecycled()) {
			LoadBitmap();
		}

		return UseBitmap();
	}
}
