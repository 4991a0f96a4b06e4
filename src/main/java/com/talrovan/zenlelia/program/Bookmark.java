package com.talrovan.zenlelia.program;

import com.google.gson.annotations.Expose;

// model for json data
class Bookmark
{
	// expose to json deserializer
	@Expose public String title;
	@Expose public int page_number;
	/**
	 * Headings render bold in the bookmark list; other entries render normal.
	 */
	@Expose public boolean heading;
}
