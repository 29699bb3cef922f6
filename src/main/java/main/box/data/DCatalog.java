/*
 * Builds one catalog entry from a JSON object, taking its type, name, game count and, for tags, an
 * id.
 */
package main.box.data;

import org.json.JSONException;
import org.json.JSONObject;

//结构化单个目录Catalogs[]
public class DCatalog {

	public DCatalog(JSONObject obj) {
		try {

			type = obj.getString("type");
			name = obj.getString("name");
			maxGame = obj.getInt("count");
			// id is read only for type "tag"; other types keep 0. If a key is missing, the
			// exception is printed and the fields after it stay unset.
			id = 0;
			if (type.equals("tag")) {
				id = obj.getInt("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	public String type;// 类型
	public String name;// 标题
	public int maxGame;// 总游戏数
	public int id;
}
