/*
 * Loads the model catalogue once from a JSON asset into a static cache. On a read error it logs
 * and returns null, so the next call tries again. getFreeModels builds a fresh two-item list on
 * each call.
 */
package com.alnolia.model.descriptor;

import android.content.Context;

import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Models implements Serializable {
	private static Models appModels;
	public static Models load(Context context) {
		if(appModels == null) {
			try (InputStream is = context.getAssets().open("models_v1" +".json");
				Reader rd = new InputStreamReader(is)) {
				appModels = Utility.gson().fromJson(rd, Models.class);
			} catch (IOException ex) {
				ICVLog.E("Error loading the date formats.", ex);
				appModels = null;
			}
		}
		return appModels;
	}
	
	public static List<Model> getFreeModels() {
		List<Model> fixed = new LinkedList<Model>();
		// Each call returns a new mutable list. These codes fall outside 01 to 06, so compareTo
		// places them after the numbered models.
		fixed.add(new Model("europeo","europeo"));
		fixed.add(new Model("europeo2","europeo2"));
		return fixed;
	}
	
	public int version;
	public int id;
	public Model models[];
}
