/*
 * Shows a full-screen video player with playback controls for a URL passed in the launching
 * intent's extras under URL_PARAM. onCreate builds a white FrameLayout holding a VideoView, gets
 * the URL through getUrl and starts playback. onSaveInstanceState writes the URL back, so a
 * recreated activity reads it from the saved bundle instead of the intent.
 */
package com.talrovan.zenlelia.program;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity
{

    /**
     * The same key is used for the intent extra and for the saved-state entry, so getUrl finds the
     * URL under one name either way.
     */
    public static final String URL_PARAM = "VideoActivity.URL";

    FrameLayout m_rootLayout;
    VideoView   m_videoView;
    /**
     * Kept so onSaveInstanceState can store it; stays null when no URL was supplied.
     */
    String      m_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) // on activity created
    {
        super.onCreate(savedInstanceState);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);


        m_rootLayout = new FrameLayout(this);
        m_rootLayout.setVisibility(View.VISIBLE);
        m_rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(m_rootLayout);

        // Add a video view

        m_videoView = new VideoView(this);
        MediaController mc = new MediaController(this);
        m_videoView.setMediaController(mc);
        m_rootLayout.addView(m_videoView, layoutParams);

        String url = getUrl(savedInstanceState);
        m_url = url;

        // With no URL the view stays empty and nothing is played.
        if (url != null)
        {
            Log.d("Unity", "Video url is " + url);
            m_videoView.setVideoURI(Uri.parse(url));
            m_videoView.start();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null URL is stored as well, and getUrl then returns null on recreation.
        outState.putString(URL_PARAM, m_url);
    }

    String getUrl(Bundle savedInstanceState)
    {
        String url = null;

        // A null bundle means a fresh launch, so the URL comes from the intent extras; otherwise
        // it comes from saved state.
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
               url = extras.getString(URL_PARAM);
            }
        }
        else
        {
            // String is Serializable, so the value written by putString reads back through
            // getSerializable.
            url = (String) savedInstanceState.getSerializable(URL_PARAM);
        }

        return url;
    }

}
