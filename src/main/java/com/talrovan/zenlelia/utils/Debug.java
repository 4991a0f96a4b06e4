/*
 * Sends debug and error messages to the Android log under the shared Unity tag.
 */
package com.talrovan.zenlelia.utils;

import android.util.Log;

/**
 * For logging
 */
public class Debug
{
    final static String LOG_TAG="Unity";
    public static void Log(String string)
    {
        Log.d(LOG_TAG, string);
    }
    public static void Error(String string)
    {
        Log.e(LOG_TAG, string);
    }
}
