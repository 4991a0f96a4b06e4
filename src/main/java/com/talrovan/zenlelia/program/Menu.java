package com.talrovan.zenlelia.program;

import android.widget.ListView;

import com.google.gson.annotations.Expose;

import java.util.List;

// model for json data
class Menu extends Link
{
	// expose to json deserializer
	@Expose public String identifier;
	/**
	 * List position matches the row position passed to the menu's click handler.
	 */
	@Expose public List<Bookmark> bookmarks;
	
	// list of bookmarks instantiated at runtime
	public ListView listView;
}
