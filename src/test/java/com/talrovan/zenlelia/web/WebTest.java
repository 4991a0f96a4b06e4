/*
 * Robolectric tests that make the Plugin calls a Unity script would make against the activity from
 * Host.start, and check the results through Robolectric shadows. They cover the web panel sliding
 * in and out and being removed, its back button, toasts, the soft keyboard and messages sent back
 * to Unity. startUnity fetches the activity, plugin and content view again before each test. Most
 * checks come after a Host.idle call, because the animations and queued work they test run only
 * after the plugin call has returned.
 */
package com.talrovan.zenlelia.web;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrovan.zenlelia.BillingActivity;
import com.talrovan.zenlelia.Host;
import com.talrovan.zenlelia.Plugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTest
{
    BillingActivity unity;
    Plugin plugin;
    ViewGroup content;

    @Before
    public void startUnity()
    {
        unity = Host.start();
        plugin = Plugin.Instance();
        content = unity.findViewById(android.R.id.content);
    }

    WebView initWebview()
    {
        plugin.InitWebview();
        Host.idle(10);
        return Host.find(content, WebView.class).get(0);
    }

    @Test
    public void webPanelLoadsSlidesInAndOutAndIsRemovedOnDestroy()
    {
        WebView web = initWebview();
        View panel = (View) web.getParent();
        // A hidden panel rests one content width to the right. Asserting a positive width first
        // stops the test passing on a zero width, where hidden and shown would both read 0.
        float offScreen = content.getWidth();
        assertTrue(offScreen > 0);
        assertEquals(offScreen, panel.getTranslationX(), 0f);

        plugin.LoadURL("https://example.org/start");
        plugin.ShowWebView();
        Host.idle(1000);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://example.org/start", shadowWeb.getLastLoadedUrl());
        assertEquals(0f, panel.getTranslationX(), 0f);
        assertNotNull(shadowWeb.getWebChromeClient());

        // The plugin's WebViewClient keeps links inside the panel: it returns true and loads the
        // new URL into the same WebView itself.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/next"));
        assertEquals("https://example.org/next", shadowWeb.getLastLoadedUrl());

        plugin.HideWebView();
        Host.idle(1000);
        assertEquals(offScreen, panel.getTranslationX(), 0f);
        // Hiding only slides the panel off screen, so IsWebViewVisible stays true until
        // DestoryWebView removes the WebView.
        assertTrue(plugin.IsWebViewVisible());

        plugin.DestoryWebView();
        Host.idle(400);
        assertFalse(plugin.IsWebViewVisible());
        assertTrue(Host.find(content, WebView.class).isEmpty());
    }

    @Test
    public void backButtonSlidesThePanelOutAndRemovesIt()
    {
        WebView web = initWebview();
        ImageView back = Host.find((View) web.getParent(), ImageView.class).get(0);

        // Right after the tap the plugin still counts as visible. The WebView is removed only
        // after 400 ms of idle, once the slide-out has run.
        Host.tap(back, 1, 1);
        assertTrue(plugin.IsWebViewVisible());
        Host.idle(400);

        assertFalse(plugin.IsWebViewVisible());
        assertTrue(Host.find(content, WebView.class).isEmpty());
    }

    @Test
    public void toastIsCentredShortOrLong()
    {
        // true asks for a short toast and false for a long one. The first toast is kept here
        // because getLatestToast moves on to the second.
        plugin.ShowToast("Saved", true);
        Toast shortToast = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        plugin.ShowToast("Workout unlocked", false);

        assertEquals("Workout unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, shortToast.getDuration());
        assertEquals(Gravity.CENTER, shortToast.getGravity());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void testerTogglesTheKeyboard()
    {
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) unity.getSystemService(Context.INPUT_METHOD_SERVICE));

        // Each Tester call flips the soft keyboard: the first call shows it and the second hides
        // it.
        plugin.Tester("");
        assertTrue(keyboard.isSoftInputVisible());
        plugin.Tester("");
        assertFalse(keyboard.isSoftInputVisible());
    }

    @Test
    public void quickMessagesFromUnitysThreadAreEachDeliveredInOrderOnTheUiThread() throws Exception
    {
        Thread unityThread = new Thread(new Runnable()
        {
            public void run()
            {
                Plugin.SendMessageToUnity("ready_callback", "1");
                WebScreen.SendMessageToUnity("first", "one");
                WebScreen.SendMessageToUnity("second", "two");
            }
        });
        unityThread.start();
        unityThread.join();
        // The messages were sent from another thread, and nothing is recorded yet: they wait on
        // the main thread and arrive, in sending order, only after Host.idle.
        assertTrue(Host.messages().isEmpty());

        Host.idle(10);

        // Plugin messages go to AcmeFitPluginListener and WebScreen messages to
        // ZenleLiaPluginListener, each recorded as object.method(message).
        assertEquals(Arrays.asList("AcmeFitPluginListener.ready_callback(1)", "ZenleLiaPluginListener.first(one)",
                "ZenleLiaPluginListener.second(two)"), Host.messages());
    }
}
