/*
 * Describes one model by code and name and finds its Android drawables by naming convention;
 * models sort by the referral count tied to their code.
 */
package com.alnolia.model.descriptor;

import android.content.Context;

public class Model implements Comparable<Model> {
	public String code;
	public String name;
	
	public int getReferallNumPremiumCount() {
		// Codes 01 to 06 map to fixed counts, and any other code gets Integer.MAX_VALUE, so it
		// sorts after them.
		return (this.code.equals("01") ? 5 :
			    this.code.equals("02") ? 11 :
			    this.code.equals("03") ? 3 :
			    this.code.equals("04") ? 13 :
			    this.code.equals("05") ? 1 :
			    this.code.equals("06") ? 7 : Integer.MAX_VALUE);
	}
	
	public Model(String code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public String getId(Context context) {
		return context.getPackageName() +".model." + this.code;
	}
	
	public int getIcon(Context context, boolean wide) {
		// Uses drawable model_<code>_icon_win when wide, else model_<code>_icon; getIdentifier
		// returns 0 when no such resource exists.
		return wide ? context.getResources().getIdentifier("model_"+this.code+"_icon_win", "drawable", context.getPackageName()) 
				: context.getResources().getIdentifier("model_"+this.code+"_icon", "drawable", context.getPackageName());
	}
	
	public int getPreview(Context context) {
		return context.getResources().getIdentifier("model_"+this.code, "drawable", context.getPackageName());
	}

	@Override
	public int compareTo(Model o) {
		// Integer.compareTo avoids the overflow that subtracting MAX_VALUE from a small count
		// would cause.
		Integer one = this.getReferallNumPremiumCount();
		Integer two = o.getReferallNumPremiumCount();
		return one.compareTo(two);
	}
}
