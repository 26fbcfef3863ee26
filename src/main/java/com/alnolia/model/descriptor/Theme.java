/*
 * Request body pairing a model with an optional color. getName joins their codes, such as
 * europeo_c1, or europeo alone when there is no color.
 */
package com.alnolia.model.descriptor;

import com.alnolia.services.RequestPayload;

public class Theme extends RequestPayload {
	public Model model;
	public Colors.ThemeColor color;
	public Theme(Model model, Colors.ThemeColor color) {
		this.model = model;
		this.color = color;
	}
	
	public String getName() {
		String name = this.model.code;
		if(this.color != null)
			name += "_" + this.color.code;
		return name;
	}
}
