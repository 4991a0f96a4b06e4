/*
 * Holds one video's identifier, path and local flag, each marked for Gson exposure.
 */
package com.talrovan.zenlelia.program;

import com.google.gson.annotations.Expose;

/**
 * Video data container.
 */
class Video {

    @Expose
    public String identifier;

    @Expose
    public String path;

    @Expose
    public boolean is_local;
}
