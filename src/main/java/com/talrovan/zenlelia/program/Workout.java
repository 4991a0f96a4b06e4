/*
 * Holds one workout and its exercises, and converts it to and from JSON with Gson. Both
 * conversions build a Gson that ignores fields lacking @Expose, so only the annotated fields
 * round-trip.
 */
package com.talrovan.zenlelia.program;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Workout data container.
 */
class Workout {

    @Expose
    public String title;
    @Expose
    public String equipment;
    @Expose
    public boolean is_gym;
    @Expose
    public int day;
    @Expose
    public String completion_link_type;
    @Expose
    public String completion_link_identifier;
    @Expose
    public String identifier;

    @Expose
    public List<Exercise> exercises;

    /**
     * Get a workout from a json string utilizing GSON library
     */
    public static Workout fromJson(String json)
    {
        // A fresh Gson is built on each call; no instance is shared between calls.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(json, Workout.class);
    }

    /**
     * Get json string utilizing GSON library
     */
    public String toJson()
    {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }
}
