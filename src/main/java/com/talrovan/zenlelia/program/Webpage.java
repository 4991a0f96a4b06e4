/*
 * Holds one webpage's identifier, path and local flag, each marked for Gson exposure.
 */
package com.talrovan.zenlelia.program;

import com.google.gson.annotations.Expose;

/**
 * Webpage data container.
 */
class Webpage {

    @Expose
    public String identifier;

    @Expose
    public String path;

    @Expose
    public boolean is_local;
}
