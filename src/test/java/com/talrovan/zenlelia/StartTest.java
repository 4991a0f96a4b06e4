/*
 * Checks that starting BillingActivity makes it UnityPlayer's current activity, and that Plugin
 * can look up each named menu and button image from it. A missing image fails with its name as the
 * message.
 */
package com.talrovan.zenlelia;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void billingActivityStartsAsUnitysActivityAndPluginFindsEachImage()
    {
        BillingActivity activity = Host.start();

        assertSame(activity, UnityPlayer.currentActivity);
        for (String name : new String[] { "pluginmenubar", "pluginback", "pluginbeginbutton", "plugindonebutton", "pluginplay" })
        {
            assertNotNull(name, Plugin.Instance().drawable(activity, name));
        }
    }
}
