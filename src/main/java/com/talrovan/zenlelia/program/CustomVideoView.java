/*
 * Wraps VideoView so that one listener hears when playback starts and when it pauses. start and
 * pause each run VideoView's own behaviour first, then call the listener if one is set.
 */
package com.talrovan.zenlelia.program;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when playback starts and when it pauses.
 */
public class CustomVideoView extends VideoView
{
    public interface PlayPauseListener
    {
        void onPlay();

        void onPause();
    }

    /**
     * Null until set. A later call replaces it, and null silences it.
     */
    PlayPauseListener m_playPauseListener;

    public CustomVideoView(Context context)
    {
        super(context);
    }

    public void setPlayPauseListener(PlayPauseListener listener)
    {
        m_playPauseListener = listener;
    }

    @Override
    public void start()
    {
        super.start();
        if (m_playPauseListener != null) m_playPauseListener.onPlay();
    }

    @Override
    public void pause()
    {
        super.pause();
        if (m_playPauseListener != null) m_playPauseListener.onPause();
    }
}
