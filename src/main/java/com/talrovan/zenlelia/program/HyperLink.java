package com.talrovan.zenlelia.program;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

// model for json data
class HyperLink
{
	// expose to json deserializer
	@Expose public String link_type;
	@Expose public String link_identifier;
	@Expose public int page_number;
	
	// from json string
	public static HyperLink fromJson(String json)
	{
		// Only @Expose fields are read; a missing key leaves its field null, or 0 for page_number.
		// Text that is not a link object, such as a plain web address, gives null.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		try
		{
			return gson.fromJson(json, HyperLink.class);
		}
		catch(JsonSyntaxException e)
		{
			return null;
		}
	}
}
