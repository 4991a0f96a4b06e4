/*
 * Overlays an in-app browser on an activity's content view. A transparent root layer holds a white
 * container with a navigation bar, which carries a back image, and a WebView below the bar. Init
 * must run first, because LoadURL, ShowWebView, HideWebView and DestoryWebView all use the views
 * it creates. The container starts shifted one screen width to the right; ShowWebView slides it to
 * zero and HideWebView slides it back. Touching the back image runs a 300 ms slide-out that ends
 * in DestoryAll, which removes and releases the views, after which IsWebViewVisible reports false.
 */
package com.talrovan.zenlelia.web;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrovan.zenlelia.Plugin;
import com.unity3d.player.UnityPlayer;

public class WebScreen
{
    Activity m_activity;
    ViewGroup m_rootView;
    FrameLayout m_rootLayout;
    FrameLayout m_containerLayout;
    WebView m_webview;
    ImageView m_backButton;
    String m_url;

    public void Init(Activity activity)
    {
        m_activity = activity;
        // android.R.id.content is the activity's content frame, so the overlay sits on top of
        // whatever the activity already shows.
        m_rootView = (ViewGroup) m_activity.getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        m_rootLayout = new FrameLayout(m_activity);
        m_rootLayout.setVisibility(View.VISIBLE);
        m_rootLayout.setBackgroundColor(Color.TRANSPARENT);
        m_rootView.addView(m_rootLayout, layoutParams);
        m_containerLayout = new FrameLayout(m_activity);
        m_containerLayout.setBackgroundColor(Color.WHITE);
        m_containerLayout.setVisibility(View.VISIBLE);
        m_rootLayout.addView(m_containerLayout, layoutParams);
        // Uses the root's current width. If Init runs before layout has measured the view,
        // getWidth is 0 and the container starts on screen.
        m_containerLayout.setTranslationX(m_rootView.getWidth());

        // add navbar
        int navBarHeight = (int)(m_rootView.getHeight() * 0.08f);
        // The navbar height is 8% of the root height: a 1920-pixel-tall root gives 153 pixels.
        FrameLayout.LayoutParams navbarparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navBarHeight);
        FrameLayout navbar = new FrameLayout(m_activity);
        navbar.setBackgroundDrawable(Plugin.Instance().drawable(m_activity, "pluginmenubar"));
        m_containerLayout.addView(navbar, navbarparams);
        FrameLayout.LayoutParams backparams = new FrameLayout.LayoutParams((int)(0.20f * m_rootView.getWidth()), FrameLayout.LayoutParams.MATCH_PARENT);
        // The back image is 20% of the width wide with a 3% left margin, inset by a fifth of the
        // navbar height above and below. With a width of 1080 and a navbar of 153, that gives 216
        // wide, 32 left and 30 top and bottom.
        backparams.setMargins((int)(0.03f * m_rootView.getWidth()), navBarHeight / 5 , 0, navBarHeight / 5);
        m_backButton = new ImageView(m_activity);
        m_backButton.setScaleType(ImageView.ScaleType.FIT_START);
        m_backButton.setImageDrawable(Plugin.Instance().drawable(m_activity, "pluginback"));
        // A touch listener, not a click listener, drives the back action.
        m_backButton.setOnTouchListener(m_backListener);
        navbar.addView(m_backButton, backparams);

        // add webview
        FrameLayout.LayoutParams webviewparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the navbar height keeps the page below the bar instead of under
        // it.
        webviewparams.setMargins(0,navBarHeight,0,0);
        m_webview = new WebView(m_activity);
        m_webview.setBackgroundColor(Color.WHITE);
        m_webview.setVerticalScrollBarEnabled(false);
        m_webview.setWebViewClient(m_webViewClient);
        m_webview.setWebChromeClient(m_chromeClient);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_containerLayout.addView(m_webview, webviewparams);
    }

    public void LoadURL(String url)
    {
        // Needs Init to have run and DestoryAll not yet to have run, because m_webview must be
        // non-null.
        m_webview.loadUrl(url);
    }

    public void ShowWebView()
    {
        // Animates from the current offset, so a call made while hidden or mid-slide ends at zero
        // either way.
        m_containerLayout.animate().translationX(0);
    }

    public void HideWebView()
    {
        m_containerLayout.animate().translationX(m_rootView.getWidth());
    }

    public void DestoryWebView()
    {
        // Slides from the current position to one width to the right over 300 ms. fillAfter keeps
        // the container off screen until DestoryAll removes it.
        TranslateAnimation anim = new TranslateAnimation(0, m_rootView.getWidth(), 0, 0);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                DestoryAll();
            }
        });
        m_containerLayout.startAnimation(anim);
    }

    public void DestoryAll()
    {
        // The null check lets repeated calls return without touching the already cleared fields.
        if(m_rootLayout != null)
        {
            m_containerLayout.removeAllViews();
            m_rootLayout.removeAllViews();
            m_rootView.removeView(m_rootLayout);

            m_backButton.setOnClickListener(null);
            // destroy runs after the WebView has been detached from the view hierarchy.
            if(m_webview != null) m_webview.destroy();

            // Nulling the fields releases the views and makes IsWebViewVisible return false.
            m_backButton         = null;
            m_webview            = null;
            m_containerLayout    = null;
            m_rootLayout         = null;
        }
    }

    public boolean IsWebViewVisible()
    {
        // True from Init until DestoryAll, even while HideWebView has slid the container off
        // screen.
        return m_rootLayout != null;
    }

    public static void SendMessageToUnity(final String method, final String message)
    {
        // Delivered on the UI thread to the Unity object named ZenleLiaPluginListener; method
        // names the method to call on it.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("ZenleLiaPluginListener", method, message);
            }
        });
    }

    // Touch handler
    View.OnTouchListener m_backListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The first down on the back button starts the slide-out; the move and up events of
            // the same tap do not restart it.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                DestoryWebView();
            }
            // Returning true consumes the whole gesture, so the touch does not reach the views
            // underneath.
            return true;
        }
    };

    // web client
    private WebViewClient m_webViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every link followed from the page loads inside this WebView rather than being handed
            // elsewhere.
            view.loadUrl(url);
            return true;
        }

        // Load errors are ignored, and the WebView keeps whatever it is showing.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    };

    private WebChromeClient m_chromeClient = new WebChromeClient()
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            // Returning true marks console messages as handled, so page console output is not
            // passed to the default logging.
            return true;
        }
    };
}
