/*
 * Loads and saves six display and download flags as booleans in box.od under
 * DRemberValue.PathBase. The file holds only the values with no names, so Read and Write must keep
 * exactly the same field order.
 */
package main.box.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.rbrs.OWRFile;
import main.rbrs.TempVar;

// 盒子其他配置
public class DBox {
	// /读取配置文件
	public static boolean Read() {
		File fs = new File(DRemberValue.PathBase + "box.od");

		// When the file is absent the flags keep their current values and false is returned.
		if (fs.exists()) {
			OWRFile or = new OWRFile(DRemberValue.PathBase + "box.od");

			TempVar.IsAntiAlias = or.read_bool();
			TempVar.IsUserBitmapFont = or.read_bool();
			TempVar.IsZoom = or.read_bool();
			DRemberValue.inWifi = or.read_bool();
			TempVar.IsButtonTwice = or.read_bool();
			TempVar.IsHeightAntiAnias = or.read_bool();

			or.close_read();
			return true;
		}
		return false;
	}

	// 保存配置文件
	public static void Write() {
		List<Byte> vw = new ArrayList<Byte>();
		OWRFile.writeBool(TempVar.IsAntiAlias, vw);
		OWRFile.writeBool(TempVar.IsUserBitmapFont, vw);
		OWRFile.writeBool(TempVar.IsZoom, vw);
		OWRFile.writeBool(DRemberValue.inWifi, vw);
		OWRFile.writeBool(TempVar.IsButtonTwice, vw);
		OWRFile.writeBool(TempVar.IsHeightAntiAnias, vw);
		OWRFile.writeFile(DRemberValue.PathBase + "box.od", vw);
	}

}
