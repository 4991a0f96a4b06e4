/*
 * Holds one exercise as Gson reads it from JSON. Only the @Expose fields are filled, and the video
 * address is read from the key video-url.
 */
package com.talrovan.zenlelia.program;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

// model for json data
class Exercise
{
	// expose to json deserializer
	@Expose public String title;
	@Expose public String tips;
	@Expose public int sets;
	@Expose public int reps;
	@Expose public int rest;
	@Expose public List<Integer> times;
	@Expose public List<String> instruction;
	@Expose @SerializedName("video-url")  public String video_url;
}
