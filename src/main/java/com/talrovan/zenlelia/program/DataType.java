/*
 * Holds the item type names that link_type values are compared against when picking which list to
 * search.
 */
package com.talrovan.zenlelia.program;

// string constants for item types
class DataType
{
	public static final String Menu = "menu";
	public static final String PageRange = "pagerange";
	public static final String Video = "video";
	public static final String Webpage = "webpage";
	public static final String Workout = "workout";
}
