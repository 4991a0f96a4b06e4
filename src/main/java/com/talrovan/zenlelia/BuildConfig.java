package com.talrovan.zenlelia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
