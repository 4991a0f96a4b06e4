package com.talrovan.zenlelia.program;

import com.google.gson.annotations.Expose;

import java.util.List;

// model for json data
class PageRange
{
	// expose to json deserializer
	@Expose public String identifier;
	/**
	 * Pdf page numbers in display order; a pager position indexes this list.
	 */
	@Expose public List<Integer> pages;
}
