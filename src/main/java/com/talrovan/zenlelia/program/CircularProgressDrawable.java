/*
 * Draws a stroked arc whose sweep follows a progress value. The Builder collects the ring width
 * and colour and passes them to the package-private constructor. Each setter that changes what is
 * drawn calls invalidateSelf so the host redraws. draw recomputes the ring rectangle from the
 * current bounds on every call, so a resize needs no extra step.
 */
package com.talrovan.zenlelia.program;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A ring of the given width and colour, drawn clockwise from the top and filled to its progress,
 * from 0 to 1. ObjectAnimator animates it as "progress".
 */
public class CircularProgressDrawable extends Drawable
{
    /**
     * The stroke style set in the constructor makes drawArc outline a ring instead of filling a
     * wedge, and anti-aliasing smooths its curved edges.
     */
    final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF m_ringBounds = new RectF();
    /**
     * Not clamped; a progress of 1 or more gives a sweep of 360 degrees or more, which draws the
     * full ring.
     */
    float m_progress = 0f;

    CircularProgressDrawable(int ringWidth, int ringColor)
    {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(ringWidth);
        m_paint.setColor(ringColor);
    }

    public void setProgress(float progress)
    {
        m_progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The largest square centred in the bounds, inset by half the ring so the stroke fits.
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float inset = m_paint.getStrokeWidth() / 2f;
        m_ringBounds.set(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f,
                bounds.exactCenterX() + size / 2f, bounds.exactCenterY() + size / 2f);
        m_ringBounds.inset(inset, inset);
        // Zero degrees points right and angles grow clockwise, so -90 is the top. For example,
        // progress 0.25 sweeps 90 degrees, from the top to the right-hand side. useCenter false
        // keeps it an arc with no radius lines.
        canvas.drawArc(m_ringBounds, -90f, 360f * m_progress, false, m_paint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        m_paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        m_paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        // Anti-aliased edges and the empty part of the bounds let what lies behind show through.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder
    {
        /**
         * Unset values stay 0: colour 0 is fully transparent, and a stroke width of 0 draws a
         * one-pixel hairline.
         */
        int m_ringWidth;
        int m_ringColor;

        public Builder setRingWidth(int ringWidth)
        {
            m_ringWidth = ringWidth;
            return this;
        }

        public Builder setRingColor(int ringColor)
        {
            m_ringColor = ringColor;
            return this;
        }

        public CircularProgressDrawable create()
        {
            return new CircularProgressDrawable(m_ringWidth, m_ringColor);
        }
    }
}
