/*
 * Loads the font descriptor once from a JSON asset into a static cache, with font files grouped
 * into families. getFont searches every family for a file by name. FontFile turns its path into a
 * typeface, or into an entry name for zipped content.
 */
package com.alnolia.model.descriptor;

import android.content.Context;
import android.graphics.Typeface;

import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

public class Fonts implements Serializable {
	private static Fonts appFonts;
	public static Fonts load(Context context) {
		if(appFonts == null) {
			try (InputStream is = context.getAssets().open("fonts_v1.1" +".json");
				Reader rd = new InputStreamReader(is)) {
				appFonts = Utility.gson().fromJson(rd, Fonts.class);
			} catch (IOException ex) {
				ICVLog.E("Error loading the fonts.", ex);
				appFonts = null;
			}
		}
		return appFonts;
	}
	
	public class FontFile implements Settings.ZippableContent {
		public Typeface getTypeface(Context context) {
			Typeface tf = null;
			try {
				// The folder name is joined directly to path, so /a.ttf becomes fonts_v1.1/a.ttf;
				// any failure falls back to the default typeface.
				tf = Typeface.createFromAsset(context.getAssets(), "fonts_v1.1" + path);
			} catch (Exception ex) {
				tf = Typeface.DEFAULT;
			}
			return tf;
		}
		
		public int id;
		public String name;
		public String postscriptName;
		public boolean enabled;
		public int ordering;
		public String path;
		
		@Override
		public String getEntryName() {
			// Removes one leading separator, so /a.ttf becomes the relative entry a.ttf.
			return this.path.startsWith(File.separator) ? this.path.substring(1, this.path.length()) : this.path;
		}
	}
	
	public class FontFamily {
		public String name;
		public boolean enabled;
		public int ordering;
		public FontFile fontFiles[]; 
	}
	
	/**
	 * Case-insensitive match that returns the first hit in family order, or null for a null name
	 * or no match.
	 */
	public FontFile getFont(String fontName) {
		if(fontName != null) {
			for(FontFamily f : this.fontFamilies) {
				for(FontFile ff : f.fontFiles) {
					if(ff.name.equalsIgnoreCase(fontName)) {
						return ff;
					}
				}
			}
		}
		return null;
	}
	
	public int version;
	public FontFamily fontFamilies[];
}
