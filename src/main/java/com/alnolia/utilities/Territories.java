/*
 * Loads a map of territory codes from a raw JSON resource and replaces each value with a localized
 * label found under country.<code>, keeping the code itself when no label exists. getLabels
 * returns those labels sorted, and getKeys returns the codes in the same sorted order by looking
 * each label back up in the map.
 */
package com.alnolia.utilities;

import android.content.Context;

import com.google.gson.Gson;
import com.alnolia.R;
import com.alnolia.model.descriptor.schema.SchemaItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Territories {
	private TerritoriesMap map;
	
	public Territories(Context context){
		Gson gson= Utility.gson();
		InputStream is = context.getResources().openRawResource(R.raw.territories);
		map = gson.fromJson(new InputStreamReader(is), TerritoriesMap.class);
		try {
			is.close();
		} catch (IOException e) {
			ICVLog.E("Error closing the territories.", e);
		}
		
		// The keys are copied first so the loop writes into the map without iterating over its own
		// key set.
		List<String> ks = new LinkedList<String>();
		ks.addAll(map.territories.keySet());
		for(String k: ks){
			String label = SchemaItem.getLabel(context, "country."+k);
			if (label==null)
				label=k;
				
			map.territories.put(k, label);
		}
	}
	
	public String[] getKeys(){
		String[] labels = getLabels();
		String[] keys = new String[labels.length];
		int j=0;
		for(String l:labels){
			
			// Every key is scanned for each label, and when two codes share a label the last match
			// found fills both positions.
			for(String key:map.territories.keySet())
				if (map.territories.get(key).equals(l))
					keys[j]=key;
			
			j++;
		}
		return keys;
	}
	
	public String[] getLabels(){
		List<String> list = new LinkedList<String>();
		for(String key:map.territories.keySet()){
			String l = map.territories.get(key);
			list.add(l);
		}
		// Natural String order, which is case-sensitive and not locale-aware.
		Collections.sort(list);
		String[] labels = new String[list.size()];
		return list.toArray(labels);
	}
	
	private class TerritoriesMap {
		Map<String, String> territories;
	}
}
