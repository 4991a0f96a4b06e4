package com.talrovan.zenlelia.program;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.List;

// model for json data
public class ProgramData
{
	// expose to json deserializer
	@Expose public List<Section> sections;
	@Expose public String pdf_document;
	@Expose public List<PageRange> pageranges;
	@Expose public List<Menu> menus;
	@Expose public List<Workout> workout;
	@Expose public List<Webpage> webpages;
	@Expose public List<Video> videos;
	@Expose public Link startup;
	
	// from json string
	public static ProgramData fromJson(String json)
	{
		// Only @Expose fields are read, so the runtime fields listView and tab are skipped.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.fromJson(json, ProgramData.class);
	}
	
	// to json string
	@Override 
	public String toString()
	{
		// Only @Expose fields are written, so the runtime fields listView and tab are skipped.
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}

	// return item based on link_type and link_identifier
	public Object getItem(String identifier, String type)
	{
		// Returns the first item with a matching identifier; null when the type is unknown or
		// nothing matches.
		if(type.equals(DataType.Menu))
		{
			for(Menu item : menus)
				if(item.identifier.equals(identifier))
					return item;
		}
		else if(type.equals(DataType.Webpage))
		{
			for(Webpage item : webpages)
				if(item.identifier.equals(identifier))
					return item;
		}
		else if(type.equals(DataType.PageRange))
		{
			for(PageRange item : pageranges)
				if(item.identifier.equals(identifier))
					return item;

		}
		else if(type.equals(DataType.Video))
		{
			for(Video item : videos)
				if(item.identifier.equals(identifier))
					return item;
		}
		else if(type.equals(DataType.Workout))
		{
			for(Workout item : workout)
				if(item.identifier.equals(identifier))
					return item;
		}
		
		return null;
	}
}
