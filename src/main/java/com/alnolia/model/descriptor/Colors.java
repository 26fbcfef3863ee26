/*
 * Loads the theme color list once from a JSON asset with Gson and caches it in a static field, so
 * later calls return the same instance. On a read error it logs the error and returns null, and
 * the next call tries again.
 */
package com.alnolia.model.descriptor;

import android.content.Context;
import android.graphics.Color;

import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

public class Colors implements Serializable {
	private static Colors appColors;
	public static Colors load(Context context) {
		if(appColors == null) {
			try (InputStream is = context.getAssets().open("colors_v1" +".json");
				Reader rd = new InputStreamReader(is)) {
				appColors = Utility.gson().fromJson(rd, Colors.class);
			} catch (IOException ex) {
				ICVLog.E("Error loading the colors.", ex);
				appColors = null;
			}
		}
		return appColors;
	}
	
	public class ThemeColor implements Serializable {
		public int getColor() {
			// Alpha is stored as a fraction from 0 to 1 and scaled to 0 to 255; for example, a=0.5
			// gives (int) 127.5, which is 127.
			return Color.argb((int) (a*255), r, g, b);
		}
		
		public String name;
		public String code;
		// Field names match the keys of the JSON descriptor
		public int r;
		public int g;
		public int b;
		public float a;
	}

	public int version;
	public int id;
	public ThemeColor[] colors;
}
