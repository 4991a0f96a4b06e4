package com.talrovan.zenlelia.program;

import android.widget.LinearLayout;

import com.google.gson.annotations.Expose;

// model for json data
class Section extends Link
{
	// expose to json deserializer
	@Expose public String identifier;
	@Expose public String title;
	@Expose public String icon;
	/**
	 * tab is not exposed, so Gson skips it; it is set while the tab bar is built.
	 */
	@Expose public boolean show_tab;
	
	// container for tab instantiated at runtime
	public LinearLayout tab;
}
