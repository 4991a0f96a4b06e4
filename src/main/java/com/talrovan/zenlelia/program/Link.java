package com.talrovan.zenlelia.program;

import com.google.gson.annotations.Expose;

// model for json data
class Link
{
	// expose to json deserializer
	@Expose public String link_type;
	/**
	 * Type should be one of the DataType values, or getItem finds nothing.
	 */
	@Expose public String link_identifier;
}
