/*
 * Loads the date format strings once from a JSON asset with Gson and keeps them in a static cache.
 * A read error is logged and null is returned, so the next call tries again.
 */
package com.alnolia.model.descriptor;

import android.content.Context;

import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class DateFormats {
	private static DateFormats appFmts;
	public static DateFormats load(Context context) {
		if(appFmts == null) {
			try (InputStream is = context.getAssets().open("fmt_v1" +".json");
				Reader rd = new InputStreamReader(is)) {
				appFmts = Utility.gson().fromJson(rd, DateFormats.class);
			} catch (IOException ex) {
				ICVLog.E("Error loading the date formats.", ex);
				appFmts = null;
			}
		}
		return appFmts;
	}
	
	public int version;
	public String fmts[];
}
