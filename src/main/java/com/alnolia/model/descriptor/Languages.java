/*
 * Describes the app's languages from JSON assets. load reads either the supported or the other
 * language list. isSupported checks a code against the supported list held by Settings, and
 * getFlagIcon uses that answer to choose the flag folder. Display names come from schema labels
 * under a language key.
 */
package com.alnolia.model.descriptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnolia.model.descriptor.schema.SchemaItem;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Languages {
	public class Language implements Settings.ZippableContent {
		@Override
		public String getEntryName() {
			// The zip entry is the code plus .png, so it becomes it.png.
			return this.code+".png";
		}
		public String code;
	}
	
	public static boolean isSupported(Settings settings, String langCode) {
		boolean supported = false;
		// Linear scan with an exact, case-sensitive match; a null code never matches.
		for(Language lang : settings.getSupportedLanguages().systemLanguagesDto) {
			if(lang.code.equals(langCode)) {
				supported = true;
				break;
			}
		}
		return supported;
	}
	
	public static Bitmap getFlagIcon(Context context, Settings settings, String langCode) {
		try {
			boolean supportedLang = isSupported(settings, langCode);
			// For code en this opens lang_supp/en.png when supported, otherwise lang_other/en.png.
			String fileName = "lang_"+ (supportedLang ? "supp" : "other") + File.separator +langCode+".png";
			InputStream is = context.getAssets().open(fileName);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch(IOException ioe) {
			ICVLog.E("Error retrieving flag for " + langCode, ioe);
		}
		// Reached only when the asset is missing or unreadable.
		return null;
	}
	
	public static String getLanguageName(Context context, String langCode) {
		// The label key is language. followed by the code, for example language.fr.
		return SchemaItem.getLabel(context, "language."+langCode);
	}
	
	public static Languages load(Context context, boolean supportedLang) {
		try {
			// Builds lang_supp_v1.json or lang_other_v1.json. Unlike the other descriptors, this
			// list is read again on every call rather than cached.
			String fileName = "lang_"+ (supportedLang ? "supp" : "other") + "_v" + "1" +".json";
			InputStream is = context.getAssets().open(fileName);
			try (Reader rd = new InputStreamReader(is)) {
				return Utility.gson().fromJson(rd, Languages.class);
			}
		} catch (IOException ex) {
			ICVLog.E("Error loading the date formats.", ex);
			return null;
		}
	}
	
	public int version;
	public Language systemLanguagesDto[];
}
